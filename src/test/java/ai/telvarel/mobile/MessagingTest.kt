/*
 * Tests the traffic between app and agent over a connected room: context updates, Flutter screen
 * context, tool results, and agent commands reaching the app through TelvarelEventCallback. setUp
 * initializes as a Flutter client, because aNativeAppDropsNavigateAndIntents shows a native client
 * passes no navigate or intent requests on. The callback records each call as a string, so a test
 * can compare the calls and their order with a list.
 */
package ai.telvarel.mobile

import android.Manifest
import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val agent = ChatServers.agent
    private val calls = CopyOnWriteArrayList<String>()
    private val callback = object : TelvarelEventCallback {
        override fun onNavigateRequested(url: String) { calls.add("navigate $url") }
        override fun onIntent(id: String, parameters: JSONObject) { calls.add("intent $id $parameters") }
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Telvarel.initialize("test-key", app, ClientType.Flutter)
        Telvarel.getInstance().voiceChatManager = null
        Telvarel.setEventCallback(callback)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = Telvarel.endVoiceChat()

    private fun connect(): String {
        val before = agent.rooms.size
        Telvarel.startVoiceChat(activity, ChatServers.config())
        // A new room plus its session_renegotiated event mark the connection, and the newest room
        // is taken as this test's.
        waitUntil("connected") { agent.rooms.size > before && agent.events("webrtc.session_renegotiated").any { it.roomId == agent.rooms.last() } }
        return agent.rooms.last()
    }

    /**
     * Returns the payloads of one event in one room, each parsed as a JSONObject.
     */
    private fun sent(room: String, event: String) = agent.events(event).filter { it.roomId == room }.map { JSONObject(it.payload) }

    @Test
    fun intentsGivenBeforeTheChatAreSentOnConnectAndLaterOnesAtOnce() {
        val early = ContextUpdate(routes = listOf("/home"), intents = listOf("order"), intentStates = mapOf("order" to "ready"),
            intentPrompts = mapOf("order" to "Orders a pizza"))
        // An update given before any chat is held and sent once the room exists; the string
        // comparison shows its JSON arrives unchanged.
        Telvarel.updateIntents(early)
        val room = connect()
        waitUntil("the early update") { sent(room, "context.updated").isNotEmpty() }
        assertEquals(early.toJson().toString(), sent(room, "context.updated").single().toString())

        // With the room ready, a second update goes out at once as a second context.updated.
        Telvarel.updateIntents(ContextUpdate(routes = listOf("/cart")))
        waitUntil("the later update") { sent(room, "context.updated").size == 2 }
        assertEquals("/cart", sent(room, "context.updated")[1].getJSONArray("routes").getString(0))
    }

    @Test
    fun anUpdateBeforeTheRoomIsReadyWaitsForIt() {
        // With the microphone denied the chat cannot go on, so the update is held in
        // pendingContextUpdate.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Telvarel.startVoiceChat(activity, ChatServers.config())
        Telvarel.updateIntents(ContextUpdate(intents = listOf("pay")))
        waitUntil("the pending update") { Telvarel.getInstance().voiceChatManager!!.controller!!.pendingContextUpdate != null }

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 1001 is the request code passed here, and 0 equals PERMISSION_GRANTED.
        Telvarel.onPermissionResult(1001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        waitUntil("the update on connect") {
            agent.rooms.isNotEmpty() && sent(agent.rooms.last(), "context.updated").any { it.getJSONArray("intents").optString(0) == "pay" }
        }
    }

    @Test
    fun flutterContextGoesToTheRoomAndIsDroppedWithoutOne() {
        Telvarel.updateFlutterScreenContext(mapOf("elementCount" to 1))
        // single() on page.metadata_updated below proves that neither the context with
        // elementCount 1 nor the one with 2 reaches the room.
        Telvarel.getInstance().voiceChat(app, activity)
        Telvarel.updateFlutterScreenContext(mapOf("elementCount" to 2))
        val room = connect()
        Telvarel.updateFlutterScreenContext(mapOf("screen" to mapOf("route" to "/menu"), "elementCount" to 3, "note" to null))
        waitUntil("the Flutter context") { sent(room, "page.metadata_updated").isNotEmpty() }
        val context = sent(room, "page.metadata_updated").single()
        // The room receives a "source" of "flutter" next to the app's own keys.
        assertEquals("flutter", context.getString("source"))
        assertEquals("/menu", context.getJSONObject("screen").getString("route"))
        assertEquals(3, context.getInt("elementCount"))
    }

    @Test
    fun toolResultsAreSentInTheirEnvelope() {
        val room = connect()
        // A null id is sent as "". Results are sorted by name because the two may arrive in either
        // order.
        Telvarel.sendToolResult("order", null, "done")
        Telvarel.sendToolResult("pay", "t-7", "paid")
        waitUntil("both results") { sent(room, "tool.result.sent").size == 2 }
        val results = sent(room, "tool.result.sent").map { it.getJSONArray("toolUseResult").single() }.sortedBy { it.getString("name") }
        assertEquals("""{"id":"","name":"order","content":"done"}""", results[0].toString())
        assertEquals("""{"id":"t-7","name":"pay","content":"paid"}""", results[1].toString())
    }

    @Test
    fun agentCommandsReachTheAppAndEndTheChat() {
        val room = connect()
        agent.command("navigate /cart")
        agent.command("intent order {\"qty\":2}")
        waitUntil("navigate and intent") { calls.size == 2 }
        assertEquals(listOf("navigate /cart", "intent order {\"qty\":2}"), calls)

        // The test expects the first message, whose toolUse list starts with an entry lacking a
        // name, to add no call, /lost included; only the second adds navigate /menu.
        agent.publish(room, "text_streaming.sent", """{"message":"hi","toolUse":[{"input":{}},{"name":"navigate","input":{"url":"/lost"}}]}""")
        agent.publish(room, "text_streaming.sent", """{"message":"hi","toolUse":[{"name":"navigate","input":{"url":"/menu"}}]}""")
        waitUntil("the streamed navigate") { calls.size == 3 }
        assertEquals("navigate /menu", calls.last())
        assertTrue(Telvarel.isVoiceChatActive())

        // Once the callback is removed, the later navigate is not delivered, so the count stays at
        // 3.
        Telvarel.setEventCallback(null)
        agent.command("navigate /unheard")
        agent.command("end")
        waitUntil("the end") { !Telvarel.isVoiceChatActive() && activity.overlay() == null }
        assertEquals(3, calls.size)
    }

    @Test
    fun aNativeAppDropsNavigateAndIntents() {
        // Reinitializing as Native replaces the Flutter type set in setUp.
        Telvarel.initialize("test-key", app, ClientType.Native)
        val room = connect()
        agent.command("navigate /cart")
        agent.command("intent order {}")
        // A navigate inside a voice_message.sent toolUse list is dropped too.
        agent.publish(room, "voice_message.sent", """{"toolUse":[{"name":"navigate","input":{"url":"/marker"}}]}""")
        agent.command("end")
        waitUntil("the end") { !Telvarel.isVoiceChatActive() && activity.overlay() == null }
        assertTrue(calls.isEmpty())
    }
}

/**
 * JSONArray is not Iterable, so this private extension asserts exactly one element and returns it
 * as a JSONObject.
 */
private fun org.json.JSONArray.single(): JSONObject = also { assertEquals(1, it.length()) }.getJSONObject(0)
