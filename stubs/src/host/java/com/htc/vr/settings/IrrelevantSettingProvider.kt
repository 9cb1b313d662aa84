// Stand-in for another app's settings provider, authority com.htc.vr.irrelevantsetting: table sw_ipd (component, pkg_name, enable, value) in SQLite.
package com.htc.vr.settings

class IrrelevantSettingProvider : SQLiteSettingsProvider(
    mapOf("sw_ipd" to "component TEXT, pkg_name TEXT, enable TEXT, value TEXT")) {
    companion object {
        const val AUTHORITY = "com.htc.vr.irrelevantsetting"
    }
}
