/*
 * Holds the connection, room keys, attachments and message list for one messenger client, and
 * exposes them as observable UI state. Connecting takes one of two paths: a server whose
 * fingerprint is already stored connects at once, and an unknown server is first probed so the
 * user can approve its fingerprint. Once online, the server sends a snapshot of rooms, relayed
 * messages and file chunks; handlePacket routes each of them into _state, the history database or
 * the transfers table. An unexpected close starts a limited backoff loop that reconnects with the
 * same host, username and fingerprint, and allowReconnect gates that loop everywhere.
 */
package com.quavivio.noxmessenger

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.security.SecureRandom
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class NoxViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Stores identity seeds, device ids, trusted fingerprints, remembered room keys and
     * preferences, all looked up by host and username.
     */
    internal val store = SecureIdentityStore(application)
    /**
     * Stores message envelopes still encrypted; they are verified and decrypted again each time a
     * room is loaded.
     */
    internal val history = HistoryDatabase(application)
    private val resolver = application.contentResolver
    /**
     * The single live connection. Callbacks compare against it by identity, so that events from a
     * connection that has been replaced or closed are ignored.
     */
    internal var connection: NoxConnection? = null
    /**
     * Signing seed for the current account. sendFile dereferences it with !!, so it must be set by
     * a successful connectTrusted first.
     */
    internal var identitySeed: ByteArray? = null
    internal var deviceId = ""
    /**
     * Room id to key bytes, filled from coroutines and server callbacks. A room counts as unlocked
     * exactly when it has an entry here, and that decides presence packets, history loading and
     * decryption.
     */
    internal val roomKeys = ConcurrentHashMap<String, ByteArray>()
    /**
     * Incoming attachment transfers keyed by transfer id. They are registered when the announcing
     * message decrypts, and chunks for unknown ids are dropped.
     */
    internal val transfers = ConcurrentHashMap<String, PendingTransfer>()
    internal val sequence = AtomicLong()
    private var attachment: SelectedAttachment? = null
    /**
     * Volatile because reconnect coroutines, close callbacks and UI calls all read it. Clearing it
     * stops every pending or future reconnect attempt.
     */
    @Volatile
    internal var allowReconnect = false
    /**
     * Set only by a successful reconnect, so the next snapshot re-announces presence in the
     * selected room once.
     */
    @Volatile
    private var restorePresenceAfterSnapshot = false
    private var reconnectJob: Job? = null

    /**
     * The three saved connection values fill the initial host, port and username fields.
     */
    private val defaults = store.connectionDefaults()
    internal val _state = MutableStateFlow(NoxUiState(defaults.first, defaults.second, defaults.third))
    val state = _state.asStateFlow()
    internal val _trustPrompt = MutableStateFlow<TrustPrompt?>(null)
    val trustPrompt = _trustPrompt.asStateFlow()
    private val _foundRoom = MutableStateFlow<RoomInfo?>(null)
    val foundRoom = _foundRoom.asStateFlow()

    init {
        // The channel is created before any resume, because relayed messages post notifications to
        // it.
        createNotificationChannel()
        if (store.shouldResumeConnection()) resumeSavedConnection()
    }

    fun setHost(value: String) = _state.update {
        it.copy(host = value)
    }
    fun setPort(value: String) = _state.update {
        // Drops every non-digit, so a pasted "80a80" becomes "8080".
        it.copy(port = value.filter(Char::isDigit))
    }
    fun setUsername(value: String) = _state.update {
        it.copy(username = value)
    }
    fun clearStatus() = _state.update { it.copy(statusMessage = null) }

    fun beginConnect() {
        val current = _state.value
        val host = current.host.trim()
        val port = current.port.toIntOrNull()
        val username = current.username.trim()
        // The port must parse and fall in 1..65535; for example "70000" parses but is still
        // refused here.
        if (host.isBlank() || port == null || port !in 1..65535 || !validUsername(username)) {
            return showStatus(
                "Enter a server address, port, and a 3–32 character username using letters, numbers, " +
                    "periods, underscores, or hyphens.",
            )
        }
        // Tears down any previous session, including room keys and messages, before a new
        // connection attempt begins.
        stopConnection(clearSession = true, showMessage = false, resumeLater = false)
        _state.update {
            it.copy(isConnecting = true, connectionStatus = "Checking server…", statusMessage = null)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Every failure, whether probing or connecting, ends in failConnection, which resets
            // the UI to Offline and clears the resume flag.
            runCatching {
                val trusted = store.trustedFingerprint(host, port)
                if (trusted != null) {
                    connectTrusted(host, port, username, trusted, false)
                } else {
                    // A throwaway connection used only to read the server's fingerprint and name.
                    // No state is kept from it, and the finally block closes it whether or not the
                    // probe succeeds.
                    val pending = NoxConnection(onPacket = ::handlePacket, onClosed = {})
                    try {
                        val hello = pending.probe(host, port)
                        _state.update { it.copy(isConnecting = false, connectionStatus = "Offline") }
                        // Setting the prompt hands control to the UI, which then calls
                        // approveTrust or rejectTrust.
                        _trustPrompt.value = TrustPrompt(host, port, hello.fingerprint, hello.serverName)
                    } finally {
                        pending.close()
                    }
                }
            }.onFailure(::failConnection)
        }
    }

    fun approveTrust() {
        val prompt = _trustPrompt.value ?: return
        _trustPrompt.value = null
        // The fingerprint is saved before connecting, so later connects and auto-resume to this
        // host and port skip the prompt even if this attempt fails.
        store.trustFingerprint(prompt.host, prompt.port, prompt.fingerprint)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                connectTrusted(
                    prompt.host,
                    prompt.port,
                    _state.value.username.trim(),
                    prompt.fingerprint,
                    false,
                )
            }.onFailure(::failConnection)
        }
    }

    fun rejectTrust() {
        _trustPrompt.value = null
        _state.update { it.copy(isConnecting = false, connectionStatus = "Offline") }
    }

    /**
     * Opens an authenticated session pinned to a known fingerprint, then commits it as the current
     * session. Callers run it on the IO dispatcher. It throws on failure, and beginConnect,
     * approveTrust and the reconnect paths decide what a failure means.
     */
    internal fun connectTrusted(
        host: String,
        port: Int,
        username: String,
        fingerprint: String,
        isReconnect: Boolean,
    ) {
        val seed = store.loadOrCreateIdentity(host, username)
        val id = store.deviceId(host, username)
        // lateinit lets the close callback refer to the very connection it belongs to, so
        // handleUnexpectedClose can tell this connection apart from a newer one.
        lateinit var live: NoxConnection
        live = NoxConnection(
            onPacket = ConnectTrustedHandler(this),
            onClosed = { error -> handleUnexpectedClose(live, error) },
        )
        // Published before connect, so packets and closes that arrive during the handshake already
        // match the current connection.
        connection = live
        val (hello, auth) = try {
            live.connect(host, port, username, id, seed, fingerprint)
        } catch (error: Throwable) {
            // Cleared only if nothing else has replaced it in the meantime, so a newer connection
            // is never dropped.
            if (connection === live) connection = null
            live.close()
            throw error
        }
        // Session fields are committed only after authentication succeeds, so a failed attempt
        // leaves the previous seed and device id unchanged.
        identitySeed = seed
        deviceId = id
        allowReconnect = true
        restorePresenceAfterSnapshot = isReconnect
        store.saveConnection(host, port.toString(), username)
        store.setShouldResumeConnection(true)
        _state.update {
            it.copy(
                isConnecting = false,
                isConnected = true,
                isReconnecting = false,
                connectionStatus = "Online",
                fingerprint = hello.fingerprint,
                serverName = hello.serverName,
                userId = auth.userId,
                approval = auth.approval,
                statusMessage = if (isReconnect) null else auth.message,
            )
        }
        startBackgroundService()
        // Asks for a full snapshot, which arrives as a "state" packet and is handled by
        // handleSnapshot.
        live.send(jsonObjectOf("type" to "list_state"))
    }

    fun disconnect(showMessage: Boolean = true) = stopConnection(
        clearSession = true,
        showMessage = showMessage,
        resumeLater = false,
    )

    /**
     * Shuts down the connection and reconnect machinery. clearSession also wipes room keys,
     * transfers, the attachment and room data from the UI. resumeLater is stored as the
     * auto-resume flag, and the background service is left running only when it is true.
     */
    private fun stopConnection(clearSession: Boolean, showMessage: Boolean, resumeLater: Boolean) {
        allowReconnect = false
        restorePresenceAfterSnapshot = false
        reconnectJob?.cancel()
        reconnectJob = null
        store.setShouldResumeConnection(resumeLater)
        if (!resumeLater) stopBackgroundService()
        val closing = connection
        // Cleared before close, so the close callback no longer finds this connection current and
        // doesn't schedule a reconnect. allowReconnect is already false as well.
        connection = null
        closing?.close()
        if (!clearSession) return
        roomKeys.clear()
        transfers.clear()
        attachment = null
        _state.update {
            it.copy(
                isConnected = false,
                isConnecting = false,
                isReconnecting = false,
                connectionStatus = "Offline",
                rooms = emptyList(),
                selectedRoomId = null,
                unlockedRoomIds = emptySet(),
                messages = emptyMap(),
                accessRequests = emptyList(),
                managedMembers = emptyList(),
                attachmentName = null,
                attachmentPath = null,
                statusMessage = if (showMessage) "Disconnected" else it.statusMessage,
            )
        }
    }

    /**
     * Reconnects at startup using the saved host, username and trusted fingerprint. If any of
     * these is missing, the resume flag is cleared so the next launch doesn't try again.
     */
    private fun resumeSavedConnection() {
        val current = _state.value
        val host = current.host.trim()
        val port = current.port.toIntOrNull()
        val username = current.username.trim()
        if (host.isBlank() || port == null || !validUsername(username)) {
            store.setShouldResumeConnection(false)
            return
        }
        val fingerprint = store.trustedFingerprint(host, port)
        if (fingerprint.isNullOrBlank()) {
            store.setShouldResumeConnection(false)
            return
        }

        // Enabled before the first attempt, so if it fails, scheduleReconnect continues with the
        // backoff loop instead of returning at once.
        allowReconnect = true
        _state.update {
            it.copy(
                isConnecting = true,
                isConnected = true,
                isReconnecting = true,
                connectionStatus = "Reconnecting…",
                statusMessage = null,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { connectTrusted(host, port, username, fingerprint, true) }
                .onFailure { scheduleReconnect(it) }
        }
    }

    private fun handleUnexpectedClose(closedConnection: NoxConnection, error: Throwable?) {
        // Acts only if the closed connection is still current and reconnects are allowed. Closes
        // caused by stopConnection or failConnection, or by an old connection, are ignored.
        if (connection === closedConnection && allowReconnect) {
            connection = null
            scheduleReconnect(error ?: IllegalStateException("Connection closed"))
        }
    }

    private fun scheduleReconnect(reason: Throwable) {
        if (!allowReconnect) return
        // Cancels any earlier loop, so that at most one reconnect loop runs at a time.
        reconnectJob?.cancel()
        val current = _state.value
        val host = current.host.trim()
        val port = current.port.toIntOrNull()
        val username = current.username.trim()
        // The fingerprint is looked up again from the store, not from the session, so only a host
        // and port that are still trusted are retried.
        val fingerprint = port?.let { store.trustedFingerprint(host, it) }
        if (host.isBlank() || port == null || fingerprint.isNullOrBlank() || !validUsername(username)) {
            failReconnect(reason)
            return
        }
        _state.update {
            it.copy(
                isConnecting = true,
                isConnected = true,
                isReconnecting = true,
                connectionStatus = "Reconnecting…",
                statusMessage = null,
            )
        }
        reconnectJob = viewModelScope.launch(Dispatchers.IO) {
            var failure: Throwable? = reason
            // Eight attempts. The wait before each one doubles from one second and is capped by
            // minOf(it, 5): 1, 2, 4, 8, 16, 32, 32 and 32 seconds, so about 127 seconds of waiting
            // before giving up.
            repeat(8) {
                // Checked before each wait, so a disconnect during the backoff ends the loop
                // without another attempt.
                if (!allowReconnect) return@launch
                delay(1_000L shl minOf(it, 5))
                try {
                    connectTrusted(host, port, username, fingerprint, true)
                    return@launch
                } catch (error: Throwable) {
                    failure = error
                }
            }
            // Reports the error of the most recent attempt, or the original reason if none of the
            // attempts ran.
            failReconnect(failure ?: IllegalStateException("server unavailable"))
        }
    }

    /**
     * Ends a failed reconnect. Unlike stopConnection, it keeps the rooms, keys and messages in
     * state and only marks the session Offline with the cause.
     */
    private fun failReconnect(error: Throwable) {
        // The guard makes this run once: a later call, or one made after a user disconnect,
        // returns here.
        if (!allowReconnect) return
        allowReconnect = false
        restorePresenceAfterSnapshot = false
        stopBackgroundService()
        connection?.close()
        connection = null
        _state.update {
            it.copy(
                isConnecting = false,
                isConnected = false,
                isReconnecting = false,
                connectionStatus = "Offline",
                statusMessage = "Connection lost: ${error.message ?: "server unavailable"}",
            )
        }
    }

    fun selectRoom(roomId: String) {
        val old = _state.value.selectedRoomId
        // Tells the server the user has left the previous room, but only if that room was
        // unlocked, since presence is announced only for rooms that have a key.
        if (old != roomId && old != null && roomKeys.containsKey(old)) {
            send(jsonObjectOf("type" to "room_presence", "room_id" to old, "active" to false))
        }
        _state.update {
            it.copy(
                selectedRoomId = roomId,
                unread = it.unread + (roomId to 0),
                attachmentName = null,
                attachmentPath = null,
            )
        }
        attachment = null
        if (roomKeys.containsKey(roomId)) {
            loadHistory(roomId)
            send(jsonObjectOf("type" to "room_presence", "room_id" to roomId, "active" to true))
        } else {
            // A locked room keeps no decrypted messages in memory.
            _state.update { it.copy(messages = it.messages - roomId) }
        }
    }

    fun unlockRoom(passphrase: String, remember: Boolean) {
        val room = _state.value.selectedRoom ?: return
        val problems = room.passphrasePolicy.problems(passphrase)
        if (problems.isNotEmpty()) return showStatus(
            "Passphrase must contain ${problems.joinToString(", ")}.",
        )
        // The passphrase is checked against the room's policy here; the remaining unlock work runs
        // off the main thread.
        viewModelScope.launch(Dispatchers.Default) { unlockRoomBody(passphrase, room, remember) }
    }

    fun hasRememberedKey(): Boolean {
        val room = _state.value.selectedRoom ?: return false
        return store.rememberedRoomKey(_state.value.host, _state.value.username, room.id) != null
    }

    fun useRememberedKey() {
        val room = _state.value.selectedRoom ?: return
        // Uses the untrimmed host and username as the store lookup key.
        val key = store.rememberedRoomKey(_state.value.host, _state.value.username, room.id) ?: return
        roomKeys[room.id] = key
        _state.update {
            it.copy(unlockedRoomIds = it.unlockedRoomIds + room.id)
        }
        loadHistory(room.id)
        send(jsonObjectOf("type" to "room_presence", "room_id" to room.id, "active" to true))
    }

    fun lockRoom() {
        val room = _state.value.selectedRoom ?: return
        // Removing the key is enough to lock the room: later relays for it are stored but not
        // decrypted, and they count as unread.
        roomKeys.remove(room.id)
        send(jsonObjectOf("type" to "room_presence", "room_id" to room.id, "active" to false))
        _state.update {
            it.copy(
                unlockedRoomIds = it.unlockedRoomIds - room.id,
                messages = it.messages - room.id,
            )
        }
    }

    fun forgetRoomPassphrase() {
        val room = _state.value.selectedRoom ?: return
        store.forgetRoomKey(_state.value.host, _state.value.username, room.id)
        // lockRoom also drops the in-memory key and announces that the user has left, so the room
        // is fully locked after this.
        lockRoom()
        showStatus("Saved room key removed from this device")
    }

    fun createRoom(
        name: String,
        description: String,
        visibility: String,
        passphrase: String,
        autoApprove: Boolean,
        policy: PassphrasePolicy,
    ) {
        if (name.isBlank()) return showStatus("Room name is required")
        val problems = policy.problems(passphrase)
        if (problems.isNotEmpty()) return showStatus(
            "Passphrase must contain ${problems.joinToString(", ")}.",
        )
        // The room id and a 16-byte random salt are made here, before the background work starts.
        val roomId = UUID.randomUUID().toString()
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        viewModelScope.launch(Dispatchers.Default) {
            runCreateRoom(passphrase, salt, roomId, name, description, visibility, autoApprove, policy)
        }
    }

    fun findRoom(code: String) {
        if (code.isNotBlank()) send(jsonObjectOf("type" to "find_room", "room_code" to code.trim()))
    }

    fun dismissFoundRoom() {
        _foundRoom.value = null
    }

    fun requestFoundRoom() {
        val room = _foundRoom.value ?: return
        _foundRoom.value = null
        requestRoomAccess(room.id)
    }

    fun requestRoomAccess(roomId: String) {
        // Selects the room at once, so the UI shows it while the join request is pending.
        _state.update { it.copy(selectedRoomId = roomId) }
        send(jsonObjectOf("type" to "request_join", "room_id" to roomId))
    }

    fun cancelJoin(roomId: String) {
        send(jsonObjectOf("type" to "cancel_join", "room_id" to roomId))
    }

    fun approveRequest(request: AccessRequest, approve: Boolean) {
        send(jsonObjectOf(
            "type" to "approve_join",
            "room_id" to request.roomId,
            "user_id" to request.userId,
            "approve" to approve,
        ))
    }

    /**
     * Sends one approve_join per request in the current snapshot; the server's replies then
     * trigger a state refresh.
     */
    fun approveAllRequests() = _state.value.accessRequests.forEach { approveRequest(it, true) }

    fun setRoomAutoApprove(enabled: Boolean) {
        val room = _state.value.selectedRoom ?: return
        send(jsonObjectOf("type" to "set_room_auto_approve", "room_id" to room.id, "enabled" to enabled))
    }

    fun removeMember(member: ManagedMember) {
        send(jsonObjectOf("type" to "remove_member", "room_id" to member.roomId, "user_id" to member.userId))
    }

    fun promoteMember(member: ManagedMember) {
        send(jsonObjectOf("type" to "promote_member", "room_id" to member.roomId, "user_id" to member.userId))
    }

    fun deleteSelectedRoom() {
        val room = _state.value.selectedRoom ?: return
        send(jsonObjectOf("type" to "delete_room", "room_id" to room.id))
    }

    fun chooseAttachment(uri: Uri) {
        var name = "attachment"
        // -1 means the size is not known yet.
        var size = -1L
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex) ?: name
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }
        // If the provider does not report a size, the file descriptor length is tried next. A size
        // that is still unknown stays -1 and is refused by the range check below.
        if (size < 0) size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        // The upper bound is 1,073,741,824 bytes, which is 1 GiB, shown to the user as 1,024 MB.
        if (size !in 0..1_073_741_824L) return showStatus("Files must be 1,024 MB or smaller.")
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        attachment = SelectedAttachment(uri, name, mime, size)
        _state.update { it.copy(attachmentName = name, attachmentPath = uri.toString()) }
    }

    fun removeAttachment() {
        attachment = null
        _state.update { it.copy(attachmentName = null, attachmentPath = null) }
    }

    fun sendMessage(text: String) {
        val room = _state.value.selectedRoom ?: return
        // Nothing is sent to a locked room, because there is no key to encrypt with.
        val key = roomKeys[room.id] ?: return
        val selectedFile = attachment
        val trimmedText = text.trim()
        if (selectedFile == null && trimmedText.isBlank()) return
        // The limit applies to the UTF-8 encoded size, not the character count: 30,000 three-byte
        // characters make 90,000 bytes and are rejected.
        if (trimmedText.toByteArray().size > 65_536)
            return showStatus("Text messages are limited to 64 KiB.")
        // The attachment is cleared before the launch, so a second tap cannot send the same file
        // twice.
        attachment = null
        _state.update { it.copy(attachmentName = null, attachmentPath = null) }
        viewModelScope.launch(Dispatchers.IO) { sendMessageBody(selectedFile, trimmedText, room, key) }
    }

    /**
     * Streams an attachment as encrypted, signed chunks of up to 512 KiB each. totalChunks must
     * match the file length, because a stream that ends early still sends the remaining chunks,
     * empty.
     */
    internal fun sendFile(
        roomId: String,
        messageId: String,
        file: SelectedAttachment,
        transferId: String,
        totalChunks: Int,
        fileKey: ByteArray,
    ) {
        resolver.openInputStream(file.uri).use { input ->
            require(input != null) { "Unable to open attachment" }
            val buffer = ByteArray(524_288)
            repeat(totalChunks) { index ->
                var read = 0
                // A single read may return fewer bytes, so reading continues until the buffer is
                // full or the stream ends. Only the final chunk should come up short.
                while (read < buffer.size) {
                    val count = input.read(buffer, read, buffer.size - read)
                    if (count < 0) break
                    read += count
                }
                // Copies only the bytes actually read, so the last chunk is not padded with
                // leftover data from the previous one.
                val plaintext = buffer.copyOf(read)
                val packet = jsonObjectOf(
                    "type" to "file_chunk",
                    "server_fingerprint" to _state.value.fingerprint,
                    "room_id" to roomId,
                    "transfer_id" to transferId,
                    "chunk_index" to index,
                    "total_chunks" to totalChunks,
                    "total_size" to file.size,
                    "nonce_b64" to "",
                    "ciphertext_b64" to "",
                    "signature_b64" to "",
                )
                val encrypted = NoxCrypto.encryptFileChunk(fileKey, packet, plaintext)
                // The signature covers the fields after encryption, so the receiver can check a
                // chunk before decrypting it.
                val signed = encrypted.toMutableMap()
                signed["signature_b64"] = NoxCrypto.b64(
                    NoxCrypto.sign(
                        identitySeed!!,
                        NoxCrypto.fileChunkSignedBytes(encrypted),
                    ),
                ).toJsonElement()
                send(JsonObject(signed))
                // Integer percent after each chunk. With 3 chunks this gives 33, 66, then 100.
                val progress = (index + 1) * 100 / totalChunks
                updateMessageProgress(roomId, messageId, progress)
            }
        }
    }

    internal fun handlePacket(packet: JsonObject) {
        when (string(packet, "type")) {
            "state" -> handleSnapshot(obj(packet, "snapshot") ?: JsonObject(emptyMap()))
            "operation_result" -> {
                // Presence acknowledgements are silent. Every other operation result is shown to
                // the user and triggers a fresh snapshot.
                if (string(packet, "operation") != "room_presence") {
                    showStatus(string(packet, "message"))
                    send(jsonObjectOf("type" to "list_state"))
                }
            }
            "room_found" -> _foundRoom.value = obj(packet, "room")?.let(RoomInfo::fromJson)
            "delivery" -> {
                // Zero recipient devices means the message reached no one.
                if (int(packet, "recipient_devices") == 0)
                    showStatus("Recipient offline. The server did not queue this message.")
            }
            "state_changed" -> send(jsonObjectOf("type" to "list_state"))
            "relayed" -> receiveRelay(packet)
            "file_chunk" -> receiveFileChunk(packet)
            "error" -> showStatus(string(packet, "message", "Server error"))
        }
    }

    /**
     * Replaces rooms, access requests and managed members with the server's snapshot; missing
     * arrays count as empty.
     */
    private fun handleSnapshot(snapshot: JsonObject) {
        val rooms = (snapshot["rooms"] as? JsonArray).orEmpty().map { RoomInfo.fromJson(it.jsonObject) }
        val requests = (snapshot["requests_to_review"] as? JsonArray).orEmpty()
            .map { AccessRequest.fromJson(it.jsonObject) }
        val members = (snapshot["members_to_manage"] as? JsonArray).orEmpty()
            .map { ManagedMember.fromJson(it.jsonObject) }
        var selected = _state.value.selectedRoomId
        // If the selected room vanished, the first approved room is selected instead. For example,
        // after a room is deleted while rooms A (unapproved) and B (approved) remain, B is
        // selected; with no approved rooms, the selection becomes null.
        if (selected == null || rooms.none { it.id == selected }) {
            selected = rooms.firstOrNull { it.isApproved }?.id
        }
        _state.update {
            it.copy(
                approval = string(snapshot, "approval", it.approval),
                rooms = rooms,
                accessRequests = requests,
                managedMembers = members,
                selectedRoomId = selected,
            )
        }
        if (selected != null && roomKeys.containsKey(selected)) loadHistory(selected)
        // Runs only once after a reconnect, re-announcing presence in the selected room if it is
        // still unlocked.
        if (restorePresenceAfterSnapshot) {
            restorePresenceAfterSnapshot = false
            if (selected != null && roomKeys.containsKey(selected)) {
                send(jsonObjectOf("type" to "room_presence", "room_id" to selected, "active" to true))
            }
        }
    }

    private fun receiveRelay(packet: JsonObject) {
        val envelope = obj(packet, "envelope") ?: return
        val roomId = string(envelope, "room_id")
        val senderPublicKey = string(packet, "sender_device_public_key_b64")
        // Any decoding or verification exception counts as an invalid signature, not as a crash.
        val valid = runCatching {
            NoxCrypto.verify(
                NoxCrypto.unb64(senderPublicKey),
                NoxCrypto.unb64(string(envelope, "signature_b64")),
                NoxCrypto.envelopeSignedBytes(envelope),
            )
        }.getOrDefault(false)
        val received = string(packet, "received_at", Instant.now().toString())
        // The envelope is saved before the signature and key checks, so history keeps messages
        // that arrive while a room is locked. decryptRecord verifies them again when the room is
        // loaded later.
        history.save(
            HistoryRecord(
                messageId = string(envelope, "message_id"),
                roomId = roomId,
                direction = "incoming",
                envelopeJson = NoxCrypto.json.encodeToString(JsonObject.serializer(), envelope),
                senderUsername = string(packet, "sender_username"),
                senderPublicKeyB64 = senderPublicKey,
                receivedAt = received,
                localPath = null,
            ),
        )
        val key = roomKeys[roomId]
        if (valid && key != null) {
            // Only a message with a valid signature that decrypts with the room key reaches the
            // UI. A decryption failure is dropped silently.
            runCatching { NoxCrypto.decryptContent(key, envelope) }.getOrNull()?.let { content ->
                val message = ChatMessage(
                    messageId = string(envelope, "message_id"),
                    roomId = roomId,
                    senderUsername = string(packet, "sender_username"),
                    isOwn = false,
                    createdAt = string(content, "created_at", received),
                    content = content,
                    verified = true,
                )
                addMessage(message)
                // If the message announces an attachment, the transfer is registered here, so that
                // its chunks arriving later are accepted.
                prepareIncomingTransfer(message)
            }
        }
        // The unread count goes up when the room is not on screen or cannot be read. For example,
        // a room at 2 unread goes to 3.
        if (roomId != _state.value.selectedRoomId || key == null) {
            _state.update { it.copy(unread = it.unread + (roomId to ((it.unread[roomId] ?: 0) + 1))) }
        }
        playAlertAndNotify(string(packet, "sender_username"), roomId)
    }

    private fun prepareIncomingTransfer(message: ChatMessage) {
        val content = message.content ?: return
        val transferId = string(content, "transfer_id")
        // Plain text messages carry no transfer id and need no transfer.
        if (transferId.isNullOrBlank()) return
        val root = File(getApplication<Application>().filesDir, "attachments/${message.roomId}")
        root.mkdirs()
        // Every character outside letters, digits, dot, underscore, space and hyphen becomes an
        // underscore. For example, "../a/b.txt" becomes ".._a_b.txt", which keeps the file inside
        // the room folder.
        val safeName =
            string(content, "file_name", "attachment").replace(Regex("[^A-Za-z0-9._ -]"), "_")
        // The first eight characters of the message id keep two files with the same name in one
        // room from overwriting each other.
        val destination = File(root, "${message.messageId.take(8)}-$safeName")
        transfers[transferId] = PendingTransfer(
            roomId = message.roomId,
            messageId = message.messageId,
            transferId = transferId,
            fileName = safeName,
            mime = string(content, "mime_type", "application/octet-stream"),
            size = long(content, "file_size"),
            totalChunks = int(content, "total_chunks", 1),
            fileKey = NoxCrypto.unb64(string(content, "file_key_b64")),
            outputPath = destination.absolutePath,
        )
    }

    private fun receiveFileChunk(packet: JsonObject) {
        // Chunks for transfers that were never announced, or that were cleared by a disconnect,
        // are ignored.
        val transfer = transfers[string(packet, "transfer_id")] ?: return
        val signatureValid = runCatching {
            NoxCrypto.verify(
                NoxCrypto.unb64(string(packet, "sender_device_public_key_b64")),
                NoxCrypto.unb64(string(packet, "signature_b64")),
                NoxCrypto.fileChunkSignedBytes(packet),
            )
        }.getOrDefault(false)
        if (!signatureValid) return showStatus("An attachment chunk failed authentication.")
        val chunkIndex = int(packet, "chunk_index")
        // An index outside 0 until totalChunks is dropped. For example, with totalChunks 4, index
        // 4 is rejected.
        if (chunkIndex !in 0 until transfer.totalChunks) return
        // One chunk at a time per transfer, so that receivedChunks counts every chunk.
        viewModelScope.launch(Dispatchers.IO) { synchronized(transfer) { runReceiveFileChunk(transfer, packet) } }
    }

    internal fun loadHistory(roomId: String) {
        val key = roomKeys[roomId] ?: return
        viewModelScope.launch(Dispatchers.Default) {
            // Records that fail verification or decryption are skipped; the history itself is not
            // changed.
            val messages = history.load(roomId).mapNotNull { record -> decryptRecord(record, key) }
            // Replaces the room's entire in-memory list with the history contents and clears its
            // unread count.
            _state.update { state ->
                state.copy(
                    messages = state.messages + (roomId to messages),
                    unread = state.unread + (roomId to 0),
                )
            }
        }
    }

    /**
     * Rebuilds a message from a stored record. It returns null when the signature fails, because
     * the early return leaves the whole function through the inline runCatching, and also when
     * parsing or decryption throws.
     */
    internal fun decryptRecord(record: HistoryRecord, key: ByteArray): ChatMessage? {
        return runCatching {
            val envelope = NoxCrypto.json.parseToJsonElement(record.envelopeJson).jsonObject
            val publicKey = NoxCrypto.unb64(record.senderPublicKeyB64)
            val valid = NoxCrypto.verify(
                publicKey,
                NoxCrypto.unb64(string(envelope, "signature_b64")),
                NoxCrypto.envelopeSignedBytes(envelope),
            )
            if (!valid) return null
            val content = NoxCrypto.decryptContent(key, envelope)
            ChatMessage(
                messageId = record.messageId,
                roomId = record.roomId,
                senderUsername = record.senderUsername,
                isOwn = record.direction == "outgoing",
                createdAt = string(content, "created_at", record.receivedAt),
                content = content,
                verified = true,
                localPath = record.localPath,
                progress = if (string(content, "transfer_id").isNullOrBlank() ||
                    record.localPath == null) null else 100,
            )
        }.getOrNull()
    }

    internal fun addMessage(message: ChatMessage) {
        // Any message with the same id is removed before the new one is appended, so a repeated
        // delivery replaces the entry instead of duplicating it, and the message moves to the end
        // of the list.
        _state.update { state ->
            val current = state.messages[message.roomId].orEmpty()
            state.copy(
                messages = state.messages +
                    (message.roomId to current.filter { it.messageId != message.messageId } + message),
            )
        }
    }

    internal fun updateMessageProgress(roomId: String, messageId: String, progress: Int) {
        _state.update { state ->
            state.copy(
                messages = state.messages + (
                    roomId to state.messages[roomId].orEmpty().map {
                        if (it.messageId == messageId) it.copy(progress = progress) else it
                    }
                ),
            )
        }
    }

    /**
     * A saved file also counts as complete, so progress is set to 100 together with the path.
     */
    internal fun updateMessagePath(roomId: String, messageId: String, path: String) {
        _state.update { state ->
            state.copy(
                messages = state.messages + (
                    roomId to state.messages[roomId].orEmpty().map {
                        if (it.messageId == messageId) it.copy(localPath = path, progress = 100) else it
                    }
                ),
            )
        }
    }

    fun exportRecovery(): String = store.exportIdentity(_state.value.host.trim(), _state.value.username.trim())

    fun importRecovery(code: String) {
        runCatching {
            store.importIdentity(_state.value.host.trim(), _state.value.username.trim(), code)
        }.onSuccess {
            showStatus("Account recovery imported. Reconnect to register this device.")
        }.onFailure { showStatus(it.message ?: "Invalid recovery code") }
    }

    fun soundChoice(): String = store.soundChoice()

    fun setSoundChoice(value: String) {
        store.setSoundChoice(value)
    }

    fun setCustomSound(uri: Uri) {
        store.setCustomSoundUri(uri)
        store.setSoundChoice("custom")
    }

    private fun playAlertAndNotify(sender: String, roomId: String) {
        val choice = store.soundChoice()
        if (choice != "none") {
            runCatching {
                // An unrecognised choice falls back to the default sound. Choosing "custom"
                // without a saved URI plays nothing.
                val player = when (choice) {
                    "pop" -> MediaPlayer.create(getApplication<Application>(), R.raw.pop)
                    "click" -> MediaPlayer.create(getApplication<Application>(), R.raw.click)
                    "custom" -> store.customSoundUri()?.let {
                        MediaPlayer.create(getApplication<Application>(), it)
                    }
                    else -> MediaPlayer.create(getApplication<Application>(), R.raw.nox_default)
                }
                // Each player releases itself when playback ends, since no reference to it is
                // kept.
                player?.setOnCompletionListener { it.release() }
                player?.start()
            }
        }
        val app = getApplication<Application>()
        val intent = Intent(app, MainActivity::class.java)
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // message notification.
        val pending = PendingIntent.getActivity(
            app,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val roomName = _state.value.rooms.firstOrNull { it.id == roomId }?.name ?: "room"
        val notification = NotificationCompat.Builder(app, "nox_messages")
            .setSmallIcon(R.drawable.nox_notification)
            .setContentTitle("$sender in $roomName")
            .setContentText("New encrypted message")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setSilent(true)
            .build()
        runCatching {
            // Using the room id's hash as the notification id means each new message replaces the
            // previous notification for the same room.
            app.getSystemService(NotificationManager::class.java).notify(roomId.hashCode(), notification)
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26); older versions use no
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getApplication<Application>().getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "nox_messages",
            "Nox messages",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Notifications for new encrypted Nox Messenger messages"
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    private fun startBackgroundService() {
        val app = getApplication<Application>()
        runCatching {
            // A failure here is logged and shown to the user but does not end the session.
            ContextCompat.startForegroundService(app, Intent(app, NoxConnectionService::class.java))
        }.onFailure {
            Log.e("NoxMessenger", "Unable to start background connection service", it)
            showStatus("Android could not start the background connection service: ${it.message}")
        }
    }

    private fun stopBackgroundService() {
        val app = getApplication<Application>()
        runCatching { app.stopService(Intent(app, NoxConnectionService::class.java)) }
    }

    /**
     * Network sends are moved off the main thread by relaunching them on the IO dispatcher; calls
     * already on a background thread send at once, in order.
     */
    internal fun send(packet: JsonObject) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            viewModelScope.launch(Dispatchers.IO) { sendNow(packet) }
        } else {
            sendNow(packet)
        }
    }

    private fun sendNow(packet: JsonObject) {
        // Captured once, so that a failure is reported against the connection that was actually
        // used, even if it has been replaced since.
        val activeConnection = connection
        runCatching {
            activeConnection?.send(packet) ?: error("Not connected")
        }.onFailure { error ->
            Log.e("NoxMessenger", "Failed to send ${string(packet, "type")}", error)
            // A send failure on a live session that allows reconnects is treated as a dropped
            // connection. Otherwise, including when no connection exists, it is shown as a status
            // message.
            if (activeConnection != null && allowReconnect) {
                handleUnexpectedClose(activeConnection, error)
            } else {
                showStatus(error.message ?: "Network operation failed (${error.javaClass.simpleName})")
            }
        }
    }

    /**
     * Ends a connection attempt that failed outright: reconnecting and auto-resume are turned off
     * and the service stopped, while room keys and the room list are left as they were.
     */
    internal fun failConnection(error: Throwable) {
        allowReconnect = false
        restorePresenceAfterSnapshot = false
        reconnectJob?.cancel()
        reconnectJob = null
        store.setShouldResumeConnection(false)
        stopBackgroundService()
        val closing = connection
        connection = null
        closing?.close()
        _state.update {
            it.copy(
                isConnecting = false,
                isConnected = false,
                isReconnecting = false,
                connectionStatus = "Offline",
                statusMessage = error.message ?: "Connection failed",
            )
        }
    }

    internal fun showStatus(message: String) =
        _state.update { it.copy(statusMessage = message) }

    /**
     * Turning off reconnects before closing keeps the close callback from scheduling another
     * attempt; the history database is closed last.
     */
    override fun onCleared() {
        allowReconnect = false
        reconnectJob?.cancel()
        connection?.close()
        connection = null
        history.close()
        super.onCleared()
    }
}
