/*
 * Checks whether the room still answers by sending a ping request with a five-second timeout. Any
 * exception, including a missing room id, is logged and leads to a room reconnect on the main
 * thread.
 */
package ai.telvarel.mobile

import app.rtc.ReconnectRoom
import messaging.MessageCodec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Action: Ping the room to test connectivity
 */
internal class PingRoom(
    private val manager: VoiceChatSession
) {
    suspend operator fun invoke() {
        try {
            val subject = MessageCodec.subject(manager.roomId!!, "ping")
            manager.natsClient?.requestText(subject, "ping", timeout = java.time.Duration.ofSeconds(5))
            VoiceChatSession.logger.d("Ping successful")
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Ping failed - room may be disconnected", e)
            // invoke suspends until the reconnect action on Main has returned.
            withContext(Dispatchers.Main) {
                ReconnectRoom(manager)()
            }
        }
    }
}
