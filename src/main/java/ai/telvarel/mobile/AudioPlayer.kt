package ai.telvarel.mobile

import android.media.MediaPlayer

/**
 * Plays audio from a URL for welcome messages
 * Manages MediaPlayer lifecycle and supports interruption
 */
internal class AudioPlayer {
    var player: MediaPlayer? = null

    /**
     * Release the MediaPlayer resources
     */
    fun releasePlayer() {
        // Exceptions from release are logged, not thrown; if release throws, player keeps its old
        // reference.
        try {
            if (player != null) {
                player!!.release()
            }
            player = null
            log.d("MediaPlayer released")
        } catch (e: Exception) {
            log.e("Error releasing MediaPlayer", e)
        }
    }

    companion object {
        val log = Logger.createLogger("AudioPlayer")
    }
}
