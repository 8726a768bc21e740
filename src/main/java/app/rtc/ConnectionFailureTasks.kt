package app.rtc

import ai.telvarel.mobile.VoiceChatSession

/** Shows on the overlay that connecting failed; run on the main thread. */
internal class FlutterContextTask(private val manager: VoiceChatSession) {
    operator fun invoke() = manager.setStatus("Connection failed", ConnectionState.ERROR)
}

internal typealias ContextUpdateTask = FlutterContextTask

internal typealias ToolResultTask = FlutterContextTask

/** Reconnects the room after a failed ping. */
internal class ReconnectRoom(private val manager: VoiceChatSession) {
    operator fun invoke() = manager.restartSession()
}
