/*
 * Runs the client side of a line-based JSON protocol over a plain TCP socket. open connects, reads
 * the server hello and derives a fingerprint from its public key. probe stops there to show who
 * the server is, while connect also checks the expected fingerprint, signs the challenge with the
 * seed and waits for auth_result before handing the socket to a reader thread. Writes from any
 * thread are serialized on the writer, and close sets closed first so the reader thread ends
 * without reporting.
 */
package com.quavivio.noxmessenger

import java.io.BufferedReader
import java.io.BufferedWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** What the server says first: its name, its fingerprint and the challenge to sign. */
data class ServerHello(val serverName: String, val fingerprint: String, val challengeB64: String)

/**
 * One TCP connection to a Nox server, one UTF-8 JSON object a line both ways. After connect, a
 * reader thread hands each packet to onPacket, and onClosed is called when the stream ends or
 * fails without close() having been called.
 */
class NoxConnection(
    private val onPacket: (JsonObject) -> Unit,
    private val onClosed: (Throwable?) -> Unit,
) {
    /**
     * Set by open and replaced on each new open.
     */
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: BufferedWriter? = null
    /**
     * Written by close on any thread and read in the reader loop, hence volatile.
     */
    @Volatile
    private var closed = false

    /** Reads the server's hello and closes. */
    fun probe(host: String, port: Int): ServerHello = try {
        open(host, port)
    } finally {
        close()
    }

    fun connect(
        host: String,
        port: Int,
        username: String,
        deviceId: String,
        seed: ByteArray,
        fingerprint: String,
    ): Pair<ServerHello, AuthResult> {
        val hello = open(host, port)
        // The fingerprint is checked before anything is sent, so no signed credentials go to a
        // server with a different key.
        check(hello.fingerprint == fingerprint) {
            "The server fingerprint changed. Connection was refused to protect your account."
        }
        send(jsonObjectOf(
            "type" to "auth",
            "username" to username,
            "device_id" to deviceId,
            "public_key_b64" to NoxCrypto.b64(NoxCrypto.publicKey(seed)),
            "signature_b64" to NoxCrypto.b64(NoxCrypto.sign(seed, NoxCrypto.authPayload(hello.challengeB64, username, deviceId))),
            "client_version" to BuildConfig.NOX_CLIENT_VERSION,
        ))
        // This read still uses the 15-second handshake timeout set in open.
        val reply = read()
        if (reply.string("type") != "auth_result") error(reply.string("message", "Authentication failed"))
        val auth = AuthResult(
            reply.string("user_id"),
            reply.string("username", username),
            reply.string("approval"),
            reply.string("message"),
        )
        // Zero removes the read timeout before the reader thread starts, so an idle session is not
        // dropped.
        socket?.soTimeout = 0
        thread(isDaemon = true, name = "nox-reader") {
            // The loop ends only by an exception: end of stream, a socket error, or the socket
            // being closed by close().
            val failure = runCatching { while (!closed) onPacket(read()) }.exceptionOrNull()
            // If closed was already set, the failure came from close() itself, so onClosed is not
            // called.
            if (!closed) {
                close()
                onClosed(failure)
            }
        }
        return hello to auth
    }

    fun send(packet: JsonObject) {
        val out = writer ?: error("Not connected")
        // Locking on the writer keeps each packet and its newline together when several threads
        // send.
        synchronized(out) {
            out.write(NoxCrypto.json.encodeToString(JsonObject.serializer(), packet))
            out.write("\n")
            out.flush()
        }
    }

    fun close() {
        closed = true
        // Closing the socket also unblocks a reader thread waiting in readLine.
        runCatching { socket?.close() }
    }

    private fun open(host: String, port: Int): ServerHello {
        val opened = Socket()
        socket = opened
        // 10-second connect timeout, then a 15-second read timeout for the handshake.
        opened.connect(InetSocketAddress(host, port), 10_000)
        opened.soTimeout = 15_000
        reader = opened.getInputStream().bufferedReader(Charsets.UTF_8)
        writer = opened.getOutputStream().bufferedWriter(Charsets.UTF_8)
        val hello = read()
        // The first line must be a hello; otherwise the server's message, or a default, becomes
        // the error.
        if (hello.string("type") != "hello") error(hello.string("message", "Not a Nox server"))
        return ServerHello(
            hello.string("server_name", "Nox Messenger Server"),
            NoxCrypto.serverFingerprint(NoxCrypto.unb64(hello.string("server_public_key_b64"))),
            hello.string("challenge_b64"),
        )
    }

    private fun read(): JsonObject {
        val line = reader?.readLine() ?: error("Connection closed by the server")
        return NoxCrypto.json.parseToJsonElement(line).jsonObject
    }
}
