/*
 * Starts the owner's voice session; if that throws, logs the error and launches restartSession on
 * the main dispatcher without waiting for it.
 */
package ai.telvarel.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class StartSessionCoroutine internal constructor(private val owner: VoiceChatSession) {
    suspend fun run() {
        try {
            owner.startVoiceSession()
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to start voice session", e)
            // Handle the failure on the main thread
            owner.scope.launch(Dispatchers.Main) {
                owner.restartSession()
            }
        }
    }
}
