/*
 * Checks what starting a voice chat does when the microphone permission is missing, under
 * Robolectric. Setup clears any voice chat manager and starts a chat on a fresh activity. It then
 * asserts that RECORD_AUDIO was requested with code 1001. Each test passes a result to
 * Telvarel.onPermissionResult. A grant must lead to a new room, a renegotiation in it and a
 * "Connected" overlay. A denial must show the error and make no room.
 */
package ai.telvarel.mobile

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val agent = ChatServers.agent
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    private lateinit var activity: Activity
    private var roomsBefore = 0

    @Before
    fun startWithoutTheMicrophone() {
        Telvarel.initialize("test-key", app)
        Telvarel.getInstance().voiceChatManager = null
        // The agent is shared between tests, so rooms are compared with this count rather than
        // with zero.
        roomsBefore = agent.rooms.size
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Telvarel.startVoiceChat(activity, ChatServers.config())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(permissions, request.requestedPermissions)
    }

    @After
    fun tearDown() = Telvarel.endVoiceChat()

    @Test
    fun aGrantConnects() {
        waitUntil("the overlay") { activity.overlayText() != null }
        // The pause gives any room request sent before the grant time to reach the agent, so an
        // equal count shows that none was made.
        Thread.sleep(300)
        assertEquals(roomsBefore, agent.rooms.size)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Telvarel.onPermissionResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil("connected") {
            // The renegotiation must belong to the newest room, the one the grant created, and not
            // to a room left over from another test.
            agent.events("webrtc.session_renegotiated").any { it.roomId == agent.rooms.last() } && activity.overlayText() == "Connected"
        }
    }

    @Test
    fun aDenialShowsThePermissionError() {
        Telvarel.onPermissionResult(1001, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil("the error") { activity.overlayText() == "Microphone permission denied" }
        assertEquals(roomsBefore, agent.rooms.size)
    }
}
