/*
 * Parses a JSON string into pass-through settings for logging or use elsewhere. The settings are
 * an enable switch, a fade-in switch and a fade-in range made of begin and end positions and
 * alphas.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

import com.htc.vr.sdk.util.JsonUtil;

import org.json.JSONObject;

public class VRPassThroughParameter {
    private final static String TAG = "VRPassThroughParameter";
    /**
     * Set to false only after the string parses to a non-null object and every read succeeds. If
     * parsing yields null or a read throws, it stays true, and any fields assigned before the
     * failure keep their parsed values.
     */
    private boolean mIsDefault = true ;
    public boolean mEnable = false;        //pass through enable
    public boolean mFadeInEnable = false;    //pass through fade in enable
    public int mBeginPosition = 0;
    public int mEndPosition = 0;
    public float mBeginAlpha = 0.0f;
    public float mEndAlpha = 0.0f;

    public VRPassThroughParameter (String jsonParams) {
        try {
            JSONObject obj = JsonUtil.getJSONObjectFromString(jsonParams);
            if (obj!= null) {
                mEnable = JsonUtil.getJsonBoolean(obj, "enable", true);
                mFadeInEnable = JsonUtil.getJsonBoolean(obj, "enable_fadein_effect", true);
                // A missing "fadein" reads as an empty object, so the four fade values take their
                // defaults.
                JSONObject fadeInObj = obj.has("fadein") ? obj.getJSONObject("fadein") : new JSONObject();
                if ( fadeInObj != null ) {
                    mBeginPosition = JsonUtil.getJsonInt(fadeInObj, "beginPosition", 30);
                    mEndPosition = JsonUtil.getJsonInt(fadeInObj, "endPosition", 40);
                    mBeginAlpha = JsonUtil.getJsonFloat(fadeInObj, "beginAlpha", 0.0f);
                    mEndAlpha = JsonUtil.getJsonFloat(fadeInObj, "endAlpha", 1.0f);
                }
                mIsDefault = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "VRPassThroughParameter() e =" + e);
        }
    }

    public String toString () {
        return "{ mIsDefault = " +  mIsDefault + " mEnable = " + mEnable +
                " mFadeInEnable = " + mFadeInEnable + " mBeginPosition = " +
                mBeginPosition + " mEndPosition = " + mEndPosition +
                " mBeginAlpha = " + mBeginAlpha + " mEndAlpha = " +
                mEndAlpha;
    }

}
