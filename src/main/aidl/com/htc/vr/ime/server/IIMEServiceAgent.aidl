package com.htc.vr.ime.server;

/** Entry of an IME service: hands out the API binder of a version to a named client. */
interface IIMEServiceAgent {
    IBinder getApi(String name, int version);
}
