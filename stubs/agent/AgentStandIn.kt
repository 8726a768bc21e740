// Stand-in for the room API and the AI agent (stubs/, tests and the example only): both are servers of
// this product that can't be had here. It answers from what it is sent: a new room per CreateRoom, an
// answer SDP turned from each offer, a renegotiation offer that adds the agent's audio track.
package agent

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.nats.client.Connection
import io.nats.client.Message
import io.nats.client.Nats
import io.nats.client.Options
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** One message the client sent to a room: its event (such as "webrtc.initiated") and payload. */
data class ClientMessage(val roomId: String, val event: String, val payload: String)

class AgentStandIn(natsUrl: String, httpPort: Int = 0) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
    private val nats: Connection = Nats.connect(Options.Builder().server(natsUrl).build())
    private val offers = ConcurrentHashMap<String, String>()
    val publicKeys = CopyOnWriteArrayList<String>()
    val rooms = CopyOnWriteArrayList<String>()
    val received = CopyOnWriteArrayList<ClientMessage>()

    val baseUrl get() = "http://127.0.0.1:${http.address.port}"
    val roomApiUrl get() = "$baseUrl/app.v1.RoomService/CreateRoom"

    init {
        http.createContext("/app.v1.RoomService/CreateRoom", ::createRoom)
        http.createContext("/audio/", ::serveWelcomeAudio)
        http.start()
        nats.createDispatcher(::onClientMessage).subscribe("messages.*.client.>")
        nats.flush(java.time.Duration.ofSeconds(5))
    }

    fun welcomeAudioUrl(roomId: String) = "$baseUrl/audio/$roomId.wav"

    fun events(event: String) = received.filter { it.event == event }

    private fun createRoom(exchange: HttpExchange) {
        val publicKey = runCatching {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getString("publicKey")
        }.getOrNull()
        if (exchange.requestMethod != "POST" || publicKey.isNullOrBlank()) {
            respond(exchange, 400, JSONObject().put("error", "POST a JSON body with publicKey").toString().toByteArray())
            return
        }
        publicKeys.add(publicKey)
        val id = UUID.randomUUID().toString()
        rooms.add(id)
        val iceServer = JSONObject()
            .put("urls", JSONArray().put("stun:127.0.0.1:3478").put("turn:127.0.0.1:3478"))
            .put("username", id)
            .put("credential", publicKey.reversed())
        val room = JSONObject().put("id", id).put("audioWelcomeUrl", welcomeAudioUrl(id))
            .put("iceServers", JSONArray().put(iceServer))
        respond(exchange, 200, room.toString().toByteArray())
    }

    /** A short silent WAV for every room that exists; 404 for any other. */
    private fun serveWelcomeAudio(exchange: HttpExchange) {
        val roomId = exchange.requestURI.path.removePrefix("/audio/").removeSuffix(".wav")
        if (roomId !in rooms) return respond(exchange, 404, ByteArray(0))
        val samples = 8000 / 5
        val wav = ByteArrayOutputStream()
        fun int(value: Int, bytes: Int) = repeat(bytes) { wav.write(value shr (8 * it) and 0xFF) }
        wav.write("RIFF".toByteArray()); int(36 + samples * 2, 4); wav.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(8000, 4); int(16000, 4); int(2, 2); int(16, 2)
        wav.write("data".toByteArray()); int(samples * 2, 4); wav.write(ByteArray(samples * 2))
        respond(exchange, 200, wav.toByteArray())
    }

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    private fun onClientMessage(message: Message) {
        val parts = message.subject.split(".")
        val roomId = parts[1]
        val event = parts.drop(3).joinToString(".")
        val payload = String(message.data, Charsets.UTF_8)
        received.add(ClientMessage(roomId, event, payload))
        val reply = when (event) {
            "webrtc.initiated" -> {
                val offer = JSONObject(payload).getString("sdp")
                offers[roomId] = offer
                JSONObject().put("type", "answer").put("sdp", answerTo(offer))
            }
            "webrtc.track_added" -> trackReply(roomId, JSONObject(payload))
            "webrtc.session_renegotiated" -> JSONObject().put("renegotiated", true)
            "ping" -> JSONObject().put("pong", roomId)
            else -> null
        }
        val replyTo = message.replyTo
        if (reply != null && replyTo != null) nats.publish(replyTo, reply.toString().toByteArray())
    }

    /** Local tracks come with an offer and get its answer; a remote track needs a new offer from the agent. */
    private fun trackReply(roomId: String, request: JSONObject): JSONObject {
        val track = request.getJSONArray("tracks").getJSONObject(0)
        val response = JSONObject()
        if (track.getString("location") == "local") {
            val offer = request.getJSONObject("sessionDescription").getString("sdp")
            offers[roomId] = offer
            response.put("sessionDescription", JSONObject().put("type", "answer").put("sdp", answerTo(offer)))
            response.put("tracks", JSONArray().put(JSONObject().put("mid", track.getString("mid")).put("trackName", track.getString("trackName"))))
        } else {
            val current = answerTo(offers[roomId] ?: "v=0\r\n")
            val mid = Regex("a=mid:").findAll(current).count().toString()
            val offer = current + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=sendonly\r\n" +
                "a=msid:agent agent-audio\r\na=rtpmap:111 opus/48000/2\r\n"
            response.put("requiresImmediateRenegotiation", true)
            response.put("sessionDescription", JSONObject().put("type", "offer").put("sdp", offer))
            response.put("tracks", JSONArray().put(JSONObject().put("mid", mid).put("trackName", track.getString("trackName"))))
        }
        return JSONObject().put("tracksResponse", response)
    }

    /**
     * Builds the answer by copying the offer's non-blank lines, trimmed and ended with CRLF, with
     * only sendonly and recvonly swapped, so every other line of the offer comes back unchanged;
     * an answer from a real WebRTC peer instead carries that peer's own ICE credentials and DTLS
     * fingerprint.
     */
    private fun answerTo(offer: String) = offer.lineSequence().filter { it.isNotBlank() }.joinToString("") { line ->
        when (line.trim()) {
            "a=sendonly" -> "a=recvonly\r\n"
            "a=recvonly" -> "a=sendonly\r\n"
            else -> line.trim() + "\r\n"
        }
    }

    /**
     * An agent command for the newest room: "navigate URL", "intent NAME JSON", "end" or
     * "text MESSAGE". Returns what was published, or null for an unknown command or no room.
     */
    fun command(line: String): String? {
        val roomId = rooms.lastOrNull() ?: return null
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        fun toolUse(name: String, input: JSONObject) =
            "voice_message.sent" to JSONObject().put("message", "").put("toolUse", JSONArray().put(
                JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("input", input)))
        val (event, body) = when (words[0]) {
            "navigate" -> toolUse("navigate", JSONObject().put("url", words.getOrNull(1) ?: return null))
            "intent" -> toolUse(words.getOrNull(1) ?: return null, JSONObject(words.getOrElse(2) { "{}" }))
            "end" -> toolUse("end_conversation", JSONObject())
            "text" -> "text_streaming.sent" to JSONObject().put("message", line.trim().removePrefix("text").trim()).put("endOfStream", true)
            else -> return null
        }
        publish(roomId, event, body.toString())
        return "$event $body"
    }

    /** Publishes an event to the room's server subject, as the agent does. */
    fun publish(roomId: String, event: String, payload: String) {
        nats.publish("messages.$roomId.server.$event", payload.toByteArray())
        nats.flush(java.time.Duration.ofSeconds(5))
    }

    override fun close() {
        http.stop(0)
        nats.close()
    }

    companion object {
        /** Runs the stand-in: args are the NATS URL and the HTTP port; commands come on standard input. */
        @JvmStatic
        fun main(args: Array<String>) {
            val agent = AgentStandIn(args.getOrElse(0) { "nats://127.0.0.1:4222" }, args.getOrNull(1)?.toInt() ?: 8089)
            println("Room API: ${agent.roomApiUrl}")
            println("Commands: navigate URL | intent NAME JSON | end | text MESSAGE")
            generateSequence(::readLine).forEach { line ->
                println(agent.command(line)?.let { "sent $it" } ?: "no room yet, or unknown command: $line")
            }
            agent.close()
        }
    }
}
