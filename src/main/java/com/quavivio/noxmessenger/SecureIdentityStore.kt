/*
 * Keeps per-account identity seeds, device ids and room keys, per-server certificate fingerprints,
 * and connection and sound settings in one private SharedPreferences file. Account entries are
 * keyed by a kind prefix plus a SHA-256 hex token of the host and lowercased username (and room
 * id), so each account has its own entries. Seeds and room keys pass through encrypt and decrypt,
 * which use one AES-GCM key that secretKey creates in the Android Keystore the first time it is
 * needed. Every write uses apply, so later reads in the same process see the new value at once.
 */
package com.quavivio.noxmessenger

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureIdentityStore(context: Context) {
    private val prefs = context.getSharedPreferences("nox_messenger", Context.MODE_PRIVATE)
    private val keyAlias = "NoxMessengerSecrets"

    /**
     * Returns the stored seed if there is one; otherwise it generates a seed, stores it encrypted
     * and returns it. A stored value that fails to decrypt throws and is left in place.
     */
    fun loadOrCreateIdentity(host: String, username: String): ByteArray {
        val scoped = "identity_${token(host, username.lowercase(Locale.ROOT))}"
        prefs.getString(scoped, null)?.let { encoded ->
            return decrypt(encoded)
        }
        val seed = NoxCrypto.generateIdentitySeed()
        prefs.edit().putString(scoped, encrypt(seed)).apply()
        return seed
    }

    /**
     * Base64.decode throws on malformed input. Removing the device id makes deviceId issue a fresh
     * UUID for the imported identity.
     */
    fun importIdentity(host: String, username: String, recoveryCode: String) {
        val seed = Base64.decode(recoveryCode.trim(), Base64.DEFAULT)
        require(seed.size == 32) { "Recovery code must contain a 32-byte Ed25519 identity." }
        prefs.edit()
            .putString("identity_${token(host, username.lowercase(Locale.ROOT))}", encrypt(seed))
            .remove("device_${token(host, username.lowercase(Locale.ROOT))}")
            .apply()
    }

    /**
     * On an account with no seed yet, this also creates and stores one.
     */
    fun exportIdentity(host: String, username: String): String =
        NoxCrypto.b64(loadOrCreateIdentity(host, username))

    /**
     * A random UUID is created once per account and then reused on each later call.
     */
    fun deviceId(host: String, username: String): String {
        val key = "device_${token(host, username.lowercase(Locale.ROOT))}"
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(key, it).apply()
        }
    }

    /**
     * Keyed by host and port only, so all usernames on one server share it; null until
     * trustFingerprint stores a value.
     */
    fun trustedFingerprint(host: String, port: Int): String? =
        prefs.getString("fingerprint_${token(host, port)}", null)

    fun trustFingerprint(host: String, port: Int, fingerprint: String) {
        prefs.edit().putString("fingerprint_${token(host, port)}", fingerprint).apply()
    }

    fun rememberRoomKey(host: String, username: String, roomId: String, key: ByteArray) {
        prefs.edit().putString("room_${token(host, username.lowercase(Locale.ROOT), roomId)}", encrypt(key)).apply()
    }

    /**
     * Unlike loadOrCreateIdentity, a value that cannot be decrypted yields null instead of
     * throwing.
     */
    fun rememberedRoomKey(host: String, username: String, roomId: String): ByteArray? {
        val encoded = prefs.getString("room_${token(host, username.lowercase(Locale.ROOT), roomId)}", null) ?: return null
        return runCatching { decrypt(encoded) }.getOrNull()
    }

    fun forgetRoomKey(host: String, username: String, roomId: String) {
        prefs.edit().remove("room_${token(host, username.lowercase(Locale.ROOT), roomId)}").apply()
    }

    fun saveConnection(host: String, port: String, username: String) {
        prefs.edit()
            .putString("last_host", host)
            .putString("last_port", port)
            .putString("last_username", username)
            .apply()
    }

    fun shouldResumeConnection(): Boolean = prefs.getBoolean("resume_connection", false)
    fun setShouldResumeConnection(value: Boolean) {
        prefs.edit().putBoolean("resume_connection", value).apply()
    }

    /**
     * Returns host, port and username in that order, with "" or "7419" when nothing has been
     * saved.
     */
    fun connectionDefaults(): Triple<String, String, String> = Triple(
        prefs.getString("last_host", "") ?: "",
        prefs.getString("last_port", "7419") ?: "7419",
        prefs.getString("last_username", "") ?: "",
    )

    fun soundChoice(): String = prefs.getString("sound_choice", "default") ?: "default"
    fun setSoundChoice(value: String) {
        prefs.edit().putString("sound_choice", value).apply()
    }

    fun customSoundUri(): Uri? = prefs.getString("custom_sound_uri", null)?.let(Uri::parse)
    fun setCustomSoundUri(uri: Uri) {
        prefs.edit().putString("custom_sound_uri", uri.toString()).apply()
    }

    // Hex SHA-256 of the "|"-joined values, used as a preference key suffix.
    private fun token(vararg values: Any?): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(values.joinToString("|").toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Reuses the key under keyAlias if it exists. Otherwise it generates a 256-bit AES key that
     * only allows GCM without padding.
     */
    private fun secretKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    // Output is Base64 of the 12-byte IV followed by the ciphertext.
    private fun encrypt(value: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a random one, which the Keystore requires by
        // default.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // cipher.iv is read after init. A 32-byte seed gives 12 IV bytes plus 32 ciphertext bytes
        // plus a 16-byte tag, 60 bytes in total.
        val data = cipher.iv + cipher.doFinal(value)
        return NoxCrypto.b64(data)
    }

    private fun decrypt(value: String): ByteArray {
        val data = NoxCrypto.unb64(value)
        // Rejects any input too short to hold the 12-byte IV and at least one more byte.
        require(data.size > 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(128, data.copyOfRange(0, 12)),
        )
        // Throws if the ciphertext or tag no longer matches the key and IV.
        return cipher.doFinal(data.copyOfRange(12, data.size))
    }
}
