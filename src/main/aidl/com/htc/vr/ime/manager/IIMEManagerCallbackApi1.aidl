package com.htc.vr.ime.manager;

import com.htc.vr.ime.manager.IMEServiceItem;

/** Events of the IME manager, registered through IIMEManagerAPi1.addCallback. */
interface IIMEManagerCallbackApi1 {
    void onConnectedIME(in IMEServiceItem item);
    void onDisconnectedIME(in IMEServiceItem item);
    void onSwitchIME(in IMEServiceItem item);
    void onAddedIME(in IMEServiceItem[] itemlist);
    void onReplacedIME(in IMEServiceItem[] olditemlist, in IMEServiceItem[] newitemlist);
    void onRemovedIME(in IMEServiceItem[] itemlist);
    void onError(int errcode, String errmsg);
}
