// Stand-in for the buffer Android maps for each ImageReader image (Robolectric shadow): Robolectric's images carry no planes, so each gets its own zeroed Y, U and V planes of the image's size.
package com.htc.vr.host;

import android.media.Image;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Image mImage;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws ClassNotFoundException {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false, mImage.getClass().getClassLoader());
        Object planes = Array.newInstance(planeClass, numPlanes);
        for (int p = 0; p < numPlanes; p++) {
            int width = p == 0 ? mImage.getWidth() : mImage.getWidth() / 2;
            int height = p == 0 ? mImage.getHeight() : mImage.getHeight() / 2;
            // Format and usage are ignored: each plane has pixel stride 1 and row stride its
            // width, unlike Android, where RGBA_8888 has pixel stride 4.
            Array.set(planes, p, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(mImage.getClass(), mImage), ClassParameter.from(int.class, width),
                    ClassParameter.from(int.class, 1), ClassParameter.from(ByteBuffer.class, ByteBuffer.allocate(width * height))));
        }
        return planes;
    }
}
