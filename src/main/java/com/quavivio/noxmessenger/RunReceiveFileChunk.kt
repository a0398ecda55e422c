/*
 * Writes one decrypted file chunk at its offset in the output file and updates the message's
 * progress. Once every chunk has arrived, it records the local path and drops the transfer.
 */
package com.quavivio.noxmessenger

import java.io.RandomAccessFile
import kotlinx.serialization.json.JsonObject

internal fun NoxViewModel.runReceiveFileChunk(transfer: PendingTransfer, packet: JsonObject) {
    try {
        val chunkIndex = packet.int("chunk_index")
        require(chunkIndex >= 0 && chunkIndex < transfer.totalChunks) { "Invalid chunk index" }
        val chunk = NoxCrypto.decryptFileChunk(transfer.fileKey, packet)
        // Opening in rw mode and seeking lets chunks arrive in any order; chunk 3 starts at byte 3
        // × 524288 = 1572864.
        RandomAccessFile(transfer.outputPath, "rw").use { file ->
            // Chunks are 512 KiB each
            file.seek(chunkIndex * 524_288L)
            file.write(chunk)
        }
        transfer.receivedChunks += 1
        // Integer percent, so 3 of 8 chunks gives 37.
        val progress = transfer.receivedChunks * 100 / transfer.totalChunks
        updateMessageProgress(transfer.roomId, transfer.messageId, progress)
        if (transfer.receivedChunks >= transfer.totalChunks) {
            history.setLocalPath(transfer.messageId, transfer.outputPath)
            updateMessagePath(transfer.roomId, transfer.messageId, transfer.outputPath)
            transfers.remove(transfer.transferId)
        }
    } catch (error: Throwable) {
        showStatus("Attachment download failed: ${error.message}")
    }
}
