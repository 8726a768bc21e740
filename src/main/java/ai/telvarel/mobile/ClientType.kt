package ai.telvarel.mobile

/**
 * The kind of app hosting the SDK; Flutter apps push their own screen context and receive
 * navigation and intent requests.
 */
enum class ClientType {
    Native,
    Flutter
}
