package app.rtc

import ai.telvarel.mobile.VoiceChatSession

/** Shows on the overlay that connecting failed; run on the main thread. */
internal class ShowConnectionFailed(private val manager: VoiceChatSession) {
    operator fun invoke() = manager.setStatus("Connection failed", ConnectionState.ERROR)
}

/** Reconnects the room after a failed ping. */
internal class ReconnectRoom(private val manager: VoiceChatSession) {
    operator fun invoke() = manager.restartSession()
}
