/*
 * Tests screen scanning around a voice chat, using an activity whose only view is a TextView
 * reading "Pizza"; setting it to "Pasta" is the screen change a scan should notice. connect starts
 * a chat of the given client type and waits for a new room and a "Connected" overlay. screens
 * reads back the page.metadata_updated payloads the agent received for that room. Scan intervals
 * pass only when passScans idles the main looper, so each check that nothing was sent first moves
 * that clock on.
 */
package ai.telvarel.mobile

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.widget.TextView
import app.scanner.ScanConfig
import app.scanner.ScreenScannerManager
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    private val app = RuntimeEnvironment.getApplication()
    private val agent = ChatServers.agent
    private lateinit var activity: Activity
    private lateinit var label: TextView

    @Before
    fun setUp() {
        // The permission is granted up front so that startVoiceChat can connect without the
        // permission step that PermissionTest covers.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        label = TextView(activity).apply { text = "Pizza" }
        activity.setContentView(label)
    }

    @After
    fun tearDown() = Telvarel.endVoiceChat()

    private fun connect(type: ClientType, manager: VoiceChatManager? = null): String {
        Telvarel.initialize("test-key", app, type)
        // Null clears a manager left from an earlier test;
        // scanningStartedBeforeTheChatGoesOnIntoIt passes in the one it is already scanning with.
        Telvarel.getInstance().voiceChatManager = manager
        val before = agent.rooms.size
        Telvarel.startVoiceChat(activity, ChatServers.config())
        waitUntil("connected") { agent.rooms.size > before && activity.overlayText() == "Connected" }
        return agent.rooms.last()
    }

    private fun screens(room: String) = agent.events("page.metadata_updated").filter { it.roomId == room }.map { JSONObject(it.payload) }

    /** Runs the main looper through that many scan intervals, then lets any publish reach the agent. */
    private fun passScans(count: Int) {
        repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanConfig().intervalMs)) }
        // The agent takes messages on its own NATS thread, outside the looper's clock, so a real
        // pause is needed before its events are read.
        Thread.sleep(300)
    }

    @Test
    fun aChangedScreenGoesToTheAgentAndTheOverlayAndAnUnchangedOneDoesNot() {
        val room = connect(ClientType.Native)
        label.text = "Pasta"
        waitUntil("the new screen") { screens(room).any { it.getJSONArray("elements").optString(0) == "Pasta" } }
        val screen = screens(room).last()
        assertEquals("native", screen.getString("source"))
        assertEquals(listOf("Pasta"), List(screen.getJSONArray("elements").length()) { screen.getJSONArray("elements").getString(it) })
        waitUntil("the overlay") { activity.overlayText() == "Screen updated: Activity (1 elements)" }

        // With the label left as "Pasta", three further intervals must add no event, because an
        // unchanged screen is not sent again.
        val sent = screens(room).size
        passScans(3)
        assertEquals(sent, screens(room).size)

        val scanner = Telvarel.getInstance().voiceChatManager!!.screenScanner!!
        Telvarel.endVoiceChat()
        // endVoiceChat must stop the scanner taken above and clear it from the manager, while the
        // manager itself remains.
        assertFalse(scanner.autoScanEnabled.get())
        assertNull(Telvarel.getInstance().voiceChatManager!!.screenScanner)
    }

    @Test
    fun scanningStartedBeforeTheChatGoesOnIntoIt() {
        Telvarel.initialize("test-key", app)
        Telvarel.getInstance().voiceChatManager = null
        val manager = Telvarel.getInstance().voiceChat(app, activity)
        manager.startScreenScanning(ScanConfig())
        passScans(2)
        val room = connect(ClientType.Native, manager)
        label.text = "Pasta"
        waitUntil("the new screen") { screens(room).any { it.getJSONArray("elements").optString(0) == "Pasta" } }
    }

    @Test
    fun anOutOfRangeConfigIsRefusedAndLeavesScanningAsItWas() {
        Telvarel.initialize("test-key", app)
        val scanner = ScreenScannerManager(activity, Telvarel.getInstance().voiceChat(app, activity))
        // Each config here is refused: 499 and 10_001 ms lie just outside the accepted interval,
        // and a batch size of 0 or a negative start index is out of range too.
        for (config in listOf(ScanConfig(intervalMs = 499), ScanConfig(intervalMs = 10_001), ScanConfig(batchSize = 0), ScanConfig(startIndex = -1))) {
            scanner.startAutoScanning(config)
            assertFalse(scanner.autoScanEnabled.get())
        }
        scanner.startAutoScanning(ScanConfig(intervalMs = 500))
        // 20_000 ms is out of range, so this start is refused and the running 500 ms config stays.
        scanner.startAutoScanning(ScanConfig(intervalMs = 20_000))
        assertTrue(scanner.autoScanEnabled.get())
        assertEquals(500L, scanner.config.intervalMs)
        scanner.cleanup()
    }

    @Test
    fun aScannerStartsAgainAfterCleanup() {
        Telvarel.initialize("test-key", app)
        val scanner = ScreenScannerManager(activity, Telvarel.getInstance().voiceChat(app, activity))
        var scans = 0
        scanner.setOnScreenStateCallback { scans++ }
        scanner.startAutoScanning(ScanConfig())
        // Cleanup straight after a start must still let the scanner start again; the callback
        // count shows that the second start scans.
        scanner.cleanup()
        scanner.startAutoScanning(ScanConfig())
        passScans(2)
        assertTrue(scans > 0)
        scanner.cleanup()
    }

    @Test
    fun aFlutterAppScansNothing() {
        val room = connect(ClientType.Flutter)
        // A Flutter client gets no scanner, so changing the label and idling two intervals sends
        // no screen.
        assertNull(Telvarel.getInstance().voiceChatManager!!.screenScanner)
        label.text = "Pasta"
        passScans(2)
        assertTrue(screens(room).isEmpty())
    }
}
