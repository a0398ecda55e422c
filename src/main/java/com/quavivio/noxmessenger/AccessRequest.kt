/*
 * Holds one user's request for access to a room, built from a JSON object by reading four string
 * keys.
 */
package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonObject

data class AccessRequest(
    val roomId: String,
    val roomName: String,
    val userId: String,
    val username: String,
) {
    companion object {
        fun fromJson(value: JsonObject): AccessRequest = AccessRequest(
            roomId = value.string("room_id"),
            roomName = value.string("room_name"),
            userId = value.string("user_id"),
            username = value.string("username"),
        )
    }
}
