package com.htc.vr.sdk

/**
 * Event codes; each must stay distinct from the others.
 */
val Event_HandGesture_Abnormal = 31001
val Event_HandTracking_Abnormal = 31101
