package com.htc.vr.ime.server;

/** Events of an IME service: submitted text with its request id, errors, end of input. */
interface IIMESCallbackApi1 {
    void onInputSubmit(int id, String content);
    void onServiceError(int error);
    void onFinishInput();
}
