package vive.wave.vr.oem.notification.server;

/** Entry of the notification service: hands out the API binder of a version to a named client. */
interface IVRNServiceAgent {
    IBinder getApi(String name, int version);
}
