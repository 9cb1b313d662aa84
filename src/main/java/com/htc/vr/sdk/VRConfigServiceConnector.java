/*
 * Binds an OEM configuration service, reads JSON configuration values and hands each one to a
 * native VRPlatform setter as a filled attribute object or as plain arguments. Values come first
 * from getConfigValue, and most setters fall back to the bound IVRConfigService binder when that
 * returns null or empty. The work comes in three waves: setConfigPreRenderReady after environment
 * verification or on resume; triggerClientReady for pass-through, neck model, beam policy, virtual
 * wall and fade-out; and onRenderReady for boundary blur. Virtual wall and recording indicator
 * setup runs as a task on a private HandlerThread, posted both by triggerClientReady and on
 * service connection, and the virtualWallNeedUpdate flag decides whether that task does the wall
 * work.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;

/**
 * The lifecycle hooks overridden here drive every read in this class; mDecorator, mOwner, mBundle,
 * mLoadingAnimation and getConfigValue are members of VRBaseServiceConnector and are used as they
 * stand.
 */
public class VRConfigServiceConnector extends VRBaseServiceConnector{
    private static final String TAG = VRConfigServiceConnector.class.getSimpleName();

    /**
     * Beam widths, length and start and end RGBA, each color channel scaled to 0..1 by
     * setBeamAttribute; a color string that fails isColorFormat leaves its four channels at the
     * Java default 0.0.
     */
    public class ControllerBeamAttribute {
        public float mStartWidth;
        public float mEndWidth;
        public float mLength;

        public float mStartColorR;
        public float mStartColorG;
        public float mStartColorB;
        public float mStartColorA;

        public float mEndColorR;
        public float mEndColorG;
        public float mEndColorB;
        public float mEndColorA;
    };

    /**
     * Filled by setPointAttribute: diameter and distance come straight from JSON numbers, and the
     * color channels are hex pairs divided by 255, with alpha 1.0 for a seven-character color.
     */
    public class ControllerPointAttribute {
        public float mPointDiameter;
        public float mPointDistance;
        public float mPointColorR;
        public float mPointColorG;
        public float mPointColorB;
        public float mPointColorA;
    };

    /**
     * The X, Y and Z triples are read by index from three-element JSON arrays, while the pitch
     * limits and the raise height and depth are single numbers; setCtrllerArmModelAttribute passes
     * the same instance to two native setters.
     */
    public class ControllerArmModelAttribute {
        public float mHeadToElbowOffsetX;
        public float mHeadToElbowOffsetY;
        public float mHeadToElbowOffsetZ;

        public float mElbowToWristOffsetX;
        public float mElbowToWristOffsetY;
        public float mElbowToWristOffsetZ;

        public float mWristToControllerOffsetX;
        public float mWristToControllerOffsetY;
        public float mWristToControllerOffsetZ;

        public float mElbowPitchAngleOffsetX;
        public float mElbowPitchAngleOffsetY;
        public float mElbowPitchAngleOffsetZ;

        public float mElbowPitchAngleMin;
        public float mElbowPitchAngleMax;

        public float mElbowYAxisRaiseHeight;
        public float mElbowZAxisRaiseDepth;
    };

    /**
     * All seventeen fields are required integers in setAdaptiveQuailtyAttribute; one missing or
     * non-numeric key aborts the read, so no object reaches native code.
     */
    public class AdaptiveQualityAttribute {
        public int mCpuUsageUpgradeToLv3;
        public int mCpuUsageDegradeToLv2;
        public int mCpuUsageDegradeToLv1;
        public int mGpuUsageUpgradeToLv3;
        public int mGpuUsageDegradeToLv2;
        public int mGpuUsageDegradeToLv1;
        public int mFpsToUpgradeQuality;
        public int mFpsToDegradeQuality;
        public int mFpsToFoveationHigh;
        public int mFpsToFoveationMed;
        public int mFpsToFoveationLow;
        public int mCpuUsageHeavy;
        public int mGpuUsageHeavy;
        public int mCheckPerformanceLevelInterval;
        public int mCheckRenderingQualityFrequency;
        public int mKeepOnMaxLevelTimeSec;
        public int mMovingAverageSize;
    };

    /**
     * Three timeout and warning pairs, each in milliseconds and each a required key of
     * watchdog_config.
     */
    public class WatchDogConfig {
        public int mDefaultTimeoutMs;
        public int mDefaultWarningMs;
        public int mSubmitTimeoutMs;
        public int mSubmitWarningMs;
        public int mUnityTimeoutMs;
        public int mUnityWarningMs;
    };

    /**
     * Holds two optional parameter sets: focal, gain, area and minimum, and a per-eye set of focal
     * point, foveal field of view and peripheral quality. Absent values read as 0 or 0.0, so the
     * two present flags are what tell a real zero from a missing set.
     */
    public class FoveationConfig {
        public double focalX;
        public double focalY;
        public double gainX;
        public double gainY;
        public double area;
        public double minimum;
        public double leftFocalX;
        public double leftFocalY;
        public double leftFovealFov;
        public int leftPeriQuality;
        public double rightFocalX;
        public double rightFocalY;
        public double rightFovealFov;
        public int rightPeriQuality;
        public boolean defaultOnOff;
        public boolean is1stConfigPresent;
        public boolean is2ndConfigPresent;
    }

    /**
     * The initializers are the values kept when performance_property leaves a mask empty or sets
     * policy to -1; the object is only sent after performance_property was parsed.
     */
    public class PerformanceConfigAttribute {
        public int policy = 1;
        public String render_cpu_affinity_mask = "f0";
        public String warp_cpu_affinity_mask = "c0";
        public boolean disable_adaptive_quality = false; //default is to enable adaptive quality
        PerformanceConfigAttribute(){}
    };

    /**
     * These defaults, disabled with center (0,0) and radius (1,1), are what
     * nativeSetStencilMeshConfig receives when no stencilmesh_config is found from either source.
     */
    public class StencilMeshConfigAttribute {
        public boolean enable = false; //default is disable
        public float[] center = {0.0f, 0.0f}; //default center vector2(0,0)
        public float[] radius = {1.0f, 1.0f}; //default radius vector2(1,1)
    }

    /**
     * The enable flags are raw JSON integers; the block background color has RGB only, since alpha
     * from a nine-character color is never read into it.
     */
    public class OverlayAttribute {
        public int mEnableGaze;
        public int mEnableLoading;
        public int mEnableBlockBG;
        public float mBlockBGColorR;
        public float mBlockBGColorG;
        public float mBlockBGColorB;
    };

    /**
     * True only after onServiceConnected got a non-null binder, and cleared on disconnect or
     * destroy; every OEM-service fallback checks it together with mService.
     */
    private boolean mServiceConnected = false;
    /**
     * Holds the result of bindService and guards unbindService in onDestroy; it stays true across
     * a service disconnect.
     */
    private boolean mServiceBound = false;
    /**
     * Raw binder of the OEM service, wrapped with IVRConfigService.Stub.asInterface at each use
     * rather than kept as a typed proxy.
     */
    private IBinder mService = null;
    /**
     * Stays null until the getConfigValue path of setOverlayAttribute succeeds; the OEM-binder
     * variant builds its own object and never stores it here.
     */
    private OverlayAttribute mOverlayAttribute = null;
    /**
     * Identity hash of the owning activity, passed to the native beam-policy, chaperone and
     * recording-bitmap calls; 0 before onCreate and after onDestroy.
     */
    private int mContextId = 0;
    private VRPassThroughParameter mVRPassThroughParameter;
    /**
     * Handler on the background thread started in onCreate; the virtual wall task is posted here
     * from triggerClientReady and from onServiceConnected.
     */
    Handler mHandler = null;
    /**
     * Set by triggerClientReady and cleared only after a virtual wall update succeeds, so a task
     * posted before triggerClientReady, or after a success, skips the wall work.
     */
    private boolean virtualWallNeedUpdate = false;

    /**
     * A null decorator makes setOverlayAttributeFromServer return false and
     * setPassThroughParameter return early.
     */
    public VRConfigServiceConnector(VRActivityDecorator decorator) {
        this.mDecorator = decorator;
    }

    @Override
    public void onCreate(Activity owner, Bundle savedInstanceState) {
        Log.d(TAG, "VRConfigServiceConnector onCreate");

        mOwner = owner;
        // The identity hash stays the same for this activity object, so every native call made
        // with it during this lifecycle carries the same value.
        mContextId = System.identityHashCode(mOwner);
        if(!mServiceConnected)
        {
            // The service is addressed by explicit package and class name, and the SDK version
            // name goes along as the VERSION extra.
            Intent intent = new Intent().setClassName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService");
            intent.putExtra("VERSION", BuildConfig.VERSION_NAME);
            // BIND_AUTO_CREATE starts the service if needed; the connection result arrives later
            // through serviceConn, not from this call.
            mServiceBound = mOwner.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : bindService");
        }

        // Each onCreate starts a new HandlerThread, and onDestroy quits its looper.
        HandlerThread thread = new HandlerThread(VRConfigServiceConnector.class.getSimpleName() + " Thread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume mBundle = " + mBundle);
        // Configuration is pushed again on resume only once mBundle is set; before that,
        // onVrEnvironmentVerifyCompleted is what triggers setConfigPreRenderReady.
        if(mBundle != null){
            setConfigPreRenderReady();
        }
    }

    public void onVRActivityPause() {
        Log.d(TAG, "onVRActivityPause");
    }

    @Override
    public void onDestroy() {
        // Unbinding is done only while bound, connected or not, because unbindService throws for
        // a connection that is not bound.
        if(mServiceBound)
        {
            mOwner.unbindService(serviceConn);
            mServiceBound = false;
            // Connected is cleared together with bound here, because no onServiceDisconnected
            // callback is relied on after an explicit unbind.
            mServiceConnected = false;
            Log.d(TAG, "unBind service.");
        }
        if(null != mHandler){
            // quitSafely lets a virtual wall task that is already due finish, while messages
            // scheduled for later are dropped.
            mHandler.getLooper().quitSafely();
        }

        mContextId = 0;
        Log.d(TAG, "onDestroy");
    }

    /**
     * Returns true only when setOverlayControllerAttribute and setOverlayAttribute both succeed
     * through getConfigValue; any failure makes setConfigPreRenderReady fall back to the OEM
     * binder.
     */
    private boolean setOverlayAttributeFromServer() {
        if(null == mDecorator) {
            return false;
        }
        boolean isOemValiable = false;
        try {
            // Loading frames are fetched only while the list is empty, so calls on later resumes
            // don't append the frames again. The value set here is overwritten on the next step
            // and never decides the return value.
            if(mLoadingAnimation.size() == 0){
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server.");
                isOemValiable = loadLoadingAnimationFromOem();
                Log.d(TAG, "setOverlayAttributeFromServer() mLoadingAnimation.length() = " + mLoadingAnimation.size());
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server " + ((isOemValiable == true) ? "done" : "not done"));
            }

            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute from server.");
            isOemValiable = setOverlayControllerAttribute();
            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute " + ((isOemValiable == true) ? "done" : "not done"));
            // With no controller data from getConfigValue, the overlay properties are not tried on
            // this path; the caller goes straight to the OEM fallback.
            if(!isOemValiable){
                return isOemValiable;
            }

            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute from server.");
            isOemValiable = setOverlayAttribute();
            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute " + ((isOemValiable == true) ? "done" : "not done"));
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromServer() Set overlay perproty error : " + e);
        }

        return isOemValiable;
    }

    /**
     * Reads the "Loading" config value and appends one decoded bitmap per array entry to
     * mLoadingAnimation; returns true when the list is non-empty afterwards.
     */
    private boolean loadLoadingAnimationFromOem(){
    // set loading animation
        String jsonLoadingAnimation = getConfigValue("Loading");
        if(null == jsonLoadingAnimation || jsonLoadingAnimation.isEmpty()) {
            return false;
        }

        try {
            // Expected shape is an object with a "Loading" array of Base64 strings; a missing
            // array or a non-string entry throws JSONException and returns false, while frames
            // added before that stay in the list.
            JSONObject loadingAnimationObject = new JSONObject(jsonLoadingAnimation);
            JSONArray jsonArray = loadingAnimationObject.getJSONArray("Loading");
            Log.d(TAG, "setOverlayAttributeFromServer() jsonArray.length() = " + jsonArray.length());
            for(int i = 0; i < jsonArray.length(); i++){
                String bitmapString = jsonArray.getString(i);
                Bitmap bitmap = StringToBitMap(bitmapString);
                // StringToBitMap returns null for data it can't decode, and that null is still
                // added, so a list of undecodable entries still counts as loaded.
                mLoadingAnimation.add(bitmap);
            }
        } catch (JSONException e) {
            Log.d(TAG, "setOverlayAttributeFromServer() e = " + e);
            return false;
        }
        if(mLoadingAnimation.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads controller and overlay attributes through the OEM binder; both helpers catch their own
     * errors, so this returns true whenever the service is connected, and its result is not used
     * by setConfigPreRenderReady.
     */
    private boolean setOverlayAttributeFromOem() {
        boolean isOemValiable = false;
        try {
            if (mServiceConnected && mService != null) {
                IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                // set controller attribute
                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayControllerAttribute from oem_service.");
                setOverlayControllerAttribute(oemService);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");

                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayAttribute from oem_service.");
                setOverlayAttribute(oemService);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");

                isOemValiable = true;
            }
        } catch (Exception e) {
            Log.e(TAG,"setOverlayAttributeFromOem() Exception: " + e);
        }
        return isOemValiable;
    }

    /**
     * Pushes the pre-render configuration; overlay and controller attributes come first, trying
     * getConfigValue and then the OEM binder, and the remaining five setters each do their own
     * fallback.
     */
    private void setConfigPreRenderReady() {

        Log.i(TAG, "[CheckPoint_C_0] setConfigPreRenderReady(): start");
        boolean isServerValid = setOverlayAttributeFromServer();
        // The fallback runs only when the server path fails as a whole; a partial success, such as
        // controller data without overlay_property, still triggers the full OEM read.
        if (!isServerValid){
            Log.d(TAG, "setConfigPreRenderReady() get attribute from server failed!");
            setOverlayAttributeFromOem();
        }

        // Each setter catches its own exceptions, so a bad or missing value in one doesn't keep
        // the later ones from running.
        setPerformanceAttribute();
        setAdaptiveQuailtyAttribute();
        setWatchDogConfig();
        setFoveationConfig();
        setStencilMeshConfig();

        Log.i(TAG, "[CheckPoint_C_1] setConfigPreRenderReady(): end");
    }

    // when veriify completed, set config value pre epr ready
    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        setConfigPreRenderReady();
    }

    // when start your application, set config value pre client ready
    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        setPassThroughParameter();
        setSetNeckModelOffset();
        setBeamPolicy();
        // The flag is set before posting so that the task, running on the handler thread, sees the
        // update as pending; if it fails now, the post from onServiceConnected retries it through
        // the OEM binder.
        virtualWallNeedUpdate = true;
        mHandler.post(mUpdateVirtualWall);
        try {
            // A missing value makes Integer.valueOf throw, which is logged and skipped. Only
            // durations above 1 are sent; the start-activity type takes fadeout_duration and the
            // close-activity type takes fadeout_duration_OEM.
            int duration = Integer.valueOf(getConfigValue("fadeout_duration"));
            if(duration > 1){
                VRPlatform.setFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY, duration);
            }
        } catch (Exception e) {
            Log.d(TAG, "[FadeOut] can't get duration value from OEM service");
        }
        try {
            int duration = Integer.valueOf(getConfigValue("fadeout_duration_OEM"));
            if(duration > 1){
                VRPlatform.setFadeOutDuration(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY, duration);
            }
        } catch (Exception e) {
            Log.d(TAG, "[FadeOut] can't get duration(OEM) value from OEM service");
        }
    }

    @Override
    public void onRuntimeReady() {
        Log.d(TAG, "onRuntimeReady()");
    }

    @Override
    public void onRenderReady() {
        Log.d(TAG, "onRenderReady()");
        // Boundary blur is applied at render-ready time rather than with the pre-render batch.
        setBoundaryBlurConfig();
    }

    /**
     * The input, gaze and overlay callbacks overridden here have empty bodies, so this connector
     * ignores all of them.
     */
    @Override
    public void onInteractionModeChange(int mode) {
        //Empty function
    }
    @Override
    public void onDefaultTriggerIdChanged(int defaultTriggerId) {
        //Empty function
    }
    @Override
    public void onGazeTriggerChange(int gazeTriggerId) {
        //Empty function
    }

    @Override
    public void onRayEvent(int type, float x, float y, int controllerMask) {
        //Empty function
    }

    @Override
    public void onButtonEvent(int eventType, int inputId, int controllerMask) {
        //Empty function
    }
    @Override
    public void onButtonEvent(int eventType, int inputId) {
        //Empty function
    }

    @Override
    public void onOverlayShow(int overlayId) {
        //Empty function
    }

    @Override
    public void onOverlayDismiss(int overlayId) {
        //Empty function
    }

    /**
     * The JSON helpers return a sentinel (empty string, -1 or -1.0f) only for a null object or
     * empty key name; a missing key or wrong type throws JSONException to the caller.
     */
    private String getJsonString(JSONObject jsonObject, String name) throws JSONException {
        if(null == jsonObject || name.isEmpty()){
            return "";
        }

        return jsonObject.getString(name);
    }

    private float getJsonFloat(JSONObject jsonObject, String name) throws JSONException {
        if(null == jsonObject || name.isEmpty()){
            return -1.0f;
        }

        // The number is read as a double and narrowed, so a value like 0.1 gets float precision in
        // the attribute.
        return (float) jsonObject.getDouble(name);
    }

    private int getJsonInt(JSONObject jsonObject, String name) throws JSONException {
        if(null == jsonObject || name.isEmpty()){
            return -1;
        }

        return jsonObject.getInt(name);
    }

    /**
     * A key whose value is not an array throws ClassCastException from the cast rather than
     * JSONException, and an index past the end throws JSONException from getDouble.
     */
    private float getJsonFloatArray(JSONObject jsonObject, String name, int index) throws JSONException {
        if(null == jsonObject || name.isEmpty() || index < 0){
            return -1.0f;
        }

        JSONArray jsonArray = (JSONArray) jsonObject.get(name);
        return (float)jsonArray.getDouble(index);
    }

    /**
     * Accepts "#" followed by exactly six or eight hex digits: "#FF8000" and "#FF800080" pass,
     * "#FFF" fails the length check and "#12345G" fails the digit check.
     */
    private boolean isColorFormat(String colorFormat) {
        if(colorFormat.isEmpty()){
            return false;
        }

        // The empty check above is needed because charAt(0) would throw on an empty string.
        if(colorFormat.charAt(0) != '#'){
            return false;
        }
        int length = colorFormat.length();
        Log.i(TAG, "isColorFormat() colorFormat = " + colorFormat + " length = " + length);
        if(length != 9 && length != 7){
            Log.i(TAG, "isColorFormat() invalid colorformat = " + colorFormat);
            return false;
        }

        for(int i=1; i<length; i++){
            if(Character.digit(colorFormat.charAt(i), 16) == -1){
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the beam attribute from the "beam" JSON object and sends it; any missing width or
     * length key throws, so nothing is sent for the beam at all.
     */
    private void setBeamAttribute(JSONObject data){
        ControllerBeamAttribute controllerBeamAttribute = new ControllerBeamAttribute();
        try {
            controllerBeamAttribute.mStartWidth = getJsonFloat(data, "start_width");
            controllerBeamAttribute.mEndWidth = getJsonFloat(data, "end_width");
            controllerBeamAttribute.mLength = getJsonFloat(data, "length");

            String startColor = getJsonString(data, "start_color");
            Log.i(TAG, "setBeamAttribute() start_color = " + startColor);
            // Colors are "#RRGGBBAA", and each channel is hex divided by 255. For example,
            // "#FF800080" gives R 1.0, G about 0.502, B 0.0 and A about 0.502. Alpha is read from
            // characters 7 and 8; the seven-character form has none and is opaque (A 1.0).
            if(!startColor.isEmpty() && isColorFormat(startColor)){
                controllerBeamAttribute.mStartColorR = (float) Integer.valueOf(startColor.substring(1, 3), 16).intValue() / 255.0f;
                controllerBeamAttribute.mStartColorG = (float) Integer.valueOf(startColor.substring(3, 5), 16).intValue() / 255.0f;
                controllerBeamAttribute.mStartColorB = (float) Integer.valueOf(startColor.substring(5, 7), 16).intValue() / 255.0f;
                controllerBeamAttribute.mStartColorA = startColor.length() == 9 ? (float) Integer.valueOf(startColor.substring(7, 9), 16).intValue() / 255.0f : 1.0f;
            }

            // An invalid or empty end color doesn't stop the call; its channels stay 0.0 and the
            // beam is still sent with the other values.
            String endColor = getJsonString(data, "end_color");
            Log.i(TAG, "setBeamAttribute() end_color = " + endColor);
            if(!endColor.isEmpty() && isColorFormat(endColor)){
                controllerBeamAttribute.mEndColorR = (float) Integer.valueOf(endColor.substring(1, 3), 16).intValue() / 255.0f;
                controllerBeamAttribute.mEndColorG = (float) Integer.valueOf(endColor.substring(3, 5), 16).intValue() / 255.0f;
                controllerBeamAttribute.mEndColorB = (float) Integer.valueOf(endColor.substring(5, 7), 16).intValue() / 255.0f;
                controllerBeamAttribute.mEndColorA = endColor.length() == 9 ? (float) Integer.valueOf(endColor.substring(7, 9), 16).intValue() / 255.0f : 1.0f;
            }

            Log.i(TAG, "setBeamAttribute() start_width = " + controllerBeamAttribute.mStartWidth + " end_width = " + controllerBeamAttribute.mEndWidth + " length = " + controllerBeamAttribute.mLength +
            " start_color_r = " + controllerBeamAttribute.mStartColorR + " start_color_g = " + controllerBeamAttribute.mStartColorG + " start_color_b = " + controllerBeamAttribute.mStartColorB + " start_color_a = " + controllerBeamAttribute.mStartColorA +
            " end_color_r = " + controllerBeamAttribute.mEndColorR + " end_color_g = " + controllerBeamAttribute.mEndColorG + " end_color_b = " + controllerBeamAttribute.mEndColorB + " end_color_a = " + controllerBeamAttribute.mEndColorA);
            VRPlatform.nativeSetControllerBeamAttributeClass(controllerBeamAttribute);
        } catch (JSONException e) {
            Log.e(TAG, "setBeamAttribute() e = " + e);
        }
    }

    /**
     * Sends the single-beam policy for this activity; it defaults to true when
     * controller_singleBeam is null, empty or has no "enable" key, and a non-boolean "enable"
     * throws, which skips the native call.
     */
    private void setBeamPolicy() {
        try {
            String beamPolicyJSON = getConfigValue("controller_singleBeam");
            boolean httcBeamPolicy = false;
            if (beamPolicyJSON != null && !beamPolicyJSON.isEmpty()) {
                JSONObject jsonObject = new JSONObject(beamPolicyJSON);
                if (jsonObject.has("enable")) {
                    httcBeamPolicy = jsonObject.getBoolean("enable");
                    Log.i(TAG, "setBeamPolicy() beamPolicy enable = " + httcBeamPolicy);
                } else {
                    httcBeamPolicy = true;
                    Log.i(TAG, "setBeamPolicy() can't find show attribute, set default true");
                }
            } else {
                httcBeamPolicy = true;
                if (beamPolicyJSON == null){
                    Log.i(TAG, "setBeamPolicy() beamPolicyJSON is nullptr, set default true");
                }else{
                    Log.i(TAG, "setBeamPolicy() beamPolicyJSON is empty, set default true");
                }
            }

            // The policy is keyed by mContextId, so a call made after onDestroy would send 0.
            VRPlatform.nativeSetBeamPolicy(mContextId, httcBeamPolicy);
        } catch (Exception e) {
            Log.e(TAG, "setBeamPolicy() e = " + e);
        }
    }

    /**
     * Reads diameter, distance and color from the "pointer" object; for example "#00FF00" gives R
     * 0.0, G 1.0, B 0.0 and A 1.0, while a missing diameter or distance sends nothing.
     */
    private void setPointAttribute(JSONObject data) {
        ControllerPointAttribute controllerPointAttribute = new ControllerPointAttribute();
        try {
            controllerPointAttribute.mPointDiameter = getJsonFloat(data, "diameter");
            controllerPointAttribute.mPointDistance = getJsonFloat(data, "distance");

            String color = getJsonString(data, "color");
            Log.i(TAG, "setPointAttribute() color = " + color);
            if(!color.isEmpty() && isColorFormat(color)){
                controllerPointAttribute.mPointColorR = (float) Integer.valueOf(color.substring(1, 3), 16).intValue() / 255.0f;
                controllerPointAttribute.mPointColorG = (float) Integer.valueOf(color.substring(3, 5), 16).intValue() / 255.0f;
                controllerPointAttribute.mPointColorB = (float) Integer.valueOf(color.substring(5, 7), 16).intValue() / 255.0f;
                controllerPointAttribute.mPointColorA = color.length() == 9 ? (float) Integer.valueOf(color.substring(7, 9), 16).intValue() / 255.0f : 1.0f;
            }

            Log.i(TAG, "setPointAttribute() diameter = " + controllerPointAttribute.mPointDiameter + " distance = " + controllerPointAttribute.mPointDistance +
            " color_r = " + controllerPointAttribute.mPointColorR + " color_g = " + controllerPointAttribute.mPointColorG + " color_b = " + controllerPointAttribute.mPointColorB + " color_a = " + controllerPointAttribute.mPointColorA);
            VRPlatform.nativeSetControllerPointAttributeClass(controllerPointAttribute);
        } catch (JSONException e) {
            Log.e(TAG, "setPointAttribute() e = " + e);
        }
    }

    /**
     * Each offset triple is read from its array by index 0, 1 and 2; only JSONException is caught
     * here, so a non-array value escapes as ClassCastException to the caller's catch.
     */
    private void setCtrllerArmModelAttribute(JSONObject data) {
        ControllerArmModelAttribute ctrllerArmModelAttribute = new ControllerArmModelAttribute();
        try {
            ctrllerArmModelAttribute.mHeadToElbowOffsetX = getJsonFloatArray(data, "head_to_elbow_offset", 0);
            ctrllerArmModelAttribute.mHeadToElbowOffsetY = getJsonFloatArray(data, "head_to_elbow_offset", 1);
            ctrllerArmModelAttribute.mHeadToElbowOffsetZ = getJsonFloatArray(data, "head_to_elbow_offset", 2);
            ctrllerArmModelAttribute.mElbowToWristOffsetX = getJsonFloatArray(data, "elbow_to_wrist_offset", 0);
            ctrllerArmModelAttribute.mElbowToWristOffsetY = getJsonFloatArray(data, "elbow_to_wrist_offset", 1);
            ctrllerArmModelAttribute.mElbowToWristOffsetZ = getJsonFloatArray(data, "elbow_to_wrist_offset", 2);
            ctrllerArmModelAttribute.mWristToControllerOffsetX = getJsonFloatArray(data, "wrist_to_controller_offset", 0);
            ctrllerArmModelAttribute.mWristToControllerOffsetY = getJsonFloatArray(data, "wrist_to_controller_offset", 1);
            ctrllerArmModelAttribute.mWristToControllerOffsetZ = getJsonFloatArray(data, "wrist_to_controller_offset", 2);
            ctrllerArmModelAttribute.mElbowPitchAngleOffsetX = getJsonFloatArray(data, "elbow_pitch_angle_offset", 0);
            ctrllerArmModelAttribute.mElbowPitchAngleOffsetY = getJsonFloatArray(data, "elbow_pitch_angle_offset", 1);
            ctrllerArmModelAttribute.mElbowPitchAngleOffsetZ = getJsonFloatArray(data, "elbow_pitch_angle_offset", 2);
            ctrllerArmModelAttribute.mElbowPitchAngleMin = getJsonFloat(data, "elbow_pitch_angle_min");
            ctrllerArmModelAttribute.mElbowPitchAngleMax = getJsonFloat(data, "elbow_pitch_angle_max");
            ctrllerArmModelAttribute.mElbowYAxisRaiseHeight = getJsonFloat(data, "elbow_yaxis_raise_height");
            ctrllerArmModelAttribute.mElbowZAxisRaiseDepth = getJsonFloat(data, "elbow_zaxis_raise_depth");

            Log.i(TAG, "setCtrllerArmModelAttribute() head_to_elbow_offset.x       = " + ctrllerArmModelAttribute.mHeadToElbowOffsetX + " head_to_elbow_offset.y       = " + ctrllerArmModelAttribute.mHeadToElbowOffsetY + " head_to_elbow_offset.z       = " + ctrllerArmModelAttribute.mHeadToElbowOffsetZ +
            " elbow_to_wrist_offset.x      = " + ctrllerArmModelAttribute.mElbowToWristOffsetX + " elbow_to_wrist_offset.y      = " + ctrllerArmModelAttribute.mElbowToWristOffsetY + " elbow_to_wrist_offset.z      = " + ctrllerArmModelAttribute.mElbowToWristOffsetZ +
            " wrist_to_controller_offset.x = " + ctrllerArmModelAttribute.mWristToControllerOffsetX + " wrist_to_controller_offset.y = " + ctrllerArmModelAttribute.mWristToControllerOffsetY + " wrist_to_controller_offset.z = " + ctrllerArmModelAttribute.mWristToControllerOffsetZ +
            " elbow_pitch_angle_offset.x   = " + ctrllerArmModelAttribute.mElbowPitchAngleOffsetX + " elbow_pitch_angle_offset.y   = " + ctrllerArmModelAttribute.mElbowPitchAngleOffsetY + " elbow_pitch_angle_offset.z   = " + ctrllerArmModelAttribute.mElbowPitchAngleOffsetZ +
            " elbow_pitch_angle_min        = " + ctrllerArmModelAttribute.mElbowPitchAngleMin + " elbow_pitch_angle_max        = " + ctrllerArmModelAttribute.mElbowPitchAngleMax +
            " elbow_yaxis_raise_height     = " + ctrllerArmModelAttribute.mElbowYAxisRaiseHeight + " elbow_zaxis_raise_depth      = " + ctrllerArmModelAttribute.mElbowZAxisRaiseDepth);
            // Both native setters receive the same object, with no values changed between the
            // calls.
            VRPlatform.nativeSetArmModel(ctrllerArmModelAttribute);
            VRPlatform.nativeSetControllerArmModeAttributeClass(ctrllerArmModelAttribute);
        } catch (JSONException e) {
            Log.e(TAG, "setCtrllerArmModelAttribute() e = " + e);
        }
    }

    /**
     * OEM-binder variant of the overlay read: it sends its own OverlayAttribute and leaves
     * mOverlayAttribute untouched, so getOverlayAttribute doesn't reflect it.
     */
    private void setOverlayAttribute(IVRConfigService oemService) {
        try {
            String overlayPropertyJSON = oemService.getConfigValue("overlay_property");
            if (overlayPropertyJSON != null && !overlayPropertyJSON.isEmpty()) {
                // The org.json getString calls below turn a nested object into its text, which is
                // then parsed again; a missing gaze, loading or block_bg key throws and nothing is
                // sent, while an empty-string value only logs and leaves that part at 0.
                JSONObject jsonObject = new JSONObject(overlayPropertyJSON);
                OverlayAttribute overlayAttribute = new OverlayAttribute();

                // get gaze attribute
                String overlayGazeJSON = jsonObject.getString("gaze");
                if(!overlayGazeJSON.isEmpty()){
                   JSONObject gazeObject = new JSONObject(overlayGazeJSON);

                    //get gaze enable
                    overlayAttribute.mEnableGaze = getJsonInt(gazeObject, "enable");
                }else{
                    Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
                }

                // get loading attribute
                String overlayLoadingJSON = jsonObject.getString("loading");
                if(!overlayLoadingJSON.isEmpty()){
                   JSONObject loadingObject = new JSONObject(overlayLoadingJSON);
                    //get loading enable info
                    overlayAttribute.mEnableLoading = getJsonInt(loadingObject, "enable");
                }else{
                    Log.i(TAG, "setOverlayAttribute() cannot find loading node");
                }

                // get blockBG attribute
                String overlayBlockBgJSON = jsonObject.getString("block_bg");
                if(!overlayBlockBgJSON.isEmpty()){
                    JSONObject blockBgObject = new JSONObject(overlayBlockBgJSON);

                    // get blockBG enable, color
                    overlayAttribute.mEnableBlockBG = getJsonInt(blockBgObject, "enable");
                    String blockBbColor = getJsonString(blockBgObject, "color");
                    Log.i(TAG, "setOverlayAttribute() blockBbColor = " + blockBbColor);
                    // Only R, G and B are taken; with "#20406080" the 80 alpha pair is read by
                    // neither variant.
                    if(!blockBbColor.isEmpty() && isColorFormat(blockBbColor)){
                        overlayAttribute.mBlockBGColorR = (float) Integer.valueOf(blockBbColor.substring(1, 3), 16).intValue() / 255.0f;
                        overlayAttribute.mBlockBGColorG = (float) Integer.valueOf(blockBbColor.substring(3, 5), 16).intValue() / 255.0f;
                        overlayAttribute.mBlockBGColorB = (float) Integer.valueOf(blockBbColor.substring(5, 7), 16).intValue() / 255.0f;
                    }
                }else{
                    Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
                }

                Log.i(TAG, "setOverlayAttribute() mEnableGaze = " + overlayAttribute.mEnableGaze + " mEnableLoading = " + overlayAttribute.mEnableLoading + " mEnableBlockBG = " + overlayAttribute.mEnableBlockBG +
                " mBlockBGColorR = " + overlayAttribute.mBlockBGColorR + " mBlockBGColorG = " + overlayAttribute.mBlockBGColorG + " mBlockBGColorB = " + overlayAttribute.mBlockBGColorB);
                VRPlatform.nativeSetOverlayAttributeClass(overlayAttribute);
            }else{
                Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
            }
        } catch (Exception e){
            Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
        }
    }

    /**
     * Same parsing as the binder variant but reads through getConfigValue and stores the result in
     * mOverlayAttribute; returns true only after the native call, and every exception is caught
     * here despite the throws clause.
     */
    private boolean setOverlayAttribute() throws Exception {
        boolean result = false;
        try{
           String overlayPropertyJSON = getConfigValue("overlay_property");
           if (overlayPropertyJSON != null && !overlayPropertyJSON.isEmpty()) {
               JSONObject jsonObject = new JSONObject(overlayPropertyJSON);
               // get gaze attribute
               mOverlayAttribute = new OverlayAttribute();
               String overlayGazeJSON = jsonObject.getString("gaze");
               if(!overlayGazeJSON.isEmpty()){
                   JSONObject gazeObject = new JSONObject(overlayGazeJSON);
                   //get gaze enable
                   mOverlayAttribute.mEnableGaze = getJsonInt(gazeObject, "enable");
               }else{
                   Log.i(TAG, "setOverlayAttribute() cannot find gaze node");
               }

               // get loading attribute
               String overlayLoadingJSON = jsonObject.getString("loading");
               if(!overlayLoadingJSON.isEmpty()){
                   JSONObject loadingObject = new JSONObject(overlayLoadingJSON);
                   //get loading enable info
                   mOverlayAttribute.mEnableLoading = getJsonInt(loadingObject, "enable");
               }else{
                   Log.i(TAG, "setOverlayAttribute() cannot find loading node");
               }

               // get blockBG attribute
               String overlayBlockBgJSON = jsonObject.getString("block_bg");
               if(!overlayBlockBgJSON.isEmpty()){
                   JSONObject blockBgObject = new JSONObject(overlayBlockBgJSON);

                   // get blockBG enable, color
                   mOverlayAttribute.mEnableBlockBG = getJsonInt(blockBgObject, "enable");
                   String blockBbColor = getJsonString(blockBgObject, "color");
                   Log.i(TAG, "setOverlayAttribute() blockBbColor = " + blockBbColor);
                   if(!blockBbColor.isEmpty() && isColorFormat(blockBbColor)){
                       mOverlayAttribute.mBlockBGColorR = (float) Integer.valueOf(blockBbColor.substring(1, 3), 16).intValue() / 255.0f;
                       mOverlayAttribute.mBlockBGColorG = (float) Integer.valueOf(blockBbColor.substring(3, 5), 16).intValue() / 255.0f;
                       mOverlayAttribute.mBlockBGColorB = (float) Integer.valueOf(blockBbColor.substring(5, 7), 16).intValue() / 255.0f;
                   }
               }else{
                   Log.i(TAG, "setOverlayAttribute() cannot find block_bg node");
               }

               Log.i(TAG, "setOverlayAttribute() mEnableGaze = " + mOverlayAttribute.mEnableGaze + " mEnableLoading = " + mOverlayAttribute.mEnableLoading + " mEnableBlockBG = " + mOverlayAttribute.mEnableBlockBG +
               " mBlockBGColorR = " + mOverlayAttribute.mBlockBGColorR + " mBlockBGColorG = " + mOverlayAttribute.mBlockBGColorG + " mBlockBGColorB = " + mOverlayAttribute.mBlockBGColorB);
               VRPlatform.nativeSetOverlayAttributeClass(mOverlayAttribute);
               result = true;
           }else{
               Log.i(TAG, "setOverlayAttribute() cannot find overlay_property node");
           }
        } catch (Exception e){
           Log.e(TAG, "setOverlayAttribute() overlay_property e = " + e);
       }

        return result;
    }

    /**
     * Returns null until setOverlayAttribute has succeeded through getConfigValue.
     */
    public OverlayAttribute getOverlayAttribute() {
        return mOverlayAttribute;
    }

    // re-apply the controller attributes when the config changes
    @Override
    public void onConfigChanged(Bundle bundle) {
        Log.d(TAG, "onConfigChanged() overrided");
        super.onConfigChanged(bundle);
        // Only the getConfigValue path is rerun and its result is ignored, so a config change does
        // not reach the OEM fallback or the overlay properties.
        setOverlayControllerAttribute();
    }

    /**
     * Reads controller position, battery indicator and controller_property through getConfigValue;
     * returns true if either the position or controller_property was applied, while the battery
     * step never affects the result.
     */
    private boolean setOverlayControllerAttribute() {
        boolean isServerValid = false;
        int showBatteryValue = 0;
        try {
            // set overlay controller attribute
            // get position
            String position = getConfigValue("overlayControllerPosition");
            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);
            if (null != position && !position.isEmpty()) {
                // Each number needs a decimal point with digits after it: "0.2,-0.5,0.1" gives x
                // 0.2, y -0.5, z 0.1, while "1,2,3" or values separated by ", " with a space don't
                // match and no translation is sent.
                Pattern pn = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher matcher = pn.matcher(position);
                // find allows text around the match, so "[0.2,-0.5,0.1]" still yields the three
                // numbers.
                boolean matchFound = matcher.find();
                if (matchFound) {
                    try {
                        MatchResult result = matcher.toMatchResult();
                        //set translation (x, y, z)
                        float x = Float.parseFloat(result.group(1));
                        float y = Float.parseFloat(result.group(2));
                        float z = Float.parseFloat(result.group(3));
                        Log.i(TAG, "setOverlayControllerAttribute() x = " + x + " y = " + y + " z = " + z);
                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                        isServerValid = true;
                    } catch (Exception e) {
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }

        try {
            // Get battery power indicator
            String batteryIndicatorJSON = getConfigValue("battery_indicator");
            // A missing, empty or show-less battery_indicator still sends the policy, with value
            // 0; a non-integer "show" throws and skips the call.
            if(batteryIndicatorJSON != null && !batteryIndicatorJSON.isEmpty()){
               JSONObject jsonObject = new JSONObject(batteryIndicatorJSON);
               // get show
               if(jsonObject.has("show")){
                   //get show enable
                   showBatteryValue = jsonObject.getInt("show");
                   Log.i(TAG, "[BatteryLevel] battery_indicator show = " + showBatteryValue);
               }else{
                   Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
               }
           }
           else{
               if(batteryIndicatorJSON == null){
                   Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
               }
               else{
                   Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
               }
           }
            VRPlatform.nativeSetBatteryShowHidePolicy(showBatteryValue);
        } catch (Exception e) {
           Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
        }

        try {
            String controllerPropertyJSON = getConfigValue("controller_property");
            if (controllerPropertyJSON != null && !controllerPropertyJSON.isEmpty()) {
                JSONObject jsonObject = new JSONObject(controllerPropertyJSON);
                // get beam attribute
                String beamJSON = jsonObject.getString("beam");
                if(!beamJSON.isEmpty()){
                    setBeamAttribute(new JSONObject(beamJSON));
                }else{
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
                }

                // get point(pointer) attribute
                String pointerJSON = jsonObject.getString("pointer");
                if(!pointerJSON.isEmpty()){
                    setPointAttribute(new JSONObject(pointerJSON));
                }else{
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
                }

                // get arm model attribute
                String armJSON = jsonObject.getString("arm");
                if(!armJSON.isEmpty()){
                   setCtrllerArmModelAttribute(new JSONObject(armJSON));
                }else{
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
                }
                // True is reached only if the beam, pointer and arm keys were all present, even
                // when a nested setter logged its own failure.
                isServerValid = true;
            }else{
                Log.i(TAG, "setOverlayControllerAttribute() cannot find controller_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
        return isServerValid;
    }

    /**
     * OEM-binder variant of the controller read with the same three steps, returning nothing; its
     * position and controller_property values come from oemService.
     */
    private void setOverlayControllerAttribute(IVRConfigService oemService) {
        int showBatteryValue = 0;
        try {
            // set overlay controller attribute
            // get position
            String position = oemService.getConfigValue("overlayControllerPosition");
            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);
            if (null != position && !position.isEmpty()) {
                Pattern pn = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher matcher = pn.matcher(position);
                boolean matchFound = matcher.find();
                if (matchFound) {
                    try {
                        MatchResult result = matcher.toMatchResult();
                        //set translation (x, y, z)
                        float x = Float.parseFloat(result.group(1));
                        float y = Float.parseFloat(result.group(2));
                        float z = Float.parseFloat(result.group(3));
                        Log.i(TAG, "setOverlayControllerAttribute() x = " + x + " y = " + y + " z = " + z);
                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                    } catch (Exception e) {
                        Log.i(TAG, "setOverlayControllerAttribute() e = " + e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }

        try {
            // Get battery power indicator
            String batteryIndicatorJSON = getConfigValue("battery_indicator");
            if(batteryIndicatorJSON != null && !batteryIndicatorJSON.isEmpty()){
               JSONObject jsonObject = new JSONObject(batteryIndicatorJSON);
               // get show
               if(jsonObject.has("show")){
                   //get show enable
                   showBatteryValue = jsonObject.getInt("show");
                   Log.i(TAG, "[BatteryLevel] battery_indicator show = " + showBatteryValue);
               }else{
                   Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
               }
           }
           else{
               if(batteryIndicatorJSON == null){
                   Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
               }
               else{
                   Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
               }
           }
            VRPlatform.nativeSetBatteryShowHidePolicy(showBatteryValue);
        } catch (Exception e) {
           Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
        }

        try {
            String controllerPropertyJSON = oemService.getConfigValue("controller_property");
            if (controllerPropertyJSON != null && !controllerPropertyJSON.isEmpty()) {
                JSONObject jsonObject = new JSONObject(controllerPropertyJSON);
                // get beam attribute
                String beamJSON = jsonObject.getString("beam");
                if(!beamJSON.isEmpty()){
                    setBeamAttribute(new JSONObject(beamJSON));
                }else{
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find beam node");
                }

                // get point(pointer) attribute
                String pointerJSON = jsonObject.getString("pointer");
                if(!pointerJSON.isEmpty()){
                    setPointAttribute(new JSONObject(pointerJSON));
                }else{
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find pointer node");
                }

                // get arm model attribute
                String armJSON = jsonObject.getString("arm");
                if(!armJSON.isEmpty()){
                   setCtrllerArmModelAttribute(new JSONObject(armJSON));
                }else{
                    Log.i(TAG, "setOverlayControllerAttribute() cannot find arm node");
                }
            }else{
                Log.i(TAG, "setOverlayControllerAttribute() cannot find controller_property node");
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() controller_property e = " + e);
        }
    }

    /**
     * Builds a PerformanceConfigAttribute from performance_property, taken from getConfigValue or
     * else the OEM binder, and sends it only when that JSON parsed; otherwise no native call is
     * made.
     */
    private void setPerformanceAttribute() {
        boolean is_vr_perf_set = false;
        //read performance settings from VRConfig or OEMService
        PerformanceConfigAttribute performance_config = new PerformanceConfigAttribute();
        try {
            String propertyJSON = getConfigValue("performance_property");
            if (propertyJSON == null || propertyJSON.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service.");
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    propertyJSON = oemService.getConfigValue("performance_property");
                }
                else {
                    Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service failed.");
                }
            }
            // A null value after both sources throws here and lands in the outer catch, so nothing
            // is sent in that case too.
            if (!propertyJSON.isEmpty()) {
                JSONObject jsonObject = new JSONObject(propertyJSON);
                // "policy" is required: a missing key throws and skips the whole send. For
                // example, policy -1, an empty render mask, warp mask "30" and no
                // disable_adaptive_quality give policy 1, render mask "f0", warp mask "30" and
                // adaptive quality disabled.
                int policy = jsonObject.getInt("policy");
                if(policy != -1) {
                    performance_config.policy = policy;
                }
                String render_mask = jsonObject.getString("render_cpu_affinity_mask");
                if(!render_mask.isEmpty()) {
                    performance_config.render_cpu_affinity_mask = render_mask;
                }
                String warp_mask = jsonObject.getString("warp_cpu_affinity_mask");
                if(!warp_mask.isEmpty()) {
                    performance_config.warp_cpu_affinity_mask = warp_mask;
                }
                // When the JSON exists, an absent or non-boolean disable_adaptive_quality means
                // true, the opposite of the field's own default.
                try {
                    performance_config.disable_adaptive_quality = jsonObject.getBoolean("disable_adaptive_quality");
                }
                catch (Exception e) {
                    Log.e(TAG, "[VRPerformanceJAVA] Read disable_adaptive_quality fail: " + e);
                    performance_config.disable_adaptive_quality = true; // disable adaptive quality by default
                }
                is_vr_perf_set = true;
            }
            else {
                Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() cannot find performance_property node.");
            }
        } catch (Exception e) {
            Log.e(TAG, "[VRPerformanceJAVA] setPerformanceAttribute() fail: " + e);
        }

        if (!is_vr_perf_set) {
            Log.e(TAG, "[VRPerformanceJAVA] Read performance settings from OEM-Service fail, use default performance setting.");
        }
        else {
            Log.d(TAG, "[VRPerformanceJAVA] Set performance_property: " +
                       "policy=" + performance_config.policy +
                       ", render_mask=" + performance_config.render_cpu_affinity_mask +
                       ", warp_mask=" + performance_config.warp_cpu_affinity_mask +
                       ", disable_adaptive_quality=" + performance_config.disable_adaptive_quality);

            VRPlatform.nativeSetPerformanceAttribute(performance_config);
        }
    }

    /**
     * Reads adaptiveQuality_property through getConfigValue only, with no OEM-binder fallback; a
     * null value throws on isEmpty and, like any missing key, is logged without a native call.
     */
    private void setAdaptiveQuailtyAttribute() {
        AdaptiveQualityAttribute adaptiveQualitAttribute = new AdaptiveQualityAttribute();
        boolean status = false;
        try{
           String adaptiveQualityJSON = getConfigValue("adaptiveQuality_property");
           if (!adaptiveQualityJSON.isEmpty()) {
               JSONObject jsonObject = new JSONObject(adaptiveQualityJSON); //has all
               Log.d(TAG, "[VRPerformance] setAdaptiveQualityAttribute: " + jsonObject);
               adaptiveQualitAttribute.mCpuUsageUpgradeToLv3 = jsonObject.getInt("cpuUsageToLv3");
               adaptiveQualitAttribute.mCpuUsageDegradeToLv2 = jsonObject.getInt("cpuUsageToLv2");
               adaptiveQualitAttribute.mCpuUsageDegradeToLv1 = jsonObject.getInt("cpuUsageToLv1");
               adaptiveQualitAttribute.mGpuUsageUpgradeToLv3 = jsonObject.getInt("gpuUsageToLv3");
               adaptiveQualitAttribute.mGpuUsageDegradeToLv2 = jsonObject.getInt("gpuUsageToLv2");
               adaptiveQualitAttribute.mGpuUsageDegradeToLv1 = jsonObject.getInt("gpuUsageToLv1");
               adaptiveQualitAttribute.mFpsToUpgradeQuality = jsonObject.getInt("fpsToUpgradeQuality");
               adaptiveQualitAttribute.mFpsToDegradeQuality = jsonObject.getInt("fpsToDegradeQuality");
               adaptiveQualitAttribute.mFpsToFoveationHigh = jsonObject.getInt("fpsToFoveationHigh");
               adaptiveQualitAttribute.mFpsToFoveationMed = jsonObject.getInt("fpsToFoveationMed");
               adaptiveQualitAttribute.mFpsToFoveationLow = jsonObject.getInt("fpsToFoveationLow");
               adaptiveQualitAttribute.mCpuUsageHeavy = jsonObject.getInt("cpuUsageHeavy");
               adaptiveQualitAttribute.mGpuUsageHeavy = jsonObject.getInt("gpuUsageHeavy");
               adaptiveQualitAttribute.mCheckPerformanceLevelInterval = jsonObject.getInt("checkPerformanceLevelInterval");
               adaptiveQualitAttribute.mCheckRenderingQualityFrequency = jsonObject.getInt("checkRenderingQualityFrequency");
               adaptiveQualitAttribute.mKeepOnMaxLevelTimeSec = jsonObject.getInt("keepOnMaxLevelTimeSec");
               adaptiveQualitAttribute.mMovingAverageSize = jsonObject.getInt("movingAverageSize");

               status = true;
           } else{
               Log.w(TAG, "[VRPerformanceJAVA] setAdaptiveQualityAttribute() can't find AdaptiveQuality data." );
           }
        } catch (Exception e){
           Log.w(TAG, "[VRPerformanceJAVA] setAdaptiveQualityAttribute() fail: " + e);
        }
        if (!status) {
            Log.w(TAG, "[VRPerformanceJAVA] Read AdaptiveQualityAttribute from OEM-Service fail, use default AQ setting.");
        }else{
            VRPlatform.nativeSetAdaptiveQualityAttribute(adaptiveQualitAttribute);
            Log.i(TAG, "[VRPerformanceJAVA] Read AdaptiveQualityAttribute done.");
        }
    }

    /**
     * Picks neck-model offsets by platform type: SVR and WVR each read their own two keys, any
     * other type sends 0.0 and 0.0, and a missing key for the active type sends nothing.
     */
    private void setSetNeckModelOffset() {
        float vertical_offset = 0.0f;
        float horizontal_offset = 0.0f;
        try{
            String propertyJSON = getConfigValue("neckmodel_property");
            if (propertyJSON != null && !propertyJSON.isEmpty()) {
                JSONObject jsonObject = new JSONObject(propertyJSON);

                if(VRPlatform.getPlatformType().equals("SVR")) {
                    vertical_offset = (float)jsonObject.getDouble("svr_vertical_offset");
                    horizontal_offset = (float)jsonObject.getDouble("svr_horizontal_offset");
                }
                else if (VRPlatform.getPlatformType().equals("WVR")) {
                    vertical_offset = (float)jsonObject.getDouble("wvr_vertical_offset");
                    horizontal_offset = (float)jsonObject.getDouble("wvr_horizontal_offset");
                }
                // This is the static native method declared in this class, not a VRPlatform call.
                nativeSetNeckModelOffset(vertical_offset, horizontal_offset);
            } else{
                Log.e(TAG, "[SetNeckModelOffsetJAVA] No neckmodel_property node found." );
            }
        } catch (Exception e){
            Log.e(TAG, "[SetNeckModelOffsetJAVA] Exception fail: " + e +
                  ", Suggest updating your OEM-Service to the latest version.");
        }
        return;
    }

    /**
     * Reads pass-through settings through mDecorator.getConfigData rather than getConfigValue, and
     * returns quietly when the value is null or empty.
     */
    private void setPassThroughParameter() {
        if (null == mDecorator) {
            Log.w(TAG, "setPassThroughParameter() failed due the services version too old.");
            return;
        }
        String passthrough_parameter_string = mDecorator.getConfigData("passthrough_overlay_property");
        if (null == passthrough_parameter_string || passthrough_parameter_string.isEmpty()) {
            return;
        }

        try {
            // The parsed parameter is kept in mVRPassThroughParameter as well as sent; a
            // constructor or native failure is only logged.
            mVRPassThroughParameter = new VRPassThroughParameter(passthrough_parameter_string);
            VRPlatform.nativeSetPassThroughAttribute(mVRPassThroughParameter);

            Log.d(TAG, "setPassThroughParameter() mVRPassThroughParameter = " + mVRPassThroughParameter);
        } catch (Exception e) {
            Log.e(TAG, "setPassThroughParameter() e =" + e);
        }
    }

    /**
     * Sends a stencil mesh configuration in every case except an exception: with no config from
     * either source, the defaults of StencilMeshConfigAttribute are sent.
     */
    private void setStencilMeshConfig() {
        try {
            String propertyJSON = getConfigValue("stencilmesh_config");
            if (propertyJSON == null || propertyJSON.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service.");
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    propertyJSON = oemService.getConfigValue("stencilmesh_config");
                }
                else {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service failed.");
                }
            }
            Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration: " + propertyJSON);

            StencilMeshConfigAttribute stencilmesh_config = new StencilMeshConfigAttribute();
            if (propertyJSON != null && !propertyJSON.isEmpty()) {
              JSONObject jsonObject = new JSONObject(propertyJSON);
              boolean enable_stencil_mesh = false;
              // A missing or non-boolean "enable" is logged and leaves the mesh disabled, while
              // the rest of the config is still read.
              try {
                enable_stencil_mesh = jsonObject.getBoolean("enable");
                Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: enable = " + enable_stencil_mesh);
              }
              catch (Exception e) {
                Log.w(TAG, "[VRStencilMeshJAVA] stencilmesh_config: can't find enable value!");
              }
              stencilmesh_config.enable = enable_stencil_mesh;

              // Both center and radius are required once the JSON exists, since a missing key
              // throws and skips the send; a first component of exactly -1 keeps the default
              // vector for that pair.
              float[] center = {-1.0f, -1.0f};
              center[0] =  getJsonFloatArray(jsonObject, "center", 0);
              center[1] =  getJsonFloatArray(jsonObject, "center", 1);
              if (center[0] != -1.0f) {
                Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: center = [" + center[0] + ", " + center[1] + "]");
                stencilmesh_config.center = center;
              }

              float[] radius = {-1.0f, -1.0f};
              radius[0] = getJsonFloatArray(jsonObject, "radius", 0);
              radius[1] = getJsonFloatArray(jsonObject, "radius", 1);
              if (radius[0] != -1.0f) {
                Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: radius = [" + radius[0] + ", " + radius[1] + "]");
                stencilmesh_config.radius = radius;
              }
            }
            else {
                Log.d(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() cannot find stencilmesh_config node.");
            }

            VRPlatform.nativeSetStencilMeshConfig(stencilmesh_config);

        } catch (Exception e) {
            Log.e(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() fail: " + e);
        }
    }

    /**
     * Reads watchdog_config from getConfigValue, else from the OEM binder, and sends it only when
     * all six keys are integers; a missing config just logs and returns.
     */
    private void setWatchDogConfig() {
        try {
            String theJsonString = getConfigValue("watchdog_config");
            Log.i(TAG, "setWatchdogConfig(): jsonStr = " + theJsonString);

            if(null == theJsonString || theJsonString.isEmpty()) {
                if(mServiceConnected && mService != null) {
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    theJsonString = oemService.getConfigValue("watchdog_config");
                }
            }

            if(null == theJsonString || theJsonString.isEmpty()) {
                Log.i(TAG, "setWatchdogConfig(): watchdog_config not found");
                return;
            }

            JSONObject jsonObject = new JSONObject(theJsonString);

            WatchDogConfig watchDogConfig = new WatchDogConfig();
            watchDogConfig.mDefaultTimeoutMs = jsonObject.getInt("default_timeout_ms");
            watchDogConfig.mDefaultWarningMs = jsonObject.getInt("default_warning_ms");
            watchDogConfig.mSubmitTimeoutMs = jsonObject.getInt("submit_timeout_ms");
            watchDogConfig.mSubmitWarningMs = jsonObject.getInt("submit_warning_ms");
            watchDogConfig.mUnityTimeoutMs = jsonObject.getInt("unity_timeout_ms");
            watchDogConfig.mUnityWarningMs = jsonObject.getInt("unity_warning_ms");

            VRPlatform.nativeSetWatchDogConfig(watchDogConfig);
        } catch (Exception e) {
          Log.e(TAG, "setWatchdogConfig(): " + e);
        }
    }

    /**
     * Reads foveation_setting from either source and sends it only when at least one parameter set
     * is complete; all values use opt getters, so absent ones read as 0 or 0.0 instead of
     * throwing.
     */
    private void setFoveationConfig() {
        try {
            String theJsonString = getConfigValue("foveation_setting");
            Log.i(TAG, "setFoveationConfig(): jsonStr = " + theJsonString);

            if(null == theJsonString || theJsonString.isEmpty()) {
                if(mServiceConnected && mService != null) {
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    theJsonString = oemService.getConfigValue("foveation_setting");
                }
            }

            if(null == theJsonString || theJsonString.isEmpty()) {
                Log.i(TAG, "setFoveationConfig(): foveation_setting not found");
                return;
            }

            JSONObject jsonObject = new JSONObject(theJsonString);
            FoveationConfig foveationConfig = new FoveationConfig();

            // isNull is true for both an absent key and a JSON null, so any one of the six
            // first-set keys missing marks the whole set absent.
            foveationConfig.is1stConfigPresent = true;
            if(jsonObject.isNull("foveation_focalX") || jsonObject.isNull("foveation_focalY") ||
               jsonObject.isNull("foveation_gainX") || jsonObject.isNull("foveation_gainY") ||
               jsonObject.isNull("foveation_area") || jsonObject.isNull("foveation_minimum")) {
                Log.i(TAG, "setFoveationConfig(): v1 don't exist");
                foveationConfig.is1stConfigPresent = false;
            }
            foveationConfig.focalX = jsonObject.optDouble("foveation_focalX", 0.0);
            foveationConfig.focalY = jsonObject.optDouble("foveation_focalY", 0.0);
            foveationConfig.gainX = jsonObject.optDouble("foveation_gainX", 0.0);
            foveationConfig.gainY = jsonObject.optDouble("foveation_gainY", 0.0);
            foveationConfig.area = jsonObject.optDouble("foveation_area", 0.0);
            foveationConfig.minimum = jsonObject.optDouble("foveation_minimum", 0.0);

            // For example, JSON with only the eight per-eye keys gives is1stConfigPresent false
            // and is2ndConfigPresent true, with focal, gain, area and minimum at 0.0; the config
            // is still sent.
            foveationConfig.is2ndConfigPresent = true;
            if(jsonObject.isNull("foveation_leftFocalX") || jsonObject.isNull("foveation_leftFocalY") ||
               jsonObject.isNull("foveation_leftFovealFov") || jsonObject.isNull("foveation_leftPeriQuality") ||
               jsonObject.isNull("foveation_rightFocalX") || jsonObject.isNull("foveation_rightFocalY") ||
               jsonObject.isNull("foveation_rightFovealFov") || jsonObject.isNull("foveation_rightPeriQuality")) {
                Log.i(TAG, "setFoveationConfig(): v2 don't exist");
                foveationConfig.is2ndConfigPresent = false;
            }
            foveationConfig.leftFocalX = jsonObject.optDouble("foveation_leftFocalX", 0.0);
            foveationConfig.leftFocalY = jsonObject.optDouble("foveation_leftFocalY", 0.0);
            foveationConfig.leftFovealFov = jsonObject.optDouble("foveation_leftFovealFov", 0.0);
            foveationConfig.leftPeriQuality = jsonObject.optInt("foveation_leftPeriQuality", 0);
            foveationConfig.rightFocalX = jsonObject.optDouble("foveation_rightFocalX", 0.0);
            foveationConfig.rightFocalY = jsonObject.optDouble("foveation_rightFocalY", 0.0);
            foveationConfig.rightFovealFov = jsonObject.optDouble("foveation_rightFovealFov", 0.0);
            foveationConfig.rightPeriQuality = jsonObject.optInt("foveation_rightPeriQuality", 0);

            // Foveation_AutoOnOff defaults to true when absent or not a boolean.
            foveationConfig.defaultOnOff = jsonObject.optBoolean("foveation_AutoOnOff", true);

            if(foveationConfig.is1stConfigPresent || foveationConfig.is2ndConfigPresent) {
                VRPlatform.nativeSetFoveationConfig(foveationConfig);
            }
        } catch (Exception e) {
            Log.e(TAG, "setFoveationConfig(): " + e);
        }
    }

    /**
     * Sends the boundary blur flag, reading boundary_blur from getConfigValue or else the OEM
     * binder; the flag stays true when no config is found or "enable" can't be read as a boolean.
     */
    private void setBoundaryBlurConfig() {
        try {
            String propertyJSON = getConfigValue("boundary_blur");

            if (propertyJSON == null || propertyJSON.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration from OEM-Service.");
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    propertyJSON = oemService.getConfigValue("boundary_blur");
                }
                else {
                    Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration from OEM-Service failed.");
                }
            }
            Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration: " + propertyJSON);

            boolean bEnableBoundary = true;
            if (propertyJSON != null && !propertyJSON.isEmpty()) {
                JSONObject jsonObject = new JSONObject(propertyJSON);
                try {
                    bEnableBoundary = jsonObject.getBoolean("enable");
                    Log.d(TAG, "[VRBoundaryBlurJAVA] boundary_blur: enable = " + bEnableBoundary);
                }
                catch (Exception e) {
                    Log.w(TAG, "[VRBoundaryBlurJAVA] boundary_blur: can't find boundary blur flag!");
                }
            }
            else {
                Log.d(TAG, "[VRBoundaryBlurJAVA] setBoundaryBlurConfig() cannot find boundary_blur node.");
            }

            VRPlatform.nativeSetBoundaryBlurConfig(bEnableBoundary);

        } catch (Exception e) {
            Log.e(TAG, "setBoundaryBlurConfig(): " + e);
        }
    }

    /**
     * Runs on the handler thread: applies the virtual wall when an update is pending, first from
     * getConfigValue and then from the OEM binder, and then sets the recording indicator on every
     * run that passes the flag check.
     */
    private Runnable mUpdateVirtualWall = new Runnable() {
        @Override
        public void run() {
            // A run posted from onServiceConnected before triggerClientReady, or after a
            // successful update, returns here without touching the recording indicator.
            if(!virtualWallNeedUpdate) {
                Log.d(TAG, "Don't need to set virtual wall property.");
                return;
            }

            boolean isServerValid = false;

            try {
                Bitmap tileImage;
                Bitmap cameraImage;
                float scaledTile;
                float scaledCamera;
                float extendHeight;

                // Images that fail to decode come back as null and don't stop the call; only an
                // exception, such as Float.valueOf on a missing or non-numeric scale, sends
                // control to the OEM fallback.
                tileImage = StringToBitMap(getConfigValue("virtualWallTileImage"));
                cameraImage = StringToBitMap(getConfigValue("virtualWallCameraImage"));
                scaledTile = Float.valueOf(getConfigValue("scaledTile"));
                scaledCamera = Float.valueOf(getConfigValue("scaledCamera"));
                extendHeight = Float.valueOf(getConfigValue("extendHeight"));

                VRPlatform.nativeCustomizeChaperone(mContextId, tileImage, cameraImage, scaledTile, scaledCamera, extendHeight);
                isServerValid = true;
                Log.d(TAG, "Set virtualWall property done.");
            } catch (Exception e) {
                Log.e(TAG, "Set virtualWall property error : " + e);
            }

            // The binder fallback is tried only when the first attempt threw and the service is
            // connected; if it is not connected yet, the flag stays set for the run posted by
            // onServiceConnected.
            if (mServiceConnected && mService != null && isServerValid == false) {
                try {
                    IVRConfigService oemService = IVRConfigService.Stub.asInterface(mService);
                    Bitmap tileImage = oemService.getVirtualWallTileImage();
                    Bitmap cameraImage = oemService.getVirtualWallCameraImage();
                    float scaledTile = oemService.getVirtualWallScaledTile();
                    float scaledCamera = oemService.getVirtualWallScaledCamera();
                    float extendHeight = oemService.getVirtualWallExtendHeight();
                    VRPlatform.nativeCustomizeChaperone(mContextId, tileImage, cameraImage, scaledTile, scaledCamera, extendHeight);
                    isServerValid = true;
                    Log.d(TAG, "Set virtualWall property done.");
                } catch (RemoteException e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                } catch (Exception e){
                    Log.e(TAG, "Set virtualWall property error : " + e);
                }
            }

            // Clearing the flag only on success lets a later run retry; after a success, posts
            // skip the wall update until triggerClientReady sets the flag again.
            if (isServerValid) {
                virtualWallNeedUpdate = false;
            }

            //for recording indicator mask setting
            try {
                Bitmap recordOverlayMask = StringToBitMap(getConfigValue("screen_recording_indicator_image"));
                float[] recordOverlayMaskPos = {0.0f, 0.0f, 0.0f};
                String jsonObjectStr = getConfigValue("screen_recording_indicator");
                if (jsonObjectStr != null && !jsonObjectStr.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(jsonObjectStr);
                    // Without a screen_recording_indicator value, the position stays (0, 0, 0); a
                    // value lacking a three-element "position" array throws and skips the call.
                    recordOverlayMaskPos = new float[]{getJsonFloatArray(jsonObject, "position", 0),
                            getJsonFloatArray(jsonObject, "position", 1),
                            getJsonFloatArray(jsonObject, "position", 2)};
                }
                // The indicator is sent only when its image decoded; an image that won't decode
                // just logs a failure.
                if (recordOverlayMask != null) {
                    VRPlatform.nativeRecordBitmap(mContextId, recordOverlayMask, recordOverlayMaskPos[0], recordOverlayMaskPos[1], recordOverlayMaskPos[2]);
                    Log.d(TAG, "Set record indicator property done.");
                } else{
                    Log.d(TAG, "Set record indicator property fail.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Set record indicator property error : " + e);
            }
        }
    };

    private static native void nativeSetNeckModelOffset(float vertical_offset, float horizontal_offset);
    /**
     * Decodes Base64 text into a Bitmap and returns null when decoding throws or BitmapFactory
     * can't read the bytes; callers must allow a null result.
     */
    private static Bitmap StringToBitMap(String data){
        Bitmap bitmap = null;

        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        return bitmap;
    }

    /**
     * Shared connection callback for bindService and unbindService; it fills and clears mService
     * and mServiceConnected, which every OEM fallback reads.
     */
    public ServiceConnection serviceConn = new ServiceConnection() {
    @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceConnected");
            // A null binder leaves mServiceConnected false, so all fallbacks stay off even though
            // the bind itself succeeded.
            if(service == null){
                Log.e(TAG, "onServiceConnected bind oem-service : [Error] IBinder service is null");
                return;
            }

            mService = service;
            mServiceConnected = true;

            // Posting here lets a virtual wall update that failed before the service connected
            // retry through the binder; if no update is pending, the task returns at its flag
            // check.
            mHandler.post(mUpdateVirtualWall);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceDisconnected");
            // Only the connection state is cleared; mServiceBound stays true, so onDestroy still
            // unbinds.
            mService = null;
            mServiceConnected = false;
    }
    };
}
