package ai.telvarel.mobile

import app.rtc.ShowConnectionFailed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Wrapper that initializes connections after permission is granted
 */
internal class InitConnectionsOnGrant(
    private val manager: VoiceChatSession,
    private val config: VoiceChatManager.VoiceChatConfig
) {
    suspend operator fun invoke() {
        try {
            manager.createRoomAndConnect(config)
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to initialize connections after permission grant", e)
            // The failure is logged and not rethrown. ShowConnectionFailed runs on the main thread
            // in a separate coroutine, and invoke does not wait for it.
            manager.scope.launch(Dispatchers.Main) {
                ShowConnectionFailed(manager)()
            }
        }
    }
}
