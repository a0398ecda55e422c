/*
 * Builds, encrypts, signs, stores and relays one outgoing chat message, then streams any
 * attachment. The plaintext content and an authenticated header go to NoxCrypto.encryptContent
 * under the room key. The result is signed with the identity seed, saved to history as outgoing,
 * added to the local message list and sent as a relay frame. For an attachment, a fresh transfer
 * id, a random 32-byte file key and a chunk count travel inside the encrypted content and are then
 * handed to sendFile. Any exception is caught and reported through showStatus.
 */
package com.quavivio.noxmessenger

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.serialization.json.JsonObject

internal fun NoxViewModel.sendMessageBody(
    attachment: SelectedAttachment?,
    trimmed: String,
    room: RoomInfo,
    roomKey: ByteArray,
) {
        runCatching {
            val createdAt = Instant.now().toString()
            // transferId, fileKey and totalChunks are all null for plain text and all set for an
            // attachment, which the later non-null assertions rely on; for example, a
            // 1,300,000-byte file gives ceil(2.48) = 3 chunks, and an empty file gives 0, which
            // max raises to 1.
            val transferId = attachment?.let { UUID.randomUUID().toString() }
            val fileKey = attachment?.let {
                ByteArray(32).also { key -> SecureRandom().nextBytes(key) }
            }
            // Attachments are sent in 512 KiB chunks, at least one.
            val totalChunks = attachment?.let { max(1, ceil(it.size.toDouble() / 512 / 1024).toInt()) }
            // Kind comes from the MIME prefix, so "image/png" gives image and "application/pdf"
            // gives attachment; the same value is reused as content_type in the header.
            val kind = when {
                attachment == null -> "text"
                attachment.mime.startsWith("image/") -> "image"
                attachment.mime.startsWith("video/") -> "video"
                else -> "attachment"
            }
            // Text messages set the file fields to explicit nulls, and file_data_b64 is null in
            // both branches because file bytes go through sendFile instead of inline.
            val content = if (attachment == null) {
                jsonObjectOf(
                    "kind" to kind,
                    "text" to trimmed,
                    "file_name" to null,
                    "mime_type" to null,
                    "file_data_b64" to null,
                    "created_at" to createdAt,
                )
            } else {
                // The per-file key is placed only in content, which is encrypted below, so it
                // never appears in the plain header.
                jsonObjectOf(
                    "kind" to kind,
                    "text" to trimmed,
                    "file_name" to attachment.name,
                    "mime_type" to attachment.mime,
                    "file_data_b64" to null,
                    "transfer_id" to transferId,
                    "file_size" to attachment.size,
                    "total_chunks" to totalChunks,
                    "file_key_b64" to NoxCrypto.b64(fileKey!!),
                    "created_at" to createdAt,
                )
            }
            val messageId = UUID.randomUUID().toString()
            // The header is authenticated alongside the content; sequence advances the shared
            // counter on every attempt, even if a later step throws, and the three trailing fields
            // start empty.
            val aadHeader = jsonObjectOf(
                "protocol_version" to 1,
                "server_fingerprint" to _state.value.fingerprint,
                "room_id" to room.id,
                "room_epoch" to room.epoch,
                "sender_user_id" to _state.value.userId,
                "sender_device_id" to deviceId,
                "message_id" to messageId,
                "content_type" to kind,
                "sequence" to sequence.incrementAndGet(),
                "nonce_b64" to "",
                "ciphertext_b64" to "",
                "signature_b64" to "",
            )
            val encrypted = NoxCrypto.encryptContent(roomKey, aadHeader, content)
            // Sign the encrypted envelope with the identity key and replace the empty signature.
            val envelope = JsonObject(encrypted + mapOf(
                "signature_b64" to NoxCrypto.b64(NoxCrypto.sign(
                    identitySeed!!,
                    NoxCrypto.envelopeSignedBytes(encrypted),
                )).toJsonElement(),
            ))
            // The serialized signed envelope is what history keeps, so stored records hold the
            // same bytes that were relayed.
            val envelopeJson = NoxCrypto.json.encodeToString(JsonObject.serializer(), envelope)
            // History is written before the relay, with receivedAt set to the creation time and
            // localPath pointing at the picked file's URI.
            history.save(HistoryRecord(
                messageId = messageId,
                roomId = room.id,
                envelopeJson = envelopeJson,
                senderUsername = _state.value.username,
                senderPublicKeyB64 = NoxCrypto.b64(NoxCrypto.publicKey(identitySeed!!)),
                direction = "outgoing",
                receivedAt = createdAt,
                localPath = attachment?.uri?.toString(),
            ))
            // Own messages are shown as verified; progress starts at 0 for an attachment and stays
            // null for text.
            addMessage(
                ChatMessage(
                    messageId = messageId,
                    roomId = room.id,
                    senderUsername = _state.value.username,
                    isOwn = true,
                    createdAt = createdAt,
                    content = content,
                    verified = true,
                    localPath = attachment?.uri?.toString(),
                    progress = if (attachment == null) null else 0,
                ),
            )
            // The envelope announcing transfer_id and total_chunks is relayed before sendFile
            // starts sending chunks.
            send(jsonObjectOf("type" to "relay", "envelope" to envelope))
            if (attachment != null) {
                sendFile(room.id, messageId, attachment, transferId!!, totalChunks!!, fileKey!!)
            }
        }.onFailure { showStatus("Message failed: ${it.message}") }
    }
