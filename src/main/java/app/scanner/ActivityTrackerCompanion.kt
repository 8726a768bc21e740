package app.scanner

import android.app.Activity
import android.app.Application
import android.content.Context

/** Registers one ActivityTracker with the app, so scans know the resumed activity. */
class ActivityTrackerCompanion {
    private var application: Application? = null
    private var tracker: ActivityTracker? = null

    /** An Activity context is the activity on screen now, since it resumed before registering. */
    fun register(context: Context) {
        val app = context.applicationContext as? Application ?: return
        if (app !== application) {
            tracker?.let { application?.unregisterActivityLifecycleCallbacks(it) }
            tracker = ActivityTracker().also { app.registerActivityLifecycleCallbacks(it) }
            application = app
        }
        if (context is Activity) ActivityTracker.currentActivity = context
    }
}
