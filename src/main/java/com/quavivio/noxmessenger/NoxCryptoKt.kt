package com.quavivio.noxmessenger

/**
 * Allows only 3 to 32 ASCII letters, digits, dots, underscores or hyphens.
 */
fun validUsername(value: String): Boolean =
    value.length in 3..32 && value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" }
