package ai.telvarel.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WelcomeAudioCoroutine internal constructor(
    private val owner: VoiceChatSession,
    private val url: String
) {
    /**
     * Plays the welcome audio message from the given URL
     */
    suspend fun play() {
        // All exceptions are logged, so a failed welcome message never stops the session.
        try {
            val audioPlayer = owner.audioPlayer
            // MediaPlayer setup runs off the main thread; prepareAsync means this returns before
            // the audio plays.
            withContext(Dispatchers.IO) {
                AudioPlaybackCoroutine(url, audioPlayer).play()
            }
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to play welcome audio", e)
            // Don't throw - the failure is only logged
        }
    }
}
