/*
 * Publishes a context update to the room's context subject once both a room id and a messaging
 * client exist; otherwise it stores the update in pendingContextUpdate. The update is serialized
 * to JSON, encoded and published, and any exception is logged rather than thrown.
 */
package ai.telvarel.mobile

import messaging.MessageCodec

/**
 * Action: Send context update to AI agent
 */
internal class SendContextUpdate(
    private val update: ContextUpdate,
    private val manager: VoiceChatSession
) {
    suspend operator fun invoke() {
        try {
            // Check if room is initialized before sending
            if (manager.roomId == null || manager.natsClient == null) {
                VoiceChatSession.logger.w("Cannot send context update - room not initialized, storing as pending")
                // Only one pending update is held, so a later call made before the room exists
                // replaces an earlier one.
                manager.pendingContextUpdate = update
                return
            }
            
            val map = update.toJson()
            val subject = MessageCodec.subject(manager.roomId!!, "context.updated")
            val payload = MessageCodec.encode(map.toString())
            
            manager.natsClient!!.publish(subject, payload)
            // Log payload size
            VoiceChatSession.logger.d("$subject Context update length: ${payload.size} bytes")
            VoiceChatSession.logger.i("Context update sent to AI agent: ${update.routes.size} routes, ${update.intents.size} intents, ${update.intentStates.size} intent states, ${update.intentPrompts.size} intent prompts")
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to send context update", e)
        }
    }
}
