/*
 * Provides the messenger's JSON packet helpers and its cryptography: base64, canonical JSON,
 * Ed25519 identity signing, passphrase-based room key derivation, and ChaCha20-Poly1305 encryption
 * of message envelopes and file chunks. Envelope and chunk metadata fields are bound in as
 * associated data, so decryption needs the same field values that were present at encryption.
 * Signed bytes include the nonce and ciphertext text, so signing must follow encryption. The JSON
 * readers fall back to defaults, so a missing field adds "" or 0 to the associated data instead of
 * failing.
 */
package com.quavivio.noxmessenger

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Accepts 3 to 32 ASCII letters, digits, dots, underscores or hyphens, so "ab" fails on length and
 * "a b" fails on the space; non-ASCII letters never pass because the checks are explicit ranges.
 */
fun validUsername(value: String): Boolean =
    value.length in 3..32 && value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" }

/** Reads a value of the packet, or the default when it is missing, null or of another kind. */
fun JsonObject.string(key: String, default: String = ""): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: default

/**
 * intOrNull parses the primitive's text, so a quoted "5" also reads as 5, while a value outside
 * Int range yields the default.
 */
fun JsonObject.int(key: String, default: Int = 0): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: default
fun JsonObject.long(key: String, default: Long = 0L): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: default
fun JsonObject.bool(key: String, default: Boolean = false): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: default

/**
 * Unlike the scalar readers there is no default: a missing key or a non-object value gives null.
 */
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

// The same readers in the plain function form, string(packet, "type").
@JvmName("stringOf")
fun string(value: JsonObject, key: String, default: String = "") = value.string(key, default)
/**
 * Each JvmName gives the plain function its own JVM name, because otherwise it would compile to
 * the same static signature as the matching extension above.
 */
@JvmName("intOf")
fun int(value: JsonObject, key: String, default: Int = 0) = value.int(key, default)
@JvmName("longOf")
fun long(value: JsonObject, key: String, default: Long = 0L) = value.long(key, default)
@JvmName("objOf")
fun obj(value: JsonObject, key: String) = value.obj(key)

/**
 * associate keeps the last value, so a repeated key overwrites the earlier pair.
 */
fun jsonObjectOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.associate { (key, value) -> key to value.toJsonElement() })

/**
 * Maps and iterables are converted recursively, map keys become their toString text, and any other
 * type becomes a JSON string of its toString.
 */
fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    else -> JsonPrimitive(toString())
}

object NoxCrypto {
    private val random = SecureRandom()
    /**
     * canonical encodes through this instance, so a change to its output settings would change
     * canonical bytes for everything signed or encrypted with them.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = true
    }

    fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
    fun unb64(value: String): ByteArray = Base64.getDecoder().decode(value)

    /**
     * Output is compact and sorted at every level, while arrays keep their order. For example,
     * {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
     */
    fun canonical(value: JsonElement): ByteArray =
        json.encodeToString(JsonElement.serializer(), sort(value)).toByteArray(StandardCharsets.UTF_8)

    // Recursively orders object keys so the encoding is deterministic.
    private fun sort(value: JsonElement): JsonElement = when (value) {
        is JsonObject -> JsonObject(value.entries.sortedBy { it.key }.associate { it.key to sort(it.value) })
        is JsonArray -> JsonArray(value.map(::sort))
        else -> value
    }

    /**
     * The 32 random bytes are the Ed25519 private seed; publicKey, sign and verify all take keys
     * as raw 32-byte arrays at offset 0.
     */
    fun generateIdentitySeed(): ByteArray = ByteArray(32).also(random::nextBytes)
    fun publicKey(seed: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded

    fun sign(seed: ByteArray, data: ByteArray): ByteArray =
        Ed25519Signer().apply {
            init(true, Ed25519PrivateKeyParameters(seed, 0))
            update(data, 0, data.size)
        }.generateSignature()

    /**
     * A wrongly sized key or any other exception from the signer is reported as false rather than
     * thrown.
     */
    fun verify(publicKey: ByteArray, signature: ByteArray, data: ByteArray): Boolean = runCatching {
        Ed25519Signer().apply {
            init(false, Ed25519PublicKeyParameters(publicKey, 0))
            update(data, 0, data.size)
        }.verifySignature(signature)
    }.getOrDefault(false)

    fun authPayload(challengeB64: String, username: String, deviceId: String): ByteArray =
        "NOX-AUTH|$challengeB64|$username|$deviceId".toByteArray(StandardCharsets.UTF_8)

    /**
     * A 32-byte SHA-256 digest gives 44 base64 characters ending in one "=", which is trimmed, so
     * every fingerprint is "NOX-" plus 43 characters.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun serverFingerprint(publicKey: ByteArray): String =
        "NOX-" + b64(MessageDigest.getInstance("SHA-256").digest(publicKey)).trimEnd('=')

    /**
     * Derivation takes two stages. Argon2id turns the passphrase into a 32-byte root. HKDF-SHA256
     * then stretches that root with info naming the server fingerprint, room and epoch, so one
     * passphrase gives a different key for each room and for each epoch.
     */
    fun deriveRoomKey(passphrase: String, salt: ByteArray, fingerprint: String, roomId: String, epoch: Int): ByteArray {
        require(salt.size == 16) { "Room salt must be 16 bytes" }
        // NFKC normalization makes composed and decomposed forms of the same text produce the same
        // key.
        val normalized = Normalizer.normalize(passphrase, Normalizer.Form.NFKC).toByteArray(StandardCharsets.UTF_8)
        val argon = Argon2BytesGenerator()
        // Each call runs 3 passes over 64 MiB with 4 lanes, so the cost in time and memory is
        // deliberate and paid on every derivation.
        argon.init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withSalt(salt)
            .withIterations(3)
            .withParallelism(4)
            .withMemoryAsKB(64 * 1024)
            .build())
        val root = ByteArray(32)
        argon.generateBytes(normalized, root)
        val info = "Nox Messenger|1|$fingerprint|$roomId|$epoch".toByteArray(StandardCharsets.UTF_8)
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(root, null, info))
        return ByteArray(32).also { hkdf.generateBytes(it, 0, it.size) }
    }

    /**
     * Ten metadata fields are joined with "|", for example "Nox
     * Messenger|1|NOX-…|r1|2|u|d|m|text|7". Changing any of these fields after encryption makes
     * decryption fail, whereas fields outside this list are not covered.
     */
    fun envelopeAad(envelope: JsonObject): ByteArray = listOf(
        "Nox Messenger",
        envelope.int("protocol_version").toString(),
        envelope.string("server_fingerprint"),
        envelope.string("room_id"),
        envelope.int("room_epoch").toString(),
        envelope.string("sender_user_id"),
        envelope.string("sender_device_id"),
        envelope.string("message_id"),
        envelope.string("content_type"),
        envelope.long("sequence").toString(),
    ).joinToString("|").toByteArray(StandardCharsets.UTF_8)
    /**
     * The nonce and ciphertext text are appended directly after the associated data, with no
     * separator.
     */
    fun envelopeSignedBytes(envelope: JsonObject): ByteArray =
        envelopeAad(envelope) + envelope.string("nonce_b64").toByteArray(StandardCharsets.US_ASCII) +
            envelope.string("ciphertext_b64").toByteArray(StandardCharsets.US_ASCII)

    @Throws(InvalidCipherTextException::class)
    fun encryptContent(roomKey: ByteArray, baseEnvelope: JsonObject, content: JsonObject): JsonObject {
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = chacha(true, roomKey, nonce, envelopeAad(baseEnvelope), canonical(content))
        return JsonObject(baseEnvelope + mapOf(
            "nonce_b64" to b64(nonce).toJsonElement(),
            "ciphertext_b64" to b64(cipher).toJsonElement(),
        ))
    }

    @Throws(InvalidCipherTextException::class)
    fun decryptContent(roomKey: ByteArray, envelope: JsonObject): JsonObject {
        // Throws InvalidCipherTextException when the tag or associated data does not match, and
        // the base64 decoder throws on malformed text. The cast fails if the plaintext is valid
        // JSON but not an object.
        val plain = chacha(false, roomKey, unb64(envelope.string("nonce_b64")), envelopeAad(envelope), unb64(envelope.string("ciphertext_b64")))
        return json.parseToJsonElement(String(plain, StandardCharsets.UTF_8)) as JsonObject
    }

    /**
     * The version here is the fixed "1" and is not read from the chunk.
     */
    fun fileChunkAad(chunk: JsonObject): ByteArray = listOf(
        "Nox Messenger File",
        "1",
        chunk.string("server_fingerprint"),
        chunk.string("room_id"),
        chunk.string("transfer_id"),
        chunk.int("chunk_index").toString(),
        chunk.int("total_chunks").toString(),
        chunk.long("total_size").toString(),
    ).joinToString("|").toByteArray(StandardCharsets.UTF_8)

    fun fileChunkSignedBytes(chunk: JsonObject): ByteArray =
        fileChunkAad(chunk) + chunk.string("nonce_b64").toByteArray(StandardCharsets.US_ASCII) +
            chunk.string("ciphertext_b64").toByteArray(StandardCharsets.US_ASCII)

    @Throws(InvalidCipherTextException::class)
    fun encryptFileChunk(fileKey: ByteArray, base: JsonObject, plain: ByteArray): JsonObject {
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = chacha(true, fileKey, nonce, fileChunkAad(base), plain)
        return JsonObject(base + mapOf(
            "nonce_b64" to b64(nonce).toJsonElement(),
            "ciphertext_b64" to b64(cipher).toJsonElement(),
        ))
    }

    @Throws(InvalidCipherTextException::class)
    fun decryptFileChunk(fileKey: ByteArray, chunk: JsonObject): ByteArray =
        chacha(false, fileKey, unb64(chunk.string("nonce_b64")), fileChunkAad(chunk), unb64(chunk.string("ciphertext_b64")))

    @Throws(InvalidCipherTextException::class)
    private fun chacha(encrypt: Boolean, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray {
        val engine = ChaCha20Poly1305()
        engine.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        val output = ByteArray(engine.getOutputSize(input.size))
        var length = engine.processBytes(input, 0, input.size, output, 0)
        // doFinal appends the tag when encrypting and checks it when decrypting, throwing on
        // mismatch. copyOf then trims the buffer to the bytes actually written.
        length += engine.doFinal(output, length)
        return output.copyOf(length)
    }
}
