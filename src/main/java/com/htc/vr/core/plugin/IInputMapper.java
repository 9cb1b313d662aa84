/*
 * Matches InputMapperInterface, except that init also receives the owner context and a module
 * binder, which InputMapper passes in unchanged.
 */
package com.htc.vr.core.plugin;

import android.content.Context;
import android.os.IBinder;

import com.htc.vr.core.InputAttribute;

/**
 * An input mapper shipped as a plugin dex (com.htc.vr.core.plugin.InputMapperPlugin). It pushes
 * its mappings to the runtime with InputMapper.nativeSet and nativeClear.
 */
public interface IInputMapper {
    int init(Context owner, IBinder module, int version);
    void quit();
    boolean setInputRequest(int deviceType, InputAttribute[] request);
}
