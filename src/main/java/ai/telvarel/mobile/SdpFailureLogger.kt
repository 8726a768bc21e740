/*
 * Base WebRTC SDP observer that ignores successes and logs create and set failures. Subclasses may
 * override the create callbacks but not the set callbacks.
 */
package ai.telvarel.mobile

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class SdpFailureLogger : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}
    final override fun onSetSuccess() {}

    override fun onCreateFailure(error: String?) {
        WebRtcManager.log.e("SDP create failure: $error")
    }

    final override fun onSetFailure(error: String?) {
        WebRtcManager.log.e("SDP set failure: $error")
    }
}
