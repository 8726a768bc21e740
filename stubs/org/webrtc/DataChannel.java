// Stand-in for the WebRTC library (stubs/, tests and the example only): its engine is native Android code.
package org.webrtc;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
