package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonObject

/**
 * content may be null; localPath and progress are null unless given.
 */
data class ChatMessage(
    val messageId: String,
    val roomId: String,
    val senderUsername: String,
    val outgoing: Boolean,
    val timestamp: String,
    val content: JsonObject?,
    val authenticated: Boolean,
    val localPath: String? = null,
    val progress: Int? = null,
)
