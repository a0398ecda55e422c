/*
 * Drives MainActivity through its real views against the stub server. The test fills Server, Port
 * and Username, taps Connect, accepts the trust dialog and waits for a label starting with
 * "Online". It then opens "Alert sound" through a Robolectric menu and checks what
 * SecureIdentityStore saved, first for a listed sound and then for a sound picked from another
 * activity.
 */
package com.quavivio.noxmessenger

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.quavivio.noxmessenger.stubs.views
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StubServerTest() {
    /**
     * Matches on text or on hint, so empty fields are found by their hint. It throws if no view on
     * screen matches.
     */
    private fun Activity.find(word: String) = views(window.decorView)
        .filterIsInstance<TextView>()
        .first { it.text.toString() == word || it.hint?.toString() == word }

    @Test
    fun connectThroughTheScreenAndPickAnAlertSound() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.find("Server").text = "127.0.0.1"
        activity.find("Port").text = server.port.toString()
        activity.find("Username").text = "alice"
        activity.find("Connect").performClick()
        await("trust dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("online on screen") { views(activity.window.decorView).any { it is TextView && it.text.startsWith("Online") } }
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected(menu.findMenuItem("Alert sound"))
        // Choosing the third list item must store "pop" as the sound.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("pop", SecureIdentityStore(app).soundChoice())
        activity.onOptionsItemSelected(menu.findMenuItem("Alert sound"))
        // The fifth item starts an activity for a result instead of storing a choice right away.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Returning a content URI from that picker must store the choice "custom" together with
        // that URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals("custom", SecureIdentityStore(app).soundChoice())
        assertEquals("content://media/1", SecureIdentityStore(app).customSoundUri().toString())
    }
}
