// Stand-in for the WebRTC library (stubs/, tests and the example only): its engine is native Android code.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
