/*
 * Runs one voice chat: it shows a floating overlay on whichever activity is resumed, creates a
 * room over HTTP, connects NATS for signaling and server events, and builds a WebRTC peer
 * connection that sends the microphone track. Activity lifecycle callbacks move the single overlay
 * view between activities: it is removed without animation on pause and added again on resume.
 * Status text goes straight to the overlay when one exists; otherwise it waits in pendingStatus
 * and pendingState until a view is created. Signaling is NATS request-reply: first the offer and
 * answer, then the local track, then the remote track, with renegotiation when the server asks for
 * it. Server events on the room's events subject are parsed, and their tool-use entries trigger
 * navigation, intents or the end of the session. cleanup tears everything down, and destroy also
 * cancels the coroutine scope and unregisters the callbacks.
 */
package ai.telvarel.mobile

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.nats.client.Message
import io.nats.client.Nats
import io.nats.client.Options
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import messaging.MessageCodec
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import app.room.RoomApiClient
import app.rtc.ConnectionState
import app.scanner.ScreenState
import rtc.RecordAudioPermission
import java.lang.ref.WeakReference
import java.time.Duration

/**
 * Registers itself for activity lifecycle callbacks in init, so the overlay can follow the visible
 * activity for as long as the session lives.
 */
class VoiceChatSession(context: Context, private val publicKey: String) : Application.ActivityLifecycleCallbacks {
    /**
     * Holds the application context rather than the passed one, so the session does not keep an
     * activity alive. It is used for permission checks, WebRTC and lifecycle registration.
     */
    private val appContext: Context = context.applicationContext
    private var initialActivityRef: WeakReference<Activity>? = null // The activity the session was created with
    /**
     * Set by onActivityResumed and by the start methods, and cleared by onActivityDestroyed. The
     * weak reference lets a finished activity be garbage-collected.
     */
    internal var currentActivityRef: WeakReference<Activity>? = null // The currently visible activity
    /**
     * One overlay view shared by all activities. attachOverlay reuses it while it is non-null, so
     * status shown before a pause is still there after a resume.
     */
    private var overlayView: VoiceChatView? = null
    /**
     * Makes a second start call return early, and tells onActivityResumed and onActivityPaused
     * whether to move the overlay. Only cleanup resets it.
     */
    private var overlayShowing = false
    /**
     * Pending state and status are kept here while no overlay view exists. attachOverlay applies
     * and clears them when it creates a view.
     */
    private var pendingState: ConnectionState? = null
    private var pendingStatus: String? = null
    
    private var webRTCManager: WebRtcManager? = null
    internal var natsClient: NatsClient? = null
    /**
     * Set once the room has been created. Every subject builder below dereferences it with !!, so
     * signaling before a room exists throws and is caught by that method's handler.
     */
    internal var roomId: String? = null
    /**
     * The NATS polling loop. It is cancelled before a new one starts, and on cleanup and restart.
     */
    private var pollJob: Job? = null
    /**
     * restartSession does nothing unless this is true, and cleanup clears it.
     */
    internal var sessionActive = false
    /** The config of the room being connected; restartSession connects a new room with it. */
    private var activeConfig: VoiceChatManager.VoiceChatConfig? = null
    /**
     * Launches here default to the main thread. destroy cancels this scope, which ends every
     * coroutine started through it, and later launches on it do not run.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + Job())
    
    // Room and audio management
    private val roomApiClient = RoomApiClient()
    internal val audioPlayer = AudioPlayer()
    
    // Store config for pending permission request
    internal var pendingConfig: VoiceChatManager.VoiceChatConfig? = null
    
    // Store queued context update until connections are ready
    internal var pendingContextUpdate: ContextUpdate? = null
    
    /**
     * Static helpers that take the session as an explicit argument. They act as listener bodies
     * for the view, NATS and WebRTC.
     */
    companion object {
        internal val logger = Logger.createLogger("VoiceChatController")

        /**
         * Must run on the UI thread, which addOverlay ensures through runOnUiThread. Each
         * activity's content view is checked for the tag first, so calling this twice on one
         * activity adds only one overlay.
         */
        private fun attachOverlay(activity: Activity, session: VoiceChatSession) {
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            val existing = rootView.findViewWithTag<View>("telvarel_voice_chat_overlay")
            if (existing != null) {
                logger.d("Overlay already exists in activity")
                return
            }

            // A kept view, left from a pause with keepView set, is reused as is. Only a newly
            // created view gets the listener, the tag and the pending status.
            val overlay = session.overlayView ?: VoiceChatView(activity).also { created ->
                created.onEndChatListener = {
                    endVoiceChat(session)
                }
                created.tag = "telvarel_voice_chat_overlay"
                session.pendingState?.let { created.setState(it) }
                session.pendingStatus?.let { created.updateStatus(it) }
                // Pending values are cleared once applied, so later setStatus calls write to the
                // view directly.
                session.pendingState = null
                session.pendingStatus = null
                session.overlayView = created
            }

            (overlay.parent as? ViewGroup)?.removeView(overlay)
            // The content view is a FrameLayout, so FrameLayout.LayoutParams takes effect here.
            // The overlay sits bottom-center, and the margin is in raw pixels, not
            // density-independent units.
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
                bottomMargin = 100
            }
            rootView.addView(overlay, params)
            logger.i("Overlay added to content view")
            overlay.show()
            logger.i("Overlay show animation started")
        }

        /**
         * Both callers pass shouldHide as true. With keepView set, the view leaves at once and
         * overlayView still points to it for reuse. Otherwise the hide animation runs first, and
         * the removal and the nulling of overlayView happen in its completion callback.
         */
        private fun hideOverlayFrom(activity: Activity, shouldHide: Boolean, keepView: Boolean, session: VoiceChatSession) {
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            val overlay = rootView.findViewWithTag<View>("telvarel_voice_chat_overlay")
            if (overlay != null && shouldHide) {
                if (keepView) {
                    // Skip animation – remove immediately and keep the view for reuse
                    rootView.removeView(overlay)
                } else {
                    (overlay as VoiceChatView).hide {
                        rootView.removeView(overlay)
                        if (!keepView) session.overlayView = null
                    }
                }
            }
        }
        
        /**
         * Connection attempts time out after 10 seconds. The client reconnects at most 3 times and
         * then gives up, and it authenticates with the configured user and password.
         */
        fun configureNatsOptions(config: VoiceChatManager.VoiceChatConfig, builder: Options.Builder) {
            builder.server(config.natsUrl)
            builder.connectionTimeout(Duration.ofSeconds(10))
            builder.maxReconnects(3)
            builder.userInfo(config.natsUser, config.natsPassword)
        }
        
        /**
         * Receives each message from the events subscription and hands its subject and raw bytes
         * to the session parser.
         */
        fun onNatsMessage(session: VoiceChatSession, message: Message) {
            val subject = message.subject
            val data = message.data
            session.handleServerMessage(subject, data)
        }
        
        /**
         * ICE candidates are only logged. Nothing in this callback sends them to the server.
         */
        fun onIceCandidate(session: VoiceChatSession, candidate: IceCandidate) {
            logIceCandidate(candidate)
        }
        
        fun onTransceiver(session: VoiceChatSession, transceiver: RtpTransceiver) {
            session.onRemoteTrack(transceiver)
        }
        
        /**
         * setStatus touches views, so the update is posted to the main dispatcher rather than run
         * on the callback's thread.
         */
        fun onConnected(session: VoiceChatSession) {
            session.scope.launch(Dispatchers.Main) { session.setStatus("Connected", ConnectionState.CONNECTED) }
        }
        
        fun logIceCandidate(candidate: IceCandidate) {
            logger.d("ICE candidate: ${candidate.sdp}")
        }
        
        fun endVoiceChat(session: VoiceChatSession) {
            session.cleanup()
        }
        
        /**
         * Expects a tool-use object such as {"name":"navigate","input":{"url":"/cart"}}, which
         * would route to "/cart". A missing field is logged and ignored, and a wrongly typed value
         * throws a JSONException that the catch logs.
         */
        fun handleNavigate(json: JSONObject) {
            try {
                // Extract navigation URL from toolUse input object: { "url": "/page" }
                if (!json.has("input")) {
                    logger.w("Navigate tool use missing 'input' field")
                    return
                }
                val input = json.getJSONObject("input")
                if (!input.has("url")) {
                    logger.w("Navigate tool use input missing 'url' field")
                    return
                }
                val urlPath = input.getString("url")
                
                // Only trigger navigation for Flutter apps
                if (Telvarel.isFlutterApp()) {
                    logger.i("Navigate command received for Flutter app: $urlPath")
                    Telvarel.triggerNavigation(urlPath)
                } else {
                    logger.w("Navigate command received but not in Flutter app: $urlPath")
                }
            } catch (e: Exception) {
                logger.e("Failed to handle navigate tool use", e)
            }
        }

        /**
         * Forwards the tool name and its whole input object. If "input" is missing, getJSONObject
         * throws, and the catch logs it, so no intent fires.
         */
        fun handleIntent(json: JSONObject) {
            try {
                // Extract the intent name and its input object
                if (!json.has("name")) {
                    logger.w("onIntent tool use missing 'id' field")
                    return
                }
                val id = json.getString("name")
                val input = json.getJSONObject("input")

                // Only trigger intents for Flutter apps
                if (Telvarel.isFlutterApp()) {
                    logger.i("onIntent command received for Flutter app: $id")
                    Telvarel.triggerOnIntent(id, input)
                } else {
                    logger.w("onIntent command received but not in Flutter app: $id")
                }
            } catch (e: Exception) {
                logger.e("Failed to handle onIntent tool use", e)
            }
        }
    }

    /**
     * Fills both activity references when created from an Activity, so a first start can show the
     * overlay before any resume callback arrives.
     */
    init {
        // If the context is an Activity, set it as the initial activity
        if (context is Activity) {
            initialActivityRef = WeakReference(context)
            currentActivityRef = WeakReference(context) // Assume it's visible for now
            logger.i("Initial activity set: ${context.javaClass.simpleName}")
        }
        
        // Register lifecycle callbacks
        val application = appContext as? Application
        // applicationContext is normally the Application. Without this registration, the overlay
        // would never follow the user to other activities.
        if (application != null) {
            application.registerActivityLifecycleCallbacks(this)
            logger.i("Registered activity lifecycle callbacks")
        } else {
            logger.e("Could not register activity lifecycle callbacks - context is not an Application")
        }
    }

    /**
     * Get the currently visible/resumed activity
     * First checks currentActivityRef (updated by lifecycle callbacks), then the initial activity,
     * then tries to get the current activity through reflection if needed
     */
    private fun getCurrentActivity(): Activity? {
        // First try the updated current activity from lifecycle callbacks
        val currentActivity = currentActivityRef?.get()
        // An activity that is finishing or destroyed is skipped, because adding views to it would
        // put the overlay on a screen that is going away.
        if (currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed) {
            return currentActivity
        }
        
        // Then try the initial activity
        val initialActivity = initialActivityRef?.get()
        if (initialActivity != null && !initialActivity.isFinishing && !initialActivity.isDestroyed) {
            return initialActivity
        }
        
        // If still not found, try to get current activity through ActivityThread using reflection
        try {
            // Last resort: read the non-public framework ActivityThread and its activity records
            // by reflection. A missing class or field, or a denied access, throws, and the catch
            // turns that into a null result.
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread")
            val activityThread = currentActivityThreadMethod.invoke(null)
            val mActivitiesField = activityThreadClass.getDeclaredField("mActivities")
            mActivitiesField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val activities = mActivitiesField.get(activityThread) as? Map<Any, Any> ?: return null
            
            // Find the resumed activity
            for (activityRecord in activities.values) {
                val activityRecordClass = activityRecord?.javaClass
                val pausedField = activityRecordClass?.getDeclaredField("paused")
                pausedField?.isAccessible = true
                // A field that cannot be read as a Boolean counts as paused, so uncertain records
                // are never returned.
                val isPaused = (pausedField?.get(activityRecord) as? Boolean) ?: true
                
                if (!isPaused) {
                    // Found a resumed activity
                    val activityField = activityRecordClass?.getDeclaredField("activity")
                    activityField?.isAccessible = true
                    return activityField?.get(activityRecord) as? Activity
                }
            }
        } catch (e: Exception) {
            // If reflection fails, return null
            logger.d("Could not get current activity through reflection: ${e.message}")
        }
        
        return null
    }

    /**
     * Start path for a caller that already holds the activity. Without the microphone permission,
     * it asks that activity directly with request code 1001 and stores the config. The permission
     * result must then be routed back, for example through initialize or onPermissionDenied,
     * before any connection is made.
     */
    fun startOverlayOn(activity: Activity, config: VoiceChatManager.VoiceChatConfig) {
        if (overlayShowing) {
            logger.w("Voice chat overlay is already showing")
            return
        }
        
        logger.i("Starting voice chat overlay with explicit activity: ${activity.javaClass.simpleName}")
        // Both flags are set before any other work, so a repeated call during setup returns at the
        // guard above.
        overlayShowing = true
        sessionActive = true
        
        // Set the provided activity as current
        currentActivityRef = WeakReference(activity)
        
        logger.i("Showing overlay on provided activity")
        addOverlay(activity)
        // Either order works here. If the view already exists, setStatus writes to it; if
        // attachOverlay has not yet run, the status goes to pending and is applied when the view
        // is created.
        scope.launch(Dispatchers.Main) {
            // Show the connecting state
            setStatus("Connecting...", ConnectionState.CONNECTING)
        }
        
        // Check permission
        if (!RecordAudioPermission.isGranted(appContext)) {
            logger.w("RECORD_AUDIO permission not granted. Requesting permission.")
            pendingConfig = config
            // The system dialog's answer arrives at this activity's onRequestPermissionsResult
            // under code 1001; nothing in this method waits for it.
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1001)
            setStatus("Requesting microphone permission...", ConnectionState.CONNECTING)
            return
        }
        
        // Permission granted, initialize connections
        scope.launch(Dispatchers.IO) {
            InitConnections(this@VoiceChatSession, config)()
        }
    }
    
    /**
     * Start path without an explicit activity, for example when triggered from the background. If
     * no activity is found, the overlay appears on the next onActivityResumed.
     */
    fun startVoiceChat(config: VoiceChatManager.VoiceChatConfig) {
        if (overlayShowing) {
            logger.w("Voice chat overlay is already showing")
            return
        }
        
        logger.i("Starting voice chat overlay")
        overlayShowing = true
        sessionActive = true
        
        // Try to get current activity - might be null if called from background
        var activity = getCurrentActivity()
        
        // If current activity is null, try the initial activity as fallback
        if (activity == null) {
            // Unlike getCurrentActivity, this fallback takes the initial activity even when it is
            // finishing or destroyed.
            activity = initialActivityRef?.get()
        }
        
        if (activity != null) {
            logger.i("Found current activity, showing overlay")
            addOverlay(activity)
            // Show the connecting state
            scope.launch(Dispatchers.Main) {
                setStatus("Connecting...", ConnectionState.CONNECTING)
            }
        } else {
            logger.w("No current activity available, waiting for activity to resume")
            // Store status to show when activity becomes available
            pendingStatus = "Connecting..."
            pendingState = ConnectionState.CONNECTING
        }
        
        // Check permission
        if (!RecordAudioPermission.isGranted(appContext)) {
            logger.w("RECORD_AUDIO permission not granted. Waiting for activity to request permission.")
            pendingConfig = config
            pendingStatus = "Microphone permission required"
            pendingState = ConnectionState.ERROR
            return
        }
        
        // Permission granted, initialize connections (activity will be available when needed)
        scope.launch(Dispatchers.IO) {
            InitConnectionsFallback(this@VoiceChatSession, config)()
        }
    }
    
    /**
     * Steps run in order: create the room, choose the ICE servers, connect NATS, then start
     * WebRTC. NATS subjects need roomId, so the room comes first, and a NATS failure is rethrown
     * to the caller, so WebRTC is never started.
     */
    internal suspend fun createRoomAndConnect(config: VoiceChatManager.VoiceChatConfig) {
        logger.i("Starting connection initialization")
        // The original config is saved, not the one with the merged ICE list, so restartSession
        // starts again from the caller's settings.
        activeConfig = config
        
        // Create room
        logger.i("Creating room via API")
        val roomInfo = roomApiClient.createRoom(publicKey, config.roomApiUrl)
        roomId = roomInfo.id
        logger.i("Room created with ID: ${roomInfo.id}")
        
        // Play welcome audio if available
        roomInfo.audioWelcomeUrl?.let { welcomeUrl ->
            logger.i("Playing welcome audio: $welcomeUrl")
            // Welcome audio plays in its own coroutine and does not hold up NATS or WebRTC setup.
            scope.launch(Dispatchers.IO) {
                WelcomeAudioCoroutine(this@VoiceChatSession, welcomeUrl).play()
            }
        }
        
        // Update ICE servers from room response if available
        val iceServers = roomInfo.iceServers?.map { iceServer ->
            val builder = PeerConnection.IceServer.builder(iceServer.urls)
            iceServer.username?.let { builder.setUsername(it) }
            iceServer.credential?.let { builder.setPassword(it) }
            builder.createIceServer()
        } ?: config.iceServers ?: listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        )
        
        // The merged list travels on in a copied config, so initWebRTC sees the room's servers
        // rather than the caller's.
        val updatedConfig = config.copy(iceServers = iceServers)
        
        // Connect to NATS
        logger.i("Initializing NATS connection")
        connectNats(updatedConfig)
        
        // Initialize WebRTC
        scope.launch(Dispatchers.Main) {
            InitWebRtcCoroutine(iceServers, this@VoiceChatSession, updatedConfig).run()
        }
        logger.i("Connections initialized successfully")
    }
    
    /**
     * Start the voice session - creates offer, sends initiation, and initializes tracks
     */
    internal suspend fun startVoiceSession() {
        try {
            // With no WebRTC manager, offer is null and the initiation is skipped, but the track
            // steps still run and return early on their own null checks.
            val offer = webRTCManager?.createOffer()
            logger.d("startVoiceSession offer ${offer.toString()}")

            // Send WebRTC initiation via NATS
            offer?.let { sendWebRTCInitiated(it) }
            
            // Send local tracks
            sendWebRTCTracks()
            
            // Request remote tracks
            requestRemoteTracks()
            
            // Notify state that session has started
            scope.launch(Dispatchers.Main) {
                setStatus("Connected", ConnectionState.CONNECTED)
            }
        } catch (e: Exception) {
            logger.e("Failed to start voice session", e)
        }
    }
    
    /**
     * Set remote answer SDP
     */
    private suspend fun setRemoteAnswer(answer: SessionDescription) {
        webRTCManager?.setRemoteDescription(answer)
        logger.i("Remote answer set successfully")
    }
    
    /**
     * Sends the offer as {"type":"offer","sdp":...} and waits up to 10 seconds for the reply. The
     * reply's "sdp" is always applied as an ANSWER, whatever type the server states.
     */
    private suspend fun sendWebRTCInitiated(offer: SessionDescription) {
        try {
            logger.d("sendWebRTCInitiated")
            val payload = JSONObject()
            payload.put("type", offer.type.canonicalForm())
            payload.put("sdp", offer.description)
            val subject = MessageCodec.subject(roomId!!, "webrtc.initiated")
            // Without a NATS client the step ends quietly, with no log.
            val response = natsClient?.requestText(subject, payload.toString(), Duration.ofSeconds(10)) ?: return
            val answerSdp = JSONObject(String(response.data, Charsets.UTF_8)).getString("sdp")
            val answer = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
            setRemoteAnswer(answer)
        } catch (e: Exception) {
            logger.e("Failed to send WebRTC initiation", e)
        }
    }
    
    /**
     * Announces the local microphone track with a fresh offer and the audio transceiver's mid. For
     * example, the payload is
     * {"sessionDescription":{...},"tracks":[{"location":"local","trackName":"audio","mid":"0"}]}.
     */
    private suspend fun sendWebRTCTracks() {
        try {
            logger.d("sendWRTCTracks")
            val offer = webRTCManager?.createOffer() ?: return
            // A null mid throws here, and the catch below logs it, so nothing is sent without a
            // mid.
            logger.d(webRTCManager!!.getAudioMid()!!)
            
            val tracks = JSONArray()
            val localTrack = JSONObject()
            localTrack.put("location", "local")
            localTrack.put("trackName", "audio")
            localTrack.put("mid", webRTCManager!!.getAudioMid())
            tracks.put(localTrack)
            
            val payload = JSONObject()
            val sessionDescription = JSONObject()
            sessionDescription.put("type", offer.type.canonicalForm())
            sessionDescription.put("sdp", offer.description)
            payload.put("sessionDescription", sessionDescription)
            payload.put("tracks", tracks)
            
            val subject = MessageCodec.subject(roomId!!, "webrtc.track_added")
            val response = natsClient?.requestText(subject, payload.toString(), Duration.ofSeconds(10)) ?: return
            // isRemote is false, so any session description in the reply is applied as the remote
            // description.
            handleTrackResponse(JSONObject(String(response.data, Charsets.UTF_8)), false)
        } catch (e: Exception) {
            logger.e("Failed to send WebRTC tracks", e)
        }
    }
    
    /**
     * Asks the server for its audio track, sending no SDP and no mid. The reply is handled on the
     * remote path, waiting up to 5 seconds.
     */
    private suspend fun requestRemoteTracks() {
        logger.d("Request remote tracks")
        try {
            val tracks = JSONArray()
            val remoteTrack = JSONObject()
            remoteTrack.put("location", "remote")
            remoteTrack.put("trackName", "audio")
            tracks.put(remoteTrack)
            
            val payload = JSONObject()
            payload.put("tracks", tracks)
            
            val subject = MessageCodec.subject(roomId!!, "webrtc.track_added")
            val response = natsClient?.requestText(subject, payload.toString(), Duration.ofSeconds(5)) ?: return
            handleTrackResponse(JSONObject(String(response.data, Charsets.UTF_8)), true)
        } catch (e: Exception) {
            logger.e("Failed to request remote tracks", e)
        }
    }
    
    /**
     * On the local path, a returned description is set as the remote description and the method
     * ends. On the remote path, it continues only when the server sets
     * requiresImmediateRenegotiation. It then answers the server's description, sends the answer,
     * and marks the session Connected once the reply arrives.
     */
    private suspend fun handleTrackResponse(response: JSONObject, isRemote: Boolean) {
        logger.d("Track response")
        if (!response.has("tracksResponse")) {
            return
        }
        logger.d("Received track response: " + response.getString("tracksResponse"))
        val tracksResponse = response.getJSONObject("tracksResponse")
        var sessionDescription: SessionDescription? = null
        if (tracksResponse.has("sessionDescription")) {
            val sdpJson = tracksResponse.getJSONObject("sessionDescription")
            val description = SessionDescription(
                SessionDescription.Type.fromCanonicalForm(sdpJson.getString("type")),
                sdpJson.getString("sdp")
            )
            if (!isRemote) {
                webRTCManager?.setRemoteDescription(description)
            }
            sessionDescription = description
        }
        
        // For example, a remote response with requiresImmediateRenegotiation true continues, while
        // one with the flag false or missing returns here.
        if (!isRemote || !tracksResponse.optBoolean("requiresImmediateRenegotiation", false)) {
            return
        }
        
        // Renegotiate and send the new description back
        val answer = webRTCManager?.createAnswer(sessionDescription!!) ?: return
        val payload = JSONObject()
        payload.put("type", answer.type.canonicalForm())
        payload.put("sdp", answer.description)
        val subject = MessageCodec.subject(roomId!!, "webrtc.session_renegotiated")
        // The reply body is not read; only a null result, meaning no client, stops the status
        // update.
        natsClient?.requestText(subject, payload.toString(), Duration.ofSeconds(5)) ?: return
        logger.d("Renegotiation complete")
        // This runs inside IO work, so the view update switches to Main and waits for it.
        withContext(Dispatchers.Main) {
            setStatus("Connected", ConnectionState.CONNECTED)
        }
    }
    
    private fun onRemoteTrack(transceiver: RtpTransceiver) {
        logger.i("Remote track received: ${transceiver.mediaType}")
        scope.launch(Dispatchers.Main) {
            setStatus("Connected", ConnectionState.CONNECTED)
        }
    }
    
    /**
     * Nats.connect blocks until it connects or fails, so callers run this off the main thread. The
     * events subscription is registered before the polling job starts, so no delivery is missed. A
     * failure is logged and rethrown.
     */
    private fun connectNats(config: VoiceChatManager.VoiceChatConfig) {
        try {
            val client = NatsClient()
            val opts = Options.Builder()
            configureNatsOptions(config, opts)
            client.connection = Nats.connect(opts.build())
            this.natsClient = client
            
            // Subscribe to server events
            val serverSubject = MessageCodec.eventsSubject(roomId!!)
            natsClient?.subscribeForPolling(serverSubject) { msg: Message ->
                onNatsMessage(this@VoiceChatSession, msg)
            }
            logger.i("NATS connection established and subscribed to: $serverSubject")
            
            // A restart reaches this again, so the old loop is cancelled before a second poller
            // starts.
            pollJob?.cancel()
            pollJob = scope.launch(Dispatchers.IO) {
                natsClient?.pollMessages()
            }
            // Send pending context update now that connections are ready
            // Check both the static queue and the instance reference
            val pendingFromStatic = Telvarel.consumePendingContextUpdate()
            val pendingFromInstance = pendingContextUpdate
            pendingContextUpdate = null // Clear instance reference
            
            val updateToSend = pendingFromInstance ?: pendingFromStatic
            if (updateToSend != null) {
                logger.i("Sending pending context update now that connections are ready")
                scope.launch(Dispatchers.IO) {
                    natsClient?.sendContextUpdate(updateToSend)
                }
            }
        } catch (e: Exception) {
            logger.e("Failed to connect to NATS", e)
            throw e
        }
    }
    
    /**
     * Builds the WebRTC manager, the peer connection and a send-only microphone track, in that
     * order. The peer connection must exist before addTransceiver. Without the microphone
     * permission, it only shows an error and builds nothing.
     */
    internal fun initWebRTC(config: VoiceChatManager.VoiceChatConfig) {
        // Check for RECORD_AUDIO permission before initializing WebRTC
        if (!RecordAudioPermission.isGranted(appContext)) {
            logger.e("RECORD_AUDIO permission not granted. Cannot initialize WebRTC audio.")
            scope.launch(Dispatchers.Main) {
                setStatus("Microphone permission required", ConnectionState.ERROR)
            }
            return
        }
        
        // A config with no ICE list falls back to one public STUN server. An empty but non-null
        // list is passed on as is to the manager.
        val iceServers = config.iceServers ?: listOf(
            PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()
        )
        
        val manager = WebRtcManager(
            context = appContext,
            iceServers = iceServers,
            iceCandidateListener = { candidate -> onIceCandidate(this, candidate) },
            trackListener = { transceiver -> onTransceiver(this, transceiver) },
            connectedListener = { onConnected(this) }
        )
        this.webRTCManager = manager
        
        // Build RTC configuration
        val rtcConfig = PeerConnection.RTCConfiguration(
            if (iceServers.isNotEmpty()) iceServers else listOf(
                PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer()
            )
        )
        // Maximum bundling carries all media on one transport. A pool of 10 gathers candidates
        // ahead of time, and continual gathering keeps collecting candidates after network
        // changes.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcConfig.iceCandidatePoolSize = 10
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        
        // Create peer connection
        val observer = PeerConnectionObserver(manager)
        // A null factory gives a null peer connection. That is logged, and setup continues without
        // one.
        val peerConnection = manager.peerConnectionFactory?.createPeerConnection(rtcConfig, observer)
        manager.peerConnection = peerConnection
        if (peerConnection == null) {
            WebRtcManager.log.e("Failed to create peer connection")
        } else {
            WebRtcManager.log.i("Peer connection created successfully")
        }
        
        // Initialize audio tracks
        val factory = manager.peerConnectionFactory
        if (factory == null) {
            WebRtcManager.log.e("PeerConnectionFactory not initialized")
        } else {
            // Create local media stream
            manager.mediaStream = factory.createLocalMediaStream("local_stream")
            
            // Create audio source and track
            val audioConstraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
            }
            val audioSource = factory.createAudioSource(audioConstraints)
            manager.audioSource = audioSource
            val audioTrack = factory.createAudioTrack("audio_track", audioSource)
            audioTrack.setEnabled(true)
            manager.mediaStream?.addTrack(audioTrack)
            manager.tracks.add(audioTrack)
            manager.audioTrack = audioTrack
            
            // Add audio transceiver
            val audioTransceiver = manager.peerConnection?.addTransceiver(
                audioTrack,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
            )
            if (audioTransceiver != null) {
                manager.transceivers.add(audioTransceiver)
            }
            
            manager.logTracks()
        }
        
        logger.i("WebRTC initialized with ${iceServers.size} ICE servers")
    }
    
    /**
     * Subjects of the form messages.<a>.<b>.<event> yield the event name. For example,
     * "messages.x.y.voice_message.sent" gives "voice_message.sent". Other shapes give null, which
     * is only logged, and bodies that are not JSON are dropped.
     */
    private fun handleServerMessage(subject: String, data: ByteArray) {
        try {
            val parts = subject.split(".")
            val event = if (parts.size >= 4 && parts[0] == "messages") {
                parts.drop(3).joinToString(".") // Skip the first 3 subject parts
            } else {
                null
            }
            
            val eventContent = String(data, Charsets.UTF_8)
            val message = try {
                JSONObject(eventContent)
            } catch (err: Exception) {
                // Not JSON
                logger.d("Non-JSON message received: $eventContent")
                return
            }
                
            logger.d("Received event: $subject. message: " + message.toString())
            
            when(event) {
                "voice_message.sent" -> {
                    // Handle toolUse field if present
                    handleToolUse(message)
                }
                "text_streaming.sent" -> {
                    // Handle text streaming events
                    handleTextStreaming(message)
                }
                else -> {
                    logger.d("Received server event: $event")
                }
            }
        } catch (e: Exception) {
            logger.e("Failed to handle server message", e)
        }
    }
    
    /**
     * Streamed text is only logged; only its tool-use entries cause actions.
     */
    private fun handleTextStreaming(message: JSONObject) {
        // Handle the main streaming event
        if (message.has("message")) {
            val textPart = message.getString("message")
            val isEnd = message.optBoolean("endOfStream", false)
            logger.d("Text streaming: $textPart (end: $isEnd)")
        }
        
        // Handle tool use if present (similar to voice_message.sent)
        handleToolUse(message)
    }
    
    /**
     * toolUse must be a JSON array. A JSON null, the string "null" or a missing field is ignored,
     * and an object or other type makes getJSONArray throw, which is logged. Entries run in order,
     * and an entry without "name" throws and stops the rest. end_conversation runs cleanup, but
     * later entries are still processed.
     */
    private fun handleToolUse(message: JSONObject) {
        // Handle toolUse field if present
        val toolUse = if (message.has("toolUse")) message.get("toolUse") else null
        if (toolUse != null && toolUse != JSONObject.NULL && toolUse != "null") {
            try {
                val toolUseArray = message.getJSONArray("toolUse")
                // If toolUse is an empty array, skip processing
                if (toolUseArray.length() == 0) {
                    return
                }
                
                // Process each toolUse event
                for (i in 0 until toolUseArray.length()) {
                    val toolUseEvent = toolUseArray.getJSONObject(i)
                    val name = toolUseEvent.getString("name")
                    logger.d("Tool use: $toolUseEvent")
                    if (name == "end_conversation") {
                        logger.i("End conversation command received")
                        cleanup()
                    } else if (name == "navigate") {
                        // Handle navigate command from server
                        handleNavigate(toolUseEvent)
                    } else {
                        logger.d("onIntent tool use: $name")
                        handleIntent(toolUseEvent)
                    }
                }
            } catch (e: Exception) {
                logger.e("Failed to handle tool use", e)
            }
        }
    }
    
    /**
     * Clears the flags first, so lifecycle callbacks stop moving the overlay. It then hides the
     * overlay, stops polling, announces room.closed, stops audio, closes WebRTC and shuts NATS
     * down. The flush can block the calling thread for up to 5 seconds.
     */
    internal fun cleanup() {
        overlayShowing = false
        sessionActive = false
        
        // Remove overlay from the current activity
        val activity = currentActivityRef?.get()
        if (activity != null) {
            hideOverlay(activity, keepView = false)
        }
        
        // Cleanup connections and resources
        try {
            pollJob?.cancel()
            pollJob = null
            roomId?.let {
                try {
                    val subject = MessageCodec.subject(it, "room.closed")
                    // A notice, not a request: no reply is awaited. The flush waits only for the
                    // server, so the message is out before the connection closes below.
                    natsClient?.publishText(subject, "close")
                    natsClient?.connection?.flush(Duration.ofSeconds(5))
                } catch (e: Exception) {
                    logger.e("Failed to send room closed", e)
                }
            }
            
            // Stop playback, then release the player
            try {
                val player = audioPlayer.player
                if (player != null && player.isPlaying) {
                    player.stop()
                    AudioPlayer.log.i("Audio playback stopped")
                }
            } catch (e: IllegalStateException) {
                AudioPlayer.log.e("Error stopping audio playback", e)
            } finally {
                // The player is released even when stop throws.
                audioPlayer.releasePlayer()
            }
            
            webRTCManager?.close()
            webRTCManager = null
            
            natsClient?.let { client ->
                client.log.d("Closing connection")
                // Subscriptions are dropped before the connection closes, and the list is cleared,
                // so a later client starts empty.
                client.subscriptions.forEach { it.unsubscribe() }
                client.subscriptions.clear()
                client.connection?.close()
                client.connection = null
            }
            natsClient = null
            roomId = null
            pendingContextUpdate = null // Clear any pending update
            
            logger.i("Connections cleaned up")
        } catch (e: Exception) {
            logger.e("Error during cleanup", e)
        }
        
        // The animated hide keeps its own reference to the view, so clearing this now still lets
        // that removal finish, and the next start creates a fresh view.
        overlayView = null
    }
    
    /**
     * Touches the view directly, so callers must be on the main thread when an overlay exists.
     * Without a view, only the latest text and state are kept, so earlier pending values are
     * overwritten.
     */
    internal fun setStatus(text: String, state: ConnectionState) {
        val status = overlayView
        if (status != null) {
            status.setState(state)
            status.updateStatus(text)
        } else {
            pendingStatus = text
            pendingState = state
        }
    }

    /**
     * Runs ConnectingStateUpdate with this session.
     */
    internal fun showConnecting() = ConnectingStateUpdate(this)()

    /** Connects once the microphone permission has been granted. */
    internal suspend fun initialize(config: VoiceChatManager.VoiceChatConfig) = InitConnectionsOnGrant(this, config)()

    /** The user refused the microphone: the overlay says so, and nothing asks again. */
    internal fun onPermissionDenied() = setStatus("Microphone permission denied", ConnectionState.ERROR)

    /**
     * Passes the tool name, an optional id and the result text to SendToolResult.
     */
    internal suspend fun deliverToolResult(name: String, id: String?, result: String) = SendToolResult(this, name, id, result)()

    /** Sends the scanned screen to the agent, as SendFlutterContext does for Flutter screens. */
    internal suspend fun sendScreenState(state: ScreenState) {
        val room = roomId
        val client = natsClient
        if (room == null || client == null) {
            logger.w("Cannot send screen state - room not initialized")
            return
        }
        try {
            val payload = MessageCodec.encode(state.toJson().put("source", "native").toString())
            client.publish(MessageCodec.subject(room, "page.metadata_updated"), payload)
            logger.i("Screen state sent to AI agent: ${state.describe()}")
        } catch (e: Exception) {
            logger.e("Failed to send screen state", e)
        }
    }

    /** Drops the room's connections and connects a new room with the same config. */
    internal fun restartSession() {
        val config = activeConfig ?: return
        if (!sessionActive) return
        setStatus("Reconnecting...", ConnectionState.CONNECTING)
        pollJob?.cancel()
        webRTCManager?.close()
        webRTCManager = null
        natsClient?.connection?.close()
        natsClient = null
        scope.launch(Dispatchers.IO) { InitConnectionsFallback(this@VoiceChatSession, config)() }
    }

    /**
     * Lets connectNats send a queued update through SendContextUpdateCoroutine, with this session
     * as context.
     */
    private suspend fun NatsClient.sendContextUpdate(update: ContextUpdate) =
        SendContextUpdateCoroutine(update, this@VoiceChatSession).send()

    /**
     * cleanup runs first while the scope is still alive. Cancelling the scope afterwards means
     * this session cannot start again, because later launches on it do not run.
     */
    fun destroy() {
        // Cleanup any pending connections
        cleanup()
        audioPlayer.releasePlayer()
        scope.cancel()
        
        // Unregister lifecycle callbacks
        (appContext as? Application)?.unregisterActivityLifecycleCallbacks(this)
    }
    
    // region Activity callbacks
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Not needed for our use case
    }
    
    override fun onActivityStarted(activity: Activity) {
        // Not needed - we use onActivityResumed
    }
    
    /**
     * Lifecycle callbacks arrive on the main thread, so addOverlay runs attachOverlay at once. A
     * newly created view takes the pending values there. The coroutine below also covers a reused
     * view, which attachOverlay leaves untouched.
     */
    override fun onActivityResumed(activity: Activity) {
        logger.d("Activity resumed: ${activity.javaClass.simpleName}")
        
        // Always update current activity reference when any activity resumes
        currentActivityRef = WeakReference(activity)
        
        if (overlayShowing) {
            // Add the overlay only if this activity doesn't have it yet
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            val existing = rootView.findViewWithTag<View>("telvarel_voice_chat_overlay")
            if (existing == null) {
                // No overlay exists, add it to the now-visible activity
                logger.i("Adding overlay to resumed activity: ${activity.javaClass.simpleName}")
                addOverlay(activity)
                
                // Show any pending state/status if available
                if (pendingState != null || pendingStatus != null) {
                    scope.launch(Dispatchers.Main) {
                        pendingStatus?.let { overlayView?.updateStatus(it) }
                        pendingState?.let { overlayView?.setState(it) }
                    }
                }
            }
        }
    }
    
    /**
     * Only the tracked activity loses the overlay, and the view is kept so the next resume can
     * attach the same instance without rebuilding.
     */
    override fun onActivityPaused(activity: Activity) {
        // Remove overlay immediately when activity pauses (before it goes to background)
        val current = currentActivityRef?.get()
        if (overlayShowing && current == activity) {
            hideOverlay(activity, keepView = true)
        }
    }
    
    override fun onActivityStopped(activity: Activity) {
        // Overlay should already be removed in onActivityPaused
    }
    
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Not needed
    }
    
    /**
     * If the tracked activity is destroyed, getCurrentActivity falls back to the initial activity
     * or to reflection.
     */
    override fun onActivityDestroyed(activity: Activity) {
        // Clear current activity reference if it was destroyed
        val current = currentActivityRef?.get()
        if (current == activity) {
            currentActivityRef = null
        }
    }
    
    /**
     * runOnUiThread runs at once on the UI thread and posts otherwise, so callers on any thread
     * can use this.
     */
    private fun addOverlay(activity: Activity) {
        logger.i("Adding overlay to activity: ${activity.javaClass.simpleName}")
        activity.runOnUiThread {
            attachOverlay(activity, this)
        }
    }
    
    /**
     * The view work is done on the UI thread, as attaching is; keepView decides whether the view
     * is kept for reuse or dropped after the animation.
     */
    private fun hideOverlay(activity: Activity, keepView: Boolean) {
        activity.runOnUiThread {
            hideOverlayFrom(activity, true, keepView, this)
        }
    }
}
