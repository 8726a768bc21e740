/*
 * Creates a room by sending a POST request with a JSON body holding the public key to the
 * configured room API URL, then turning the response into a RoomInfo. The JSON itself is parsed by
 * the RoomApiClient passed in, through its parseRoomInfo. The request runs on the IO dispatcher.
 * Any failure, whether network, HTTP status or parsing, is logged and rethrown unchanged, and the
 * connection is always closed afterwards.
 */
package app.room

import app.room.RoomApiClient.Companion.logger
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CreateRoomLambda(
    private val publicKey: String,
    private val client: RoomApiClient,
    private val roomApiUrl: String
) {
    /**
     * The blocking HttpURLConnection work runs on Dispatchers.IO, so a caller on the main thread
     * only suspends here; the call either returns a RoomInfo or throws.
     */
    suspend fun run(): RoomInfo = withContext(Dispatchers.IO) {
        logger.i("Creating room with publicKey: $publicKey")

        var connection: HttpURLConnection? = null
        try {
            val url = URL(roomApiUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                // Both timeouts are in milliseconds, so connecting and reading may each take at
                // most 10 seconds.
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                doInput = true
            }

            // Send request body with publicKey
            val requestBody = JSONObject().apply {
                put("publicKey", publicKey)
            }

            // The body has to be written before responseCode is read, because reading responseCode
            // sends the request. The use block closes the writer first.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(requestBody.toString())
                writer.flush()
            }

            val responseCode = connection.responseCode
            logger.d("CreateRoom API response code: $responseCode")

            // Only status 200 counts as success, so other 2xx codes such as 201 go to the error
            // branch and throw.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                // The body carries ICE server credentials, so only its size is logged
                logger.d("CreateRoom API response received, length: ${response.length}")
                val jsonResponse = JSONObject(response)
                return@withContext client.parseRoomInfo(jsonResponse)
            } else {
                // errorStream can be null, for example when the server sent no error body, and the
                // message then falls back to "Unknown error".
                val errorStream = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error"
                throw Exception("CreateRoom API failed with code $responseCode: $errorStream")
            }
        } catch (e: Exception) {
            // The same exception is rethrown after logging, so callers see its original type,
            // including JSON errors raised while parsing.
            logger.e("Failed to create room", e)
            throw e
        } finally {
            // connection is still null if URL or openConnection threw, so disconnect runs only
            // when a connection was actually opened.
            connection?.disconnect()
        }
    }
}
