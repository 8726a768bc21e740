package ai.telvarel.mobile

import io.nats.client.Connection
import io.nats.client.Dispatcher
import io.nats.client.Message
import io.nats.client.MessageHandler
import io.nats.client.Subscription
import java.time.Duration

class NatsClient {
    private val log = Logger.createLogger("NatsConnection")
    var connection: Connection? = null
    private val subscriptions: MutableList<Subscription?> = ArrayList<Subscription?>()
    private var cachedDispatcher: Dispatcher? = null

    /**
     * Created on first use and reused afterwards; it stays null while there is no connection, so
     * subscribe fails before connecting.
     */
    private val dispatcher: Dispatcher?
        get() {
            if (cachedDispatcher == null) {
                // The default handler ignores messages; every subscription here supplies its own
                // handler.
                cachedDispatcher = connection?.createDispatcher({ msg: Message? -> })
            }
            return cachedDispatcher
        }

    fun publish(subject: String, data: ByteArray) {
        // Publishing without a connection throws IllegalStateException rather than queueing the
        // data.
        if (connection != null) {
            connection!!.publish(subject, data)
        } else {
            throw IllegalStateException("Not connected to NATS server")
        }
    }

    fun publishText(subject: String, message: String) {
        // Kotlin's toByteArray encodes as UTF-8.
        publish(subject, message.toByteArray())
    }

    fun subscribe(subject: String, handler: MessageHandler): Subscription {
        val subscription = dispatcher!!.subscribe(subject, handler)
        subscriptions.add(subscription)
        log.d("subscribed to: $subscription")
        return subscription
    }

    fun subscribe(subject: String, handler: (Message) -> Unit) {
        subscribe(subject, MessageHandler { msg: Message -> handler(msg) })
    }

    fun request(subject: String, data: ByteArray, timeout: Duration): Message {
        log.d("Request to $subject: $data")
        // Blocks the calling thread until a reply arrives or the timeout passes.
        return connection!!.request(subject, data, timeout)
    }

    fun requestText(subject: String, message: String, timeout: Duration): Message {
        return request(subject, message.toByteArray(), timeout)
    }
}
