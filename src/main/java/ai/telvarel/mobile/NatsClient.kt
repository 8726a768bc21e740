/*
 * Wraps a NATS connection for publishing, request-reply and two kinds of subscription.
 * Handler-based subscriptions share one lazily created dispatcher, while subscribeForPolling keeps
 * a single subscription that pollMessages drains from a coroutine. Only publish checks for a null
 * connection and throws IllegalStateException; the other calls rely on non-null assertions, so the
 * connection must be set first. Every subscription made here is recorded in subscriptions.
 */
package ai.telvarel.mobile

import io.nats.client.Connection
import io.nats.client.Dispatcher
import io.nats.client.Message
import io.nats.client.MessageHandler
import io.nats.client.Subscription
import java.time.Duration
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

class NatsClient {
    internal val log = Logger.createLogger("NatsConnection")
    var connection: Connection? = null
    internal val subscriptions: MutableList<Subscription> = ArrayList<Subscription>()
    /**
     * Only the latest subscribeForPolling call is kept; earlier ones stay in subscriptions but are
     * no longer polled.
     */
    private var polledSubscription: Subscription? = null
    private var polledHandler: ((Message) -> Unit)? = null
    private var cachedDispatcher: Dispatcher? = null

    /**
     * Created on first use and then reused; while connection is null it stays null, so subscribe
     * fails and a later call tries again. Its default handler discards messages, since each
     * subscribe passes its own handler.
     */
    private val dispatcher: Dispatcher?
        get() {
            if (cachedDispatcher == null) {
                cachedDispatcher = connection?.createDispatcher({ msg: Message? -> })
            }
            return cachedDispatcher
        }

    fun publish(subject: String, data: ByteArray) {
        if (connection != null) {
            connection!!.publish(subject, data)
        } else {
            throw IllegalStateException("Not connected to NATS server")
        }
    }

    fun publishText(subject: String, message: String) {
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
        return connection!!.request(subject, data, timeout)
    }

    fun requestText(subject: String, message: String, timeout: Duration): Message {
        return request(subject, message.toByteArray(), timeout)
    }

    /** Subscribes without a dispatcher: pollMessages hands the messages to the handler. */
    fun subscribeForPolling(subject: String, handler: (Message) -> Unit) {
        val subscription = connection!!.subscribe(subject)
        subscriptions.add(subscription)
        polledSubscription = subscription
        polledHandler = handler
        log.d("subscribed to: $subject")
    }

    /**
     * Drains subscribeForPolling's subscription until the coroutine is cancelled or the
     * subscription closes.
     */
    suspend fun pollMessages() {
        val subscription = polledSubscription ?: return
        val handler = polledHandler ?: return
        try {
            while (currentCoroutineContext().isActive && subscription.isActive) {
                // Waits at most 100 ms, so cancellation and subscription state are rechecked at
                // least that often; a timeout gives null and the loop continues.
                val message = subscription.nextMessage(Duration.ofMillis(100)) ?: continue
                handler(message)
            }
        } catch (e: IllegalStateException) {
            // Treated as the subscription having closed, which ends polling without rethrowing.
            log.d("Subscription closed: ${e.message}")
        }
    }
}
