// Stand-in for another app's settings provider, authority vr_data2: tables Role, Arena and Auth (name, value) in SQLite.
package com.htc.vr.settings

class VRData2Provider : SQLiteSettingsProvider(
    listOf("Role", "Arena", "Auth").associateWith { "name TEXT, value TEXT" }) {
    companion object {
        const val AUTHORITY = "vr_data2"
    }
}
