/*
 * Publishes a context update as encoded JSON on the subject MessageCodec builds from the room id
 * and "context.updated", then logs how many parts it carried; any failure, including a null room
 * id or client, is only logged.
 */
package ai.telvarel.mobile

import messaging.MessageCodec

class SendContextUpdateCoroutine(private val update: ContextUpdate, private val owner: VoiceChatSession) {
    suspend fun send() {
        try {
            val json = update.toJson()
            val subject = MessageCodec.subject(owner.roomId!!, "context.updated")
            owner.natsClient!!.publish(subject, MessageCodec.encode(json.toString()))
            VoiceChatSession.logger.i("Pending context update sent: " + update.routes.size + " routes, " + update.intents.size + " intents, " + update.intentStates.size + " intent states, " + update.intentPrompts.size + " intent prompts")
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to send pending context update", e)
        }
    }
}
