package app.scanner;

import ai.telvarel.mobile.Logger;

import android.app.Application;

import org.jetbrains.annotations.NotNull;

public abstract class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    @NotNull
    public static final ActivityTrackerCompanion Companion = new ActivityTrackerCompanion();

    static {
        // Runs once when the class first loads, after Companion is assigned.
        Logger.INSTANCE.createLogger("ActivityTracker");
    }
}
