package com.quavivio.noxmessenger

/**
 * An incoming file announced by a message, written chunk by chunk to outputPath.
 */
class PendingTransfer(
    val roomId: String,
    val messageId: String,
    val transferId: String,
    val fileName: String,
    val mime: String,
    val size: Long,
    val totalChunks: Int,
    val fileKey: ByteArray,
    val outputPath: String,
) {
    var receivedChunks = 0
}
