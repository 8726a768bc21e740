package ai.telvarel.mobile

import org.json.JSONObject

/**
 * Event callback for Telvarel SDK events
 */
interface TelvarelEventCallback {
    /**
     * Called when navigation to a URL is requested
     * @param url The URL to navigate to
     */
    fun onNavigateRequested(url: String)

    /**
     * Receives a custom intent id and its parameters from triggerOnIntent.
     */
    fun onIntent(id: String, parameters: JSONObject)

}
