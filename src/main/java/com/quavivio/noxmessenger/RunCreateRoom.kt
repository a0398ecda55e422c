/*
 * Creates a room locally and sends it out: derives the room key from the passphrase, salt, the
 * state's fingerprint and room id at epoch 1, then caches and persists that key. It then inserts
 * the room into state as selected and unlocked, and sends create_room followed by room_presence
 * packets.
 */
package com.quavivio.noxmessenger

import kotlinx.coroutines.flow.update

/** Creates a room with a separate salt and room-bound derived key. */
internal fun NoxViewModel.runCreateRoom(
    passphrase: String,
    salt: ByteArray,
    roomId: String,
    name: String,
    description: String,
    visibility: String,
    autoApprove: Boolean,
    policy: PassphrasePolicy
) {
    val key = NoxCrypto.deriveRoomKey(
        passphrase,
        salt,
        _state.value.fingerprint,
        roomId,
        epoch = 1
    )
    roomKeys[roomId] = key
    store.rememberRoomKey(_state.value.host, _state.value.username, roomId, key)
    val newRoom = RoomInfo(
        roomId,
        name.trim(),
        description.trim(),
        visibility,
        NoxCrypto.b64(salt),
        1,
        true,
        autoApprove,
        policy,
        "admin",
        "approved",
        null,
        1,
        1
    )
    // An existing room with the same id is replaced rather than duplicated, and the list is
    // re-sorted case-insensitively by name.
    _state.update { state ->
        state.copy(
            rooms = (state.rooms.filterNot { it.id == roomId } + newRoom)
                .sortedBy { it.name.lowercase() },
            selectedRoomId = roomId,
            unlockedRoomIds = state.unlockedRoomIds + roomId
        )
    }
    // The salt goes out base64-encoded, matching the salt stored on the RoomInfo.
    send(
        jsonObjectOf(
            "type" to "create_room",
            "room_id" to roomId,
            "name" to name.trim(),
            "description" to description.trim(),
            "visibility" to visibility,
            "salt_b64" to NoxCrypto.b64(salt),
            "epoch" to 1,
            "auto_approve" to autoApprove,
            "passphrase_policy" to policy.toJson()
        )
    )
    send(
        jsonObjectOf(
            "type" to "room_presence",
            "room_id" to roomId,
            "active" to true
        )
    )
}
