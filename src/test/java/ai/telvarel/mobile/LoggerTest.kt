/*
 * Checks that loggers write under the tag "Telvarel:" plus the given name. Debug and verbose lines
 * are dropped unless their own flag is on; info is logged with both off. Both flags are set on
 * Logger itself, not on the logger instance, so the test turns them off again.
 */
package ai.telvarel.mobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private fun messages() = ShadowLog.getLogsForTag("Telvarel:LoggerTest").map { it.msg }

    @Test
    fun debugAndVerboseFlagsGateTheirOwnLevelsOnly() {
        val log = Logger.createLogger("LoggerTest")
        log.d("debug off")
        log.v("verbose off")
        log.i("info")

        Logger.setDebugEnabled(true)
        log.d("debug on")
        log.v("verbose still off")

        Logger.setVerboseEnabled(true)
        log.v("verbose on")
        Logger.setDebugEnabled(false)
        Logger.setVerboseEnabled(false)
        log.d("debug off again")

        assertEquals(listOf("info", "debug on", "verbose on"), messages())
    }
}
