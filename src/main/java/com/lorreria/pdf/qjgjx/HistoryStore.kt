/*
 * Persists conversion history as one JSON array string in private shared preferences. load parses
 * that string and sorts it newest first. add and remove each reload the full list, change it in
 * memory and hand it to save, which rewrites the whole string. No in-memory cache is kept, so
 * every call reads or writes preferences.
 */
package com.lorreria.pdf.qjgjx

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class HistoryStore(context: Context) {
    private val preferences =
        context.getSharedPreferences("conversion_history", Context.MODE_PRIVATE)

    fun load(): List<ConvertRecord> {
        // A missing key falls back to an empty array, so load then returns an empty list.
        val text = preferences.getString(KEY_RECORDS, "[]") ?: "[]"
        // A malformed entry, a missing required field or an unknown operation name makes load
        // return an empty list rather than a partial one.
        return runCatching {
            val array = JSONArray(text)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    // fileSize is optional and defaults to 0; the other fields are required.
                    add(
                        ConvertRecord(
                            id = item.getString("id"),
                            fileName = item.getString("fileName"),
                            operation = ToolType.valueOf(item.getString("operation")),
                            time = item.getLong("time"),
                            fileSize = item.optLong("fileSize", 0),
                            resultUri = item.getString("resultUri")
                        )
                    )
                }
            }.sortedByDescending(ConvertRecord::time)
        }.getOrDefault(emptyList())
    }

    fun add(record: ConvertRecord) {
        // The new record is put first, so save's 100-entry cap drops entries from the end of the
        // newest-first list.
        save(listOf(record) + load())
    }

    /**
     * Matching is by id only, so every stored entry with that id is removed.
     */
    fun remove(record: ConvertRecord) = save(load().filterNot { it.id == record.id })

    private fun save(records: List<ConvertRecord>) {
        val array = JSONArray()
        // Only the first 100 records of the given list are written.
        records.take(100).forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("fileName", item.fileName)
                    .put("operation", item.operation.name)
                    .put("time", item.time)
                    .put("fileSize", item.fileSize)
                    .put("resultUri", item.resultUri)
            )
        }
        // apply writes to disk asynchronously, but the preferences update in memory at once, so a
        // following load sees the change.
        preferences.edit().putString(KEY_RECORDS, array.toString()).apply()
    }

    fun clear() {
        preferences.edit().putString(KEY_RECORDS, "[]").apply()
    }

    private companion object {
        const val KEY_RECORDS = "records"
    }
}
