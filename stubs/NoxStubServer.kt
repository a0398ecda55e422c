// A stand-in for the Nox server (which can't be had), in memory, for local runs and tests.
package com.quavivio.noxmessenger.stubs

import com.quavivio.noxmessenger.NoxCrypto
import com.quavivio.noxmessenger.PassphrasePolicy
import com.quavivio.noxmessenger.bool
import com.quavivio.noxmessenger.int
import com.quavivio.noxmessenger.jsonObjectOf
import com.quavivio.noxmessenger.obj
import com.quavivio.noxmessenger.string
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class NoxStubServer(
    port: Int = 7419,
    private val bindAddress: String = "127.0.0.1",
    private val serverName: String = "Nox Stub Server",
    keyFile: File? = null,
) : Closeable {
    private class User(val id: String, val username: String, val publicKey: String) {
        val devices = mutableSetOf<String>()
    }

    private class Room(
        val id: String,
        val name: String,
        val description: String,
        val visibility: String,
        var saltB64: String,
        var epoch: Int,
        var policy: PassphrasePolicy,
        var autoApprove: Boolean,
    ) {
        var active = true
        val members = mutableMapOf<String, String>() // user id to role, all approved
        val requests = mutableMapOf<String, String>() // user id to "pending" or "denied"
        val present = mutableSetOf<String>()
    }

    private class Client(val socket: Socket) {
        var user: User? = null
        var deviceKey = ""
        private val out = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)

        fun send(packet: JsonObject) = synchronized(this) {
            runCatching {
                out.write(NoxCrypto.json.encodeToString(JsonObject.serializer(), packet) + "\n")
                out.flush()
            }.onFailure { socket.close() }
        }
    }

    private val seed = keyFile?.takeIf { it.exists() }?.let { NoxCrypto.unb64(it.readText().trim()) }
        ?: NoxCrypto.generateIdentitySeed().also { seed ->
            keyFile?.run {
                absoluteFile.parentFile?.mkdirs()
                writeText(NoxCrypto.b64(seed))
            }
        }
    private val publicKey = NoxCrypto.publicKey(seed)
    val fingerprint: String = NoxCrypto.serverFingerprint(publicKey)

    private val requested = port
    private val listener = ServerSocket().apply { reuseAddress = true }
    val port: Int get() = if (listener.isBound) listener.localPort else requested

    private val random = SecureRandom()
    private val lock = Any()
    private val users = mutableMapOf<String, User>() // by lowercased username
    private val rooms = mutableMapOf<String, Room>()
    private val clients = mutableSetOf<Client>()
    private var acceptor: Thread? = null

    fun start(): NoxStubServer {
        listener.bind(InetSocketAddress(bindAddress, requested))
        acceptor = thread(isDaemon = true) {
            while (!listener.isClosed) {
                val socket = runCatching { listener.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(socket) }
            }
        }
        return this
    }

    override fun close() {
        listener.close()
        acceptor?.join(5_000) // the port is free only once the blocked accept has ended
        synchronized(lock) { clients.toList() }.forEach { runCatching { it.socket.close() } }
    }

    private fun serve(socket: Socket) {
        val client = Client(socket)
        synchronized(lock) { clients += client }
        try {
            socket.use {
                val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
                val challenge = NoxCrypto.b64(ByteArray(32).also(random::nextBytes))
                client.send(jsonObjectOf(
                    "type" to "hello",
                    "protocol_version" to 1,
                    "server_name" to serverName,
                    "server_public_key_b64" to NoxCrypto.b64(publicKey),
                    "challenge_b64" to challenge,
                ))
                val auth = NoxCrypto.json.parseToJsonElement(reader.readLine() ?: return).jsonObject
                val refused = authenticate(client, auth, challenge)
                if (refused != null) {
                    client.send(failure(refused))
                    return
                }
                val user = client.user!!
                client.send(jsonObjectOf(
                    "type" to "auth_result",
                    "user_id" to user.id,
                    "username" to user.username,
                    "approval" to "approved",
                    "message" to "Signed in as ${user.username}",
                ))
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isNotBlank()) handle(client, user, line)
                }
            }
        } catch (_: Exception) {
        } finally {
            synchronized(lock) {
                clients -= client
                val user = client.user
                // Presence lasts while the user has any connection open.
                if (user != null && clients.none { it.user === user }) rooms.values.forEach { it.present -= user.id }
            }
        }
    }

    private fun authenticate(client: Client, auth: JsonObject, challenge: String): String? {
        val username = auth.string("username")
        val deviceId = auth.string("device_id")
        val signed = auth.string("type") == "auth" && username.isNotBlank() && deviceId.isNotBlank() &&
            runCatching {
                NoxCrypto.verify(
                    NoxCrypto.unb64(auth.string("public_key_b64")),
                    NoxCrypto.unb64(auth.string("signature_b64")),
                    NoxCrypto.authPayload(challenge, username, deviceId),
                )
            }.getOrDefault(false)
        if (!signed) return "Authentication failed"
        val key = NoxCrypto.b64(NoxCrypto.unb64(auth.string("public_key_b64")))
        synchronized(lock) {
            val user = users.getOrPut(username.lowercase()) { User(UUID.randomUUID().toString(), username, key) }
            if (user.publicKey != key) return "This username is registered with another key."
            user.devices += deviceId
            client.user = user
            client.deviceKey = key
        }
        return null
    }

    private fun handle(client: Client, user: User, line: String) {
        val forwards = mutableListOf<Pair<Client, JsonObject>>()
        val reply = try {
            val packet = NoxCrypto.json.parseToJsonElement(line).jsonObject
            synchronized(lock) { dispatch(client, user, packet, forwards) }
        } catch (e: IllegalStateException) {
            failure(e.message ?: "Request refused")
        } catch (_: Exception) {
            failure("Bad request")
        }
        client.send(reply)
        forwards.forEach { (to, packet) -> to.send(packet) }
    }

    private fun dispatch(
        client: Client,
        user: User,
        packet: JsonObject,
        forwards: MutableList<Pair<Client, JsonObject>>,
    ): JsonObject {
        val type = packet.string("type")
        val uid = user.id
        fun room(id: String = packet.string("room_id")) = rooms[id] ?: error("Unknown room.")
        fun member(id: String = packet.string("room_id")) =
            room(id).also { check(uid in it.members) { "You are not an approved member of this room." } }
        fun admin() = room().also { check(it.members[uid] == "admin") { "Only a room admin can do that." } }
        fun target(r: Room) = packet.string("user_id").also { check(it in r.members) { "That user is not a member." } }

        when (type) {
            "list_state" -> return jsonObjectOf("type" to "state", "snapshot" to snapshot(uid))
            "find_room" -> {
                val found = rooms[packet.string("room_code").trim()] ?: error("No room has that code.")
                return jsonObjectOf("type" to "room_found", "room" to roomJson(found, uid))
            }
            "relay", "file_chunk" -> {
                val relay = type == "relay"
                val body = if (relay) packet.obj("envelope") ?: error("Missing envelope") else packet
                val r = member(body.string("room_id"))
                val sender = jsonObjectOf(
                    "sender_username" to user.username,
                    "sender_device_public_key_b64" to client.deviceKey,
                )
                val base = if (relay) {
                    jsonObjectOf("type" to "relayed", "envelope" to body, "received_at" to Instant.now().toString())
                } else {
                    packet
                }
                val forward = JsonObject(base + sender)
                val targets = clients.filter { it !== client && it.user?.id in r.members }
                targets.forEach { forwards += it to forward }
                return jsonObjectOf(
                    "type" to "delivery",
                    "message_id" to body.string(if (relay) "message_id" else "transfer_id"),
                    "recipient_devices" to targets.size,
                )
            }
        }

        val r = when (type) {
            "create_room" -> Room(
                packet.string("room_id"),
                packet.string("name", "Room"),
                packet.string("description"),
                packet.string("visibility", "listed"),
                packet.string("salt_b64"),
                packet.int("epoch", 1),
                policy(packet),
                packet.bool("auto_approve"),
            ).also {
                check(it.id.isNotBlank() && it.id !in rooms) { "That room id is empty or taken." }
                rooms[it.id] = it
                it.members[uid] = "admin"
            }
            "activate_room", "room_presence" -> member()
            "request_join", "cancel_join" -> room()
            "approve_join", "set_room_auto_approve", "remove_member", "promote_member", "delete_room" -> admin()
            else -> error("Unknown request")
        }
        // Taken before the change, so removed members still hear of it; a listed room shows to all.
        val touched = r.members.keys + r.requests.keys + uid
        val everyone = r.visibility == "listed"
        val message = when (type) {
            "create_room" -> "Room created"
            "activate_room" -> {
                r.saltB64 = packet.string("salt_b64", r.saltB64)
                r.epoch = packet.int("epoch", r.epoch)
                r.policy = policy(packet)
                r.active = true
                "Room activated"
            }
            "room_presence" -> {
                if (packet.bool("active")) r.present += uid else r.present -= uid
                "Presence updated"
            }
            "request_join" -> {
                check(uid !in r.members) { "You are already a member." }
                if (r.autoApprove) {
                    r.members[uid] = "member"
                    r.requests -= uid
                    "Joined room"
                } else {
                    r.requests[uid] = "pending"
                    "Access requested"
                }
            }
            "cancel_join" -> {
                check(r.requests[uid] == "pending") { "No pending request to cancel." }
                r.requests -= uid
                "Request cancelled"
            }
            "approve_join" -> {
                val id = packet.string("user_id")
                check(r.requests[id] == "pending") { "No pending request from that user." }
                if (packet.bool("approve")) {
                    r.requests -= id
                    r.members[id] = "member"
                    "Request approved"
                } else {
                    r.requests[id] = "denied"
                    "Request denied"
                }
            }
            "set_room_auto_approve" -> {
                r.autoApprove = packet.bool("enabled")
                if (r.autoApprove) "Auto-approve on" else "Auto-approve off"
            }
            "remove_member" -> {
                val id = target(r)
                r.members -= id
                r.present -= id
                "Member removed"
            }
            "promote_member" -> {
                r.members[target(r)] = "admin"
                "Member promoted"
            }
            else -> {
                rooms -= r.id
                "Room deleted"
            }
        }
        val changed = jsonObjectOf("type" to "state_changed")
        clients.filter { it !== client && (everyone || it.user?.id in touched) }.forEach { forwards += it to changed }
        return jsonObjectOf("type" to "operation_result", "operation" to type, "message" to message)
    }

    private fun policy(packet: JsonObject) =
        PassphrasePolicy.fromJson(packet.obj("passphrase_policy") ?: JsonObject(emptyMap()))

    private fun snapshot(uid: String): JsonObject {
        val visible = rooms.values.filter { it.visibility == "listed" || uid in it.members || uid in it.requests }
        val managed = rooms.values.filter { it.members[uid] == "admin" }
        return jsonObjectOf(
            "approval" to "approved",
            "rooms" to visible.sortedBy { it.name.lowercase() }.map { roomJson(it, uid) },
            "requests_to_review" to managed.flatMap { r ->
                r.requests.filterValues { it == "pending" }.keys.map { person(r, it) }
            },
            "members_to_manage" to managed.flatMap { r ->
                r.members.filterKeys { it != uid }.map { (id, role) -> person(r, id) + ("role" to role) }
            },
        )
    }

    private fun person(r: Room, id: String) = mapOf(
        "room_id" to r.id,
        "room_name" to r.name,
        "user_id" to id,
        "username" to users.values.firstOrNull { it.id == id }?.username,
    )

    private fun roomJson(r: Room, uid: String) = jsonObjectOf(
        "id" to r.id,
        "name" to r.name,
        "description" to r.description,
        "visibility" to r.visibility,
        "salt_b64" to r.saltB64,
        "epoch" to r.epoch,
        "active" to r.active,
        "auto_approve" to r.autoApprove,
        "passphrase_policy" to r.policy.toJson(),
        "member_role" to r.members[uid],
        "membership_status" to if (uid in r.members) "approved" else null,
        "request_status" to r.requests[uid],
        "member_count" to r.members.size,
        "active_user_count" to r.present.size,
    )

    private fun failure(message: String) = jsonObjectOf("type" to "error", "message" to message)
}

fun main(args: Array<String>) {
    val bind = System.getProperty("nox.bind", "127.0.0.1")
    val server = NoxStubServer(
        port = System.getProperty("nox.port", "7419").toInt(),
        bindAddress = bind,
        serverName = System.getProperty("nox.name", "Nox Stub Server"),
        keyFile = File(System.getProperty("nox.keyFile", "target/nox-stub-server.key")),
    ).start()
    println("Nox stub server listening on $bind:${server.port}")
    println("Fingerprint: ${server.fingerprint}")
    Thread.currentThread().join()
}
