package vive.wave.vr.oem.notification.server;

parcelable NotificationItem;
