// Stand-in for the WebRTC library (stubs/, tests and the example only): its engine is native Android code.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Negotiates in SDP text: an offer has one audio section per transceiver (a=mid, direction); an
 * answer turns each offered direction around. Applying the remote answer to its own offer reports
 * ICE CONNECTED; a remote offer that sends on a new mid adds a receiving transceiver and reports it
 * through onTrack. Observers are called on the calling thread.
 */
public class PeerConnection {
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public int iceCandidatePoolSize;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * In this stub, adding a transceiver only records it and never calls onRenegotiationNeeded,
     * unlike the library, which fires it after a transceiver is added.
     */
    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(null, init.direction, track, null);
        transceivers.add(transceiver);
        return transceiver;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        synchronized (this) {
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null) transceiver.mid = nextMid();
                section(sdp, transceiver.mid, transceiver.direction.sdp);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription remote = remoteDescription;
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
            return;
        }
        StringBuilder sdp = header();
        for (Map.Entry<String, String> offered : sections(remote.description).entrySet()) {
            // In this stub, each answered direction is only the offered one turned around. The
            // library also limits it by the local transceiver, so a sendrecv offer met by a local
            // recvonly transceiver gives sendrecv here but recvonly there.
            section(sdp, offered.getKey(), reverse(offered.getValue()));
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // In this stub, any description is stored and reported as set, with no state check and no
        // onSignalingChange call. The library fails a description that does not fit the signaling
        // state and reports each signaling change.
        localDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Map<String, String> remote = sections(sdp.description);
        if (closed || remote.isEmpty()) {
            sdpObserver.onSetFailure(closed ? "closed" : "no media sections");
            return;
        }
        if (sdp.type == SessionDescription.Type.ANSWER) {
            SessionDescription local = localDescription;
            if (local == null || !sections(local.description).keySet().containsAll(remote.keySet())) {
                sdpObserver.onSetFailure("answer does not match the local offer");
                return;
            }
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            if (!connected) {
                connected = true;
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                observer.onConnectionChange(PeerConnectionState.CONNECTED);
            }
            return;
        }
        remoteDescription = sdp;
        List<RtpTransceiver> added = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, String> section : remote.entrySet()) {
                // In this stub, only a new mid whose direction begins with "send" gets a
                // transceiver. The library also creates one for a new recvonly or inactive
                // section, though it fires no onTrack for it.
                if (findMid(section.getKey()) == null && section.getValue().startsWith("send")) {
                    RtpTransceiver transceiver = new RtpTransceiver(section.getKey(),
                            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null, new AudioTrack("remote-" + section.getKey()));
                    transceivers.add(transceiver);
                    added.add(transceiver);
                }
            }
        }
        sdpObserver.onSetSuccess();
        for (RtpTransceiver transceiver : added) observer.onTrack(transceiver);
    }

    public void dispose() {
        closed = true;
        if (connected) observer.onIceConnectionChange(IceConnectionState.CLOSED);
        connected = false;
    }

    private RtpTransceiver findMid(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.mid)) return transceiver;
        }
        return null;
    }

    private String nextMid() {
        int mid = 0;
        while (findMid(String.valueOf(mid)) != null) mid++;
        return String.valueOf(mid);
    }

    private static StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(System.nanoTime()).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static void section(StringBuilder sdp, String mid, String direction) {
        sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                .append("\r\na=").append(direction).append("\r\na=rtpmap:111 opus/48000/2\r\n");
    }

    /** mid to direction, in SDP order. */
    private static Map<String, String> sections(String sdp) {
        Map<String, String> sections = new LinkedHashMap<>();
        String mid = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) mid = null;
            else if (line.startsWith("a=mid:")) mid = line.substring(6).trim();
            else if (mid != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) sections.put(mid, line.substring(2));
        }
        return sections;
    }

    private static String reverse(String direction) {
        switch (direction) {
            case "sendonly": return "recvonly";
            case "recvonly": return "sendonly";
            default: return direction;
        }
    }
}
