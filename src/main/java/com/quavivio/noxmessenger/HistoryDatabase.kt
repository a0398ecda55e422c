/*
 * Stores message history in one local SQLite table keyed by message ID, at schema version 1.
 * Callers save whole HistoryRecord rows, later attach a local file path to an existing row, read
 * back one room's rows in received_at order, or delete all rows of a room.
 */
package com.quavivio.noxmessenger

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class HistoryDatabase(context: Context) :
    SQLiteOpenHelper(context, "nox_history.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE messages(
                message_id TEXT PRIMARY KEY,
                room_id TEXT NOT NULL,
                envelope_json TEXT NOT NULL,
                sender_username TEXT NOT NULL,
                sender_public_key_b64 TEXT NOT NULL,
                direction TEXT NOT NULL,
                received_at TEXT NOT NULL,
                local_path TEXT
            )
            """.trimIndent()
        )
        // Serves load's room_id filter and received_at ordering with a single index.
        db.execSQL("CREATE INDEX idx_messages_room_time ON messages(room_id, received_at)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun save(record: HistoryRecord) {
        // CONFLICT_REPLACE makes saving an existing message_id overwrite every column, so a record
        // with a null localPath clears a path set earlier by setLocalPath.
        writableDatabase.insertWithOnConflict(
            "messages",
            null,
            ContentValues().apply {
                put("message_id", record.messageId)
                put("room_id", record.roomId)
                put("envelope_json", record.envelopeJson)
                put("sender_username", record.senderUsername)
                put("sender_public_key_b64", record.senderPublicKeyB64)
                put("direction", record.direction)
                put("received_at", record.receivedAt)
                put("local_path", record.localPath)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun setLocalPath(messageId: String, path: String) {
        // Changes only local_path; an unknown messageId updates zero rows and nothing is reported.
        writableDatabase.update("messages", ContentValues().apply { put("local_path", path) }, "message_id=?", arrayOf(messageId))
    }

    fun load(roomId: String): List<HistoryRecord> {
        val rows = mutableListOf<HistoryRecord>()
        // Rows sort by received_at as text, ascending, capped at 1000, so a room with 1200 rows
        // returns only the first 1000 in that order.
        readableDatabase.query("messages", null, "room_id=?", arrayOf(roomId), null, null, "received_at ASC", "1000").use { cursor ->
            while (cursor.moveToNext()) {
                // local_path is the only nullable column, so it is checked with isNull before
                // being read.
                val path = cursor.getColumnIndexOrThrow("local_path")
                rows.add(
                    HistoryRecord(
                        cursor.getString(cursor.getColumnIndexOrThrow("message_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("room_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("envelope_json")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sender_username")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sender_public_key_b64")),
                        cursor.getString(cursor.getColumnIndexOrThrow("direction")),
                        cursor.getString(cursor.getColumnIndexOrThrow("received_at")),
                        if (cursor.isNull(path)) null else cursor.getString(path),
                    )
                )
            }
        }
        return rows
    }

    /**
     * Returns how many rows were removed, 0 when the room has none.
     */
    fun clear(roomId: String): Int = writableDatabase.delete("messages", "room_id=?", arrayOf(roomId))
}
