/*
 * Keeps, for each device type, the device's capabilities and the input setup requested for it, and
 * rebuilds a physical-to-requested input mapping whenever both are known. Attach, detach and
 * update events call add and remove, and setInputRequest stores a request. Either add or
 * setInputRequest calls loadLocked once a device and a request exist for the same type, and
 * loadLocked sends the result to native code through onChange. init must run first to create the
 * core API and register for events, because onEvent does nothing until it has. When controllers
 * swap hands, onDeviceTypeChanged moves the stored requests so that each one follows its physical
 * controller.
 */
package com.htc.vr.core;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import com.htc.vr.sdk.VRAndroidContext;
import com.htc.vr.sdk.overlay.VRTypes;

import java.util.HashMap;

/**
 * Tracks per device type the device capabilities (mDevicesCap), the input setup requested through
 * setInputRequest (mSetupMap) and the mapping last built from the two (mMappings). Each mapping is
 * pushed to native code through onChange.
 */
public class NopInputMapper implements InputMapperInterface, ExtensionFunc.Callback, OnReceiveCoreEvent.Listener {
    final static String TAG = "InputDevMapping";
    final Context mOwner;
    ExtensionFunc mExtensionFunc;
    static{
        // Loads the wvr_runtime native library once, when the class is first initialised.
        System.loadLibrary("wvr_runtime");
    }
    /**
     * Hand device-type keys, matching the type values that key the three maps below.
     */
    private static final int DEVICE_RIGHT = 2;
    private static final int DEVICE_LEFT = 3;
    /**
     * At most one device per type: a later add for the same type replaces the earlier entry.
     */
    HashMap<Integer, DeviceInformation> mDevicesCap = new HashMap<>();
    HashMap<Integer, HashMap<InputAttribute, InputAttribute>> mMappings = new HashMap<>();
    /**
     * Requests survive device detach, because remove does not touch this map, so a device that
     * reattaches with the same type gets its mapping back from add.
     */
    HashMap<Integer, InputAttribute[]> mSetupMap = new HashMap<>();

    VRCoreApi mNativeApi;
    OnReceiveCoreEvent mReceive;

    private DefaultMapping mMappingRule = null;

    /**
     * mNativeApi and mReceive stay null until init runs.
     */
    public NopInputMapper(Context owner, VRAndroidContext vrc, IBinder binder) {
        mMappingRule = new DefaultMapping();
        mOwner = owner;
        mExtensionFunc = new ExtensionFunc(mOwner, this);
    }

    @Override
    public void onDeviceAttach(DeviceInformation dev) {
        add(dev);
    }

    @Override
    public void onDeviceDeattach(DeviceInformation dev) {
        remove(dev);
        // remove has already pushed an empty mapping for this type; the native state for the type
        // is then cleared as well.
        InputMapper.nativeClear(dev.getType());
    }

    @Override
    public void onDeviceUpdate(DeviceInformation dev) {
        // The remove pushes an empty mapping before add rebuilds one, but add rebuilds it only if
        // a request exists for the type.
        remove(dev);
        add(dev);
    }

    @Override
    public synchronized void onEvent(int event) {
        // Events that arrive before init or after quit are ignored.
        if(mNativeApi == null)return;
        DeviceInformation[] devs = mNativeApi.getDevices();
        switch (event){
            // device type (hand role) changed
            case 108:
                onDeviceTypeChanged(devs);
                break;
        }
    }

    /**
     * Moves the requested input setup between the right and left hand slots
     * when the controllers swap roles, then reloads the mapping.
     */
    public synchronized void onDeviceTypeChanged(DeviceInformation[] devices){
        Log.d(TAG, "onDeviceTypeChanged devices count: "+devices.length+" version: 3.2.0");
        // If two devices report the same type, the one later in the array wins.
        HashMap<Integer, DeviceInformation> devicesByType = new HashMap<>();
        for(DeviceInformation devInfo : devices){
            devicesByType.put(devInfo.getType(), devInfo);
            Log.d(TAG, "    "+devInfo);
        }
        // Full swap: both hands exist before and after, and both ids moved. Example: before, right
        // has id 5 and left has id 6; now, right has id 6 and left has id 5.
        if(devicesByType.containsKey(DEVICE_RIGHT) && devicesByType.containsKey(DEVICE_LEFT)
                && mDevicesCap.containsKey(DEVICE_RIGHT) && mDevicesCap.containsKey(DEVICE_LEFT)
                && devicesByType.get(DEVICE_RIGHT).getId() != mDevicesCap.get(DEVICE_RIGHT).getId()
                && devicesByType.get(DEVICE_LEFT).getId() != mDevicesCap.get(DEVICE_LEFT).getId()) {
            Log.d(TAG, "2 hand exchange");
            // Only one hand had a request, so it moves to the other slot, and the controller it
            // was set for now sits there.
            if (!mSetupMap.containsKey(DEVICE_RIGHT) || !mSetupMap.containsKey(DEVICE_LEFT)) {
                if (mSetupMap.containsKey(DEVICE_RIGHT)) {
                    Log.d(TAG, "2 hand exchange but only right to left hand");
                    mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));
                    mSetupMap.remove(DEVICE_RIGHT);
                    mSetupMap.remove(DEVICE_RIGHT);
                    // Removing the old entry pushes an empty mapping for it. The add for the side
                    // that now holds the request rebuilds a mapping; the other add stores
                    // capabilities only.
                    remove(mDevicesCap.get(DEVICE_RIGHT));
                    add(devicesByType.get(DEVICE_LEFT));
                    add(devicesByType.get(DEVICE_RIGHT));
                } else if (mSetupMap.containsKey(DEVICE_LEFT)) {
                    Log.d(TAG, "2 hand exchange but only left to right hand");
                    mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
                    mSetupMap.remove(DEVICE_LEFT);
                    remove(mDevicesCap.get(DEVICE_LEFT));
                    add(devicesByType.get(DEVICE_RIGHT));
                    add(devicesByType.get(DEVICE_LEFT));
                } else {
                    // No requests exist, so the adds only refresh capabilities and build no
                    // mapping.
                    Log.d(TAG, "not call WVR_SetInputRequest skip left to right hand");
                    add(devicesByType.get(DEVICE_RIGHT));
                    add(devicesByType.get(DEVICE_LEFT));
                }
                return;
            }
            // Both hands have requests: swap them, then re-add each device. add overwrites the
            // stored capabilities and mapping, so no remove is needed first.
            InputAttribute[] array = mSetupMap.get(DEVICE_RIGHT);
            mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
            mSetupMap.put(DEVICE_LEFT, array);

            add(devicesByType.get(DEVICE_RIGHT));
            add(devicesByType.get(DEVICE_LEFT));
        }else if(devicesByType.containsKey(DEVICE_RIGHT) && mDevicesCap.containsKey(DEVICE_LEFT)
                && !devicesByType.containsKey(DEVICE_LEFT) && !mDevicesCap.containsKey(DEVICE_RIGHT)
                && devicesByType.get(DEVICE_RIGHT).getId() == mDevicesCap.get(DEVICE_LEFT).getId()){
            // A single controller moved from left to right: it now reports as right with the old
            // left id, and no left device exists now or a right one before.
            if(!mSetupMap.containsKey(DEVICE_LEFT)) {
                Log.d(TAG, "not call WVR_SetInputRequest skip 2 hand exchange");
                // With no request to carry over, the left entry is dropped (which pushes an empty
                // mapping) and the device is stored as right.
                remove(mDevicesCap.get(DEVICE_LEFT));
                add(devicesByType.get(DEVICE_RIGHT));
                return;
            }
            Log.d(TAG, "left to right hand");
            mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
            mSetupMap.remove(DEVICE_LEFT);
            remove(mDevicesCap.get(DEVICE_LEFT));
            add(devicesByType.get(DEVICE_RIGHT));
        }else if(devicesByType.containsKey(DEVICE_LEFT) && mDevicesCap.containsKey(DEVICE_RIGHT)
                && !devicesByType.containsKey(DEVICE_RIGHT) && !mDevicesCap.containsKey(DEVICE_LEFT)
                && devicesByType.get(DEVICE_LEFT).getId() == mDevicesCap.get(DEVICE_RIGHT).getId()){
            // Mirror of the left-to-right case, for a single controller that moved from right to
            // left.
            if(!mSetupMap.containsKey(DEVICE_RIGHT)) {
                Log.d(TAG, "not call WVR_SetInputRequest skip right to left hand");
                remove(mDevicesCap.get(DEVICE_RIGHT));
                add(devicesByType.get(DEVICE_LEFT));
                return;
            }
            Log.d(TAG, "right to left hand");
            mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));
            mSetupMap.remove(DEVICE_RIGHT);
            mSetupMap.remove(DEVICE_RIGHT);
            remove(mDevicesCap.get(DEVICE_RIGHT));
            add(devicesByType.get(DEVICE_LEFT));
        }else{
            // Any other combination is only logged, and all stored state is left unchanged.
            Log.e(TAG, "Unknow error");
            Log.e(TAG, "NEW DeviceInformation: ");
            for(DeviceInformation dev : devicesByType.values()){
                Log.e(TAG, "    "+dev);
            }
            Log.e(TAG, "ORIGIN DeviceInformation: ");
            for(DeviceInformation dev : mDevicesCap.values()){
                Log.e(TAG, "    "+dev);
            }
        }
    }

    @Override
    public synchronized int init(int version){
        Log.d(TAG, "call by native WVR_Init");
        mNativeApi = new VRCoreApi();
        mReceive = new OnReceiveCoreEvent();
        mReceive.registerEventListener(this);
        // Capabilities of every device attached at init are recorded, and a mapping is built for
        // each one that already has a request.
        DeviceInformation[] devs = mNativeApi.getDevices();
        for(DeviceInformation device : devs){
            add(device);
        }
        return 0;
    }

    @Override
    public synchronized void quit(){
        Log.d(TAG, "call by native WVR_Quit");
        // Stored capabilities, requests and mappings are kept, so a later init rebuilds on top of
        // them.
        if (mReceive != null) mReceive.unregisterEventListener(this);
        mReceive = null;
        mNativeApi = null;
    }

    @Override
    public boolean setInputRequest(int deviceType, InputAttribute[] request){
        Log.d(TAG, "call by native WVR_SetInputRequest");
        // A null request returns false and leaves any earlier request for the type in place.
        if(request == null)return false;
        Log.d(TAG, "device type: "+deviceType+" array size: "+request.length);
        synchronized (this) {
            // The array itself is copied, not its elements, so later writes to the caller's array
            // do not change the stored request.
            mSetupMap.put(deviceType, request.clone());
            // If no device of this type is attached yet, the request waits until add loads it.
            if (mDevicesCap.containsKey(deviceType)) {
                loadLocked(deviceType);
            }
        }
        return true;
    }

    /**
     * Flattens the mapping into rows of [physical attribute, requested attribute]. The row order
     * follows HashMap iteration, so it is unspecified, and an empty map produces zero rows, which
     * is how remove clears a type.
     */
    public void onChange(int type, HashMap<InputAttribute, InputAttribute> mapping){
        Log.d(TAG, "type: "+type+", "+mapping.size());
        int i = 0;
        InputAttribute attributes[][] = new InputAttribute[mapping.size()][2];
        for(InputAttribute key : mapping.keySet()){
            attributes[i][0] = key;
            attributes[i][1] = mapping.get(key);
            i++;
        }
        InputMapper.nativeSet(type, attributes);
    }

    public synchronized void add(DeviceInformation device){
        // Sets axis types on the caller's device before it is copied: an analog touchpad gets axis
        // type 1 and an analog trigger gets 2. loadLocked puts these values into each mapping key.
        if(Utils.getValueBoolean(device.getAnalog(), VRTypes.WVR_InputId_Touchpad)){
            device.getAxisType().put(VRTypes.WVR_InputId_Touchpad, 1);
        }
        if(Utils.getValueBoolean(device.getAnalog(), VRTypes.WVR_InputId_Trigger)){
            device.getAxisType().put(VRTypes.WVR_InputId_Trigger, 2);
        }
        Log.d(TAG, "id = "+device.getId()+", type = "+device.getType());
        mDevicesCap.put(device.getType(), new DeviceInformation(device));

        if(mSetupMap.containsKey(device.getType())) {
            loadLocked(device.getType());
        }
    }

    /**
     * Both mDevicesCap and mSetupMap must hold the type, and the lock must be held; every caller
     * checks both maps under synchronized.
     */
    private void loadLocked(int type){
        Log.d(TAG, "NopMapperPlugin"+" rule: "+mMappingRule.getClass().getName()+" version: 3.2.0");
        // The rule returns input id → requested attribute for this device and request.
        HashMap<Integer, InputAttribute> setup = mMappingRule.setup(mDevicesCap.get(type), mSetupMap.get(type));
        HashMap<InputAttribute, InputAttribute> mapping = new HashMap<>();
        DeviceInformation device = mDevicesCap.get(type);
        for(Integer key : setup.keySet()){
            // Each key is built from the input id, the device capability for that id, and the id's
            // axis type, or 0 if the id has none.
            InputAttribute rule = new InputAttribute(key, device.getCapability(key), device.getAxisType().containsKey(key) ? device.getAxisType().get(key) : 0);
            mapping.put(rule, setup.get(key));
        }
        mMappings.put(type, mapping);
        onChange(type, mapping);
    }

    public synchronized void remove(DeviceInformation device){
        Log.d(TAG, "id = "+device.getId()+", type = "+device.getType());
        HashMap<InputAttribute, InputAttribute> mapping = new HashMap<>();
        // The empty mapping is pushed before the maps are cleared, so native code sees no mapping
        // for the type. Any stored request is deliberately kept.
        onChange(device.getType(), mapping);
        mDevicesCap.remove(device.getType());
        mMappings.remove(device.getType());
    }
}
