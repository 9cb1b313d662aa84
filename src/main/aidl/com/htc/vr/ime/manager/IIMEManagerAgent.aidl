package com.htc.vr.ime.manager;

/** Entry of the IME manager service: its API binder, and the agent binder of the current IME service. */
interface IIMEManagerAgent {
    IBinder getApi(String name, int version);
    IBinder getCurrentIMEAgent();
}
