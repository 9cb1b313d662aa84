/*
 * Registers a service started in this process with Robolectric's package manager and application
 * shadows, so that bindService calls naming its component, or one of its actions, reach it. The
 * other helper marks a component as unbindable instead. serve returns the started service so a
 * test can drive it while clients hold the binder it gave.
 */
package com.htc.vr.core.server

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: starts a stand-in service of another app (by default the VR server app) and lets
 * bindService reach it by its component and by each of [actions], which the package manager then
 * resolves to it; binding gets [wrap] of its binder.
 */
fun <T : Service> serve(cls: Class<T>, pkg: String = "com.htc.vr.core.server", vararg actions: String,
                        wrap: (IBinder) -> IBinder = { it }): T {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(cls)
    val component = ComponentName(pkg, cls.name)
    // The binder is taken once, from an onBind with an empty intent, so every bind below hands out
    // the same wrapped object.
    val binder = wrap(service.onBind(Intent())!!)
    // With no actions the package manager is left untouched, so only a bind by component reaches
    // the service.
    for (action in actions) {
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(action))
    }
    // One intent carries only the component, plus one intent per action, each given the component
    // too. A bind naming the component alone, or together with any of the actions, is answered
    // with the binder.
    for (intent in listOf(Intent()) + actions.map { Intent(it) }) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent.setComponent(component), component, binder)
    }
    return service
}

/** The host's part where the server app is not installed: binding its service fails. */
fun <T : Service> absent(cls: Class<T>) = shadowOf(RuntimeEnvironment.getApplication())
    .declareComponentUnbindable(ComponentName("com.htc.vr.core.server", cls.name))
