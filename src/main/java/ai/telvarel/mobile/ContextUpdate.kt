package ai.telvarel.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the app can do right now: its routes, the intents it offers, their states and the prompts
 * that describe them to the agent.
 */
data class ContextUpdate(
    val routes: List<String> = emptyList(),
    val intents: List<String> = emptyList(),
    val intentStates: Map<String, String> = emptyMap(),
    val intentPrompts: Map<String, String> = emptyMap()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("routes", JSONArray(routes))
        put("intents", JSONArray(intents))
        put("intentStates", JSONObject(intentStates))
        put("intentPrompts", JSONObject(intentPrompts))
    }
}
