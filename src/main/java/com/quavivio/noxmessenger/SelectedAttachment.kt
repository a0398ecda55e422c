/*
 * Groups a picked attachment's Uri, name, MIME type and byte size.
 */
package com.quavivio.noxmessenger

import android.net.Uri

data class SelectedAttachment(
    val uri: Uri,
    val name: String,
    val mime: String,
    val size: Long,
)
