package com.htc.vr.component;

interface IVRDevProfile {
    Bundle load();
}
