package com.htc.vr.core;

import com.htc.vr.core.IEventLink;
import com.htc.vr.core.IStateLink;

interface IVRHandTrackerManager {
    boolean start(IBinder client, in Bundle config);
    Bundle getSharedMemory(IBinder client);
    IEventLink getEventLink(IBinder client);
    IStateLink getStateLink(IBinder client);
    void stop(IBinder client);
}
