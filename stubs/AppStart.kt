// The host's part, not a test of the suite: Robolectric stands in for the device. It starts
// MainActivity against a running server (nox.host, nox.port, nox.username), types into the fields,
// taps Connect and Trust, saves a picture of the screen to target/app-start.png and prints what
// the screen says. The README's "Start the app" runs it.
package com.quavivio.noxmessenger.stubs

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.quavivio.noxmessenger.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The view and every view under it, as the screen holds them. */
fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStart {
    private fun waitFor(seconds: Int, done: () -> Boolean) {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        fun find(word: String) = views(screen).filterIsInstance<TextView>().first { it.text.toString() == word || it.hint?.toString() == word }
        fun shows(word: String) = views(screen).any { it is TextView && it.isShown && "${it.text}\n".startsWith("$word\n") }
        find("Server").text = System.getProperty("nox.host", "127.0.0.1")
        find("Port").text = System.getProperty("nox.port", "7419")
        find("Username").text = System.getProperty("nox.username", "alice")
        find("Connect").performClick()
        waitFor(15) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true || shows("Connect") }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println(shadowOf(dialog).message)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor(15) { shows("Online") || shows("Connect") }
        waitFor(1) { false }
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File("target/app-start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
        views(screen).filterIsInstance<TextView>()
            .filter { it !is Button && it !is EditText && it.isShown && it.text.isNotBlank() }
            .forEach { println(it.text) }
    }
}
