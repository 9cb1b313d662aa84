/*
 * Runs PermissionManager inside a started activity with no VR server, plus three services: the
 * permission app with its USB permission service, and a notification service. An OEM config value
 * chooses between a 2D notification path and a VR dialog in the permission app. start() must run
 * first in every test: it resets the singletons, sets those services up, creates and resumes the
 * activity and takes the manager instance. Runtime requests end in a GrantedResult and USB
 * requests in a UsbGrantedResult, each gathered in a list so tests can check order and count.
 */
package com.htc.vr.permission.client

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.htc.packageinstallerforvr.permission.PermissionService
import com.htc.packageinstallerforvr.permission.UsbPermissionService
import com.htc.vr.core.server.VRClientService
import com.htc.vr.core.server.absent
import com.htc.vr.sdk.await
import com.htc.vr.sdk.freshApp
import com.htc.vr.unity.WVRUnityVRActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import vive.wave.vr.oem.data.config.VRConfigService
import vive.wave.vr.oem.notification.server.VRNService

/** J37/J38: what a Unity script asks of PermissionManager once WVRUnityVRActivity has set it up. */
@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(UsbManager::class.java)!!
    /**
     * Set by start; reading any of these before it throws, as lateinit properties do.
     */
    private lateinit var activity: ActivityController<WVRUnityVRActivity>
    private lateinit var pm: PermissionManager
    private lateinit var permissionApp: PermissionService
    private lateinit var usbPermissionApp: UsbPermissionService
    private lateinit var notifications: VRNService
    private val results = mutableListOf<GrantedResult>()
    private val usbResults = mutableListOf<UsbGrantedResult>()

    /**
     * idle runs only what is already due; longer waits go through await.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A device whose OEM config shows requests as 2D notifications or in the permission app's VR dialog. */
    private fun start(show2d: Boolean) {
        freshApp()
        // Unbinds do not deliver onServiceDisconnected, so a test calls it itself where a
        // disconnect is wanted.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // No VR server, as in VRTest: the activity's VR part stays deferred.
        absent(VRClientService::class.java)
        // show_2d_notify false makes showDialogOnVRScene true and the reverse, as start's last
        // assertion checks.
        VRConfigService.serve().values["PermissionMgr_property"] = """{"behavior":{"show_2d_notify":$show2d}}"""
        // install gives back the permission service and the USB permission service as a pair.
        PermissionService.install(app).let { permissionApp = it.first; usbPermissionApp = it.second }
        notifications = VRNService.serve()
        // The activity runs create, start and resume before the manager is taken, and idle lets
        // the work it queued on the main looper run.
        activity = Robolectric.buildActivity(WVRUnityVRActivity::class.java).create().start().resume()
        idle()
        pm = PermissionManager.getInstance()
        assertEquals(!show2d, pm.showDialogOnVRScene())
    }

    private fun attach(name: String): UsbDevice {
        // The device gets a serial reader answering "1". It is then added to the UsbManager shadow
        // without permission (false), so the manager can list it but must still ask.
        val device = UsbDevice.Builder(name, 0x0bb4, 0x0300, 0, 0, 0, "maker", "camera", "1", arrayOf(), "1",
            false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "1"
            })
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        return device
    }

    private fun broadcast(action: String, device: UsbDevice) {
        // The broadcast carries the device as EXTRA_DEVICE, as the system's attach and detach
        // broadcasts do; idle delivers it.
        app.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle()
    }

    @Test
    fun requestIn3DIsAnsweredByThePermissionAppAndFailedByAPause() {
        start(show2d = false)
        assertTrue(pm.isInitialized())
        // Each GrantedResult is collected; idle lets the request reach the permission app.
        pm.requestPermissions(arrayOf(CAMERA, RECORD_AUDIO)) { results.add(it) }
        idle()
        assertEquals(app.packageName, permissionApp.pending!!.packageName)
        // Only CAMERA is granted, so the result reads true for CAMERA and false for RECORD_AUDIO,
        // in the order asked.
        permissionApp.answer(CAMERA)
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), results.single().permissions)
        assertArrayEquals(booleanArrayOf(true, false), results.single().granted)
        // For each permission, isPermissionGranted and shouldGrantPermission give opposite
        // answers.
        assertTrue(pm.isPermissionGranted(CAMERA) && !pm.shouldGrantPermission(CAMERA))
        assertTrue(!pm.isPermissionGranted(RECORD_AUDIO) && pm.shouldGrantPermission(RECORD_AUDIO))

        // Asked again, the user leaves the app before answering: the request fails, a late answer is dropped.
        pm.requestPermissions(arrayOf(RECORD_AUDIO)) { results.add(it) }
        idle()
        // The pause fails the open request with false and drops the later answer, so there are
        // still only two results.
        activity.pause()
        permissionApp.answer(RECORD_AUDIO)
        assertEquals(2, results.size)
        assertArrayEquals(booleanArrayOf(false), results[1].granted)
    }

    @Test
    fun requestIn2DNotifiesThenAsksAndTheActivityRelaysTheResult() {
        start(show2d = true)
        // The request passes a null callback, so its result reaches the callback set on the
        // activity.
        activity.get().setRequestPermissionCallback { results.add(it) }
        pm.requestPermissions(arrayOf(CAMERA), null)
        // The notification stays up a while (5 s) before Android's own dialog is asked for.
        val asked = await { shadowOf(activity.get()).lastRequestedPermission }
        // Before asking, the app's package is added to the notification whitelist and one
        // notification is posted with the app's strings and package.
        assertEquals(setOf(app.packageName), notifications.whiteNames)
        val item = notifications.posted.single()
        assertEquals(listOf(app.getString(R.string.notify_key), app.getString(R.string.notify_title),
            app.getString(R.string.notify_content), app.packageName), listOf(item.key, item.title, item.content, item.pkg))
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)

        // The user allows it in Android's dialog, which answers the activity.
        shadowOf(app).grantPermissions(CAMERA)
        // The grant is made before the result is delivered, so isPermissionGranted reads true
        // afterwards.
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertArrayEquals(booleanArrayOf(true), results.single().granted)
        assertTrue(pm.isPermissionGranted(CAMERA))
    }

    @Test
    fun requestIn2DAnswersTheCallbackItWasGiven() {
        start(show2d = true)
        // Here the callback goes to requestPermissions and none is set on the activity, yet the
        // activity's result still reaches it.
        pm.requestPermissions(arrayOf(CAMERA)) { results.add(it) }
        val asked = await { shadowOf(activity.get()).lastRequestedPermission }
        activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertArrayEquals(booleanArrayOf(true), results.single().granted)
    }

    @Test
    fun usbIn3DIsAnsweredByThePermissionAppAndFailedByADetachOrAPause() {
        start(show2d = false)
        val camera = attach("/dev/bus/usb/001/002")
        assertTrue(pm.isInitialized())
        // The manager is initialized, so the request goes to the USB permission service with the
        // attached device.
        pm.requestUsbPermission { usbResults.add(it) }
        idle()
        assertSame(camera, usbPermissionApp.pending!!.device)
        usbPermissionApp.answer(true)
        assertTrue(usbResults.single().result)
        // Granted already: answered at once.
        pm.requestUsbPermission { usbResults.add(it) }
        idle()
        // The second answer names the same device and leaves no request pending at the service.
        assertTrue(usbResults[1].result && usbResults[1].device === camera && usbPermissionApp.pending == null)

        // Another device is plugged in: its attach starts a request, which the device's removal fails.
        shadowOf(usb).removeUsbDevice(camera)
        val other = attach("/dev/bus/usb/001/003")
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other)
        // The attach broadcast alone starts a request for the new device.
        assertSame(other, usbPermissionApp.pending!!.device)
        // The permission app's process dies meanwhile: its USB proxy is dropped.
        shadowOf(app).boundServiceConnections.last().onServiceDisconnected(
            ComponentName(PermissionService.PACKAGE, UsbPermissionService::class.java.name))
        // The manager's field named UsbPermissionService is read by reflection and must be null
        // after the disconnect.
        assertNull(ReflectionHelpers.getField<Any?>(pm, "UsbPermissionService"))
        shadowOf(usb).removeUsbDevice(other)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, other)
        // The detach still fails the open request with false, with the USB proxy already gone.
        assertFalse(usbResults[2].result)

        // Plugged in again, the user leaves the app before answering.
        shadowOf(usb).addOrUpdateUsbDevice(other, false)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other)
        activity.pause()
        // The pause fails the request the new attach started, as the fourth result.
        assertTrue(usbResults.size == 4 && !usbResults[3].result)
    }

    @Test
    fun usbIn3DBeforeTheServiceIsCheckedFailsAndLetsTheNextRequestThrough() {
        start(show2d = false)
        val camera = attach("/dev/bus/usb/001/002")
        // Asked before the service check has run, the first request fails at once with the device
        // and false. Once isInitialized holds, the next request reaches the USB permission
        // service.
        pm.requestUsbPermission { usbResults.add(it) }
        idle()
        assertTrue(usbResults.single().device === camera && !usbResults.single().result)
        assertTrue(pm.isInitialized())
        pm.requestUsbPermission { usbResults.add(it) }
        idle()
        assertSame(camera, usbPermissionApp.pending!!.device)
    }

    @Test
    fun usbIn2DIsAskedOfTheUsbManagerAndItsBroadcastAnswers() {
        start(show2d = true)
        val camera = attach("/dev/bus/usb/001/002")
        // In 2D the request goes to UsbManager together with a broadcast pending intent for the
        // manager's own USB permission action.
        pm.requestUsbPermission { usbResults.add(it) }
        idle()
        // The user allows it in Android's USB dialog, which sends the pending intent it was given.
        usb.grantPermission(camera)
        // FLAG_NO_CREATE returns only an existing pending intent, so the !! fails if the manager
        // never made one. Sending it with EXTRA_PERMISSION_GRANTED plays the system dialog's
        // answer.
        PendingIntent.getBroadcast(app, 0, Intent("com.htc.vr.intent.action.usb.permission"), PendingIntent.FLAG_NO_CREATE)!!
            .send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        idle()
        assertTrue(usbResults.single().result && usbResults.single().device == camera)
    }
}
