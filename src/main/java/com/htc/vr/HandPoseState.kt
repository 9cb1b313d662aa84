/*
 * Sealed root for the pose states stored in Hand.pose; HandPinchState is one subtype.
 */
package com.htc.vr

sealed class HandPoseState
