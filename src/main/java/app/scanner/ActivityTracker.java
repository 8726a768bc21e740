/*
 * Follows activity lifecycle callbacks to keep a static reference to the activity in the
 * foreground and the simple class name of the last one resumed. A resume sets both fields, while a
 * pause or destroy clears only the activity reference. Both fields are volatile, so other threads
 * read the latest values.
 */
package app.scanner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    @NotNull
    public static final ActivityTrackerCompanion Companion = new ActivityTrackerCompanion();

    /** The resumed activity, or null while none is. */
    @Nullable
    public static volatile Activity currentActivity;

    /**
     * This name is kept after a pause, so it can still report an activity that is no longer
     * resumed.
     */
    @Nullable
    private static volatile String lastActivityName;

    @NotNull
    public static String getActivityInfo() {
        // Returns "none" until the first resume.
        return lastActivityName == null ? "none" : lastActivityName;
    }

    @Override
    public void onActivityResumed(@NotNull Activity activity) {
        currentActivity = activity;
        lastActivityName = activity.getClass().getSimpleName();
    }

    @Override
    public void onActivityPaused(@NotNull Activity activity) {
        // The identity check means a late pause from one activity does not clear a different
        // activity that has since resumed.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityDestroyed(@NotNull Activity activity) {
        // Clears the reference here too, so a destroyed activity is never left as the current one.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(@NotNull Activity activity) {}

    @Override
    public void onActivityStopped(@NotNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {}
}
