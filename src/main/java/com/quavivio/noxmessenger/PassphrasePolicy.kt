/*
 * Holds a room's passphrase rules, checked locally by problems and exchanged as snake_case JSON.
 * By default a passphrase needs at least 20 characters and no particular character classes.
 */
package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonObject

data class PassphrasePolicy(
    val minLength: Int = 20,
    val requireUppercase: Boolean = false,
    val requireLowercase: Boolean = false,
    val requireNumber: Boolean = false,
    val requireSpecial: Boolean = false,
) {
    /**
     * Each unmet rule adds a phrase, and an empty list means the passphrase passes; under the
     * defaults, "abc" yields only "at least 20 characters".
     */
    fun problems(passphrase: String): List<String> = buildList {
        if (passphrase.length < minLength) add("at least $minLength characters")
        if (requireUppercase && passphrase.none { it.isUpperCase() }) add("an uppercase letter")
        if (requireLowercase && passphrase.none { it.isLowerCase() }) add("a lowercase letter")
        if (requireNumber && passphrase.none { it.isDigit() }) add("a number")
        // Any character that is not a letter or digit counts as special, including a space; an
        // empty passphrase is reported because all is true on an empty string.
        if (requireSpecial && passphrase.all { it.isLetterOrDigit() }) add("a special character")
    }

    fun toJson() = jsonObjectOf(
        "min_length" to minLength,
        "require_uppercase" to requireUppercase,
        "require_lowercase" to requireLowercase,
        "require_number" to requireNumber,
        "require_special" to requireSpecial,
    )

    companion object {
        // A missing min_length falls back to 20, matching the constructor default.
        fun fromJson(value: JsonObject) = PassphrasePolicy(
            minLength = value.int("min_length", 20),
            requireUppercase = value.bool("require_uppercase"),
            requireLowercase = value.bool("require_lowercase"),
            requireNumber = value.bool("require_number"),
            requireSpecial = value.bool("require_special"),
        )
    }
}
