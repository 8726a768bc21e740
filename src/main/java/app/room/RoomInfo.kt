/*
 * Holds a created room's id, its optional welcome audio URL and optional ICE servers.
 */
package app.room

data class RoomInfo(
    val id: String,
    val audioWelcomeUrl: String?,
    val iceServers: List<IceServer>?
)

data class IceServer(
    val username: String?,
    val credential: String?,
    val urls: List<String>
)
