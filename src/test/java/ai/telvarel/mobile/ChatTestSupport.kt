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
    val natsUrl = startNats()

    /** A second nats-server, one that lets in only the user "app" with the password "secret". */
    val passwordNatsUrl by lazy { startNats("--user", "app", "--pass", "secret") }

    val agent: AgentStandIn by lazy { AgentStandIn(natsUrl) }

    /** Starts nats-server on a free port, to stop with the JVM, and returns its URL once it listens. */
    private fun startNats(vararg options: String): String {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", port.toString(), *options)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            if (!process.isAlive || System.currentTimeMillis() > deadline) error("nats-server did not start")
            Thread.sleep(50)
        }
        return "nats://127.0.0.1:$port"
    }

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
