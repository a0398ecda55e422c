/*
 * Carries an authentication outcome: user identity, approval value and accompanying message.
 */
package com.quavivio.noxmessenger

data class AuthResult(
    val userId: String,
    val username: String,
    val approval: String,
    val message: String,
)
