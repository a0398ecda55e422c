/*
 * Holds one room's settings and the caller's membership state, built from a JSON object by
 * fromJson; derived flags turn the nullable role and status strings into access decisions.
 */
package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

data class RoomInfo(
    val id: String,
    val name: String,
    val description: String,
    val visibility: String,
    val saltB64: String,
    val epoch: Int,
    val active: Boolean,
    val autoApprove: Boolean,
    val passphrasePolicy: PassphrasePolicy,
    val memberRole: String?,
    val membershipStatus: String?,
    val requestStatus: String?,
    val memberCount: Int,
    val activeUserCount: Int,
) {
    /**
     * Both checks must pass, so a member with role "admin" whose membership is not "approved" gets
     * false.
     */
    val isAdmin: Boolean get() = memberRole == "admin" && membershipStatus == "approved"
    val isApproved: Boolean get() = membershipStatus == "approved"
    /**
     * Pending counts only when not approved, so membershipStatus "approved" with requestStatus
     * "pending" gives false.
     */
    val isAccessPending: Boolean get() = !isApproved && requestStatus == "pending"
    /**
     * True when neither approved nor pending, including when all three strings are null.
     */
    val canRequestAccess: Boolean get() = !isApproved && !isAccessPending

    companion object {
        fun fromJson(value: JsonObject): RoomInfo {
            // A missing passphrase_policy becomes an empty object, so PassphrasePolicy.fromJson
            // still gets an object.
            val policyJson = value.obj("passphrase_policy") ?: JsonObject(emptyMap())
            // The three status fields stay null when their key is absent or holds JSON null, which
            // the flags above read as not approved.
            return RoomInfo(
                id = value.string("id"),
                name = value.string("name", "Room"),
                description = value.string("description"),
                visibility = value.string("visibility", "listed"),
                saltB64 = value.string("salt_b64"),
                epoch = value.int("epoch", 1),
                active = value.bool("active"),
                autoApprove = value.bool("auto_approve"),
                passphrasePolicy = PassphrasePolicy.fromJson(policyJson),
                memberRole = value["member_role"]?.jsonPrimitive?.contentOrNull,
                membershipStatus = value["membership_status"]?.jsonPrimitive?.contentOrNull,
                requestStatus = value["request_status"]?.jsonPrimitive?.contentOrNull,
                memberCount = value.int("member_count"),
                activeUserCount = value.int("active_user_count"),
            )
        }
    }
}
