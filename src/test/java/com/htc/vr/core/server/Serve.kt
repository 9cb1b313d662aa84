package com.htc.vr.core.server

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: starts a stand-in service of the server app and lets bindService reach it. */
fun <T : Service> serve(cls: Class<T>): T {
    val service = Robolectric.setupService(cls)
    val component = ComponentName("com.htc.vr.core.server", cls.name)
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        Intent().setComponent(component), component, service.onBind(Intent()))
    return service
}

/** The host's part where the server app is not installed: binding its service fails. */
fun <T : Service> absent(cls: Class<T>) = shadowOf(RuntimeEnvironment.getApplication())
    .declareComponentUnbindable(ComponentName("com.htc.vr.core.server", cls.name))
