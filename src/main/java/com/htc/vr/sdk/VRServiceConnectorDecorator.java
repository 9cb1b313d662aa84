package com.htc.vr.sdk;

import android.content.ServiceConnection;

/**
 * A service connector bound to the overlay service manager. The subclass sets mConnection to the
 * connection it binds with.
 */
public abstract class VRServiceConnectorDecorator extends VRBaseServiceConnector {
    protected static final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    protected static final String SERVICE_CLASS_NAME = "com.htc.vr.core.server.overlay.VROverlayServiceManager";

    protected ServiceConnection mConnection = null;
}
