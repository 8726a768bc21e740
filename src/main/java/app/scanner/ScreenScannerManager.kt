package app.scanner

import ai.telvarel.mobile.Logger
import ai.telvarel.mobile.VoiceChatManager
import android.app.Activity
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Runs periodic screen scanning on its own coroutine scope.
 *
 * Usage:
 * ```
 * val manager = ScreenScannerManager(context, voiceChatManager)
 *
 * // Start periodic scanning
 * manager.startAutoScanning(ScanConfig())
 *
 * // Stop scanning
 * manager.cleanup()
 * ```
 */
class ScreenScannerManager(
    context: Context,
    manager: VoiceChatManager
) {
    /**
     * SupervisorJob stops one failed child from cancelling the scope. Main means the loop runs on
     * the main thread, where delay suspends without blocking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val scanner = ScreenScanner()
    private var scanJob: Job? = null
    val isScanning = AtomicBoolean(false)
    val autoScanEnabled = AtomicBoolean(false)
    var config: ScanConfig = ScanConfig()
    private var onScreenState: ((ScreenState) -> Unit)? = null
    private var onScreenChange: ((ScreenState, ScreenState?) -> Unit)? = null
    private var lastState: ScreenState? = null

    init {
        ActivityTracker.Companion.register(context)
    }

    fun setOnScreenStateCallback(callback: (ScreenState) -> Unit) {
        onScreenState = callback
    }

    fun setOnScreenChangeCallback(callback: (newState: ScreenState, oldState: ScreenState?) -> Unit) {
        onScreenChange = callback
    }

    /** Reads the activity's screen; a screen that differs from the last scan is also a change. */
    internal fun scan(activity: Activity) {
        val state = scanner.scan(activity)
        onScreenState?.invoke(state)
        val previous = lastState
        lastState = state
        if (state != previous) onScreenChange?.invoke(state, previous)
    }

    /** Starts automatic periodic scanning. */
    fun startAutoScanning(scanConfig: ScanConfig) {
        logger.i("Starting auto scanning for activity: isAutoScanEnabled ${autoScanEnabled.get()}")
        
        // intervalMs must be within 500..10000 inclusive. A rejected config leaves the current
        // config and state untouched.
        if (scanConfig.intervalMs < 500 || scanConfig.intervalMs > 10000 ||
            scanConfig.batchSize <= 0 || scanConfig.startIndex < 0
        ) {
            logger.e("Invalid scan config provided")
            return
        }
        
        // This is assigned before the enabled check, so calling again while running still swaps
        // the config the running loop reads.
        config = scanConfig
        // Only one caller can flip the flag, so at most one loop is launched.
        if (!autoScanEnabled.compareAndSet(false, true)) {
            logger.w("Auto scanning is already enabled")
            return
        }
        
        scanJob = scope.launch {
            ScanLoop(this@ScreenScannerManager).run(this)
        }
    }

    /** Cleans up all resources and stops all scanning operations. */
    fun cleanup() {
        logger.i("Cleaning up ScreenScannerManager")

        // Stop auto scanning if it's running
        logger.i("Stopping auto scanning")
        // Only the caller that flips true to false cancels the job and resets isScanning.
        if (autoScanEnabled.compareAndSet(true, false)) {
            scanJob?.cancel()
            scanJob = null

            isScanning.set(false)
        }

        // Cancelling the scope's children also ends any child still on it, even if the flag was
        // already false, and leaves the scope open for a later startAutoScanning.
        scope.coroutineContext.cancelChildren()
    }
    
    companion object {
        internal val logger = Logger.createLogger("ScreenScannerManager")
    }
}
