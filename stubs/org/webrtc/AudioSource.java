// Stand-in for the WebRTC library (stubs/, tests and the example only): its engine is native Android code.
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
