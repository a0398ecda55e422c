/*
 * One chat message for display, with optional JSON content, local file path and progress value.
 */
package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonObject

data class ChatMessage(
    val messageId: String,
    val roomId: String,
    val senderUsername: String,
    val isOwn: Boolean,
    val createdAt: String,
    val content: JsonObject?,
    val verified: Boolean,
    val localPath: String? = null,
    val progress: Int? = null,
)
