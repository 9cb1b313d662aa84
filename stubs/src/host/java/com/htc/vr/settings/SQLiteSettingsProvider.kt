// Base of the stand-ins for other apps' settings providers (VRData2Provider, IrrelevantSettingProvider): each table in an in-memory SQLite database (sqlite-jdbc), named by the URI's last path segment.
package com.htc.vr.settings

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement

/** [tables]: table name to its column definitions. Selections and their arguments go to SQLite as given. */
abstract class SQLiteSettingsProvider(private val tables: Map<String, String>) : ContentProvider() {
    private lateinit var db: Connection

    override fun onCreate(): Boolean {
        db = DriverManager.getConnection("jdbc:sqlite::memory:")
        tables.forEach { (table, columns) ->
            db.createStatement().use { it.execute("CREATE TABLE $table (_id INTEGER PRIMARY KEY, $columns)") }
        }
        return true
    }

    private fun table(uri: Uri): String =
        uri.lastPathSegment?.takeIf { it in tables } ?: throw IllegalArgumentException("Unknown URI $uri")

    private fun where(selection: String?) = if (selection.isNullOrEmpty()) "" else " WHERE $selection"

    private fun PreparedStatement.bind(values: List<Any?>) = apply {
        values.forEachIndexed { i, value -> setObject(i + 1, value) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val sql = "SELECT ${projection?.joinToString() ?: "*"} FROM ${table(uri)}${where(selection)}" +
            (sortOrder?.let { " ORDER BY $it" } ?: "")
        db.prepareStatement(sql).bind(selectionArgs?.toList() ?: emptyList()).use { statement ->
            val rows = statement.executeQuery()
            val columns = (1..rows.metaData.columnCount).map { rows.metaData.getColumnName(it) }
            return MatrixCursor(columns.toTypedArray()).apply {
                while (rows.next()) addRow(columns.indices.map { rows.getObject(it + 1) })
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val columns = values!!.keySet().toList()
        val sql = "INSERT INTO ${table(uri)} (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})"
        db.prepareStatement(sql).bind(columns.map { values.get(it) }).use { it.executeUpdate() }
        val id = db.createStatement().use { it.executeQuery("SELECT last_insert_rowid()").getLong(1) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val columns = values!!.keySet().toList()
        val sql = "UPDATE ${table(uri)} SET ${columns.joinToString { "$it = ?" }}${where(selection)}"
        return db.prepareStatement(sql).bind(columns.map { values.get(it) } + (selectionArgs?.toList() ?: emptyList()))
            .use { it.executeUpdate() }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("delete")

    override fun getType(uri: Uri): String? = null
}
