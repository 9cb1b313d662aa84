/*
 * Pairs a mutable, nullable position vector with a nullable rotation quaternion.
 */
package com.htc.vr.core

data class Pose(var position: Vec3f? = null, var quaternion: Quatf? = null)
