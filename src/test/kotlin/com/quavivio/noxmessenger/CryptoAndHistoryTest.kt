/*
 * Unit tests for NoxCrypto key derivation, for envelope and file-chunk encryption with Ed-style
 * sign and verify calls, for PassphrasePolicy and for HistoryDatabase. Each test builds its inputs
 * from fixed bytes: a salt of 0 to 15 and a 32-byte key of sevens. It also uses an identity seed
 * that is created anew for each test instance. The tamper tests change one header field of a
 * sealed object and expect the signature check and decryption to fail together. The Robolectric
 * runner supplies the Application that the history database needs.
 */
package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CryptoAndHistoryTest {
    private val salt = ByteArray(16) { it.toByte() }
    private val key = ByteArray(32) { 7 }
    /**
     * Random on every run, so the tests only check signatures against the public key of this same
     * seed and never against fixed bytes.
     */
    private val seed = NoxCrypto.generateIdentitySeed()

    @Test
    fun roomKeyIsBoundToPassphraseRoomAndEpoch() {
        // This local key shadows the class field of the same name for the rest of this test.
        val key = NoxCrypto.deriveRoomKey("correct horse battery staple", salt, "NOX-f", "r1", 1)
        assertArrayEquals(key, NoxCrypto.deriveRoomKey("correct horse battery staple", salt, "NOX-f", "r1", 1))
        // Only the room id differs from the first call here, and only the epoch differs in the
        // next call, so each input is shown to change the key on its own.
        assertFalse(key.contentEquals(NoxCrypto.deriveRoomKey("correct horse battery staple", salt, "NOX-f", "r2", 1)))
        assertFalse(key.contentEquals(NoxCrypto.deriveRoomKey("correct horse battery staple", salt, "NOX-f", "r1", 2)))
        // The call must throw. Both the passphrase and the 8-byte salt are shorter than in the
        // good calls, so the test does not show which of the two is refused.
        assertTrue(runCatching { NoxCrypto.deriveRoomKey("pass", ByteArray(8), "NOX-f", "r1", 1) }.isFailure)
    }

    @Test
    fun envelopeIsSignedAndAnyAlteredFieldFails() {
        val base = jsonObjectOf(
            "protocol_version" to 1, "server_fingerprint" to "NOX-f", "room_id" to "r1", "room_epoch" to 1,
            "sender_user_id" to "u1", "sender_device_id" to "d1", "message_id" to "m1", "content_type" to "text",
            "sequence" to 5L, "nonce_b64" to "", "ciphertext_b64" to "", "signature_b64" to "",
        )
        // The base holds the header fields; the test reads everything it checks from the returned
        // envelope.
        val envelope = NoxCrypto.encryptContent(key, base, jsonObjectOf("text" to "hello"))
        val signature = NoxCrypto.sign(seed, NoxCrypto.envelopeSignedBytes(envelope))
        val publicKey = NoxCrypto.publicKey(seed)
        assertTrue(NoxCrypto.verify(publicKey, signature, NoxCrypto.envelopeSignedBytes(envelope)))
        assertEquals("hello", NoxCrypto.decryptContent(key, envelope).string("text"))
        // The plus operator on a JsonObject gives a plain Map with room_epoch replaced, so it is
        // wrapped back into a JsonObject. The epoch must be both signed and bound into decryption,
        // because the test expects both checks to fail.
        val altered = JsonObject(envelope + ("room_epoch" to 2.toJsonElement()))
        assertFalse(NoxCrypto.verify(publicKey, signature, NoxCrypto.envelopeSignedBytes(altered)))
        assertTrue(runCatching { NoxCrypto.decryptContent(key, altered) }.isFailure)
        // Decrypting with any key other than the one used to encrypt must fail instead of
        // returning garbage.
        assertTrue(runCatching { NoxCrypto.decryptContent(ByteArray(32), envelope) }.isFailure)
    }

    @Test
    fun fileChunkIsSignedAndDecryptsOnlyUnaltered() {
        val base = jsonObjectOf(
            "server_fingerprint" to "NOX-f", "room_id" to "r1", "transfer_id" to "t1", "chunk_index" to 0,
            "total_chunks" to 2, "total_size" to 600_000L, "nonce_b64" to "", "ciphertext_b64" to "",
        )
        val chunk = NoxCrypto.encryptFileChunk(key, base, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), NoxCrypto.decryptFileChunk(key, chunk))
        val signature = NoxCrypto.sign(seed, NoxCrypto.fileChunkSignedBytes(chunk))
        assertTrue(NoxCrypto.verify(NoxCrypto.publicKey(seed), signature, NoxCrypto.fileChunkSignedBytes(chunk)))
        // Moving the chunk to index 1 must break the signature and the decryption, so a chunk
        // cannot be replayed at another position in the transfer.
        val moved = JsonObject(chunk + ("chunk_index" to 1.toJsonElement()))
        assertFalse(NoxCrypto.verify(NoxCrypto.publicKey(seed), signature, NoxCrypto.fileChunkSignedBytes(moved)))
        assertTrue(runCatching { NoxCrypto.decryptFileChunk(key, moved) }.isFailure)
    }

    @Test
    fun passphrasePolicyNamesEachMissingPart() {
        val policy = PassphrasePolicy(8, requireUppercase = true, requireLowercase = true, requireNumber = true, requireSpecial = true)
        // "abc" has lowercase letters, so that requirement is left out. The list keeps a fixed
        // order: length, uppercase, number, special.
        assertEquals(
            listOf("at least 8 characters", "an uppercase letter", "a number", "a special character"),
            policy.problems("abc"),
        )
        // The 9 characters include "A", lowercase letters, "1", and a space and "!" as special
        // characters, so nothing is reported.
        assertEquals(emptyList<String>(), policy.problems("Abcdef1 !"))
        assertEquals(policy, PassphrasePolicy.fromJson(policy.toJson()))
        // A JSON object with no fields yields a minimum length of 20.
        assertEquals(20, PassphrasePolicy.fromJson(JsonObject(emptyMap())).minLength)
    }

    @Test
    fun historySavesLoadsInOrderSetsPathAndClears() {
        val history = HistoryDatabase(RuntimeEnvironment.getApplication())
        // Only the id, the room and the timestamp vary; every other field is the same for all
        // records.
        fun record(id: String, room: String, at: String) = HistoryRecord(id, room, "{}", "alice", "pk", "incoming", at, null)
        history.save(record("m2", "r1", "2026-01-02T00:00:00Z"))
        // m1 is saved after m2 but has the earlier time, and it must still load first.
        history.save(record("m1", "r1", "2026-01-01T00:00:00Z"))
        history.save(record("m3", "r2", "2026-01-01T00:00:00Z"))
        history.setLocalPath("m2", "/files/a.bin")
        val loaded = history.load("r1")
        assertEquals(listOf("m1", "m2"), loaded.map { it.messageId })
        assertNull(loaded[0].localPath)
        assertEquals("/files/a.bin", loaded[1].localPath)
        // The returned count is the number of rows removed for r1 only. The next two checks show
        // that r2 keeps its record.
        assertEquals(2, history.clear("r1"))
        assertEquals(0, history.load("r1").size)
        assertNotEquals(0, history.load("r2").size)
        history.close()
    }
}
