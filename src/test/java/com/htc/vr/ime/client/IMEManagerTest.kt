/*
 * Drives IMEManager as an activity does, against a manager service and a keyboard service started
 * in this process, each reached through a Remote wrapper whose die() the tests use as the death of
 * that process. installImeApp makes the manager resolvable and bindable by its action.
 * holdKeyboard has the manager hold the first keyboard before each test. create() then gives the
 * client a context, runs onCreate and advances the main looper so its delayed bind runs. Callback
 * results are flattened into strings in results so they can be compared as a list.
 */
package com.htc.vr.ime.client

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Looper
import com.htc.vr.core.Remote
import com.htc.vr.ime.manager.IMEManagerService
import com.htc.vr.ime.manager.IMEServiceItem
import com.htc.vr.ime.server.IIMEServiceAgent
import com.htc.vr.ime.server.IIMEServiceApi1
import com.htc.vr.ime.server.IMEParameter
import com.htc.vr.ime.server.IMEService
import java.time.Duration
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

/**
 * The action the manager is found by; installImeApp registers both a resolve info and a bind for
 * it.
 */
private const val ACTION = "com.htc.vr.ime.manager.IMEManagerService"
private const val IME_APP = "com.htc.vr.ime"

/** The host's part: the IME app is installed, its manager answers the action and binding reaches it. */
fun installImeApp(manager: IBinder) {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(IME_APP, IMEManagerService::class.java.name)
    // The resolve info answers a query for the action with the manager's package and class. The
    // bind registered below answers an intent carrying both that action and that component.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(ACTION), ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply { packageName = IME_APP; name = component.className }
    })
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        Intent(ACTION).setComponent(component), component, manager)
}

/** J39 through IMEManager as WVRUnityVRActivity wires it, against the IME app's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class IMEManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = Robolectric.setupService(IMEManagerService::class.java)
    private val managerProcess = Remote(manager.onBind(Intent())!!)
    private val keyboard = Robolectric.setupService(IMEService::class.java)
    private val keyboardProcess = Remote(keyboard.onBind(Intent())!!)
    private val results = mutableListOf<String>()
    /**
     * Each result is recorded as id, content and error code, for example "7 abc 0".
     */
    private val callback = IMECallback { results += "${it.id} ${it.content} ${it.errorCode}" }

    @Before
    fun holdKeyboard() {
        // Unbinding does not call onServiceDisconnected here, so only the deaths the tests cause
        // drop a connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Before each test the manager holds the keyboard under the service name first, so the
        // client finds a current IME service once bound.
        manager.hold(IMEServiceItem(IME_APP, "first"), keyboardProcess)
    }

    private fun install() = installImeApp(managerProcess)

    /**
     * 500 ms covers the delay of the first attempt after onCreate and of the rebind after a death.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** WVRUnityVRActivity.onCreate: setContext(activity), then onCreate, whose first attempt runs 500 ms later. */
    private fun IMEManager.create() = apply {
        setContext(Robolectric.buildActivity(Activity::class.java).create().get())
        onCreate()
        idle()
    }

    @Test
    fun textSubmittedOnTheKeyboardReachesTheCallback() {
        install()
        val ime = IMEManager().create()
        assertTrue(ime.isInitialized)

        // A keyboard another client shows counts as hidden for this one.
        val other = IIMEServiceApi1.Stub.asInterface(IIMEServiceAgent.Stub.asInterface(keyboardProcess).getApi("other", 1))
        other.showKeyboard(IMEParameter(1, 0, 0, ""))
        assertEquals(0, ime.keyboardState)

        ime.showKeyboard(IMEParameter(7, 0, 0, "ab"), callback)
        assertEquals(1, ime.keyboardState)
        // The keyboard has an open request with id 7, so its submitted text comes back as "7 abc
        // 0".
        keyboard.submit("abc")
        // A service error is reported with the next submitted text; a new request starts at 0 again.
        ime.showKeyboard(IMEParameter(8, 0, 0, ""), callback)
        keyboard.fail(3)
        keyboard.submit("x")
        // The error code 3 set by fail travels with the next text, x, under request 8; the first
        // result keeps 0.
        assertEquals(listOf("7 abc 0", "8 x 3"), results)

        ime.showKeyboard(IMEParameter(9, 0, 0, ""), callback)
        ime.hideKeyboard()
        // After this client hides its keyboard, the other client also reads state 0.
        assertEquals(0, other.state)
    }

    @Test
    fun keyboardPoseBackShadowAndSizeRoundTripThroughTheService() {
        install()
        val ime = IMEManager().create()
        ime.setPosition(doubleArrayOf(0.1, 1.5, -2.0), true)
        ime.setRotation(doubleArrayOf(0.0, 0.6, 0.0, 0.8))
        ime.setBackShadow(1)
        ime.setKeyboardSize(800, 300)

        // Every value set above is read back from the service, so the arrays must match with a
        // tolerance of 0.
        assertArrayEquals(doubleArrayOf(0.1, 1.5, -2.0), ime.position, 0.0)
        assertArrayEquals(doubleArrayOf(0.0, 0.6, 0.0, 0.8), ime.rotation, 0.0)
        assertEquals(1, ime.backShadow)
        assertArrayEquals(intArrayOf(800, 300), ime.keyboardSize)
    }

    @Test
    fun switchingTheImeServiceMovesTheKeyboardToTheNewOne() {
        val second = Robolectric.setupService(IMEService::class.java)
        // A second keyboard is held under the name second before install, so the list read after
        // create holds both, first before second.
        manager.hold(IMEServiceItem(IME_APP, "second"), Remote(second.onBind(Intent())!!))
        install()
        val ime = IMEManager().create()
        assertEquals(listOf("first", "second"), ime.allIMEService.map { it.serviceName })
        assertEquals("first", ime.currentIMEService.serviceName)

        // After the switch, showKeyboard goes to the second keyboard, and only that keyboard's
        // submit answers the callback.
        ime.setCurrentIMEService(IMEServiceItem(IME_APP, "second"))
        assertEquals("second", ime.currentIMEService.serviceName)
        ime.showKeyboard(IMEParameter(4, 0, 0, ""), callback)
        second.submit("hi")
        assertEquals(listOf("4 hi 0"), results)
    }

    @Test
    fun destroyUnbindsAndTheNextCreateOrADeadServiceBindsAgain() {
        install()
        val ime = IMEManager().create()
        val unbound = shadowOf(app).unboundServiceConnections

        // A pause and resume keep the binding: nothing is unbound and the client stays
        // initialized.
        ime.onPauseAndReturnFail()
        ime.onResume()
        assertTrue(ime.isInitialized)
        assertTrue(unbound.isEmpty())

        // onDestroy unbinds exactly one connection and leaves no callback registered with the
        // keyboard.
        ime.onDestroy()
        assertFalse(ime.isInitialized)
        assertEquals(1, unbound.size)
        assertEquals(0, keyboard.callbacks.registeredCallbackCount)

        // The next activity's onCreate binds the manager again.
        ime.create()
        assertTrue(ime.isInitialized)

        // The manager's process dies: dropped and unbound, then bound again.
        managerProcess.die()
        assertFalse(ime.isInitialized)
        // idle gives the rebind after the death its 500 ms.
        idle()
        assertTrue(ime.isInitialized)

        // The IME service dies and the manager holds its restart: attached to that one.
        val restarted = Robolectric.setupService(IMEService::class.java)
        manager.hold(IMEServiceItem(IME_APP, "first"), Remote(restarted.onBind(Intent())!!))
        // The old keyboard dies after the manager holds the restarted one, so the next
        // showKeyboard reaches restarted.
        keyboardProcess.die()
        ime.showKeyboard(IMEParameter(5, 0, 0, ""), callback)
        restarted.submit("ok")
        assertEquals(listOf("5 ok 0"), results)
    }

    @Test
    fun withoutTheImeAppNothingIsBoundAndCallsAnswerTheirDefaults() {
        // install is never called, so the action resolves to nothing and no connection is bound.
        val ime = IMEManager().create()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        ime.showKeyboard(IMEParameter(1, 0, 0, ""), callback)
        assertEquals(0, ime.keyboardState)
        assertNull(ime.position)
        assertNull(ime.rotation)
        // With no service the getters answer their defaults: null arrays and lists, -1 for the
        // back shadow, an empty size array and state 0.
        assertEquals(-1, ime.backShadow)
        assertEquals(0, ime.keyboardSize.size)
        assertNull(ime.allIMEService)
        assertNull(ime.currentIMEService)
        ime.onDestroy()
        // With nothing bound, onDestroy has nothing to unbind.
        assertTrue(shadowOf(app).unboundServiceConnections.isEmpty())
    }
}
