/*
 * Converts VRCameraInfo to and from an Android Bundle, with nested LensInfo and CameraIntrinsic
 * objects carried as nested Bundles. Writing goes through BundleHelper.toBundle with a per-key
 * lambda that swaps the nested objects for Bundles. Reading builds a new instance and fills it by
 * reflection, matching each bundle key to a declared field of the same name.
 */
package com.htc.vr.ext

import android.os.Bundle
import com.htc.vr.VRCameraInfo
import com.htc.vr.core.BundleHelper

/**
 * The lambda returns the value stored for each key. For lensInfo it returns a List with one Bundle
 * per lens, and every other value passes through unchanged.
 */
fun VRCameraInfo.toBundle(): Bundle {
    return BundleHelper.toBundle(this) { key, value ->
        if (key == "lensInfo") {
            convertFromLensInfoList(lensInfo)
        } else {
            value
        }
    }
}

private fun convertFromLensInfoList(list: List<VRCameraInfo.LensInfo>): List<Bundle> {
    return list.map {
        convertFromLensInfo(it)
    }
}

private fun convertFromLensInfo(lensInfo: VRCameraInfo.LensInfo): Bundle {
    return BundleHelper.toBundle(lensInfo) { key, value ->
        if (key == "intrinsic") {
            // A null intrinsic stays null rather than becoming a Bundle.
            lensInfo.intrinsic?.let {
                BundleHelper.toBundle(it)
            }
        } else {
            value
        }
    }
}

fun VRCameraInfo.Companion.fromBundle(bundle: Bundle?): VRCameraInfo {
    if (bundle == null) {
        // A null bundle yields a default-constructed instance.
        return VRCameraInfo()
    }
    // Copy each bundle entry into the field of the same name; unknown keys are skipped.
    val clazz = VRCameraInfo::class.java
    return clazz.newInstance().apply {
        for (key in bundle.keySet()) {
            var value = bundle.get(key)
            try {
                val field = clazz.getDeclaredField(key)
                field.isAccessible = true
                if (key == "lensInfo") {
                    // Stored lens data is a List or Array of Bundles and must become LensInfo
                    // objects before the field is set. Only NoSuchFieldException is caught, so a
                    // value whose type does not match its field makes field.set throw out of this
                    // function.
                    value = convertToLensInfoList(value)
                }
                field.set(this, value)
            } catch (e: NoSuchFieldException) {
            }
        }
    }
}

private fun convertToLensInfoList(bundles: Any?): List<VRCameraInfo.LensInfo> {
    // Both a List and an Array of Bundles are accepted. Any other value, including null, throws,
    // and an element that is not a Bundle fails the cast.
    return when (bundles) {
        is List<*> -> {
            bundles.map {
                convertToLensInfo(it as Bundle)
            }
        }
        is Array<*> -> {
            bundles.map {
                convertToLensInfo(it as Bundle)
            }
        }
        else -> {
            throw RuntimeException("unsupported type: ${bundles}")
        }
    }
}

private fun convertToLensInfo(bundle: Bundle): VRCameraInfo.LensInfo {
    val clazz = VRCameraInfo.LensInfo::class.java
    return clazz.newInstance().apply {
        for (key in bundle.keySet()) {
            var value = bundle.get(key)
            try {
                val field = clazz.getDeclaredField(key)
                field.isAccessible = true
                if (key == "intrinsic") {
                    // The intrinsic entry must be a Bundle. Its keys are copied into a new
                    // CameraIntrinsic the same way, one declared field per key, skipping unknown
                    // keys.
                    val intrinsicBundle = value as Bundle
                    val intrinsicClazz = VRCameraInfo.CameraIntrinsic::class.java
                    value = intrinsicClazz.newInstance().apply {
                        for (intrinsicKey in intrinsicBundle.keySet()) {
                            val intrinsicValue = intrinsicBundle.get(intrinsicKey)
                            try {
                                val intrinsicField = intrinsicClazz.getDeclaredField(intrinsicKey)
                                intrinsicField.isAccessible = true
                                intrinsicField.set(this, intrinsicValue)
                            } catch (e: NoSuchFieldException) {
                            }
                        }
                    }
                }
                field.set(this, value)
            } catch (e: NoSuchFieldException) {
            }
        }
    }
}
