/*
 * Sends the result of one named tool call to the room as JSON text on the tool result subject. It
 * returns early when there is no room or client, and it logs any failure instead of throwing it.
 */
package ai.telvarel.mobile

import messaging.MessageCodec

internal class SendToolResult(
    private val manager: VoiceChatSession,
    private val name: String,
    private val id: String?,
    private val content: String
) {
    suspend operator fun invoke() {
        try {
            if (manager.roomId == null || manager.natsClient == null) {
                VoiceChatSession.logger.w("Cannot send tool result - room not initialized")
                return
            }

            // Create the tool result JSON structure
            val toolResult = org.json.JSONObject().apply {
                // A null id is sent as an empty string, so the key is always present.
                put("id", id ?: "")
                put("name", name)
                put("content", content)
            }
            // For example, name "search", a null id and content "ok" give
            // {"toolUseResult":[{"id":"","name":"search","content":"ok"}]}, an array with a single
            // element.
            val toolUseResult = org.json.JSONObject().apply {
                put("toolUseResult", org.json.JSONArray().apply {
                    put(toolResult)
                })
            }

            val subject = MessageCodec.subject(manager.roomId!!, "tool.result.sent")
            manager.natsClient!!.publishText(subject, toolUseResult.toString())
            VoiceChatSession.logger.i("Tool result sent: tool=$name, id=$id")
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to send tool result", e)
        }
    }
}
