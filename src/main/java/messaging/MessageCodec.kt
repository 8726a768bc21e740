package messaging

/**
 * NATS subjects of a room: the client publishes on "messages.<room>.client.<event>" and listens on
 * "messages.<room>.server.>", so it never receives its own messages.
 */
object MessageCodec {
    fun subject(roomId: String, event: String): String = "messages.$roomId.client.$event"

    fun eventsSubject(roomId: String): String = "messages.$roomId.server.>"

    fun encode(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
}
