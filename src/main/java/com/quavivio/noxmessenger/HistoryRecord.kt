/*
 * One stored history row, matching the columns of HistoryDatabase's messages table; localPath may
 * be null.
 */
package com.quavivio.noxmessenger

data class HistoryRecord(
    val messageId: String,
    val roomId: String,
    val envelopeJson: String,
    val senderUsername: String,
    val senderPublicKeyB64: String,
    val direction: String,
    val receivedAt: String,
    val localPath: String?,
)
