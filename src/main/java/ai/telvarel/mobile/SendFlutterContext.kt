/*
 * Forwards a caller-supplied JSON string to the room's page metadata subject, tagged with a source
 * field. Unlike context updates, nothing is kept when the room or client is missing; the call just
 * returns. Malformed JSON and publish errors are logged, not thrown.
 */
package ai.telvarel.mobile

import messaging.MessageCodec
import org.json.JSONObject

/**
 * Action: Send Flutter context to AI agent
 */
internal class SendFlutterContext(
    private val manager: VoiceChatSession,
    private val json: String
) {
    suspend operator fun invoke() {
        try {
            if (manager.roomId == null || manager.natsClient == null) {
                VoiceChatSession.logger.w("Cannot send Flutter context - room not initialized")
                return
            }
            
            // JSONObject throws on malformed input, so nothing is published and the catch logs the
            // error; put then replaces any existing source key.
            val map = JSONObject(json)
            
            // Add source field
            map.put("source", "flutter")
            
            val subject = MessageCodec.subject(manager.roomId!!, "page.metadata_updated")
            val payload = MessageCodec.encode(map.toString())
            
            // Publish, then log payload size
            manager.natsClient!!.publish(subject, payload)
            VoiceChatSession.logger.d("$subject Flutter context length: ${payload.size} bytes")
            VoiceChatSession.logger.i("Flutter context sent to AI agent")
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to update Flutter context", e)
        }
    }
}
