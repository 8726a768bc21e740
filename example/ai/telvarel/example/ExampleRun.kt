/*
 * Builds the launch intent from system properties, with the client type defaulting to native and
 * the NATS URL to a local server. It then polls about every 100 ms: 50 ms of main-looper time plus
 * a 50 ms sleep. Each pass answers a newly seen permission request once and prints the overlay
 * text when it changes. The loop stops as soon as a chat that was active is no longer active.
 */
package ai.telvarel.example

import ai.telvarel.mobile.R
import ai.telvarel.mobile.Telvarel
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric plays the device for the example: it launches the activity, grants the microphone
 * when asked, runs the main looper and prints the overlay's status until the chat ends or
 * example.seconds pass. Run by example/run.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.CLIENT_TYPE, System.getProperty("example.clientType", "native"))
            .putExtra(ExampleActivity.NATS_URL, System.getProperty("example.natsUrl", "nats://127.0.0.1:4222"))
            .putExtra(ExampleActivity.ROOM_API_URL, System.getProperty("example.roomApiUrl"))
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val activity = controller.get()
        // With the default of "300", end lies 300 000 ms after now.
        val end = System.currentTimeMillis() + System.getProperty("example.seconds", "300").toLong() * 1000
        var answered: Any? = null
        var status: String? = null
        var started = false
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val request = shadowOf(activity).lastRequestedPermission
            // The shadow keeps returning the same last request, so the identity check stops it
            // being granted again on every pass.
            if (request != null && request !== answered) {
                answered = request
                println("device: granting ${request.requestedPermissions.joinToString()}")
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                // Granting only changes the shadow's permission state; this call delivers the
                // result, which ExampleActivity forwards to Telvarel.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            val text = activity.findViewById<View>(android.R.id.content)
                .findViewWithTag<View>("telvarel_voice_chat_overlay")
                ?.findViewById<TextView>(R.id.telvarel_voice_status_text)?.text?.toString()
            if (text != null && text != status) println("overlay: $text")
            status = text
            // started keeps the loop from breaking before the chat first reports active; after
            // that, the first inactive poll ends it.
            if (Telvarel.isVoiceChatActive()) started = true else if (started) break
            Thread.sleep(50)
        }
        // "time is up" is also printed when the chat never became active.
        println(if (started && !Telvarel.isVoiceChatActive()) "device: the chat ended" else "device: time is up")
        // destroy runs ExampleActivity.onDestroy, which ends the voice chat.
        controller.pause().stop().destroy()
    }
}
