/*
 * Builds the app's one screen in code, with no layout XML, and keeps it in step with NoxViewModel.
 * onCreate recovers or creates the ViewModelStore, builds every widget once, and then collects
 * three flows: state redraws the screen through render, while trustPrompt and foundRoom show or
 * dismiss dialogs. Input goes the other way: field watchers, buttons, menu items and dialog
 * buttons call view-model methods, and picker results come back through onActivityResult. The
 * store survives configuration changes and is cleared only when the activity ends for good.
 */
package com.quavivio.noxmessenger

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Plain android.app.Activity is not a ViewModelStoreOwner, so the activity holds its own
 * ViewModelStore and hands it across recreation through onRetainNonConfigurationInstance.
 */
class MainActivity : Activity() {
    private lateinit var store: ViewModelStore
    private lateinit var vm: NoxViewModel
    /**
     * Main.immediate runs collectors without a re-dispatch when already on the main thread; the
     * scope is cancelled in onDestroy.
     */
    private val scope = MainScope() + Dispatchers.Main.immediate

    /**
     * The widget fields are assigned once in buildScreen and then read by render, so render must
     * not run before buildScreen has finished.
     */
    private lateinit var hostField: EditText
    private lateinit var portField: EditText
    private lateinit var usernameField: EditText
    private lateinit var connectButton: Button
    private lateinit var connectionText: TextView
    private lateinit var statusRow: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var roomCodeField: EditText
    private lateinit var roomList: LinearLayout
    private lateinit var roomPanel: LinearLayout
    private lateinit var unlockBox: LinearLayout
    private lateinit var passphraseField: EditText
    private lateinit var rememberBox: CheckBox
    private lateinit var savedKeyButton: Button
    private lateinit var adminPanel: LinearLayout
    private lateinit var messageList: LinearLayout
    private lateinit var messageField: EditText
    private lateinit var attachButton: Button
    private lateinit var attachmentRow: LinearLayout
    private lateinit var attachmentText: TextView
    private lateinit var removeAttachmentButton: Button
    private lateinit var sendButton: Button

    /**
     * shownPrompt and shownRoom remember which value the open dialog was built for, so a repeated
     * equal value leaves that dialog alone instead of rebuilding it.
     */
    private var trustDialog: AlertDialog? = null
    private var shownPrompt: TrustPrompt? = null
    private var foundDialog: AlertDialog? = null
    private var shownRoom: RoomInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a configuration change this is the store returned by
        // onRetainNonConfigurationInstance, so the same NoxViewModel comes back; on a fresh start
        // it is null and a new store is made.
        store = lastNonConfigurationInstance as? ViewModelStore ?: ViewModelStore()
        // The provider returns the NoxViewModel already held in the store, or creates one with the
        // application-backed factory.
        vm = ViewModelProvider(
            store,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application),
        )[NoxViewModel::class.java]
        // The first build takes host, port and username from the current state; the ScrollView
        // lets the column grow with rooms and messages.
        setContentView(ScrollView(this).apply { addView(buildScreen(vm.state.value)) })
        // render uses the lateinit widgets, so collecting starts only after buildScreen; with
        // Main.immediate the first value may be handled inside onCreate itself.
        scope.launch { vm.state.collect(::render) }
        scope.launch { vm.trustPrompt.collect(::showTrustPrompt) }
        scope.launch { vm.foundRoom.collect(::showFoundRoom) }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)
        }
    }

    override fun onRetainNonConfigurationInstance(): Any = store

    /**
     * Cancelling the scope stops the collectors before the views go away, and open dialogs are
     * dismissed with the window. The store is cleared only on a real finish, which lets its view
     * model run onCleared; a rotation keeps it.
     */
    override fun onDestroy() {
        scope.cancel()
        trustDialog?.dismiss()
        foundDialog?.dismiss()
        if (!isChangingConfigurations) store.clear()
        super.onDestroy()
    }

    /**
     * Every widget is created here exactly once. render later changes only text, visibility and
     * enabled state, and it refills the four container columns.
     */
    private fun buildScreen(state: NoxUiState): View {
        hostField = field("Server").apply { setText(state.host) }
        portField = field("Port", InputType.TYPE_CLASS_NUMBER).apply { setText(state.port) }
        usernameField = field("Username").apply { setText(state.username) }
        // The watchers are attached after setText above, so the initial text is not sent back to
        // the view model; every later edit is.
        hostField.onChange(vm::setHost)
        portField.onChange(vm::setPort)
        usernameField.onChange(vm::setUsername)
        connectButton = button("Connect") {
            val s = vm.state.value
            // Connecting and reconnecting count as online too, so during either of them the button
            // calls disconnect.
            if (s.isConnected || s.isConnecting || s.isReconnecting) vm.disconnect() else vm.beginConnect()
        }
        connectionText = label("")
        // Zero width with weight 1 and height -2 (WRAP_CONTENT) makes the label take all the row
        // width left beside the Dismiss button.
        statusText = label("").apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
        statusRow = row(statusText, button("Dismiss") { vm.clearStatus() })
        roomCodeField = field("Room code")
        roomList = column()
        roomPanel = column()
        passphraseField = field("Passphrase", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        rememberBox = CheckBox(this).apply { text = "Remember on this device" }
        savedKeyButton = button("Use saved key") { vm.useRememberedKey() }
        unlockBox = column(
            passphraseField,
            rememberBox,
            row(
                button("Unlock") {
                    // The passphrase is read and passed on before the field is cleared, so it does
                    // not stay in the box after an unlock attempt.
                    vm.unlockRoom(passphraseField.text.toString(), rememberBox.isChecked)
                    passphraseField.setText("")
                },
                savedKeyButton,
            ),
        )
        adminPanel = column()
        messageList = column()
        messageField = field("Message", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        attachButton = button("Attach") {
            // Any openable file type may be picked; the chosen URI comes back in onActivityResult
            // under PICK_ATTACHMENT.
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                PICK_ATTACHMENT,
            )
        }
        attachmentText = label("").apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) }
        removeAttachmentButton = button("Remove") { vm.removeAttachment() }
        attachmentRow = row(attachmentText, removeAttachmentButton)
        sendButton = button("Send") {
            // Only the text is passed; an attachment was already handed over through
            // chooseAttachment and is shown as state.attachmentName.
            vm.sendMessage(messageField.text.toString())
            messageField.setText("")
        }
        // The order of the children here is their order on screen from top to bottom.
        return column(
            heading("Connection"),
            hostField,
            portField,
            usernameField,
            connectButton,
            connectionText,
            statusRow,
            heading("Rooms"),
            row(button("Create room", ::showCreateRoom)),
            row(
                roomCodeField.apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) },
                button("Find room") { vm.findRoom(roomCodeField.text.toString()) },
            ),
            roomList,
            roomPanel,
            unlockBox,
            adminPanel,
            messageList,
            messageField,
            attachmentRow,
            row(attachButton, sendButton),
        ).apply { setPadding(24, 24, 24, 24) }
    }

    /**
     * Runs for each state emission. The dynamic columns are emptied and rebuilt each time, so
     * every click lambda captures the room, request or member of the latest state.
     */
    private fun render(state: NoxUiState) {
        // While any of the three flags is set, the connection fields are disabled so host, port
        // and username cannot change under a live session.
        val online = state.isConnected || state.isConnecting || state.isReconnecting
        connectButton.text = if (online) "Disconnect" else "Connect"
        hostField.isEnabled = !online
        portField.isEnabled = !online
        usernameField.isEnabled = !online
        connectionText.text = buildString {
            append(state.connectionStatus)
            // Server name and fingerprint are appended only once a fingerprint is known.
            if (state.fingerprint.isNotBlank()) {
                append("\n").append(state.serverName)
                append("\nFingerprint: ").append(state.fingerprint)
            }
        }
        statusRow.visibility = if (state.statusMessage != null) View.VISIBLE else View.GONE
        statusText.text = state.statusMessage.orEmpty()

        roomList.removeAllViews()
        // The empty-list hint shows only while connected, so when offline an empty list shows
        // nothing.
        if (state.isConnected && state.rooms.isEmpty()) roomList.addView(label("No rooms yet"))
        state.rooms.forEach { room ->
            val unread = state.unread[room.id] ?: 0
            // A room missing from state.unread counts as 0. The when takes the first match: an
            // approved room absent from unlockedRoomIds reads "locked", and with 3 unread the
            // label becomes "locked, 3 unread".
            val info = buildString {
                append(
                    when {
                        room.isApproved && room.id in state.unlockedRoomIds -> "unlocked"
                        room.isApproved -> "locked"
                        room.isAccessPending -> "pending"
                        else -> "not a member"
                    },
                )
                if (unread > 0) append(", $unread unread")
            }
            roomList.addView(
                row(
                    button(room.name) { vm.selectRoom(room.id) },
                    label(info).apply { setPadding(16, 0, 0, 0) },
                ).apply { gravity = Gravity.CENTER_VERTICAL },
            )
        }

        roomPanel.removeAllViews()
        adminPanel.removeAllViews()
        val room = state.selectedRoom
        val unlocked = state.selectedRoomUnlocked
        // The unlock box shows only for a selected room that is approved and not yet unlocked.
        unlockBox.visibility = if (room != null && room.isApproved && !unlocked) View.VISIBLE else View.GONE
        if (room != null) {
            roomPanel.addView(heading(room.name))
            if (room.description.isNotBlank()) roomPanel.addView(label(room.description))
            if (room.canRequestAccess) {
                roomPanel.addView(button("Request access") { vm.requestRoomAccess(room.id) })
            }
            if (room.isAccessPending) {
                roomPanel.addView(label("Access request pending"))
                roomPanel.addView(button("Cancel request") { vm.cancelJoin(room.id) })
            }
            if (room.isApproved) {
                if (unlocked) roomPanel.addView(button("Lock") { vm.lockRoom() })
                else savedKeyButton.visibility = if (vm.hasRememberedKey()) View.VISIBLE else View.GONE
                roomPanel.addView(button("Forget saved key") { vm.forgetRoomPassphrase() })
            }
            if (room.isAdmin) {
                // The room code is the room id, made selectable so it can be copied; Find room
                // looks rooms up by this code.
                roomPanel.addView(label("Room code: ${room.id}").apply { setTextIsSelectable(true) })
                roomPanel.addView(
                    CheckBox(this).apply {
                        text = "Auto-approve"
                        isChecked = room.autoApprove
                        setOnCheckedChangeListener { _, checked -> vm.setRoomAutoApprove(checked) }
                    },
                )
                roomPanel.addView(button("Delete room") { vm.deleteSelectedRoom() })
            }
        }

        // Requests may span several rooms, so each line names its room; Approve and Deny call the
        // same method with true or false.
        if (state.accessRequests.isNotEmpty()) {
            adminPanel.addView(heading("Access requests"))
            state.accessRequests.forEach { request ->
                adminPanel.addView(label("${request.username} wants to join ${request.roomName}"))
                adminPanel.addView(
                    row(
                        button("Approve") { vm.approveRequest(request, true) },
                        button("Deny") { vm.approveRequest(request, false) },
                    ),
                )
            }
            adminPanel.addView(button("Approve all") { vm.approveAllRequests() })
        }
        if (state.managedMembers.isNotEmpty()) {
            adminPanel.addView(heading("Members"))
            state.managedMembers.forEach { member ->
                adminPanel.addView(label("${member.username} (${member.role}) in ${member.roomName}"))
                adminPanel.addView(
                    row(
                        button("Promote") { vm.promoteMember(member) },
                        button("Remove") { vm.removeMember(member) },
                    ),
                )
            }
        }

        messageList.removeAllViews()
        // The heading depends on the unlock state, but the messages shown are whatever
        // selectedMessages holds.
        if (unlocked) messageList.addView(heading("Messages"))
        state.selectedMessages.forEach { messageList.addView(messageView(it)) }

        // Typing, attaching, sending and removing an attachment are all enabled or disabled
        // together by canCompose.
        val compose = state.canCompose
        messageField.isEnabled = compose
        attachButton.isEnabled = compose
        sendButton.isEnabled = compose
        removeAttachmentButton.isEnabled = compose
        attachmentRow.visibility = if (state.attachmentName != null) View.VISIBLE else View.GONE
        attachmentText.text = state.attachmentName.orEmpty()
    }

    /**
     * Builds one message block: a bold header with sender, time and an "(unverified)" tag when
     * verification failed, then the text and any file line. A null content is shown as a failed
     * decryption, and its kind counts as "text".
     */
    private fun messageView(message: ChatMessage): View {
        val content = message.content
        val kind = content?.string("kind", "text") ?: "text"
        val box = column(
            label(
                buildString {
                    append(message.senderUsername).append("  ").append(message.createdAt)
                    if (!message.verified) append("  (unverified)")
                },
                12f,
            ).apply { setTypeface(typeface, Typeface.BOLD) },
        )
        val text = content?.string("text").orEmpty()
        if (content == null) box.addView(label("Unable to decrypt message"))
        if (text.isNotBlank()) box.addView(label(text, 16f).apply { setTextIsSelectable(true) })
        // Any kind other than "text" is treated as a file. While progress is non-null it is shown
        // as a percentage, e.g. "notes.pdf  40%", and Open appears only once localPath is set.
        if (content != null && kind != "text") {
            val name = content.string("file_name", "file")
            box.addView(label(message.progress?.let { "$name  $it%" } ?: name))
            val path = message.localPath
            if (path != null) {
                val mime = content.string("mime_type").ifBlank { "*/*" }
                box.addView(button("Open") { openFile(path, mime) })
            }
        }
        // Own messages are aligned to the end and others to the start.
        box.gravity = if (message.isOwn) Gravity.END else Gravity.START
        box.setPadding(0, 12, 0, 12)
        return box
    }

    /**
     * content: paths are already URIs. Other paths are local files turned into content URIs by
     * FileProvider with the app's authority, which must match the provider declared in the
     * manifest. runCatching drops any failure, such as a file outside the provider's paths or no
     * app for the type.
     */
    private fun openFile(path: String, mime: String) {
        runCatching {
            val uri = if (path.startsWith("content:")) {
                Uri.parse(path)
            } else {
                FileProvider.getUriForFile(this, "com.quavivio.noxmessenger.fileprovider", File(path))
            }
            // The read grant lets the receiving app open the URI.
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }

    /**
     * A null prompt closes the dialog. A prompt different from the shown one replaces it, and an
     * equal one keeps it. The dialog can't be cancelled, so it closes only through Trust or
     * Cancel, and each reports back to the view model.
     */
    private fun showTrustPrompt(prompt: TrustPrompt?) {
        if (prompt == null) {
            trustDialog?.dismiss()
            trustDialog = null
        } else if (prompt != shownPrompt) {
            trustDialog?.dismiss()
            trustDialog = AlertDialog.Builder(this)
                .setTitle("Trust this server?")
                .setMessage(
                    "Server: ${prompt.host}\nPort: ${prompt.port}\nName: ${prompt.serverName}\n" +
                        "Fingerprint: ${prompt.fingerprint}\n\nCompare the fingerprint with the one " +
                        "your server administrator gave you.",
                )
                .setCancelable(false)
                .setPositiveButton("Trust") { _, _ -> vm.approveTrust() }
                .setNegativeButton("Cancel") { _, _ -> vm.rejectTrust() }
                .show()
        }
        // This is updated even for null, so a prompt that returns after being cleared is shown
        // again.
        shownPrompt = prompt
    }

    /**
     * Works like showTrustPrompt but is cancellable. A back-press goes through the cancel
     * listener, so the view model is told the dialog was dismissed either way.
     */
    private fun showFoundRoom(room: RoomInfo?) {
        if (room == null) {
            foundDialog?.dismiss()
            foundDialog = null
        } else if (room != shownRoom) {
            foundDialog?.dismiss()
            foundDialog = AlertDialog.Builder(this)
                .setTitle(room.name)
                .setMessage(room.description.ifBlank { "No description" })
                .setPositiveButton("Request access") { _, _ -> vm.requestFoundRoom() }
                .setNegativeButton("Close") { _, _ -> vm.dismissFoundRoom() }
                .setOnCancelListener { vm.dismissFoundRoom() }
                .show()
        }
        shownRoom = room
    }

    /**
     * The form's values are read only when Create is pressed; Cancel discards them.
     */
    private fun showCreateRoom() {
        val name = field("Room name")
        val description = field("Description")
        val listed = RadioButton(this).apply { text = "listed" }
        val unlisted = RadioButton(this).apply { text = "unlisted" }
        val visibility = RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(listed)
            addView(unlisted)
            // RadioGroup gives children without an id a generated id when they are added, so
            // listed.id is valid only after addView; preselecting listed means one choice is
            // always checked.
            check(listed.id)
        }
        val passphrase = field("Passphrase", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val autoApprove = CheckBox(this).apply { text = "Auto-approve" }
        // Prefilled with the default policy's minimum. On Create, empty or non-numeric input such
        // as "abc" gives null from toIntOrNull and falls back to that same default.
        val minLength = field("Minimum length", InputType.TYPE_CLASS_NUMBER).apply {
            setText(PassphrasePolicy().minLength.toString())
        }
        val upper = CheckBox(this).apply { text = "Require uppercase" }
        val lower = CheckBox(this).apply { text = "Require lowercase" }
        val number = CheckBox(this).apply { text = "Require number" }
        val special = CheckBox(this).apply { text = "Require special character" }
        val form = column(
            name,
            description,
            label("Visibility"),
            visibility,
            passphrase,
            autoApprove,
            label("Passphrase policy"),
            minLength,
            upper,
            lower,
            number,
            special,
        ).apply { setPadding(48, 16, 48, 16) }
        // Visibility is sent as "unlisted" only when that button is checked, otherwise as
        // "listed".
        AlertDialog.Builder(this)
            .setTitle("Create room")
            .setView(ScrollView(this).apply { addView(form) })
            .setPositiveButton("Create") { _, _ ->
                vm.createRoom(
                    name.text.toString(),
                    description.text.toString(),
                    if (unlisted.isChecked) "unlisted" else "listed",
                    passphrase.text.toString(),
                    autoApprove.isChecked,
                    PassphrasePolicy(
                        minLength = minLength.text.toString().toIntOrNull() ?: PassphrasePolicy().minLength,
                        requireUppercase = upper.isChecked,
                        requireLowercase = lower.isChecked,
                        requireNumber = number.isChecked,
                        requireSpecial = special.isChecked,
                    ),
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Item orders 0 to 2 fix the menu order; returning true lets the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_EXPORT, 0, "Export recovery code")
        menu.add(0, MENU_IMPORT, 1, "Import recovery code")
        menu.add(0, MENU_SOUND, 2, "Alert sound")
        return true
    }

    /**
     * Handled items return true; unknown ids are passed to the framework.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_EXPORT -> exportRecovery()
            MENU_IMPORT -> importRecovery()
            MENU_SOUND -> chooseSound()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun exportRecovery() {
        // On failure the dialog shows the exception's message, or a default text when it has none.
        val code = runCatching { vm.exportRecovery() }
        code.onSuccess {
            // The code is copied only on success and is also shown in the dialog.
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Nox recovery code", it))
        }
        AlertDialog.Builder(this)
            .setTitle("Recovery code")
            .setMessage(
                code.fold(
                    { "$it\n\nCopied to the clipboard. Keep it secret." },
                    { it.message ?: "No account to export yet" },
                ),
            )
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * The input is trimmed before import so pasted spaces or line breaks around the code are
     * dropped; the view model reports the outcome through the status message.
     */
    private fun importRecovery() {
        val input = field("Recovery code")
        AlertDialog.Builder(this)
            .setTitle("Import recovery code")
            .setView(input)
            .setPositiveButton("Import") { _, _ -> vm.importRecovery(input.text.toString().trim()) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The current choice is preselected; indexOf gives -1 for a value not in the list, which
     * leaves nothing checked. Each pick closes the dialog at once.
     */
    private fun chooseSound() {
        val choices = arrayOf("none", "default", "pop", "click", "custom")
        AlertDialog.Builder(this)
            .setTitle("Alert sound")
            .setSingleChoiceItems(choices, choices.indexOf(vm.soundChoice())) { dialog, which ->
                dialog.dismiss()
                // "custom" does not set the sound directly; it opens an audio picker whose result
                // reaches setCustomSound under PICK_SOUND.
                if (choices[which] == "custom") {
                    startActivityForResult(
                        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"),
                        PICK_SOUND,
                    )
                } else {
                    vm.setSoundChoice(choices[which])
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Cancelled picks and results without a URI are ignored. A persistable read grant is taken
     * before dispatch so the attachment or sound stays readable later; a provider that refuses the
     * grant is ignored through runCatching.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        when (requestCode) {
            PICK_ATTACHMENT -> vm.chooseAttachment(uri)
            PICK_SOUND -> vm.setCustomSound(uri)
        }
    }

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        inputType = type
    }

    private fun label(text: CharSequence, size: Float = 14f) = TextView(this).apply {
        this.text = text
        textSize = size
    }

    private fun heading(text: String) = label(text, 18f).apply {
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, 24, 0, 8)
    }

    /**
     * isAllCaps is turned off so labels keep the case they are written in.
     */
    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    /**
     * A LinearLayout's default orientation is horizontal, so row lays its views side by side.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach(::addView) }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }

    /**
     * Only afterTextChanged is used; it also fires for programmatic setText once the watcher is
     * attached.
     */
    private fun EditText.onChange(action: (String) -> Unit) = addTextChangedListener(
        object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = action(s.toString())
        },
    )

    /**
     * The PICK_ values are activity request codes and the MENU_ values are menu item ids, so
     * sharing the numbers 1 and 2 causes no clash.
     */
    private companion object {
        const val PICK_ATTACHMENT = 1
        const val PICK_SOUND = 2
        const val MENU_EXPORT = 1
        const val MENU_IMPORT = 2
        const val MENU_SOUND = 3
    }
}
