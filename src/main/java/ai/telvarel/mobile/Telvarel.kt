/*
 * Acts as the SDK entry point: a process-wide singleton created by initialize holds the public
 * key, a lazily built RoomsClient and at most one VoiceChatManager. Each static method except
 * initialize, isFlutterApp, setEventCallback and the internal ones goes through getInstance, so
 * initialize must run first or those methods throw IllegalStateException. startVoiceChat creates
 * the manager on demand and starts voice chat and then screen scanning. Later calls forward
 * permission results, tool results, screen context and context updates to that manager or its
 * controller, and endVoiceChat tears down the controller and scanner. Navigation and intent
 * requests flow the other way, to an app-registered TelvarelEventCallback.
 */
package ai.telvarel.mobile

import ai.telvarel.mobile.VoiceChatManager.VoiceChatConfig
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import app.rtc.RoomsClient
import app.scanner.ScanConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class Telvarel private constructor(private val publicKey: String) {
    /**
     * The RoomsClient is built on the first rooms() call and the same one is returned afterwards.
     */
    private val roomsLazy = lazy { RoomsClient(publicKey = publicKey) }

    fun rooms(): RoomsClient = roomsLazy.value

    /**
     * Set either by voiceChat with a context or by startVoiceChat; endVoiceChat clears the
     * manager's controller and scanner but not this field, so a later start reuses the same
     * manager.
     */
    internal var voiceChatManager: VoiceChatManager? = null

    /**
     * When a manager already exists it is returned and both arguments are ignored; only when none
     * exists does a null context make this throw.
     */
    fun voiceChat(application: Application, context: Context? = null): VoiceChatManager {
        if (this.voiceChatManager == null) {
            if (context != null) {
                this.voiceChatManager = VoiceChatManager(
                    application = application,
                    context = context,
                    publicKey = publicKey
                )
            } else {
                throw IllegalStateException("VoiceChatManager not initialized. Provide a context or call startVoiceChat first.")
            }
        }
        return this.voiceChatManager!!
    }

    companion object {

        private val logger = Logger.createLogger("TelvarelAndroid")

        @Volatile
        private var instance: Telvarel? = null

        /**
         * startVoiceChat dereferences this with !!, which relies on initialize having stored it.
         */
        private var application: Application? = null

        private var clientType: ClientType? = null

        @Volatile
        private var pendingContextUpdate: ContextUpdate? = null

        @Volatile
        private var eventCallback: TelvarelEventCallback? = null

        @JvmStatic
        @JvmOverloads
        fun initialize(
            publicKey: String,
            application: Application,
            type: ClientType = ClientType.Native
        ): Telvarel {
            // These two are overwritten on every initialize call, even when the singleton already
            // exists.
            this.application = application
            this.clientType = type

            // The volatile read skips locking once the instance exists, and the second check
            // inside synchronized stops two threads from each building one. A later initialize
            // with a different publicKey still returns the first instance, so the key is fixed by
            // the first call.
            return instance ?: synchronized(this) {
                instance ?: Telvarel(
                    publicKey = publicKey
                ).also { instance = it }
            }
        }

        @JvmStatic
        fun isFlutterApp(): Boolean {
            return clientType == ClientType.Flutter
        }

        @JvmStatic
        fun getInstance(): Telvarel {
            return instance ?: throw IllegalStateException(
                "Telvarel SDK not initialized. Call Telvarel.initialize(publicKey) first."
            )
        }

        /**
         * Start voice chat with optional configuration
         *
         * @param context The Android context
         * @param config Optional configuration for the voice chat
         */
        @JvmStatic
        fun startVoiceChat(context: Context, config: VoiceChatConfig = VoiceChatConfig()) {
            logger.i("startVoiceChat")
            val telvarel = getInstance()
            // Create VoiceChatManager if needed
            if (telvarel.voiceChatManager == null) {
                logger.i("create voiceChatManager")
                telvarel.voiceChatManager = VoiceChatManager(
                    application = application!!,
                    context = context,
                    publicKey = telvarel.publicKey
                )
            }

            // The scan config is always the default one; the Flutter check below changes only the
            // log message, and both paths go on to start screen scanning.
            val screenScanConfig = ScanConfig()

            if (isFlutterApp()) {
                VoiceChatManager.logger.i("Starting voice chat for Flutter app (native screen scanning disabled)")
            } else {
                VoiceChatManager.logger.i("Starting voice chat with native screen scanning")
            }

            // Whatever the caller passed, enableScreenScanning is forced to true; voice chat
            // starts before screen scanning.
            telvarel.voiceChatManager!!.startVoiceChat(config.copy(enableScreenScanning = true))
            telvarel.voiceChatManager!!.startScreenScanning(screenScanConfig)
        }

        /**
         * Forward the result of a runtime permission request
         */
        @JvmStatic
        fun onPermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            val telvarel = getInstance()
            // Returns without effect when there is no manager or controller, for example after
            // endVoiceChat has nulled the controller.
            val controller = telvarel.voiceChatManager?.controller ?: return
            // Request code used when asking for the microphone permission
            if (requestCode == 1001) {
                val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
                // grantResults is parallel to permissions, so the result is looked up at
                // RECORD_AUDIO's position; if the permission is absent, indexOf gives -1 and the
                // denied branch runs.
                if (index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    VoiceChatSession.logger.i("RECORD_AUDIO permission granted, retrying initialization")
                    // A retry happens only if the controller saved a config while waiting for
                    // permission; the UI update goes to Main and initialize to IO. Clearing
                    // pendingConfig afterwards means a second grant does not initialize again.
                    controller.pendingConfig?.let { config ->
                        controller.scope.launch(Dispatchers.Main) { controller.showConnecting() }
                        controller.scope.launch(Dispatchers.IO) { controller.initialize(config) }
                    }
                    controller.pendingConfig = null
                } else {
                    VoiceChatSession.logger.w("RECORD_AUDIO permission denied")
                    controller.scope.launch(Dispatchers.Main) { controller.onPermissionDenied() }
                }
            }
        }

        /**
         * End the current voice chat session
         */
        @JvmStatic
        fun endVoiceChat() {
            val telvarel = getInstance()
            telvarel.voiceChatManager?.let { manager ->
                VoiceChatManager.logger.i("endVoiceChat called")

                // cleanup runs before the try, so only the calls inside it are guarded; the
                // finally block nulls controller and scanner even if one of those throws, so later
                // tool results and permission results find no controller and return.
                manager.controller?.cleanup()

                try {
                    manager.controller?.destroy()
                    manager.screenScanner?.cleanup()
                    manager.restoreAudioSettings()
                } catch (e: Exception) {
                    VoiceChatManager.logger.e("Error during cleanup", e)
                } finally {
                    manager.controller = null
                    manager.screenScanner = null
                }
                VoiceChatManager.logger.i("Voice chat ended - hideOverlay called")
                return
            }
        }

        /**
         * Check if voice chat is currently active
         */
        @JvmStatic
        fun isVoiceChatActive(): Boolean {
            val telvarel = getInstance()
            // Reports false when no manager has been created yet.
            return telvarel.voiceChatManager?.isVoiceChatActive() ?: false
        }

        /**
         * Update screen context from Flutter
         */
        @JvmStatic
        fun updateFlutterScreenContext(screenContext: Map<String, Any?>) {
            val telvarel = getInstance()
            telvarel.voiceChatManager?.processFlutterScreenContext(screenContext)
        }

        @JvmStatic
        fun updateIntents(contextUpdate: ContextUpdate) {
            val telvarel = getInstance()
            // Without a manager the update is stored as pending; only one is kept, so a newer call
            // replaces an older pending update.
            if (telvarel.voiceChatManager != null) {
                logger.i("update intents")
                telvarel.voiceChatManager?.handleContextUpdate(contextUpdate)
            } else {
                logger.i("updateIntents called before VoiceChatManager initialized - storing as pending")
                pendingContextUpdate = contextUpdate
            }
        }

        @JvmStatic
        @JvmOverloads
        fun sendToolResult(toolName: String, toolId: String? = null, result: String) {
            val telvarel = getInstance()
            // With no controller the result is dropped without logging; otherwise delivery runs on
            // IO in the controller's own scope.
            telvarel.voiceChatManager?.controller?.let { controller ->
                controller.scope.launch(Dispatchers.IO) {
                    controller.deliverToolResult(toolName, toolId, result)
                }
            }
        }

        /**
         * Returns the stored update without clearing it, so repeated calls return the same value.
         */
        internal fun consumePendingContextUpdate(): ContextUpdate? {
            return pendingContextUpdate
        }

        /**
         * Set the callback that receives navigation and intent requests
         */
        @JvmStatic
        fun setEventCallback(callback: TelvarelEventCallback?) {
            // The field is volatile, so a callback set here is visible to threads that later call
            // triggerNavigation or triggerOnIntent; passing null makes those methods log a warning
            // and drop the request.
            eventCallback = callback
            if (callback != null) {
                logger.i("Navigation callback registered")
            } else {
                logger.i("Navigation callback unregistered")
            }
        }

        /**
         * Internal: Forwards a navigation request to the registered callback
         */
        internal fun triggerNavigation(url: String) {
            // The callback is checked for null here and read again with a safe call below.
            if (eventCallback != null) {
                logger.i("Triggering navigation to: $url")
                eventCallback?.onNavigateRequested(url)
            } else {
                logger.w("Navigation requested to $url but no callback registered")
            }
        }

        /**
         * Internal: Forwards a custom intent to the registered callback
         */
        internal fun triggerOnIntent(id: String, parameters: JSONObject) {
            if (eventCallback != null) {
                logger.i("Triggering onIntent: $id")
                eventCallback?.onIntent(id, parameters)
            } else {
                logger.w("Could not trigger intent $id, no callback registered")
            }
        }
    }
}
