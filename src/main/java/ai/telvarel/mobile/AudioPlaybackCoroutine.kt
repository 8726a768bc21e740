package ai.telvarel.mobile

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.IOException

/**
 * Plays one URL; each play replaces whatever player the shared AudioPlayer holds, so only one
 * plays at a time.
 */
internal class AudioPlaybackCoroutine(
    private val url: String,
    private val audioPlayer: AudioPlayer
) {
    /**
     * Plays audio from the URL this instance was created with
     * Uses MediaPlayer to stream and play the audio
     *
     * @throws IOException if there's an error accessing or playing the audio
     * @throws IllegalArgumentException if the URL is invalid
     */
    fun play() {
        AudioPlayer.log.i("Playing audio from URL: $url")

        // Every failure below releases the shared player and is rethrown to the caller.
        try {
            // Release any existing player
            audioPlayer.releasePlayer()

            // Create new MediaPlayer
            val localPlayer = MediaPlayer()
            // Held at once, so a failure below releases this player too.
            audioPlayer.player = localPlayer

            // Set audio attributes for voice playback
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build()
            // Audio attributes must be set before the player is prepared.
            localPlayer.setAudioAttributes(audioAttributes)

            localPlayer.setOnCompletionListener { onPlaybackCompleted(localPlayer, it) }

            localPlayer.setOnErrorListener { mp, what, extra ->
                onPlaybackError(
                    localPlayer,
                    mp,
                    what,
                    extra
                )
            }

            localPlayer.setOnPreparedListener { onPlayerPrepared(localPlayer, it) }

            // Set the data source (URL) and prepare
            localPlayer.setDataSource(url)
            // Returns at once; playback begins only in onPlayerPrepared, so play() returning does
            // not mean audio has started.
            localPlayer.prepareAsync() // Use async to avoid blocking
        } catch (e: IOException) {
            AudioPlayer.log.e("Failed to play audio from URL", e)
            audioPlayer.releasePlayer()
            throw e
        } catch (e: IllegalArgumentException) {
            AudioPlayer.log.e("Invalid URL for audio playback", e)
            audioPlayer.releasePlayer()
            throw e
        } catch (e: SecurityException) {
            AudioPlayer.log.e("Security exception playing audio", e)
            audioPlayer.releasePlayer()
            throw e
        } catch (e: IllegalStateException) {
            AudioPlayer.log.e("MediaPlayer in illegal state", e)
            audioPlayer.releasePlayer()
            throw e
        }
    }

    companion object {
        /**
         * The listeners act on the captured player rather than mp; both refer to the same
         * instance.
         */
        private fun onPlayerPrepared(player: MediaPlayer, mp: MediaPlayer?) {
            AudioPlayer.log.i("Audio prepared, starting playback")
            player.start()
        }

        /**
         * After this returns false, the completion listener also runs and releases the player
         * again.
         */
        private fun onPlaybackError(player: MediaPlayer, mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            AudioPlayer.log.e("MediaPlayer error: what=$what, extra=$extra")
            player.release()
            return false // Return false to call onCompletion
        }

        private fun onPlaybackCompleted(player: MediaPlayer, mp: MediaPlayer?) {
            AudioPlayer.log.i("Audio playback completed")
            player.release()
        }
    }
}
