package com.htc.vr.core;

interface IImmediateMessenger {
    void send(int code, in Bundle data);
}
