/*
 * Relays peer connection events to the WebRtcManager that owns the connection. Most callbacks only
 * log, while ICE candidates, the connected state and incoming tracks feed the manager's listeners
 * and shared lists. When ICE reaches CONNECTED, it rebuilds the manager's list of mid and track-id
 * pairs from the live transceivers before firing the connected listener, so that listener sees
 * current data. Remote tracks reported by onAddTrack, onTrack or both land once in receivedTracks.
 */
package ai.telvarel.mobile

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import app.rtc.MidTrackPair
import ai.telvarel.mobile.WebRtcManager.Companion.log

class PeerConnectionObserver(private val manager: WebRtcManager) : PeerConnection.Observer {
  override fun onIceCandidate(candidate: IceCandidate?) {
    candidate?.let {
      log.d("New ICE candidate: ${it.sdp}")
      // Null candidates are dropped; each non-null one goes to the manager's optional candidate
      // listener, and with no listener it is only logged.
      manager.iceCandidateListener?.invoke(it)
    }
  }

  override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
    log.d("ICE candidates removed")
  }

  override fun onSignalingChange(state: PeerConnection.SignalingState?) {
    log.d("Signaling state changed: $state")
  }

  override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
    log.d("ICE connection state: $state")
    if (state == PeerConnection.IceConnectionState.CONNECTED) {
      log.d("WebRTC connection established")
      // Populate mediaInfos: pairs of (transceiverMid, trackId)
      val transceivers = manager.peerConnection?.transceivers?.filter { it.mid != null }
      // Each remaining transceiver gives its mid and its sender track's id, with "audio" when
      // there is no sender track; e.g. mid "0" with no track gives ("0", "audio"). A missing peer
      // connection gives an empty list.
      val infos = transceivers?.map { transceiver ->
        MidTrackPair(transceiver.mid!!, transceiver.sender?.track()?.id() ?: "audio")
      } ?: emptyList()
      // Cleared and refilled rather than appended to, so a repeated CONNECTED event does not
      // duplicate pairs.
      manager.mediaInfos.clear()
      manager.mediaInfos.addAll(infos)
      // Fired only after mediaInfos is refilled, so the listener can read the new pairs.
      manager.connectedListener?.invoke()
    }
  }

  override fun onIceConnectionReceivingChange(receiving: Boolean) {
    log.d("ICE connection receiving change: $receiving")
  }

  override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
    log.d("ICE gathering state: $state")
  }

  override fun onAddStream(stream: MediaStream?) {
    log.d("Stream added: ${stream?.id}")
  }

  override fun onRemoveStream(stream: MediaStream?) {
    log.d("Stream removed: ${stream?.id}")
  }

  override fun onDataChannel(channel: DataChannel?) {
    log.d("Data channel created: ${channel?.label()}")
  }

  override fun onRenegotiationNeeded() {
    log.d("Renegotiation needed")
  }

  override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
    log.d("Track added - receiver: ${receiver?.track()?.id()}")
    receiver?.track()?.let { track ->
      // Both this callback and onTrack report the same track, which is listed once.
      manager.receivedTracks.addIfAbsent(track)
    }
  }

  override fun onTrack(transceiver: RtpTransceiver?) {
    log.d("Track event - transceiver: ${transceiver?.mid}")
    transceiver?.let {
      // The transceiver goes to the track listener before its receiver track is recorded.
      manager.trackListener?.invoke(it)
      it.receiver?.track()?.let { track ->
        manager.receivedTracks.addIfAbsent(track)
      }
    }
  }

  override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
    log.d("Connection state changed: $state")
  }
}
