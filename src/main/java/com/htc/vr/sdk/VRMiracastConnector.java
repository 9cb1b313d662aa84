package com.htc.vr.sdk;

import android.os.Bundle;
import android.util.Log;

import com.htc.vr.sdk.util.JsonUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the mirror-screen setting from the config once the VR environment is verified, and again
 * when a config change carries it, and hands it to every registered callback.
 */
public class VRMiracastConnector extends VRBaseServiceConnector {
    private static final String TAG = VRMiracastConnector.class.getSimpleName();
    private static final String CONFIG_KEY = "mirror_screen_setting";

    /**
     * workaround1 equal to 1 asks the activity to finish when a display is added or removed.
     */
    public static class MirrorScreenSetting {
        public int workaround1 = 0;
    }

    public interface Callback {
        void onGetMirrorScreenSettingFinish(MirrorScreenSetting setting);
    }

    private final List<Callback> mCallbacks = new ArrayList<>();
    private MirrorScreenSetting mSetting = null;

    public VRMiracastConnector(VRActivityDecorator decorator) {
        mDecorator = decorator;
    }

    /**
     * A callback registered after the setting was read gets it at once.
     */
    public void registerCallback(Callback callback) {
        if (callback == null) {
            return;
        }
        mCallbacks.add(callback);
        if (mSetting != null) {
            callback.onGetMirrorScreenSettingFinish(mSetting);
        }
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        updateSetting();
    }

    @Override
    public void onConfigChanged(Bundle bundle) {
        super.onConfigChanged(bundle);
        if (bundle != null && bundle.getString(CONFIG_KEY) != null) {
            updateSetting();
        }
    }

    @Override
    public void onDestroy() {
        mCallbacks.clear();
    }

    // A missing or unreadable value gives the defaults.
    private void updateSetting() {
        MirrorScreenSetting setting = new MirrorScreenSetting();
        JSONObject obj = JsonUtil.getJSONObjectFromString(getConfigValue(CONFIG_KEY));
        if (obj != null) {
            setting.workaround1 = JsonUtil.getJsonInt(obj, "workaround1", setting.workaround1);
        }
        mSetting = setting;
        Log.d(TAG, "mirror screen setting workaround1 = " + setting.workaround1);
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onGetMirrorScreenSettingFinish(setting);
        }
    }
}
