/*
 * Immutable snapshot of the messenger screen, with derived getters that resolve the selected room
 * and gate composing.
 */
package com.quavivio.noxmessenger

data class NoxUiState(
    val host: String = "",
    val port: String = "7419",
    val username: String = "",
    val isConnecting: Boolean = false,
    val isConnected: Boolean = false,
    val isReconnecting: Boolean = false,
    val connectionStatus: String = "Offline",
    val fingerprint: String = "",
    val serverName: String = "Nox Messenger Server",
    val userId: String = "",
    val approval: String = "",
    val rooms: List<RoomInfo> = emptyList(),
    val selectedRoomId: String? = null,
    val unlockedRoomIds: Set<String> = emptySet(),
    val messages: Map<String, List<ChatMessage>> = emptyMap(),
    val unread: Map<String, Int> = emptyMap(),
    val accessRequests: List<AccessRequest> = emptyList(),
    val managedMembers: List<ManagedMember> = emptyList(),
    val attachmentName: String? = null,
    val attachmentPath: String? = null,
    val statusMessage: String? = null
) {
    /**
     * Recomputed on each read; null when nothing is selected or no room has that id.
     */
    val selectedRoom: RoomInfo? get() = rooms.firstOrNull { it.id == selectedRoomId }
    /**
     * A null id or a room without stored messages yields an empty list.
     */
    val selectedMessages: List<ChatMessage> get() = messages[selectedRoomId].orEmpty()
    val selectedRoomUnlocked: Boolean get() = selectedRoomId != null && selectedRoomId in unlockedRoomIds
    /**
     * A missing room fails the approval check, so composing needs a stable connection plus an
     * approved, unlocked room.
     */
    val canCompose: Boolean get() = isConnected && !isReconnecting && selectedRoom?.isApproved == true && selectedRoomUnlocked
}
