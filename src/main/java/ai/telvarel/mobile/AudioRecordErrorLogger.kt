/*
 * Receives microphone-capture failures from WebRTC's Java audio device module and writes each kind
 * to the shared WebRtcManager error log.
 */
package ai.telvarel.mobile

import org.webrtc.audio.JavaAudioDeviceModule
import ai.telvarel.mobile.WebRtcManager.Companion.log

class AudioRecordErrorLogger : JavaAudioDeviceModule.AudioRecordErrorCallback {
  override fun onWebRtcAudioRecordError(error: String?) {
    log.e("Audio record error: $error")
  }

  override fun onWebRtcAudioRecordStartError(
    errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode?,
    error: String?,
  ) {
    // Start failures print both the error code and the message; either may show as null.
    log.e("Audio record start error: $errorCode - $error")
  }

  override fun onWebRtcAudioRecordInitError(error: String?) {
    log.e("Audio record init error: $error")
  }
}
