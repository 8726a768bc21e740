/*
 * Receives audio-playback failures from WebRTC's Java audio device module and writes each kind to
 * the shared WebRtcManager error log.
 */
package ai.telvarel.mobile

import org.webrtc.audio.JavaAudioDeviceModule
import ai.telvarel.mobile.WebRtcManager.Companion.log

class AudioTrackErrorLogger : JavaAudioDeviceModule.AudioTrackErrorCallback {
  override fun onWebRtcAudioTrackError(error: String?) {
    log.e("Audio track error: $error")
  }

  override fun onWebRtcAudioTrackStartError(
    errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode?,
    error: String?,
  ) {
    // Start failures print both the error code and the message; either may show as null.
    log.e("Audio track start error: $errorCode - $error")
  }

  override fun onWebRtcAudioTrackInitError(error: String?) {
    log.e("Audio track init error: $error")
  }
}
