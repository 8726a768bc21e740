package ai.telvarel.mobile

import agent.AgentStandIn
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The real nats-server on 127.0.0.1 and the room API / agent stand-in, started once per test JVM. */
object ChatServers {
    private val natsPort = ServerSocket(0).use { it.localPort }
    val natsUrl = "nats://127.0.0.1:$natsPort"

    private val natsServer: Process = ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", natsPort.toString())
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().also { process ->
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val deadline = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", natsPort).close() }.isFailure) {
                if (System.currentTimeMillis() > deadline) error("nats-server did not start")
                Thread.sleep(50)
            }
        }

    val agent: AgentStandIn by lazy { check(natsServer.isAlive); AgentStandIn(natsUrl) }

    fun config() = VoiceChatManager.VoiceChatConfig(natsUrl = natsUrl, roomApiUrl = agent.roomApiUrl)
}

/** Runs the main looper (and its clock) until the condition holds, as a device's main thread would. */
fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun Activity.overlay(): View? = findViewById<View>(android.R.id.content).findViewWithTag("telvarel_voice_chat_overlay")

fun Activity.overlayText(): String? = overlay()?.findViewById<TextView>(R.id.telvarel_voice_status_text)?.text?.toString()
