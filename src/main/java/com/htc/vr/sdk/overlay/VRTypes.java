/*
 * Holds numeric event-type codes and input ids, plus a bit flag for ten of the input ids, and
 * converts between them. getInputIdFlag maps one id to its bit, containInputIdFlag tests a flag
 * set against that bit, and getInputIdsFromFlags expands a flag set into the ids it holds. A
 * static map, built once at class load, translates legacy event codes to current ones, and unknown
 * codes pass through unchanged.
 */
package com.htc.vr.sdk.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VRTypes {

    private static final String TAG = "VRTypes";
    /**
     * Codes are grouped by thousands: 1000s for system events, 2000s for device status and 3000s
     * for button and touch gestures. getNewEventType resolves legacy codes into these values.
     */
    public final static int

    WVR_EventType_Quit = 1000,
    WVR_EventType_SystemInteractionModeChanged = 1001,
    WVR_EventType_SystemGazeTriggerTypeChanged = 1002,
    WVR_EventType_TrackingModeChanged = 1003,

    // device status
    WVR_EventType_DeviceConnected = 2000,
    WVR_EventType_DeviceDisconnected = 2001,
    WVR_EventType_DeviceStatusUpdate = 2002,
    WVR_EventType_IpdChanged = 2005,
    WVR_EventType_DeviceSuspend = 2003,
    WVR_EventType_DeviceResume = 2004,
    WVR_EventType_DeviceRoleChanged = 2006,
    WVR_EventType_BatteryStatusUpdate = 2007,
    WVR_EventType_ChargeStatusUpdate = 2008,
    WVR_EventType_DeviceErrorStatusUpdate = 2009,
    WVR_EventType_BatteryTemperatureStatusUpdate = 2010,
    WVR_EventType_RecenterSuccess = 2011,
    WVR_EventType_RecenterFail = 2012,
    WVR_EventType_RecenterSuccess3DoF = 2013,
    WVR_EventType_RecenterFail3DoF = 2014,
    // button status
    WVR_EventType_ButtonPressed = 3000,
    WVR_EventType_ButtonUnpressed = 3001,
    WVR_EventType_TouchTapped = 3002,
    WVR_EventType_TouchUntapped = 3003,
    WVR_EventType_LeftToRightSwipe = 3004,
    WVR_EventType_RightToLeftSwipe = 3005,
    WVR_EventType_DownToUpSwipe = 3006,
    WVR_EventType_UpToDownSwipe = 3007;

    // InputId enum
    public final static int WVR_InputId_System = 0;
    public final static int WVR_InputId_Menu = 1;
    public final static int WVR_InputId_Grip = 2;
    public final static int WVR_InputId_DPad_Left = 3;
    public final static int WVR_InputId_DPad_Up = 4;
    public final static int WVR_InputId_DPad_Right = 5;
    public final static int WVR_InputId_DPad_Down = 6;
    public final static int WVR_InputId_Volume_Up = 7;
    public final static int WVR_InputId_Bumper = 9;
    public final static int WVR_InputId_Volume_Down = 8;
    /**
     * Ids are positions, not bits, so an id must go through getInputIdFlag before being tested
     * against a flag set. For example, Trigger is id 17 but bit 32, and Enter is id 15 but bit
     * 128.
     */
    public final static int WVR_InputId_Touchpad = 16;
    public final static int WVR_InputId_Trigger = 17;
    public final static int WVR_InputId_Enter = 15;
    public final static int WVR_InputId_Back = 14;
    public final static int WVR_InputId_Thumbstick = 18;
    public final static int WVR_InputId_Max = 32;

    // maps legacy event types to their current values
    private static Map<Integer, Integer> mNewEventType = new HashMap<Integer, Integer>();
    static {
        // Legacy codes do not map by a fixed offset; for example, 105 becomes 2005 but 106 becomes
        // 2003.
        mNewEventType.put(100, WVR_EventType_DeviceConnected);
        mNewEventType.put(101, WVR_EventType_DeviceDisconnected);
        mNewEventType.put(102, WVR_EventType_DeviceStatusUpdate);
        mNewEventType.put(105, WVR_EventType_IpdChanged);
        mNewEventType.put(106, WVR_EventType_DeviceSuspend);
        mNewEventType.put(107, WVR_EventType_DeviceResume);

        mNewEventType.put(200, WVR_EventType_ButtonPressed);
        mNewEventType.put(201, WVR_EventType_ButtonUnpressed);
        mNewEventType.put(202, WVR_EventType_TouchTapped);
        mNewEventType.put(203, WVR_EventType_TouchUntapped);

        mNewEventType.put(30004, WVR_EventType_BatteryStatusUpdate);
        mNewEventType.put(30005, WVR_EventType_ChargeStatusUpdate);
        mNewEventType.put(30006, WVR_EventType_DeviceErrorStatusUpdate);
        mNewEventType.put(30007, WVR_EventType_BatteryTemperatureStatusUpdate);

        mNewEventType.put(30014, WVR_EventType_LeftToRightSwipe);
        mNewEventType.put(30015, WVR_EventType_RightToLeftSwipe);
        mNewEventType.put(30016, WVR_EventType_DownToUpSwipe);
        mNewEventType.put(30017, WVR_EventType_UpToDownSwipe);
    }

    /**
     * True when the input's bit is set in flag. An id without a bit gets 0, so the result is false
     * whatever flag holds; for example, containInputIdFlag(1023, WVR_InputId_System) is false.
     */
    public static boolean containInputIdFlag(int flag, int inputId) {
        return ((flag & getInputIdFlag(inputId)) != 0);
    }

    /**
     * Checks ten ids in a fixed order: Menu, Grip, Volume Up, Volume Down, Touchpad, Trigger,
     * Bumper, Enter, Thumbstick, Back. The list follows that order, not id or bit order. For
     * example, 176 (16|32|128) yields [16, 17, 15], that is Touchpad, Trigger, Enter. Bits with no
     * matching id, such as 1024, are ignored, and 0 gives an empty list.
     */
    public static List<Integer> getInputIdsFromFlags(int flag) {
        List<Integer> inputIds = new ArrayList<Integer>();

        if(containInputIdFlag(flag, WVR_InputId_Menu)) {
            inputIds.add(WVR_InputId_Menu);
        }

        if(containInputIdFlag(flag, WVR_InputId_Grip)) {
            inputIds.add(WVR_InputId_Grip);
        }

        if(containInputIdFlag(flag, WVR_InputId_Volume_Up)) {
            inputIds.add(WVR_InputId_Volume_Up);
        }

        if(containInputIdFlag(flag, WVR_InputId_Volume_Down)) {
            inputIds.add(WVR_InputId_Volume_Down);
        }

        if(containInputIdFlag(flag, WVR_InputId_Touchpad)) {
            inputIds.add(WVR_InputId_Touchpad);
        }

        if(containInputIdFlag(flag, WVR_InputId_Trigger)) {
            inputIds.add(WVR_InputId_Trigger);
        }

        if(containInputIdFlag(flag, WVR_InputId_Bumper)) {
            inputIds.add(WVR_InputId_Bumper);
        }

        if(containInputIdFlag(flag, WVR_InputId_Enter)) {
            inputIds.add(WVR_InputId_Enter);
        }

        if(containInputIdFlag(flag, WVR_InputId_Thumbstick)) {
            inputIds.add(WVR_InputId_Thumbstick);
        }

        if(containInputIdFlag(flag, WVR_InputId_Back)) {
            inputIds.add(WVR_InputId_Back);
        }

        return inputIds;
    }

    public static int getNewEventType(int oldType) {
        // Codes with no entry are returned as given, current ones such as 3000 included. No
        // current value is also a legacy key, so calling this on an already translated value
        // returns it unchanged.
        return mNewEventType.containsKey(oldType) ? mNewEventType.get(oldType) : oldType;
    }

    /**
     * Returns 0 for System, the four DPad ids and any other id without a case below, and a 0 bit
     * matches no flag set.
     */
    public static int getInputIdFlag(int inputId) {
        switch(inputId){
            case WVR_InputId_Menu:
                return MenuFlag;
            case WVR_InputId_Grip:
                return GripFlag;
            case WVR_InputId_Volume_Up:
                return VRInputId_Volume_UpFlag;
            case WVR_InputId_Volume_Down:
                return VRInputId_Volume_DownFlag;
            case WVR_InputId_Touchpad:
                return TouchpadFlag;
            case WVR_InputId_Trigger:
                return TriggerFlag;
            case WVR_InputId_Bumper:
                return BumperFlag;
            case WVR_InputId_Enter:
                return EnterFlag;
            case WVR_InputId_Thumbstick:
                return ThumbstickFlag;
            case WVR_InputId_Back:
                return BackFlag;
            default:
                return 0;
        }
    }


    /**
     * Each flag is a distinct power of two, so flags combine with | and are tested with &.
     */
    public static final int VRInputId_Volume_UpFlag = 4;
    public static final int VRInputId_Volume_DownFlag = 8;

    //Default Flag
    public static final int MenuFlag 			= 1;
    public static final int GripFlag 			= 2;
    public static final int TouchpadFlag 		= 16;
    public static final int TriggerFlag 		= 32;
    // Touchpad | Trigger | Enter
    public static final int DefaultFlag			= 176;

    //Custom Flag
    // Touchpad | Trigger | Bumper | Enter
    public static final int OldDefaultFlag 		= 240;
    public static final int BumperFlag 			= 64;
    public static final int EnterFlag 			= 128;
    public static final int BackFlag 			= 512;
    public static final int ThumbstickFlag 		= 256;
    /**
     * Ors all ten flags to give 1023, bits 0 through 9, so getInputIdsFromFlags(MaxFlag) returns
     * every id that has a flag.
     */
    public static final int MaxFlag				=	    MenuFlag				|
            GripFlag				|
            VRInputId_Volume_UpFlag	|
            VRInputId_Volume_DownFlag |
            TouchpadFlag 			  |
            TriggerFlag 			  |
            BumperFlag 				  |
            EnterFlag 				  |
            BackFlag 				  |
            ThumbstickFlag;
}
