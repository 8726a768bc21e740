package app.scanner

/**
 * How often the screen is read (500..10000 ms) and which part of it; ScreenScannerManager refuses
 * other values.
 */
data class ScanConfig(
    val intervalMs: Long = 2000,
    val batchSize: Int = 50,
    val startIndex: Int = 0
)
