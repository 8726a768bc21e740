/*
 * Starts real chats against the NATS server and room API from ChatServers, then checks what the
 * agent received and what the overlay shows. setUp grants the microphone, initializes the SDK and
 * clears voiceChatManager, so a test does not begin with a manager left by an earlier one;
 * tearDown ends any chat. Overlay text and status change on the main looper. Each wait therefore
 * goes through waitUntil, which advances that looper between checks.
 */
package ai.telvarel.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.AudioManager
import io.nats.client.Connection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val agent = ChatServers.agent

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Telvarel.initialize("test-key", app)
        Telvarel.getInstance().voiceChatManager = null
        // Every MediaPlayer source reports a 200 ms length and prepares with no delay, so the
        // welcome audio can be set up.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    @After
    fun tearDown() = Telvarel.endVoiceChat()

    /**
     * Read fresh on every call, since ending the chat leaves the manager's controller null.
     */
    private fun controller() = Telvarel.getInstance().voiceChatManager?.controller

    /**
     * Connected means three things: the agent holds at least `rooms` rooms, its newest room saw
     * session_renegotiated, and the overlay reads "Connected".
     */
    private fun connected(activity: Activity, rooms: Int = 1): Boolean =
        agent.rooms.size >= rooms && agent.events("webrtc.session_renegotiated").any { it.roomId == agent.rooms.last() } &&
            activity.overlayText() == "Connected"

    @Test
    fun startFromAnActivityCreatesTheRoomAndNegotiatesTheCall() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The agent is shared by every test in the JVM, so rooms from earlier tests are counted;
        // only room before + 1 belongs to this test.
        val before = agent.rooms.size
        Telvarel.startVoiceChat(activity, ChatServers.config())
        // The overlay reads "Connecting..." as soon as startVoiceChat returns, before the looper
        // has run.
        assertEquals("Connecting...", activity.overlayText())

        waitUntil("connected") { connected(activity, before + 1) }
        val room = agent.rooms.last()
        val sent = agent.received.filter { it.roomId == room && it.event.startsWith("webrtc.") }
        // The expected order is the offer, a track_added for the local track and one for the
        // remote track, then the renegotiation.
        assertEquals(listOf("webrtc.initiated", "webrtc.track_added", "webrtc.track_added", "webrtc.session_renegotiated"),
            sent.map { it.event })
        assertTrue(JSONObject(sent[0].payload).getString("sdp").contains("a=sendonly"))
        assertEquals("local", JSONObject(sent[1].payload).getJSONArray("tracks").getJSONObject(0).getString("location"))
        assertEquals("0", JSONObject(sent[1].payload).getJSONArray("tracks").getJSONObject(0).getString("mid"))
        assertEquals("remote", JSONObject(sent[2].payload).getJSONArray("tracks").getJSONObject(0).getString("location"))
        // After renegotiation, mid 1 only receives, while the first offer's audio only sends.
        assertTrue(JSONObject(sent[3].payload).getString("sdp").contains("a=mid:1\r\na=recvonly"))
        assertEquals("test-key", agent.publicKeys.last())
        assertTrue(Telvarel.isVoiceChatActive())
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // The welcome audio player appears later than the connection, so it is awaited; its source
        // must be the agent's welcome URL for this room.
        waitUntil("welcome audio") { controller()?.audioPlayer?.player != null }
        assertEquals(DataSource.toDataSource(agent.welcomeAudioUrl(room)), shadowOf(controller()!!.audioPlayer.player).dataSource)
    }

    @Test
    fun startWithTheApplicationContextAttachesWhenAnActivityResumes() {
        // With only the application context there is no activity to hold the overlay; the activity
        // built after this call receives it on resume.
        Telvarel.startVoiceChat(app, ChatServers.config())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        waitUntil("connected on the resumed activity") { connected(activity) }
    }

    @Test
    fun aNatsServerWithAPasswordLetsInTheConfiguredUser() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // copy keeps the room API URL and changes only the NATS URL and credentials.
        Telvarel.startVoiceChat(activity, ChatServers.config().copy(natsUrl = ChatServers.passwordNatsUrl, natsUser = "app", natsPassword = "secret"))
        waitUntil("the NATS connection") { controller()?.natsClient?.connection?.status == Connection.Status.CONNECTED }
    }

    @Test
    fun aRoomApiErrorShowsOnTheOverlayAndTheChatCanStillEnd() {
        // A Flutter client scans no screen, so no first scan's "Screen updated" can replace the error.
        Telvarel.initialize("test-key", app, ClientType.Flutter)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The "/missing" path makes room creation fail.
        Telvarel.startVoiceChat(activity, ChatServers.config().copy(roomApiUrl = agent.baseUrl + "/missing"))
        waitUntil("the error") { activity.overlayText() == "Connection failed" }
        Telvarel.endVoiceChat()
        assertFalse(Telvarel.isVoiceChatActive())
    }

    @Test
    fun endVoiceChatClosesEverythingAndTheChatStartsAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val before = agent.rooms.size
        Telvarel.startVoiceChat(activity, ChatServers.config())
        waitUntil("connected") { connected(activity, before + 1) }
        val room = agent.rooms.last()
        val session = controller()!!
        val nats = session.natsClient!!.connection!!

        val ending = System.nanoTime()
        Telvarel.endVoiceChat()
        // The agent does not answer room.closed, and ending waits for no answer (a request would take 5 s).
        assertTrue(System.nanoTime() - ending < 4_000_000_000)
        assertFalse(Telvarel.isVoiceChatActive())
        // room.closed still reaches the agent exactly once after endVoiceChat has returned.
        waitUntil("room.closed") { agent.events("room.closed").count { it.roomId == room } == 1 }
        assertEquals(Connection.Status.CLOSED, nats.status)
        // The session captured before ending is checked, because the manager no longer holds it.
        assertNull(session.audioPlayer.player)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // The overlay is removed only as the main looper runs, so its absence is awaited.
        waitUntil("the overlay to leave") { activity.overlay() == null }
        // The manager itself stays; only its controller is cleared.
        assertNull(Telvarel.getInstance().voiceChatManager!!.controller)

        Telvarel.startVoiceChat(activity, ChatServers.config())
        // The restart must create a room different from the ended one.
        waitUntil("connected again") { connected(activity) && agent.rooms.last() != room }
    }
}
