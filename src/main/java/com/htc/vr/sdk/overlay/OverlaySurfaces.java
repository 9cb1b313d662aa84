/*
 * Manages, for each id, a pair of Android Surfaces whose frames are forwarded to native VR overlay
 * code. The constructor must run on a thread with a current EGL context; it starts a dedicated
 * handler thread and gives its handler that context and the current draw surface's config id. add,
 * remove, setSurfaceSize and quit send their GL and SurfaceTexture work to that handler through
 * runOnThreadSync, while the public methods synchronize on this object to guard the list. When a
 * producer draws into a Surface, the frame callback on the handler thread latches the image into
 * its external texture and passes the texture name, size, pose and timestamp to
 * VRPlatform.nativeSetOverlayEGLImage.
 */
package com.htc.vr.sdk.overlay;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.util.CustomizeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OverlaySurfaces {
    private static final String TAG = "OverlaySurfaces";
    private int mContextId;
    private CustomizeHandler mEglHandler;
    private List<OverlaySurface> mOverlaySurfaces = new ArrayList<>();

    /**
     * One overlay entry: two texture, SurfaceTexture and Surface triples that share one id, one
     * size and one pose.
     */
    class OverlaySurface {
        float[] mPose;
        Surface[] mSurface = new Surface[2];
        /**
         * Guards mPose and mTimestamp between setPose callers and the frame callback, so a frame
         * is never sent with the pose from one call and the timestamp from another.
         */
        final Object mSync = new Object();
        SurfaceTexture[] mSurfaceTexture = new SurfaceTexture[2];
        int[] mTextureName = new int[2];
        long mTimestamp;
        int mWidth;
        int mId;
        int mHeight;

        OverlaySurface(int id, int[] textureIds) {
            this.mId = id;
            this.mWidth = 0;
            this.mHeight = 0;
            for (int i = 0; i < 2; i++) {
                this.mTextureName[i] = textureIds[i];
                final int textureName = this.mTextureName[i];
                this.mSurfaceTexture[i] = new SurfaceTexture(textureName);
                // The listener is delivered through mEglHandler, so updateTexImage runs on the
                // handler thread, which is also where setSurfaceSize writes the size that is read
                // here.
                this.mSurfaceTexture[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        try {
                            synchronized (OverlaySurface.this.mSync) {
                                surfaceTexture.updateTexImage();
                                // Sends the texture that was just updated, identified by its own
                                // name, together with the latest pose; the pose is null until
                                // setPose has been called.
                                VRPlatform.nativeSetOverlayEGLImage(
                                        OverlaySurfaces.this.mContextId, id, textureName, OverlaySurface.this.mWidth,
                                        OverlaySurface.this.mHeight, OverlaySurface.this.mPose,
                                        OverlaySurface.this.mTimestamp);
                            }
                        } catch (Exception e) {
                            // Failures are only logged, so an exception does not propagate out of
                            // the callback onto the handler thread.
                            Log.w(OverlaySurfaces.TAG, "onFrameAvailable e = " + e);
                        }
                    }
                }, OverlaySurfaces.this.mEglHandler);
                this.mSurface[i] = new Surface(this.mSurfaceTexture[i]);
            }
        }

        void setPose(float[] pose, long sensorTimestamp) {
            synchronized (this.mSync) {
                if (this.mPose == null) {
                    this.mPose = new float[pose.length];
                }
                // Copies the array, so the caller may reuse its pose buffer after the call.
                this.mPose = Arrays.copyOf(pose, pose.length);
                this.mTimestamp = sensorTimestamp;
            }
        }

        /**
         * Deletes both GL textures and releases the SurfaceTextures and Surfaces; callers run it
         * through the EGL handler so that the GL calls happen on that thread.
         */
        void release() {
            for (int i = 0; i < 2; i++) {
                GLES30.glDeleteTextures(1, new int[]{this.mTextureName[i]}, 0);
                if (this.mSurfaceTexture[i] != null) {
                    this.mSurfaceTexture[i].detachFromGLContext();
                    this.mSurfaceTexture[i].release();
                }
                this.mSurfaceTexture[i] = null;
                if (this.mSurface[i] != null) {
                    this.mSurface[i].release();
                }
                this.mSurface[i] = null;
            }
        }
    }

    /**
     * Throws IllegalArgumentException when no EGL context is current on the calling thread.
     */
    public OverlaySurfaces(int contextId, int priority) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalArgumentException("EGL context is null");
        }
        int[] configId = new int[1];
        // The config id of the current draw surface is handed to the handler's
        // setConfigFromSurface for its own EGL setup.
        EGL14.eglQuerySurface(display, draw, EGL14.EGL_CONFIG_ID, configId, 0);
        this.mContextId = contextId;
        HandlerThread handlerThread = new HandlerThread("Overlay EGL Thread");
        handlerThread.start();
        this.mEglHandler = new CustomizeHandler(handlerThread.getLooper(), priority);
        this.mEglHandler.setConfigFromSurface(configId[0]);
        this.mEglHandler.shareEGLContext(context);
    }

    /**
     * Ends the object's use: the handler is quit and set to null, so no other method that uses it
     * may be called afterwards.
     */
    public synchronized void quit() {
        this.mEglHandler.runOnThreadSync(new Runnable() {
            public void run() {
                for (OverlaySurface surface : OverlaySurfaces.this.mOverlaySurfaces) {
                    surface.release();
                }
            }
        });
        this.mOverlaySurfaces.clear();
        this.mEglHandler.quit();
        this.mEglHandler = null;
    }

    /**
     * Linear scan; add does not reject duplicate ids, so callers can check here first.
     */
    public synchronized boolean containsId(int id) {
        boolean ret;
        ret = false;
        for (OverlaySurface overlaySurface : this.mOverlaySurfaces) {
            if (overlaySurface.mId == id) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Creates two external OES textures with linear filtering and edge clamping, then the
     * OverlaySurface that wraps them; both steps run on the handler thread, which glGenTextures
     * needs because it requires a current context there.
     */
    public synchronized void add(final int id) {
        this.mEglHandler.runOnThreadSync(new Runnable() {
            public void run() {
                int[] textureName = new int[2];

                int[] texId = new int[1];
                GLES30.glGenTextures(1, texId, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId[0]);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);

                int[] texId2 = new int[1];
                GLES30.glGenTextures(1, texId2, 0);
                GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId2[0]);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
                textureName[0] = texId[0];
                textureName[1] = texId2[0];

                OverlaySurfaces.this.mOverlaySurfaces.add(new OverlaySurface(id, textureName));
                Log.d(OverlaySurfaces.TAG, "add() done mOverlaySurfaces.size() = " + OverlaySurfaces.this.mOverlaySurfaces.size());
            }
        });
    }

    /**
     * Looks up the entry by id on the handler thread, releases its GL and surface resources, and
     * then drops it from the list.
     */
    public synchronized void remove(final int id) {
        this.mEglHandler.runOnThreadSync(new Runnable() {
            public void run() {
                OverlaySurface overlaySurface = OverlaySurfaces.this.getOverlaySurface(id);
                overlaySurface.release();
                OverlaySurfaces.this.mOverlaySurfaces.remove(overlaySurface);
                Log.d(OverlaySurfaces.TAG, "remove() done mOverlaySurfaces.size() = " + OverlaySurfaces.this.mOverlaySurfaces.size());
            }
        });
    }

    /**
     * True only when both Surfaces of the id are still valid; it takes the same lock as the
     * synchronized methods.
     */
    public boolean isSurfaceValid(int id) {
        synchronized (this) {
            Surface[] surfaces = getSurface(id);
            for (Surface valid : surfaces) {
                if (!valid.isValid()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns the entry's own two-element array rather than a copy, or null when no entry has this
     * id; with duplicate ids, the first one added wins.
     */
    public synchronized Surface[] getSurface(int id) {
        Surface[] surfaceArr = null;
        Iterator<OverlaySurface> it = this.mOverlaySurfaces.iterator();
        while (it.hasNext()) {
            OverlaySurface overlaySurface = it.next();
            if (overlaySurface.mId == id) {
                surfaceArr = overlaySurface.mSurface;
                break;
            }
        }
        return surfaceArr;
    }

    /**
     * Sets the buffer size that producers get for both SurfaceTextures and stores the size that
     * the frame callback sends to native code; an unknown id is only logged.
     */
    public synchronized void setSurfaceSize(int id, final int width, final int height) {
        final OverlaySurface overlaySurface = getOverlaySurface(id);
        if (overlaySurface == null) {
            Log.e(TAG, "setSurfaceSize() cannot not overlaySurface which id = " + id);
        } else {
            Log.d(TAG, "setSurfaceSize() id = " + id + " width = " + width + " height = " + height);
            this.mEglHandler.runOnThreadSync(new Runnable() {
                public void run() {
                    overlaySurface.mWidth = width;
                    overlaySurface.mHeight = height;
                    for (int i = 0; i < 2; i++) {
                        overlaySurface.mSurfaceTexture[i].setDefaultBufferSize(width, height);
                    }
                }
            });
        }
    }

    /**
     * Unknown ids are ignored without a log.
     */
    public synchronized void setSurfacePose(int id, float[] pose, long timestamp) {
        OverlaySurface overlaySurface = getOverlaySurface(id);
        if (overlaySurface != null) {
            overlaySurface.setPose(pose, timestamp);
        }
    }

    /**
     * Returns the first entry with the id, or null when there is none.
     */
    private OverlaySurface getOverlaySurface(int id) {
        for (OverlaySurface overlaySurface : this.mOverlaySurfaces) {
            if (overlaySurface.mId == id) {
                return overlaySurface;
            }
        }
        return null;
    }
}
