/*
 * Shared base for the tests that talk to the stub server. Before each test it installs the
 * keystore class used by the app's key code and starts a server on a free loopback port. After
 * each test it clears every ViewModelStore it made, then closes the server. OtherDevice lets the
 * one test process host a second user, whose preference, database and file names are prefixed or
 * nested under "other". await pumps the main looper on each poll, so work posted to the main
 * thread runs while the test waits.
 */
package com.quavivio.noxmessenger

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.quavivio.noxmessenger.stubs.AndroidKeyStoreStandIn
import com.quavivio.noxmessenger.stubs.NoxStubServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A second device inside the test's application: its own preferences, database and files. */
class OtherDevice(base: Context) : Application() {
    init {
        // No framework creates this Application, so it must be given the base context itself;
        // without one, every Context call on it would fail.
        attachBaseContext(base)
    }

    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other_$name", mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("other_$name")
    /**
     * Creates the folder on each call, so callers can write into it at once.
     */
    override fun getFilesDir() = File(super.getFilesDir(), "other").apply { mkdirs() }
}

/** Starts the stub server on a loopback port and builds view models as the app does. */
abstract class StubServerTest {
    lateinit var server: NoxStubServer
    private val stores = mutableListOf<ViewModelStore>()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        AndroidKeyStoreStandIn.install()
        // Port 0 lets the system pick a free port; server.port then reports the bound one.
        server = NoxStubServer(port = 0).start()
    }

    @After
    fun stopServer() {
        // Clearing each store runs onCleared on its view models before the server closes.
        stores.forEach { it.clear() }
        server.close()
    }

    fun viewModel(application: Application = app): NoxViewModel {
        // A new store on every call yields a new NoxViewModel, even for the same application.
        val store = ViewModelStore().also(stores::add)
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(application))[NoxViewModel::class.java]
    }

    fun await(what: String, condition: () -> Boolean) {
        // Gives up after 30 seconds, checking every 20 ms after idling the main looper.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun enter(vm: NoxViewModel, username: String, port: Int = server.port) {
        vm.setHost("127.0.0.1")
        vm.setPort(port.toString())
        vm.setUsername(username)
    }

    /** Connects as a new user would: Connect, then Trust at the prompt. */
    fun connect(vm: NoxViewModel, username: String): NoxViewModel {
        enter(vm, username)
        // Connect brings up a trust prompt, which must be approved before the status can become
        // "Online".
        vm.beginConnect()
        await("trust prompt") { vm.trustPrompt.value != null }
        vm.approveTrust()
        await("online") { vm.state.value.connectionStatus == "Online" }
        return vm
    }
}
