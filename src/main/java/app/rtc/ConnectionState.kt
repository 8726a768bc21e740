/*
 * Lists the connection phases the overlay shows, each with its own text.
 */
package app.rtc

enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    LISTENING,
    SPEAKING,
    ERROR,
    DISCONNECTED
}
