/*
 * Puts the session into an error state for a missing microphone permission. It then uses the
 * current activity, if one is still referenced, to either explain the problem or request
 * RECORD_AUDIO.
 */
package ai.telvarel.mobile

import android.Manifest
import app.rtc.ConnectionState

/**
 * Action: Request microphone permissions
 */
internal class RequestMicPermission(
    private val manager: VoiceChatSession
) {
    operator fun invoke() {
        manager.setStatus(
            "Microphone permission required",
            ConnectionState.ERROR
        )
        
        val activity = manager.currentActivityRef?.get()
        if (activity != null) {
            // When the system says a rationale should be shown, no request is made and the user is
            // pointed to settings instead.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                manager.setStatus("Please enable microphone in settings", ConnectionState.ERROR)
            } else {
                val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
                activity.requestPermissions(permissions, 1001)
            }
        }
    }
}
