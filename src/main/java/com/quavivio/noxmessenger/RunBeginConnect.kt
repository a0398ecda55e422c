package com.quavivio.noxmessenger

/** Probes the server and connects once its fingerprint is trusted, or asks the user to trust it. */
internal fun NoxViewModel.runBeginConnect(host: String, port: Int, username: String) {
    try {
        // Throwaway connection that ignores packets and close events; it is used only to read the
        // server's fingerprint.
        val tester = NoxConnection(
            onPacket = {},
            onClosed = { }
        )
        val result = tester.probe(host, port)
        val trusted = store.trustedFingerprint(host, port)
        // With no stored fingerprint the user must decide, so connecting stops here until they
        // answer.
        if (trusted == null) {
            _trustPrompt.value = TrustPrompt(host, port, result.fingerprint, result.serverName)
            return
        }
        // A mismatch throws and ends in failConnection.
        check(trusted == result.fingerprint) {
            "The server fingerprint changed. Connection was refused to protect your account."
        }
        connectTrusted(host, port, username, result.fingerprint, false)
    } catch (error: Throwable) {
        failConnection(error)
    }
}
