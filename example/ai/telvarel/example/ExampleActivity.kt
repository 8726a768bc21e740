/*
 * Sets up the SDK from an activity and starts a voice chat, the way a host app would. onCreate
 * picks the client type from an intent extra and initializes Telvarel with a public key. It then
 * registers a callback that logs navigation requests and answers each intent with a tool result,
 * and publishes the screen's routes and intents. After that it starts the chat with NATS and room
 * API URLs taken from the intent. Permission results go on to Telvarel, and the chat ends in
 * onDestroy.
 */
package ai.telvarel.example

import ai.telvarel.mobile.ClientType
import ai.telvarel.mobile.ContextUpdate
import ai.telvarel.mobile.Telvarel
import ai.telvarel.mobile.TelvarelEventCallback
import ai.telvarel.mobile.VoiceChatManager
import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import org.json.JSONObject

/** An app screen that talks to the agent: what an app using the SDK does. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Menu: pizza, pasta" })

        // Any other value, including a missing extra, gives ClientType.Native.
        val type = if (intent.getStringExtra(CLIENT_TYPE) == "flutter") ClientType.Flutter else ClientType.Native
        Telvarel.initialize("example-public-key", application, type)
        Telvarel.setEventCallback(object : TelvarelEventCallback {
            override fun onNavigateRequested(url: String) = println("app: navigate requested to $url")

            override fun onIntent(id: String, parameters: JSONObject) {
                println("app: intent $id $parameters, answering with a tool result")
                Telvarel.sendToolResult(id, null, "done: $id")
            }
        })
        Telvarel.updateIntents(ContextUpdate(
            routes = listOf("/menu", "/cart"),
            intents = listOf("order"),
            intentStates = mapOf("order" to "available"),
            intentPrompts = mapOf("order" to "Orders a dish from the menu")
        ))
        // Both URL extras must be present, or the !! makes onCreate throw.
        Telvarel.startVoiceChat(this, VoiceChatManager.VoiceChatConfig(
            natsUrl = intent.getStringExtra(NATS_URL)!!,
            roomApiUrl = intent.getStringExtra(ROOM_API_URL)!!
        ))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // In MessagingTest, a chat waiting for the microphone connects only once this call reports
        // the grant.
        Telvarel.onPermissionResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        Telvarel.endVoiceChat()
        super.onDestroy()
    }

    companion object {
        const val CLIENT_TYPE = "clientType"
        const val NATS_URL = "natsUrl"
        const val ROOM_API_URL = "roomApiUrl"
    }
}
