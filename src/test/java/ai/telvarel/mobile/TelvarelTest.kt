/*
 * Checks the single Telvarel instance. getInstance throws before initialize, and initialize
 * returns the instance that getInstance then gives. A second call with another key returns that
 * same object but switches the client type to Flutter, as isFlutterApp shows.
 */
package ai.telvarel.mobile

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelvarelTest {
    @Test
    fun initializeMakesOneInstanceAndALaterCallOnlyChangesTheType() {
        assertThrows(IllegalStateException::class.java) { Telvarel.getInstance() }
        val app = RuntimeEnvironment.getApplication()

        val first = Telvarel.initialize("first-key", app)
        assertSame(first, Telvarel.getInstance())
        assertFalse(Telvarel.isFlutterApp())

        assertSame(first, Telvarel.initialize("second-key", app, ClientType.Flutter))
        assertTrue(Telvarel.isFlutterApp())
    }
}
