/*
 * Groups one server's host, port, fingerprint and display name.
 */
package com.quavivio.noxmessenger

data class TrustPrompt(
    val host: String,
    val port: Int,
    val fingerprint: String,
    val serverName: String,
)
