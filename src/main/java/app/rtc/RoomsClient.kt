package app.rtc

import app.room.RoomApiClient
import app.room.RoomInfo

/** Creates rooms through the room API with the SDK's public key. */
class RoomsClient(private val publicKey: String) {
    suspend fun createRoom(roomApiUrl: String = RoomApiClient.DEFAULT_ROOM_API_URL): RoomInfo =
        RoomApiClient().createRoom(publicKey, roomApiUrl)
}
