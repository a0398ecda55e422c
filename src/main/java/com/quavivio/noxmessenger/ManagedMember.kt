package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonObject

/**
 * A member that a room admin may promote or remove, keyed room_id, room_name, user_id, username
 * and role.
 */
data class ManagedMember(
    val roomId: String,
    val roomName: String,
    val userId: String,
    val username: String,
    val role: String,
) {
    companion object {
        fun fromJson(value: JsonObject): ManagedMember = ManagedMember(
            roomId = value.string("room_id"),
            roomName = value.string("room_name"),
            userId = value.string("user_id"),
            username = value.string("username"),
            role = value.string("role", "member"),
        )
    }
}
