/*
 * Implemented by InputMapper, which passes each of these calls on to an IInputMapper plugin.
 */
package com.htc.vr.core;

/**
 * What the VR runtime calls on the input mapper of a VR: init and quit with the runtime, and the
 * inputs an app requests for a device type.
 */
public interface InputMapperInterface {
    int init(int version);
    void quit();
    boolean setInputRequest(int deviceType, InputAttribute[] request);
}
