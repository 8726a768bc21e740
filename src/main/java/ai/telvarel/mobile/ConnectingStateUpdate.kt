/*
 * Marks the session as connecting by setting its status text and the CONNECTING state.
 */
package ai.telvarel.mobile

import app.rtc.ConnectionState

/**
 * Action: Show connecting state
 */
internal class ConnectingStateUpdate(
    private val manager: VoiceChatSession
) {
    operator fun invoke() {
        manager.setStatus("Connecting...", ConnectionState.CONNECTING)
    }
}
