/*
 * Turns WebRTC's SDP creation callbacks into the result of a suspended coroutine: the waiting
 * continuation is resumed with the created SessionDescription.
 */
package app.rtc;

import kotlinx.coroutines.CancellableContinuation;

import org.webrtc.SessionDescription;

import ai.telvarel.mobile.SdpFailureLogger;

public final class SessionDescriptionObserver extends SdpFailureLogger {
    public final CancellableContinuation continuation;

    public SessionDescriptionObserver(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        // The continuation may be resumed only once, so exactly one of the two callbacks should
        // fire per creation.
        this.continuation.resumeWith(sessionDescription);
    }

    // A failed SDP creation resumes the waiting coroutine with null.
    @Override
    public final void onCreateFailure(String str) {
        this.continuation.resumeWith(null);
    }
}
