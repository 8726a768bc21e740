/*
 * Turns room-creation responses into RoomInfo values. createRoom hands the HTTP work to
 * CreateRoomLambda and passes this client along, so the lambda can call parseRoomInfo on the JSON
 * it gets back. The companion logger is shared with CreateRoomLambda.
 */
package app.room

import ai.telvarel.mobile.Logger
import org.json.JSONObject

class RoomApiClient {
    suspend fun createRoom(publicKey: String, roomApiUrl: String = DEFAULT_ROOM_API_URL): RoomInfo =
        CreateRoomLambda(publicKey, this, roomApiUrl).run()

    internal fun parseRoomInfo(jsonResponse: JSONObject): RoomInfo {
        // getString throws if "id" is missing or cannot be read as a string, which fails the whole
        // parse.
        val id = jsonResponse.getString("id")
        // The fallback makes audioWelcomeUrl null when the key is absent.
        val audioWelcomeUrl = jsonResponse.optString("audioWelcomeUrl", null)

        // Parse ICE servers
        val iceServers = mutableListOf<IceServer>()
        if (jsonResponse.has("iceServers")) {
            val iceServersArray = jsonResponse.getJSONArray("iceServers")
            for (i in 0 until iceServersArray.length()) {
                val iceServerJson = iceServersArray.getJSONObject(i)
                val urls = mutableListOf<String>()
                // Every iceServers entry must have a "urls" array. An entry without one throws and
                // aborts parsing.
                val urlsArray = iceServerJson.getJSONArray("urls")
                for (j in 0 until urlsArray.length()) {
                    urls.add(urlsArray.getString(j))
                }
                iceServers.add(
                    IceServer(
                        username = iceServerJson.optString("username", null),
                        credential = iceServerJson.optString("credential", null),
                        urls = urls
                    )
                )
            }
        }

        logger.i("Parsed CreateRoom response - roomId: $id, hasWelcomeAudio: ${audioWelcomeUrl != null}, iceServers: ${iceServers.size}")

        return RoomInfo(
            id = id,
            audioWelcomeUrl = audioWelcomeUrl,
            iceServers = if (iceServers.isEmpty()) null else iceServers
        )
    }

    companion object {
        internal val logger = Logger.createLogger("RoomApiClient")

        const val DEFAULT_ROOM_API_URL = "https://dev-api.rooms.example/app.v1.RoomService/CreateRoom"
    }
}
