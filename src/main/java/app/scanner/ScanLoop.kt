/*
 * Runs the periodic scanning for ScreenScannerManager. Each cycle scans the activity currently
 * held by ActivityTracker, or skips it when that is null, then waits config.intervalMs before
 * checking whether to go on.
 */
package app.scanner

import android.app.Activity
import app.scanner.ScreenScannerManager.Companion.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class ScanLoop(
    private val manager: ScreenScannerManager
) {
    suspend fun run(scope: CoroutineScope) {
        logger.i("Starting periodic scanning with interval: ${manager.config.intervalMs}ms")

        // The condition is checked only before each cycle. A cleared autoScanEnabled ends the loop
        // after the current delay, while cancelling the scope ends it at once, since delay can be
        // cancelled.
        while (scope.isActive && manager.autoScanEnabled.get()) {
            // Get the current activity from ActivityTracker
            val currentActivity: Activity? = ActivityTracker.currentActivity

            if (currentActivity == null) {
                logger.w("Activity is null during periodic scanning. Last tracked activity: ${ActivityTracker.getActivityInfo()}. Waiting for next scan cycle...")
            } else {
                manager.scan(currentActivity)
            }

            // The interval is read again on each cycle, so a changed manager.config applies from
            // the next wait.
            delay(manager.config.intervalMs)
        }

        logger.i("Periodic scanning stopped")
    }
}
