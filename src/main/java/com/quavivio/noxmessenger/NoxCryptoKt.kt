package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Allows only 3 to 32 ASCII letters, digits, dots, underscores or hyphens.
 */
fun validUsername(value: String): Boolean =
    value.length in 3..32 && value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" }

/** Reads a value of the packet, or the default when it is missing, null or of another kind. */
fun JsonObject.string(key: String, default: String = ""): String =
    (this[key] as? JsonPrimitive)?.contentOrNull ?: default

fun JsonObject.int(key: String, default: Int = 0): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: default
fun JsonObject.long(key: String, default: Long = 0L): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: default
fun JsonObject.bool(key: String, default: Boolean = false): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: default

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

// The same readers in the plain function form, string(packet, "type").
@JvmName("stringOf")
fun string(value: JsonObject, key: String, default: String = "") = value.string(key, default)
@JvmName("intOf")
fun int(value: JsonObject, key: String, default: Int = 0) = value.int(key, default)
@JvmName("longOf")
fun long(value: JsonObject, key: String, default: Long = 0L) = value.long(key, default)
@JvmName("objOf")
fun obj(value: JsonObject, key: String) = value.obj(key)

fun jsonObjectOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.associate { (key, value) -> key to value.toJsonElement() })

fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    else -> JsonPrimitive(toString())
}
