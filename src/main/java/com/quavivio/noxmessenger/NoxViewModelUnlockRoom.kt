/*
 * Unlocks a room by deriving its key from the passphrase, salt, server fingerprint, room id and
 * epoch, then checking that key against stored history. An accepted key is kept in roomKeys and
 * optionally remembered. An inactive room is activated on the server, and the room is marked
 * unlocked. History then loads and presence is announced. Any failure becomes a status message.
 */
package com.quavivio.noxmessenger

import kotlinx.coroutines.flow.update

internal fun NoxViewModel.unlockRoomBody(
    passphrase: String,
    room: RoomInfo,
    remember: Boolean,
) {
        runCatching {
            val key = NoxCrypto.deriveRoomKey(
                passphrase = passphrase,
                salt = NoxCrypto.unb64(room.saltB64),
                fingerprint = _state.value.fingerprint,
                roomId = room.id,
                epoch = room.epoch,
            )
            val existing = history.load(room.id)
            // Empty history accepts any key, but otherwise at least one record must decrypt; for
            // example, 0 of 5 rejects the passphrase, while 1 of 5 accepts it. The error thrown
            // here stops the wrong key from being stored or remembered.
            if (existing.isNotEmpty() && existing.none { decryptRecord(it, key) != null }) {
                error("Existing authenticated room content could not be decrypted. Check the passphrase.")
            }
            roomKeys[room.id] = key
            if (remember) {
                store.rememberRoomKey(_state.value.host, _state.value.username, room.id, key)
            }
            // Only an inactive room sends its salt, epoch and policy in an activate_room request.
            if (!room.active) {
                send(jsonObjectOf(
                    "type" to "activate_room",
                    "room_id" to room.id,
                    "salt_b64" to room.saltB64,
                    "epoch" to room.epoch,
                    "passphrase_policy" to room.passphrasePolicy.toJson(),
                ))
            }
            _state.update { it.copy(
                unlockedRoomIds = it.unlockedRoomIds + room.id,
                statusMessage = "Room unlocked",
            ) }
            // History loads only after the key is stored and the room is marked unlocked.
            loadHistory(room.id)
            send(jsonObjectOf("type" to "room_presence", "room_id" to room.id, "active" to true))
        }.onFailure { showStatus(it.message ?: "Room unlock failed") }
    }
