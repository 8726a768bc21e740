package app.rtc

/** A transceiver's mid and the id of the track it sends. */
data class MidTrackPair(val mid: String, val trackId: String)
