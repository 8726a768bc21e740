package ai.telvarel.mobile

/** The voice chat session under the name the SDK's actions use. */
internal typealias VoiceChatController = VoiceChatSession
