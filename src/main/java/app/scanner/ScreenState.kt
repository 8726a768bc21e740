package app.scanner

import org.json.JSONArray
import org.json.JSONObject

/** What one scan read on an activity's screen: its name and the texts it shows, in view order. */
data class ScreenState(val activityName: String, val elements: List<String>) {
    fun describe(): String = "$activityName (${elements.size} elements)"

    fun toJson(): JSONObject = JSONObject().apply {
        put("screen", activityName)
        put("elementCount", elements.size)
        put("elements", JSONArray(elements))
    }
}
