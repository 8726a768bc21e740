package ai.telvarel.mobile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import app.room.RoomApiClient
import app.rtc.ConnectionState
import app.scanner.ScanConfig
import app.scanner.ScreenScannerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * Manager class for voice chat functionality.
 * Handles the lifecycle of the voice chat overlay.
 */
class VoiceChatManager(application: Application, private val context: Context, private val publicKey: String) {

    data class VoiceChatConfig(
        val natsUrl: String = "wss://wss.voicechat.example:443",
        val roomApiUrl: String = RoomApiClient.DEFAULT_ROOM_API_URL,
        val natsUser: String = "sample_user",
        val natsPassword: String = "sample_user",
        val iceServers: List<PeerConnection.IceServer>? = null,
        val enableVideo: Boolean = false,
        val enableEchoCancellation: Boolean = true,
        val enableNoiseSuppression: Boolean = true,
        val enableAutoGainControl: Boolean = true,
        val enableScreenScanning: Boolean = true,
        val enableSpeakerphone: Boolean = true
    )
    
    internal var controller: VoiceChatSession? = null
    internal var screenScanner: ScreenScannerManager? = null
    
    // Audio state tracking for restoration
    private var savedAudioMode: Int = AudioManager.MODE_INVALID
    private var savedSpeakerphoneOn: Boolean = false
    /**
     * Set only when setCommunicationDevice reports success; restoreAudioSettings uses it to choose
     * between clearing the device and resetting the speakerphone flag.
     */
    private var communicationDeviceSet: Boolean = false
    /**
     * Resolved on first use, which is the first audio configuration or restore.
     */
    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Callbacks launched here run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    
    /**
     * Check if voice chat is currently active.
     */
    fun isVoiceChatActive(): Boolean {
        val active = controller?.sessionActive ?: false
        logger.d("isVoiceChatActive: $active")
        return active
    }
    
    /**
     * Start voice chat with the given configuration.
     * Shows the voice chat overlay.
     */
    fun startVoiceChat(config: VoiceChatConfig) {
        logger.i("startVoiceChat called with config: $config")
        
        // Returning here also keeps a second start from overwriting the saved audio state with the
        // in-call mode this class set.
        if (isVoiceChatActive()) {
            logger.w("Voice chat is already active")
            return
        }
        
        // Failures are logged and not rethrown, so the caller cannot tell whether the chat
        // started; the audio settings changed for it are restored.
        try {
            // Configure audio for optimal voice chat
            configureAudioForVoiceChat(config.enableSpeakerphone)

            // Create controller if needed
            if (controller == null) {
                logger.i("Creating new VoiceChatController with context: ${context.javaClass.simpleName}")
                controller = VoiceChatSession(context, publicKey)
                logger.i("VoiceChatController created successfully")
            } else {
                logger.i("Using existing VoiceChatController")
            }
            
            // Show overlay
            logger.i("Calling showOverlay on controller")
            
            // An Activity context lets the controller attach the overlay to that activity
            // directly.
            if (context is Activity) {
                logger.i("Context is Activity, using activity-specific showOverlay")
                controller?.startOverlayOn(context, config)
            } else {
                logger.i("Context is not Activity (${context.javaClass.simpleName}), using general showOverlay")
                controller?.startVoiceChat(config)
            }
            
            logger.i("Voice chat started - showOverlay called")
            
        } catch (e: Exception) {
            logger.e("Error starting voice chat", e)
            restoreAudioSettings()
        }
    }
    
    /**
     * Start screen scanning for the current activity.
     * This monitors screen changes.
     */
    fun startScreenScanning(config: ScanConfig) {
        // Skip native scanning for Flutter apps - Flutter handles its own scanning
        if (Telvarel.isFlutterApp()) {
            // Flutter apps push their screen state through processFlutterScreenContext instead.
            logger.i("Skipping native screen scanning - Flutter app detected (Flutter handles its own scanning)")
            return
        }
        
        logger.i("Starting screen scanning for activity")
        
        try {
            // Create screen scanner manager if needed
            if (screenScanner == null) {
                // Callbacks are registered only when the scanner is first created; later calls
                // just restart scanning with the new config.
                screenScanner = ScreenScannerManager(context, this)
                
                // Set up callback for when screen changes are detected
                screenScanner?.setOnScreenStateCallback { _ -> }

                screenScanner?.setOnScreenChangeCallback { newState, oldState -> 
                    logger.i("Screen changed detected")
                    // Scanning can start before any voice chat; until startVoiceChat creates the
                    // controller, a screen change is not sent.
                    val activeController = controller ?: return@setOnScreenChangeCallback
                    // The screen change task runs on the IO dispatcher inside the controller's own
                    // scope.
                    activeController.scope.launch(Dispatchers.IO) {
                        activeController.sendScreenState(newState)
                    }
                    
                    controller?.setStatus("Screen updated: ${newState.describe()}", ConnectionState.CONNECTED)
                }
            }
            
            // Start monitoring 
            screenScanner?.startAutoScanning(config)
            
            logger.i("Screen scanning started successfully")
            
        } catch (e: Exception) {
            logger.e("Error starting screen scanning", e)
        }
    }
    
    /**
     * Process screen context data from Flutter apps.
     * This allows Flutter to push screen context to the native voice chat system.
     */
    fun processFlutterScreenContext(screenContext: Map<String, Any?>) {
        try {
            // A missing "elementCount" key is logged as "null".
            logger.i("Received Flutter screen context with ${screenContext["elementCount"]} elements")
            
            // Convert to JSON
            val jsonData = JSONObject(screenContext)
            
            // Forward screen context to the controller
            controller?.let { activeController ->
                val json = jsonData.toString(2)
                // Runs only when a controller exists; with none, the context is converted and
                // logged but not sent.
                activeController.scope.launch(Dispatchers.IO) {
                    SendFlutterContext(activeController, json)()
                }
            }
            
            // Log a short summary of the Flutter screen
            val summary = StringBuilder("Flutter Screen: ")
            (screenContext["screen"] as? Map<*, *>)?.get("route")?.let { route ->
                summary.append("$route, ")
            }
            // The route is added only when "screen" is a map holding a "route" entry, giving for
            // example "Flutter Screen: home, 12 elements".
            summary.append("${screenContext["elementCount"]} elements")
            logger.d(summary.toString())
            
        } catch (e: Exception) {
            logger.e("Error processing Flutter screen context", e)
        }
    }
    
    /**
     * Handle a context update and forward it to the controller.
     */
    fun handleContextUpdate(contextUpdate: ContextUpdate) {
        try {
            logger.i("Received context update: ${contextUpdate.routes.size} routes, ${contextUpdate.intents.size} intents, ${contextUpdate.intentStates.size} intent states, ${contextUpdate.intentPrompts.size} intent prompts")
            
            // Forward to the controller
            controller?.let { activeController ->
                activeController.scope.launch(Dispatchers.IO) {
                    // Runs only when a controller exists; with none, the update is dropped after
                    // being logged.
                    SendContextUpdate(contextUpdate, activeController)()
                }
            }
            
        } catch (e: Exception) {
            logger.e("Error processing context update", e)
        }
    }
    
    
    /**
     * Configure audio settings for optimal voice chat.
     * Sets audio mode to communication and routes audio to phone speaker unless the caller opts out.
     */
    fun configureAudioForVoiceChat(enableSpeakerphone: Boolean) {
        try {
            // Save current audio settings for restoration
            savedAudioMode = audioManager.mode
            savedSpeakerphoneOn = audioManager.isSpeakerphoneOn

            // Set audio mode to communication
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            // Route audio to the desired communication device
            val targetType = if (enableSpeakerphone) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } else {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }

            // From API 31 routing uses the communication-device API; older versions only have the
            // speakerphone flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Takes the first available device of the wanted type; when none matches, the
                // speakerphone flag is used instead.
                val preferredDevice = audioManager.availableCommunicationDevices.firstOrNull { it.type == targetType }
                if (preferredDevice != null) {
                    communicationDeviceSet = audioManager.setCommunicationDevice(preferredDevice)
                    logger.i("setCommunicationDevice(${preferredDevice.type}) = $communicationDeviceSet")
                } else {
                    logger.w("No communication device of type $targetType available; falling back")
                    audioManager.isSpeakerphoneOn = enableSpeakerphone
                }
            } else {
                audioManager.isSpeakerphoneOn = enableSpeakerphone
            }

            logger.i("Audio configured for voice chat: mode=COMMUNICATION, speakerphone=$enableSpeakerphone")

        } catch (e: Exception) {
            logger.e("Error configuring audio for voice chat", e)
        }
    }

    /**
     * Restore original audio settings when voice chat ends.
     */
    fun restoreAudioSettings() {
        try {
            // savedAudioMode starts as MODE_INVALID, so calling this before
            // configureAudioForVoiceChat changes nothing.
            when (savedAudioMode) {
                AudioManager.MODE_NORMAL,
                AudioManager.MODE_RINGTONE,
                AudioManager.MODE_IN_CALL,
                AudioManager.MODE_IN_COMMUNICATION,
                AudioManager.MODE_CALL_SCREENING,
                AudioManager.MODE_CALL_REDIRECT,
                AudioManager.MODE_COMMUNICATION_REDIRECT -> {
                    // The device is cleared only when this class set one successfully; otherwise
                    // the speakerphone flag saved before the chat is put back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && communicationDeviceSet) {
                        audioManager.clearCommunicationDevice()
                        communicationDeviceSet = false
                    } else {
                        audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
                    }
                    // The mode is restored after routing, so the original mode comes back last.
                    audioManager.mode = savedAudioMode
                    logger.i("Audio settings restored: mode=$savedAudioMode, speakerphone=$savedSpeakerphoneOn")
                }
                else -> {
                    logger.d("Skipping audio restoration - no valid saved mode")
                }
            }
            
        } catch (e: Exception) {
            logger.e("Error restoring audio settings", e)
        }
    }
    
    companion object {
        internal val logger = Logger.createLogger("VoiceChatManager")
    }
}
