/*
 * Tests what a Telvarel instance hands out for rooms and voice chat. A second initialize must not
 * replace the first key: the room created afterwards was requested with "first-key". Its id,
 * welcome audio URL and single ICE server must match what the agent sent. A path the agent does
 * not serve must fail with "code 404" in the message. voiceChat must throw IllegalStateException
 * when the first manager is asked for without an activity, and a later call without one must
 * return that same manager.
 */
package ai.telvarel.mobile

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val agent = ChatServers.agent

    @Test
    fun roomsCreatesARoomWithTheFirstKey() {
        Telvarel.initialize("first-key", app)
        val rooms = Telvarel.initialize("second-key", app).rooms()

        val room = runBlocking { rooms.createRoom(agent.roomApiUrl) }
        assertEquals(agent.rooms.last(), room.id)
        assertEquals(listOf("first-key"), agent.publicKeys)
        assertEquals(agent.welcomeAudioUrl(room.id), room.audioWelcomeUrl)
        assertEquals(listOf("stun:127.0.0.1:3478", "turn:127.0.0.1:3478"), room.iceServers!!.single().urls)
        assertEquals(room.id, room.iceServers!!.single().username)

        val failure = assertThrows(Exception::class.java) { runBlocking { rooms.createRoom(agent.baseUrl + "/missing") } }
        assertTrue(failure.message!!.contains("code 404"))
    }

    @Test
    fun voiceChatMakesOneManagerAndNeedsAContextForIt() {
        val telvarel = Telvarel.initialize("first-key", app)
        telvarel.voiceChatManager = null
        assertThrows(IllegalStateException::class.java) { telvarel.voiceChat(app) }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = telvarel.voiceChat(app, activity)
        assertSame(manager, telvarel.voiceChat(app))
    }
}
