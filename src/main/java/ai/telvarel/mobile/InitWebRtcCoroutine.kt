package ai.telvarel.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.rtc.ConnectionState
import org.webrtc.PeerConnection.IceServer

internal class InitWebRtcCoroutine internal constructor(
    iceServers: MutableList<IceServer?>?,
    owner: VoiceChatSession,
    config: VoiceChatManager.VoiceChatConfig
) {
    private val iceServers: MutableList<IceServer?>? = iceServers
    private val owner: VoiceChatSession? = owner
    private val config: VoiceChatManager.VoiceChatConfig = config

    fun run() {
        try {
            // A null iceServers throws here and is reported through the catch as an initialization
            // failure.
            VoiceChatSession.logger.i("Initializing WebRTC with " + iceServers!!.size + " ICE servers")
            owner!!.initWebRTC(config)
            // The session start runs later on IO; its failures are handled by
            // StartSessionCoroutine, not by this catch.
            owner.scope.launch(Dispatchers.IO) { StartSessionCoroutine(owner).run() }
        } catch (e: Exception) {
            VoiceChatSession.logger.e("Failed to initialize WebRTC", e)
            owner!!.setStatus("WebRTC initialization failed", ConnectionState.ERROR)
        }
    }
}
