/*
 * Builds one WebRTC peer connection factory with a mono audio device module that uses hardware
 * echo cancelling and noise suppression. It also holds the peer connection, the audio resources
 * and the shared lists that PeerConnectionObserver fills in. The peer connection is read from the
 * public peerConnection property, and each SDP method logs and returns null while it is unset.
 * Offers and answers are produced by suspending on the native callback and then applied as the
 * local description. close disposes everything and nulls the factory, so the manager cannot be
 * reused afterwards.
 */
package ai.telvarel.mobile

import android.content.Context
import app.rtc.MidTrackPair
import app.rtc.SessionDescriptionObserver
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Mobile WebRTC Manager
 * Holds the WebRTC peer connection resources and handles SDP exchange
 */
class WebRtcManager(
  context: Context,
  iceServers: List<PeerConnection.IceServer>,
  val iceCandidateListener: ((IceCandidate) -> Unit)?,
  val trackListener: ((RtpTransceiver) -> Unit)?,
  val connectedListener: (() -> Unit)?,
) {
  /**
   * Local tracks that close disables and disposes; logTracks reports on this list.
   */
  val tracks = CopyOnWriteArrayList<MediaStreamTrack>()
  /**
   * Remote tracks gathered by PeerConnectionObserver; copy-on-write lists let callbacks add
   * entries while another thread iterates without a ConcurrentModificationException.
   */
  val receivedTracks = CopyOnWriteArrayList<MediaStreamTrack>()
  /**
   * Pairs of mid and track id, rebuilt by the observer each time ICE reaches CONNECTED.
   */
  val mediaInfos = CopyOnWriteArrayList<MidTrackPair>()
  val transceivers = CopyOnWriteArrayList<RtpTransceiver>()
  var peerConnection: PeerConnection? = null
  var peerConnectionFactory: PeerConnectionFactory? = null
  var mediaStream: MediaStream? = null
  var audioSource: AudioSource? = null
  var audioTrack: AudioTrack? = null

  /**
   * EGL context shared by the video encoder and decoder factories; released last in close.
   */
  private var eglBase: EglBase? = null

  init {
    // Must run before the factory below is built; it also switches on WebRTC's internal tracer.
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions.builder(context)
        .setEnableInternalTracer(true)
        .createInitializationOptions(),
    )

    eglBase = EglBase.create()

    // Mono input and output; record and playback errors reach only the log, through the two logger
    // callbacks.
    val audioDeviceModule = JavaAudioDeviceModule.builder(context)
      .setUseHardwareAcousticEchoCanceler(true)
      .setUseHardwareNoiseSuppressor(true)
      .setUseStereoInput(false)
      .setUseStereoOutput(false)
      .setAudioRecordErrorCallback(AudioRecordErrorLogger())
      .setAudioTrackErrorCallback(AudioTrackErrorLogger())
      .createAudioDeviceModule()

    // Encryption and network monitoring are explicitly left on.
    val options = PeerConnectionFactory.Options().apply {
      disableEncryption = false
      disableNetworkMonitor = false
    }

    // The factory combines the audio module with EGL-backed codec factories; the two true flags
    // turn on the Intel VP8 encoder and H.264 high profile.
    peerConnectionFactory = PeerConnectionFactory.builder()
      .setOptions(options)
      .setAudioDeviceModule(audioDeviceModule)
      .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase?.eglBaseContext, true, true))
      .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase?.eglBaseContext))
      .createPeerConnectionFactory()
  }

  fun logTracks() {
    tracks.forEach {
      log.d("Track ${it.id()} - kind: ${it.kind()}, enabled: ${it.enabled()}, state: ${it.state()}")
    }
  }

  fun getAudioMid(): String? {
    // Picks the first transceiver whose sender track is audio. It returns null with no peer
    // connection, with no such transceiver, or when its mid is not yet negotiated.
    val audioTransceiver = peerConnection?.transceivers?.firstOrNull { t ->
      t.sender?.track()?.kind() == "audio"
    }
    return audioTransceiver?.mid
  }

  fun close() {
    log.d("Closing WebRTCManager")

    // Disposal runs from tracks and source up to the connection, the factory and finally the EGL
    // context. Each reference is nulled after disposal, so a second close skips it.
    tracks.forEach { track ->
      log.d("Stopping track ${track.kind()}")
      track.setEnabled(false)
      track.dispose()
    }
    tracks.clear()
    // Remote tracks are only removed from the list, not disposed here.
    receivedTracks.clear()

    audioSource?.dispose()
    audioSource = null
    audioTrack?.dispose()
    audioTrack = null

    peerConnection?.dispose()
    peerConnection = null

    peerConnectionFactory?.dispose()
    peerConnectionFactory = null

    eglBase?.release()
    eglBase = null

    mediaInfos.clear()
    transceivers.clear()
    mediaStream = null
  }

  /**
   * Create SDP offer
   */
  suspend fun createOffer(): SessionDescription? {
    // The return inside run leaves createOffer itself with null when there is no connection.
    val pc = peerConnection ?: run {
      log.e("PeerConnection not initialized")
      return null
    }

    // Asks to receive audio, and adds DTLS-SRTP key agreement only as an optional constraint.
    val mediaConstraints = MediaConstraints().apply {
      mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
      optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
    }

    // Suspends until the observer resumes the continuation; a non-null offer is then passed to
    // setLocalDescription and returned at once, since that call reports through its observer
    // rather than a return value.
    return suspendCancellableCoroutine<SessionDescription?> { continuation ->
      pc.createOffer(
        SessionDescriptionObserver(continuation),
        mediaConstraints,
      )
    }?.also { offer ->
      peerConnection?.setLocalDescription(SdpFailureLogger(), offer)
    }
  }

  /**
   * Create SDP answer
   */
  suspend fun createAnswer(remoteDescription: SessionDescription): SessionDescription? {
    val pc = peerConnection ?: run {
      log.e("PeerConnection not initialized")
      return null
    }

    // An exception thrown in any step is logged and turned into a null answer.
    return try {
      // First set the remote description
      pc.setRemoteDescription(SdpFailureLogger(), remoteDescription)

      // Then create the answer
      val mediaConstraints = MediaConstraints().apply {
        // Same receive-audio constraint as the offer, without the DTLS option.
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
      }

      suspendCancellableCoroutine<SessionDescription?> { continuation ->
        pc.createAnswer(
          SessionDescriptionObserver(continuation),
          mediaConstraints,
        )
      }?.also { answer ->
        // Set the local description with the answer
        peerConnection?.setLocalDescription(SdpFailureLogger(), answer)
      }
    } catch (e: Exception) {
      log.e("Error creating answer", e)
      null
    }
  }

  /**
   * Set remote SDP description; for an offer, create and return the local answer
   */
  suspend fun setRemoteDescription(sdp: SessionDescription): SessionDescription? {
    val pc = peerConnection ?: run {
      log.e("PeerConnection not initialized")
      return null
    }

    return try {
      pc.setRemoteDescription(SdpFailureLogger(), sdp)

      // For answers, just return null
      if (sdp.type != SessionDescription.Type.OFFER) {
        return null
      }

      // If this is an offer, create an answer immediately
      val mediaConstraints = MediaConstraints()
      // Empty constraints, unlike createAnswer, which asks to receive audio.
      suspendCancellableCoroutine<SessionDescription?> { continuation ->
        pc.createAnswer(
          SessionDescriptionObserver(continuation),
          mediaConstraints
        )
      }?.also { answer ->
        peerConnection?.setLocalDescription(SdpFailureLogger(), answer)
      }
    } catch (e: Exception) {
      log.e("Error setting remote description", e)
      null
    }
  }

  companion object {
    /**
     * Shared logger, imported by the observer and both audio error loggers.
     */
    val log = Logger.createLogger("WebRTCManager")
  }
}
