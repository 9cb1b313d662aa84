/*
 * Tests the helpers a Unity script calls against providers and services run in process.
 * ContentProvider writes and reads VR settings in the vr_data2 provider, and the software IPD row
 * keyed by the headset component named in the Auth table. InteractionModeSetting and RecordSetting
 * read the served config service once bound, report through their callback and write back to it.
 * FileUtils unzips a model asset into app storage and refuses entries that leave the target
 * folder. freshApp runs before each test.
 */
package com.htc.vr.unity

import android.app.Activity
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.htc.vr.settings.IrrelevantSettingProvider
import com.htc.vr.sdk.freshApp
import com.htc.vr.settings.VRData2Provider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vive.wave.vr.oem.data.config.VRConfigService

/** J40-J43: the settings, recording and file helpers, called as a Unity script calls them. */
@RunWith(RobolectricTestRunner::class)
class UnityHelpersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The software IPD table of the irrelevantsetting provider, read back in the IPD test.
     */
    private val swIpd = Uri.parse("content://com.htc.vr.irrelevantsetting/sw_ipd")

    /**
     * Every column is stored as a string, whatever type the code under test later reads.
     */
    private fun put(uri: Uri, vararg columns: Pair<String, String>) {
        app.contentResolver.insert(uri, ContentValues().apply { columns.forEach { (k, v) -> put(k, v) } })
    }

    private fun setting(table: String, name: String, value: String) =
        put(Uri.parse("content://vr_data2/$table"), "name" to name, "value" to value)

    /** Each row of [uri] matching [selection], as "column=value" joined by ", ". */
    private fun rows(uri: Uri, selection: String, vararg args: String): List<String> =
        app.contentResolver.query(uri, null, selection, arrayOf(*args), null)!!.use { c ->
            generateSequence { if (c.moveToNext()) (1 until c.columnCount).joinToString { "${c.getColumnName(it)}=${c.getString(it)}" } else null }.toList()
        }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).create().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun newProcess() = freshApp()

    @Test
    fun vrSettingsAreWrittenAndReadByName() {
        // Registering the provider at its authority lets the app's content resolver reach it.
        Robolectric.setupContentProvider(VRData2Provider::class.java, VRData2Provider.AUTHORITY)
        setting("Role", "role_default", "0")
        // The rows are seeded with "0" so each write has a row to update; the reads then show the
        // new values.
        for (name in listOf("arena_visible", "arena_developer", "arena_ground_y")) setting("Arena", name, "0")
        val settings = ContentProvider.getInstance()
        settings.setContext(app)

        settings.writeControllerRoleValue("1")
        settings.writeVirtualWallValue(1)
        settings.writePassengerModeValue(2)
        settings.writeFloorHeightValue("1.5")

        // The selection "1" matches every row, so the list is the whole table; rows skips column
        // 0, so only name and value appear.
        assertEquals(listOf("name=role_default, value=1"), rows(Uri.parse("content://vr_data2/Role"), "1"))
        // The virtual wall is written as the Int 1 and reads back as the string "1".
        assertEquals("1", settings.readVirtualWallValue())
        assertEquals("2", settings.readPassengerModeValue())
        assertEquals(listOf("name=arena_ground_y, value=1.5"),
            rows(Uri.parse("content://vr_data2/Arena"), "name = ?", "arena_ground_y"))
    }

    @Test
    fun softwareIpdOfTheHmdComponentIsInsertedOnceThenUpdated() {
        Robolectric.setupContentProvider(VRData2Provider::class.java, VRData2Provider.AUTHORITY)
        Robolectric.setupContentProvider(IrrelevantSettingProvider::class.java, IrrelevantSettingProvider.AUTHORITY)
        // auth_hmd names the headset component; its package, com.example.hmd, is the part before
        // "/".
        setting("Auth", "auth_hmd", "com.example.hmd/.IpdService")
        val settings = ContentProvider.getInstance()
        settings.setContext(app)

        // With no IPD row yet the read gives null, but it has already loaded the component name
        // from Auth.
        assertNull(settings.readSoftwareIpdValue())
        assertEquals("com.example.hmd/.IpdService", settings.mComponentName)
        settings.writeSoftwareIpdValue("1/63.5")
        // The value has the form "enable/value": after "1/63.5" then "0/64" a single row holds
        // enable=0, value=64, so the second write updated the row.
        settings.writeSoftwareIpdValue("0/64")
        val row = "component=com.example.hmd/.IpdService, pkg_name=com.example.hmd, enable=%s, value=%s"
        assertEquals(listOf(row.format("0", "64")), rows(swIpd, "1"))

        // A script that starts anew finds the row by reading it, and then updates it too.
        val restarted = ContentProvider()
        restarted.setContext(app)
        assertEquals("64", restarted.readSoftwareIpdValue())
        restarted.writeSoftwareIpdValue("1/65")
        assertEquals(listOf(row.format("1", "65")), rows(swIpd, "1"))

        // Another headset has no row yet: the next write inserts one and leaves the first as it was.
        setting("Auth", "auth_hmd", "com.example.hmd2/.IpdService")
        assertNull(restarted.readSoftwareIpdValue())
        restarted.writeSoftwareIpdValue("1/64")
        assertEquals("64", restarted.readSoftwareIpdValue())
        // replace turns both "hmd" in the row into "hmd2", giving the second headset's component
        // and package; the first row keeps 1 and 65.
        assertEquals(listOf(row.format("1", "65"), row.replace("hmd", "hmd2").format("1", "64")), rows(swIpd, "1"))
    }

    @Test
    fun interactionModeIsReadOnBindChangedAndRestoredOnDisable() {
        val config = VRConfigService.serve()
        config.values["interactionMode"] = "2"
        config.values["gazeTriggerType"] = "1"
        val results = mutableListOf<String>()
        val activity = activity()
        val setting = InteractionModeSetting.getInstance(activity) { results += it }
        setting.setContext(activity)
        // Idling lets the bind complete; the callback then gets mode and trigger type joined as
        // "2, 1".
        idle()
        assertEquals(listOf("2, 1"), results)

        setting.setInteractionModeValue("0")
        setting.setGazemodeTriggerType("3")
        assertEquals(listOf("0", "3"), listOf(config.values["interactionMode"], config.values["gazeTriggerType"]))
        // getDBSetting still gives the values read at bind, not the ones just written; onDisable
        // writes those back.
        assertArrayEquals(arrayOf("2", "1"), setting.getDBSetting())

        setting.onDisable()
        assertEquals(listOf("2", "1"), listOf(config.values["interactionMode"], config.values["gazeTriggerType"]))
    }

    @Test
    fun recordStatusIsReadAndRecordingIsRequestedByBroadcast() {
        val config = VRConfigService.serve()
        config.values["screen_recording_status"] = "0"
        val results = mutableListOf<String>()
        val activity = activity()
        val record = RecordSetting.getInstance(activity) { results += it }
        record.setContext(activity)
        idle()

        // The service value changes only in the map; getRecordStatus reads it anew, and by then
        // the callback has heard "0" from the bind and "1".
        config.values["screen_recording_status"] = "1"
        assertEquals("1", record.getRecordStatus())
        assertEquals(listOf("0", "1"), results)

        record.startRecording()
        record.stopRecording()
        // Each call sends one broadcast, in call order.
        assertEquals(listOf("com.htc.intent.action.SCREEN_RECORD_START", "com.htc.intent.action.SCREEN_RECORD_STOP"),
            shadowOf(app).broadcastIntents.map { it.action })
    }

    @Test
    fun withoutTheConfigServiceTheSettingsHoldNothing() {
        val activity = activity()
        val setting = InteractionModeSetting.getInstance(activity) { }
        // With no config service served, the write changes nothing and both stored values stay
        // null.
        setting.setInteractionModeValue("0")
        assertArrayEquals(arrayOf<String?>(null, null), setting.getDBSetting())

        val record = RecordSetting.getInstance(activity) { }
        // Checking the connection does not make a status available when no service exists.
        record.checkConfigServiceIsConnected()
        assertNull(record.getRecordStatus())
    }

    /** A zip asset of [entries] (name to text; a name ending in "/" is a folder). */
    private fun zipAsset(vararg entries: Pair<String, String>): AssetFileDescriptor {
        // Each asset gets its own temp file in the cache folder, so zips built in one test never
        // overwrite each other.
        val file = File.createTempFile("model", ".zip", app.cacheDir)
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        // The descriptor spans the whole file from offset 0.
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    @Test
    fun unzipDeploysEntriesAndRefusesOneOutsideTheFolder() {
        val dest = File(app.filesDir, "deploy").apply { mkdirs() }
        // Resolved against deploy/, "../evil.txt" would land directly in filesDir.
        val files = FileUtils(app, zipAsset("model/" to "", "../evil.txt" to "x", "model/mesh.obj" to "v 0 0 0"))

        // The deploy still succeeds: the refused entry is skipped and the rest are extracted.
        assertTrue(files.doUnZIPAndDeploy(dest.path + "/"))
        assertEquals("v 0 0 0", File(dest, "model/mesh.obj").readText())
        assertFalse(File(app.filesDir, "evil.txt").exists())
    }

    @Test
    fun renderModelIsDeployedOnceAndFailureGivesEmptyPath() {
        val path = FileUtils(app, zipAsset("model/" to "", "model/mesh.obj" to "v 0 0 0")).deployRenderModelAssets("ctrl")
        // The path is filesDir/rendermodel/<name>/ with a trailing slash, so callers can append
        // entry names.
        assertEquals("${app.filesDir}/rendermodel/ctrl/", path)
        assertEquals("v 0 0 0", File(path, "model/mesh.obj").readText())

        // A deployed model is kept; a file entry with no folder to hold it fails the deploy.
        assertEquals(path, FileUtils(app, zipAsset("mesh.obj" to "x")).deployRenderModelAssets("ctrl"))
        // "mesh.obj" comes with no folder entry before it, so a fresh deploy for "hand" returns
        // "".
        assertEquals("", FileUtils(app, zipAsset("mesh.obj" to "x")).deployRenderModelAssets("hand"))

        // A deploy that fails part way leaves no folder, so the next one extracts anew.
        assertEquals("", FileUtils(app, zipAsset("model/" to "", "model/mesh.obj" to "x", "tex/a.png" to "")).deployRenderModelAssets("hand"))
        // Because the failed attempt left nothing, a good asset for "hand" extracts in full.
        assertEquals("v 0 0 0", File(FileUtils(app, zipAsset("model/" to "", "model/mesh.obj" to "v 0 0 0")).deployRenderModelAssets("hand"), "model/mesh.obj").readText())
    }
}
