// Stand-in for the WebRTC library (stubs/, tests and the example only): its engine is native Android code.
package org.webrtc;

public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
