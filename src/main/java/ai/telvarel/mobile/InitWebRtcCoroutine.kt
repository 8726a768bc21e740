/*
 * Runs WebRTC setup on the owning session with the given config, then launches session start on
 * the IO dispatcher; an exception from either step is logged and turned into an error status.
 */
package ai.telvarel.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.rtc.ConnectionState
import org.webrtc.PeerConnection.IceServer

internal class InitWebRtcCoroutine internal constructor(
    private val iceServers: List<IceServer>,
    private val owner: VoiceChatSession,
    private val config: VoiceChatManager.VoiceChatConfig
) {
    fun run() {
        try {
            VoiceChatSession.logger.i("Initializing WebRTC with " + iceServers.size + " ICE servers")
            owner.initWebRTC(config)
            // The launch is not awaited, so failures inside the session start are handled there,
            // not by this catch.
            owner.scope.launch(Dispatchers.IO) { StartSessionCoroutine(owner).run() }
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to initialize WebRTC", e)
            owner.setStatus("WebRTC initialization failed", ConnectionState.ERROR)
        }
    }
}
