package com.htc.vr.ime.server;

import com.htc.vr.ime.server.IIMESCallbackApi1;
import com.htc.vr.ime.server.IMEParameter;

/** Version 1 of the IME service API: the keyboard, its state, pose, back shadow and size. */
interface IIMEServiceApi1 {
    int showKeyboard(in IMEParameter parameter);
    void hideKeyboard();
    int getState();
    void setPosition(in double[] pose, boolean localTransform);
    double[] getPosition();
    void setRotation(in double[] pose);
    double[] getRotation();
    void setBackShadow(int value);
    int getBackShadow();
    void setKeyboardSize(int width, int height);
    int[] getKeyboardSize();
    void addCallback(IIMESCallbackApi1 callback);
    void delCallback(IIMESCallbackApi1 callback);
}
