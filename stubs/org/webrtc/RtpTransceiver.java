// Stand-in for the WebRTC library (stubs/, tests and the example only): its engine is native Android code.
package org.webrtc;

/**
 * Wraps given tracks in a sender and receiver with a fixed direction.
 */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV("sendrecv"), SEND_ONLY("sendonly"), RECV_ONLY("recvonly"), INACTIVE("inactive"), STOPPED("inactive");

        final String sdp;

        RtpTransceiverDirection(String sdp) {
            this.sdp = sdp;
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit() {
            this(RtpTransceiverDirection.SEND_RECV);
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    String mid;
    final RtpTransceiverDirection direction;
    private final RtpSender sender;
    private final RtpReceiver receiver;

    RtpTransceiver(String mid, RtpTransceiverDirection direction, MediaStreamTrack sent, MediaStreamTrack received) {
        this.mid = mid;
        this.direction = direction;
        this.sender = new RtpSender(sent);
        this.receiver = new RtpReceiver(received);
    }

    /**
     * Always audio here; WebRTC reports the transceiver's real media type.
     */
    public MediaStreamTrack.MediaType getMediaType() {
        return MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
