package ai.telvarel.mobile

import app.rtc.ShowConnectionFailed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wrapper that creates room and connects sessions
 */
internal class InitConnectionsFallback(
    private val manager: VoiceChatSession,
    private val config: VoiceChatManager.VoiceChatConfig
) {
    suspend operator fun invoke() {
        try {
            manager.createRoomAndConnect(config)
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to initialize connections", e)
            // On failure, ShowConnectionFailed is launched on the main thread without being
            // awaited. The exception is not rethrown.
            manager.scope.launch(Dispatchers.Main) {
                ShowConnectionFailed(manager)()
            }
        }
    }
}
