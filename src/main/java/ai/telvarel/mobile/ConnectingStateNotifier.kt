package ai.telvarel.mobile

import app.rtc.ConnectionState

/**
 * Action: Update connection state to CONNECTING
 */
internal class ConnectingStateNotifier(
    private val manager: VoiceChatSession
) {
    operator fun invoke() {
        // This sets the CONNECTING status only and does not start any connection itself.
        manager.setStatus("Connecting...", ConnectionState.CONNECTING)
    }
}
