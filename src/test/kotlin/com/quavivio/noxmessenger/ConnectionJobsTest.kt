/*
 * Robolectric tests that drive NoxViewModel against a stub server, using helpers from
 * StubServerTest such as viewModel, enter, connect, await, server and app. They cover the one-time
 * trust prompt and sign-in, rejection of bad input before any network use, refusal of a changed
 * server key, moving an identity with a recovery code, starting and stopping the connection
 * service, and resuming and reconnecting after the server drops. await polls a condition by name,
 * so the tests wait on state changes.
 */
package com.quavivio.noxmessenger

import com.quavivio.noxmessenger.stubs.NoxStubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionJobsTest : StubServerTest() {
    @Test
    fun connectAsksTrustOnceThenSignsIn() {
        val vm = viewModel()
        enter(vm, "alice")
        vm.beginConnect()
        // The first connect must stop at a trust prompt that carries the stub's fingerprint and
        // name; rejecting it leaves the client offline.
        await("trust prompt") { vm.trustPrompt.value != null }
        assertEquals(server.fingerprint, vm.trustPrompt.value!!.fingerprint)
        assertEquals("Nox Stub Server", vm.trustPrompt.value!!.serverName)
        vm.rejectTrust()
        assertEquals("Offline", vm.state.value.connectionStatus)
        connect(vm, "alice")
        await("state") { vm.state.value.approval == "approved" }
        assertTrue(vm.state.value.statusMessage!!.contains("alice"))
        assertEquals(server.fingerprint, vm.state.value.fingerprint)
    }

    @Test
    fun badEntriesOnlyShowAStatus() {
        val vm = viewModel()
        // Each triple is invalid in one way: blank host, port above 65535, a two-letter username,
        // or a space in the name. Each must only set a status, with no connection attempt and no
        // trust prompt.
        for ((host, port, user) in listOf(Triple("", "7419", "alice"), Triple("h", "70000", "alice"), Triple("h", "1", "al"), Triple("h", "1", "al ice"))) {
            vm.setHost(host)
            vm.setPort(port)
            vm.setUsername(user)
            vm.beginConnect()
            assertTrue(vm.state.value.statusMessage!!.startsWith("Enter a server address"))
            assertEquals("Offline", vm.state.value.connectionStatus)
            assertNull(vm.trustPrompt.value)
        }
    }

    @Test
    fun changedServerKeyIsRefused() {
        val vm = connect(viewModel(), "alice")
        vm.disconnect()
        val port = server.port
        // The stub is restarted on the same port without a key file, and the test relies on this
        // giving a different fingerprint, so the saved one no longer matches.
        server.close()
        server = NoxStubServer(port = port).start()
        vm.beginConnect()
        await("refusal") { vm.state.value.statusMessage?.startsWith("The server fingerprint changed") == true }
        assertEquals("Offline", vm.state.value.connectionStatus)
    }

    @Test
    fun recoveryCodeCarriesTheIdentityToAnotherDevice() {
        val alice = connect(viewModel(), "alice")
        val other = viewModel(OtherDevice(app))
        connect(other, "bob")
        other.disconnect()
        // Taking alice's name from the second identity is refused because the server has alice
        // under another key.
        enter(other, "alice")
        other.beginConnect()
        await("refusal") { other.state.value.statusMessage == "This username is registered with another key." }
        assertEquals("Offline", other.state.value.connectionStatus)
        other.importRecovery("not a code")
        assertEquals("Recovery code must contain a 32-byte Ed25519 identity.", other.state.value.statusMessage)
        // After importing alice's exported code, the same connect succeeds as the same user id.
        other.importRecovery(alice.exportRecovery())
        other.beginConnect()
        await("online") { other.state.value.connectionStatus == "Online" }
        assertEquals(alice.state.value.userId, other.state.value.userId)
    }

    @Test
    fun disconnectGoesOfflineAndStopsTheService() {
        val vm = connect(viewModel(), "alice")
        // The Robolectric shadow records service starts and stops, showing that connecting started
        // the service and disconnecting stopped it.
        assertEquals(NoxConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        vm.disconnect()
        assertEquals("Offline", vm.state.value.connectionStatus)
        assertEquals("Disconnected", vm.state.value.statusMessage)
        assertEquals(NoxConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun savedConnectionResumesAndReconnectsAfterADrop() {
        // The temp file is deleted at once so only its path is used; passing the same key file on
        // restart keeps one server fingerprint, so reconnecting is not refused.
        val keyFile = File.createTempFile("nox", ".key").apply { delete() }
        server.close()
        server = NoxStubServer(port = 0, keyFile = keyFile).start()
        connect(viewModel(), "alice")
        // A new view model that never calls connect must come online alone from the saved
        // connection.
        val next = viewModel()
        await("resumed") { next.state.value.connectionStatus == "Online" }
        val port = server.port
        server.close()
        await("reconnecting") { next.state.value.isReconnecting }
        server = NoxStubServer(port = port, keyFile = keyFile).start()
        await("reconnected") { next.state.value.connectionStatus == "Online" }
    }
}
