package com.htc.vr.core;

import com.htc.vr.core.IEventLink;
import com.htc.vr.core.IStateLink;

interface IVRHandGestureManager {
    boolean start(IBinder client, in Bundle config);
    IEventLink getEventLink(IBinder client);
    IStateLink getStateLink(IBinder client);
    void stop(IBinder client);
}
