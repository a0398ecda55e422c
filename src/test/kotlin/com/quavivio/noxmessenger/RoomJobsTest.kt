/*
 * End-to-end tests of NoxViewModel room workflows against the in-process stub server: creating
 * rooms, joining, admin review, locking and remembered keys, text and file delivery, and error
 * statuses. Most tests run two view models: alice on the test application and bob on OtherDevice,
 * so each keeps apart preferences, a database and files. The view model acts asynchronously, so
 * each step polls its state with await. Later steps rely on the server replies awaited before
 * them, so the order of waits matters.
 */
package com.quavivio.noxmessenger

import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomJobsTest : StubServerTest() {
    /**
     * 29 characters, which passes the 20-character minimum of the default policy.
     */
    private val passphrase = "a long enough room passphrase"

    /**
     * Null while the room is not in this user's list, which lets the awaits below wait for a room
     * to appear or vanish.
     */
    private fun room(vm: NoxViewModel, name: String) = vm.state.value.rooms.firstOrNull { it.name == name }

    private fun createRoom(vm: NoxViewModel, name: String, autoApprove: Boolean): RoomInfo {
        vm.createRoom(name, "about $name", "listed", passphrase, autoApprove, PassphrasePolicy())
        // Success is judged only by the status text; the `!!` below fails the test if the room is
        // then not listed.
        await("room $name") { vm.state.value.statusMessage == "Room created" }
        return room(vm, name)!!
    }

    /** Alice's room, which bob joins and unlocks on his own device. */
    private fun sharedRoom(): Triple<NoxViewModel, NoxViewModel, RoomInfo> {
        val alice = connect(viewModel(), "alice")
        // With auto-approve on, bob's request makes him a member at once, with no admin step.
        val room = createRoom(alice, "Ops", autoApprove = true)
        val bob = connect(viewModel(OtherDevice(app)), "bob")
        await("listed to bob") { room(bob, "Ops") != null }
        bob.requestRoomAccess(room.id)
        await("bob admitted") { room(bob, "Ops")?.isApproved == true }
        // Bob must be approved before he can unlock, and unlocking derives his key from the same
        // passphrase alice used.
        bob.unlockRoom(passphrase, remember = false)
        await("bob unlocked") { room.id in bob.state.value.unlockedRoomIds }
        // Each snapshot reloads the open room's history, so the presence changes settle first.
        await("both present") { room(alice, "Ops")?.activeUserCount == 2 }
        Thread.sleep(500)
        return Triple(alice, bob, room)
    }

    @Test
    fun createRoomChecksNameAndPassphrase() {
        val vm = connect(viewModel(), "alice")
        // A blank name is refused at once, with no server round trip, so no await is needed.
        vm.createRoom(" ", "", "listed", passphrase, false, PassphrasePolicy())
        assertEquals("Room name is required", vm.state.value.statusMessage)
        vm.createRoom("Ops", "", "listed", "short", false, PassphrasePolicy())
        // A short passphrase is refused by the default policy before anything is sent.
        assertEquals("Passphrase must contain at least 20 characters.", vm.state.value.statusMessage)
        val room = createRoom(vm, "Ops", autoApprove = false)
        assertTrue(room.isAdmin && room.active)
        // The creator starts as admin and the new room comes back selected and already unlocked.
        assertTrue(vm.state.value.selectedRoomUnlocked)
    }

    @Test
    fun joinByCodeOrFromTheListAndCancel() {
        val alice = connect(viewModel(), "alice")
        val bob = connect(viewModel(OtherDevice(app)), "bob")
        val room = createRoom(alice, "Ops", autoApprove = false)
        // The room id serves as the code to look up.
        bob.findRoom(room.id)
        await("found") { bob.foundRoom.value != null }
        bob.requestFoundRoom()
        await("pending") { room(bob, "Ops")?.isAccessPending == true }
        bob.cancelJoin(room.id)
        // After cancelling, bob may request access again.
        await("cancelled") { room(bob, "Ops")?.canRequestAccess == true }
        bob.requestRoomAccess(room.id)
        await("pending again") { room(bob, "Ops")?.isAccessPending == true }
        await("request seen") { alice.state.value.accessRequests.any { it.username == "bob" } }
    }

    @Test
    fun adminReviewsRequestsAndAutoApprove() {
        val alice = connect(viewModel(), "alice")
        val bob = connect(viewModel(OtherDevice(app)), "bob")
        val room = createRoom(alice, "Ops", autoApprove = false)
        bob.requestRoomAccess(room.id)
        await("request") { alice.state.value.accessRequests.size == 1 }
        // Passing false denies the request, and bob sees the status "denied".
        alice.approveRequest(alice.state.value.accessRequests[0], false)
        await("denied") { room(bob, "Ops")?.requestStatus == "denied" }
        // A denied user can ask again, and alice then sees exactly one pending request.
        bob.requestRoomAccess(room.id)
        await("request again") { alice.state.value.accessRequests.size == 1 }
        alice.approveAllRequests()
        await("approved") { room(bob, "Ops")?.isApproved == true }
        // No room id is passed, so the call acts on the room alice has selected, which is Ops
        // after creation.
        alice.setRoomAutoApprove(true)
        await("auto-approve") { room(alice, "Ops")?.autoApprove == true }
    }

    @Test
    fun adminPromotesRemovesAndDeletes() {
        val (alice, bob, _) = sharedRoom()
        await("member listed") { alice.state.value.managedMembers.any { it.username == "bob" } }
        // The member entry is read again from the latest state before each call, because the state
        // is replaced as snapshots arrive.
        alice.promoteMember(alice.state.value.managedMembers.first { it.username == "bob" })
        await("promoted") { room(bob, "Ops")?.isAdmin == true }
        alice.removeMember(alice.state.value.managedMembers.first { it.username == "bob" })
        // Bob loses approval but still sees the room, since it is listed.
        await("removed") { room(bob, "Ops")?.isApproved == false }
        alice.deleteSelectedRoom()
        await("deleted") { room(alice, "Ops") == null && room(bob, "Ops") == null }
    }

    @Test
    fun unlockChecksHistoryRemembersLocksAndForgets() {
        val (alice, _, room) = sharedRoom()
        // At least one message must exist in history, so that the wrong-passphrase unlock below
        // has something to fail against.
        alice.sendMessage("first")
        await("sent") { alice.state.value.selectedMessages.size == 1 }
        alice.lockRoom()
        assertFalse(alice.state.value.selectedRoomUnlocked)
        // The length check runs before any key is derived, so the status is set synchronously.
        alice.unlockRoom("short", remember = false)
        assertEquals("Passphrase must contain at least 20 characters.", alice.state.value.statusMessage)
        // This passphrase is long enough but gives a different key. The room's existing history
        // does not authenticate under it, so unlocking is refused and the room stays locked.
        alice.unlockRoom("another long passphrase here", remember = false)
        await("refused") { alice.state.value.statusMessage?.startsWith("Existing authenticated room content") == true }
        assertFalse(alice.state.value.selectedRoomUnlocked)
        // remember = true keeps the key, and hasRememberedKey confirms this after the next lock.
        alice.unlockRoom(passphrase, remember = true)
        await("history shown again") { alice.state.value.selectedMessages.map { it.content?.string("text") } == listOf("first") }
        alice.lockRoom()
        assertTrue(alice.hasRememberedKey())
        alice.useRememberedKey()
        assertTrue(alice.state.value.selectedRoomUnlocked)
        alice.forgetRoomPassphrase()
        // Forgetting both drops the stored key and locks the room, but the room stays selected.
        assertFalse(alice.hasRememberedKey() || alice.state.value.selectedRoomUnlocked)
        assertEquals(room.id, alice.state.value.selectedRoomId)
    }

    @Test
    fun textArrivesVerifiedUnreadAndNotified() {
        val (alice, bob, room) = sharedRoom()
        // The leading and trailing spaces must be trimmed before sending.
        alice.sendMessage("  hello bob  ")
        await("received") { bob.state.value.messages[room.id].orEmpty().isNotEmpty() }
        val message = bob.state.value.messages.getValue(room.id).single()
        assertTrue(message.verified && !message.isOwn)
        assertEquals("hello bob", message.content!!.string("text"))
        // Bob has this room open, so a message arriving there adds no unread count, although a
        // notification is still posted below.
        assertEquals(0, bob.state.value.unread[room.id] ?: 0)
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        await("notified") { notifications.allNotifications.size == 1 }
        // Selecting an id that matches no room leaves Ops unopened, so the next message counts as
        // one unread.
        bob.selectRoom("elsewhere")
        alice.sendMessage("again")
        await("unread") { bob.state.value.unread[room.id] == 1 }
    }

    @Test
    fun fileIsSentInChunksAndSaved() {
        val (alice, bob, room) = sharedRoom()
        val big = File(app.cacheDir, "big.bin")
        // 1,073,741,825 is 1,024 × 1,024 × 1,024 + 1, one byte over the limit. setLength gives the
        // file that size without writing any content.
        RandomAccessFile(big, "rw").use { it.setLength(1_073_741_825L) }
        alice.chooseAttachment(Uri.fromFile(big))
        assertEquals("Files must be 1,024 MB or smaller.", alice.state.value.statusMessage)
        // The bytes cycle through 0 to 250 instead of repeating one value, so the byte-for-byte
        // compare below also catches data that was reordered.
        val data = ByteArray(600_000) { (it % 251).toByte() }
        val file = File(app.cacheDir, "notes.bin").apply { writeBytes(data) }
        alice.chooseAttachment(Uri.fromFile(file))
        assertEquals(Uri.fromFile(file).toString(), alice.state.value.attachmentPath)
        alice.removeAttachment()
        assertNull(alice.state.value.attachmentName)
        alice.chooseAttachment(Uri.fromFile(file))
        // An empty text with an attachment selected sends the file.
        alice.sendMessage("")
        await("saved") { bob.state.value.messages[room.id].orEmpty().any { it.localPath != null } }
        val received = bob.state.value.messages.getValue(room.id).single()
        assertEquals(100, received.progress)
        assertTrue(File(received.localPath!!).readBytes().contentEquals(data))
        bob.lockRoom()
        bob.unlockRoom(passphrase, remember = false)
        await("reloaded") { bob.state.value.messages[room.id].orEmpty().isNotEmpty() }
        // After relocking and unlocking, the reloaded history must still point to the saved file.
        assertEquals(received.localPath, bob.state.value.messages.getValue(room.id).single().localPath)
    }

    @Test
    fun serverAnswersShowAndDismiss() {
        val alice = connect(viewModel(), "alice")
        createRoom(alice, "Ops", autoApprove = false)
        // Alice is alone in the room, so no other device receives the message and the reply is
        // shown as "Recipient offline".
        alice.sendMessage("anyone?")
        await("offline") { alice.state.value.statusMessage == "Recipient offline. The server did not queue this message." }
        alice.findRoom("no-such-room")
        // The server's error text is shown unchanged as the status.
        await("error") { alice.state.value.statusMessage == "No room has that code." }
        alice.clearStatus()
        assertNull(alice.state.value.statusMessage)
    }

    @Test
    fun chunkOutsideTheTransferIsRefused() {
        // This view model is never connected; the chunk goes straight to the receive method.
        val vm = viewModel()
        val key = ByteArray(32)
        val output = File(app.filesDir, "part.bin")
        // Index 1 lies outside a transfer of one chunk, whose only valid index is 0.
        val chunk = NoxCrypto.encryptFileChunk(key, jsonObjectOf(
            "server_fingerprint" to "", "room_id" to "r1", "transfer_id" to "t1", "chunk_index" to 1,
            "total_chunks" to 1, "total_size" to 3L,
        ), byteArrayOf(1, 2, 3))
        vm.runReceiveFileChunk(PendingTransfer("r1", "m1", "t1", "part.bin", "", 3, 1, key, output.path), chunk)
        assertEquals("Attachment download failed: Invalid chunk index", vm.state.value.statusMessage)
        // A refused chunk must leave no partial output file behind.
        assertFalse(output.exists())
    }
}
