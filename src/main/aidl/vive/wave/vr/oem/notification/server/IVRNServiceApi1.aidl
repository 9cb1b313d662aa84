package vive.wave.vr.oem.notification.server;

import vive.wave.vr.oem.notification.server.NotificationItem;

/** Version 1 of the notification API. */
interface IVRNServiceApi1 {
    void setWhiteName(String packageName, boolean enable);
    void postNotification(in NotificationItem item);
}
