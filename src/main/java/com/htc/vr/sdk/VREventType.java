package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.overlay.VRTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * The event types of VRTypes as an enum the overlay service receives. Parceled as its ordinal,
 * like VRActivityStatus.
 */
public enum VREventType implements Parcelable {

    Quit(VRTypes.WVR_EventType_Quit),
    SystemInteractionModeChanged(VRTypes.WVR_EventType_SystemInteractionModeChanged),
    SystemGazeTriggerTypeChanged(VRTypes.WVR_EventType_SystemGazeTriggerTypeChanged),
    TrackingModeChanged(VRTypes.WVR_EventType_TrackingModeChanged),
    DeviceConnected(VRTypes.WVR_EventType_DeviceConnected),
    DeviceDisconnected(VRTypes.WVR_EventType_DeviceDisconnected),
    DeviceStatusUpdate(VRTypes.WVR_EventType_DeviceStatusUpdate),
    IpdChanged(VRTypes.WVR_EventType_IpdChanged),
    DeviceSuspend(VRTypes.WVR_EventType_DeviceSuspend),
    DeviceResume(VRTypes.WVR_EventType_DeviceResume),
    DeviceRoleChanged(VRTypes.WVR_EventType_DeviceRoleChanged),
    BatteryStatusUpdate(VRTypes.WVR_EventType_BatteryStatusUpdate),
    ChargeStatusUpdate(VRTypes.WVR_EventType_ChargeStatusUpdate),
    DeviceErrorStatusUpdate(VRTypes.WVR_EventType_DeviceErrorStatusUpdate),
    BatteryTemperatureStatusUpdate(VRTypes.WVR_EventType_BatteryTemperatureStatusUpdate),
    RecenterSuccess(VRTypes.WVR_EventType_RecenterSuccess),
    RecenterFail(VRTypes.WVR_EventType_RecenterFail),
    RecenterSuccess3DoF(VRTypes.WVR_EventType_RecenterSuccess3DoF),
    RecenterFail3DoF(VRTypes.WVR_EventType_RecenterFail3DoF),
    ButtonPressed(VRTypes.WVR_EventType_ButtonPressed),
    ButtonUnpressed(VRTypes.WVR_EventType_ButtonUnpressed),
    TouchTapped(VRTypes.WVR_EventType_TouchTapped),
    TouchUntapped(VRTypes.WVR_EventType_TouchUntapped),
    LeftToRightSwipe(VRTypes.WVR_EventType_LeftToRightSwipe),
    RightToLeftSwipe(VRTypes.WVR_EventType_RightToLeftSwipe),
    DownToUpSwipe(VRTypes.WVR_EventType_DownToUpSwipe),
    UpToDownSwipe(VRTypes.WVR_EventType_UpToDownSwipe);

    private final int value;
    private static Map<Integer, VREventType> map = new HashMap<>();

    VREventType(int value) {
        this.value = value;
    }

    static {
        for (VREventType type : VREventType.values()) {
            map.put(type.value, type);
        }
    }

    /**
     * Legacy codes map to current ones as VRTypes defines; other codes pass through.
     */
    public static int getNewEventType(int oldType) {
        return VRTypes.getNewEventType(oldType);
    }

    public static boolean contains(int value) {
        return map.containsKey(value);
    }

    /**
     * Returns null for a value that is no event type.
     */
    public static VREventType intToEnum(int value) {
        return map.get(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }

    public static final Creator<VREventType> CREATOR = new Creator<VREventType>() {
        @Override
        public VREventType createFromParcel(Parcel parcel) {
            return VREventType.values()[parcel.readInt()];
        }

        @Override
        public VREventType[] newArray(int size) {
            return new VREventType[size];
        }
    };
}
