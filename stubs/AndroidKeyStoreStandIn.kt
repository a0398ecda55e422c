// Stand-in for Android's AndroidKeyStore, AES keys in memory: Robolectric has none, so
// KeyStore.getInstance("AndroidKeyStore") fails there. Each test's setup installs it anew.
package com.quavivio.noxmessenger.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec

private val keys = ConcurrentHashMap<String, Key>()

object AndroidKeyStoreStandIn {
    fun install() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "stand-in") {
            init {
                put("KeyStore.AndroidKeyStore", StandInKeyStore::class.java.name)
                put("KeyGenerator.AES", StandInKeyGenerator::class.java.name)
            }
        })
    }
}

private fun unsupported(): Nothing = throw UnsupportedOperationException()

class StandInKeyStore : KeyStoreSpi() {
    override fun engineLoad(s: InputStream?, p: CharArray?) = Unit
    override fun engineStore(s: OutputStream?, p: CharArray?) = unsupported()
    // The key returned is a plain SecretKeySpec with readable bytes. Keys from AndroidKeyStore
    // never expose their material; their getEncoded returns null.
    override fun engineGetKey(alias: String, p: CharArray?) = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineAliases() = keys.keys()
    override fun engineSize() = keys.size
    // This throws, whereas AndroidKeyStore removes the entry.
    override fun engineDeleteEntry(alias: String) = unsupported()
    override fun engineSetKeyEntry(a: String, k: Key, p: CharArray?, c: Array<Certificate>?) = unsupported()
    override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(a: String, c: Certificate) = unsupported()
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String) = null
    override fun engineGetCertificateChain(alias: String) = null
    override fun engineGetCertificateAlias(c: Certificate) = null
    override fun engineGetCreationDate(alias: String) = null
}

class StandInKeyGenerator : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
    }
    override fun engineInit(random: SecureRandom?) = unsupported()
    override fun engineInit(size: Int, random: SecureRandom?) = unsupported()
    /**
     * Only the size and the alias are read from the spec. Purposes, block modes and authentication
     * settings are ignored, although AndroidKeyStore enforces them when the key is used.
     */
    override fun engineGenerateKey() =
        SecretKeySpec(ByteArray(if (spec.keySize < 0) 32 else spec.keySize / 8).also(SecureRandom()::nextBytes), "AES")
            .also { keys[spec.keystoreAlias] = it }
}
