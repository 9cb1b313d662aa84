// Base of the stand-ins for other apps' settings providers (VRData2Provider, IrrelevantSettingProvider): each table in an in-memory SQLite database, named by the URI's last path segment.
package com.htc.vr.settings

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/** [tables]: table name to its column definitions. Selections and their arguments go to SQLite as given. */
abstract class SQLiteSettingsProvider(private val tables: Map<String, String>) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        tables.forEach { (table, columns) -> db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY, $columns)") }
        return true
    }

    private fun table(uri: Uri): String =
        uri.lastPathSegment?.takeIf { it in tables } ?: throw IllegalArgumentException("Unknown URI $uri")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("delete")

    override fun getType(uri: Uri): String? = null
}
