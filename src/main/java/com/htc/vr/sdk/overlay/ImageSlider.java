/*
 * Plays a looping frame animation by handing one Bitmap at a time to an OnDrawListener. One
 * constructor reads numbered image files from the app's assets, decoding each frame and rescaling
 * it when asked; the other cycles through a list of bitmaps the caller supplies. start() posts a
 * runnable to a Handler on the constructing thread's looper, and each run draws one frame,
 * advances the index, sleeps for the slide interval and reposts itself. stop() rewinds the index,
 * clears the started flag and removes pending posts. The optional OnErrorListener is polled before
 * each frame.
 */
package com.htc.vr.sdk.overlay;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImageSlider {
    private static final String TAG = "ImageSlider";
    private boolean mIsStarted = false;
    private Runnable mRunnable;
    private OnDrawListener mOnDrawListener = null;
    private OnErrorListener mOnErrorListener = null;
    private String mFileNamePrefix = "Loading_128_80f/Loading_128_80f_0";
    private String mFileExt = ".png";
    private int mDefaultWidth = 128;
    private int mDefaultHeight = 128;
    private int mWidth = mDefaultWidth;
    private int mHeight = mDefaultHeight;
    private Context mContext = null;
    /**
     * new Handler() binds to the looper of the thread that builds the slider, so construction must
     * happen on a looper thread, and every frame, including its sleep, runs on that thread.
     */
    private Handler mHandler = new Handler();
    private int mDefaultImageFileStartIndex = 1;
    private int mImageFileIndex = mDefaultImageFileStartIndex;
    private int mImageFileIndexMax = 80;
    /**
     * Together with mImageSlideNs, the pause after each frame is 16 ms plus 666666 ns, about 16.67
     * ms, which gives roughly 60 frames per second before decode and draw time are added.
     */
    private int mImageSlideMs = 16;
    private int mImageSlideNs = 666666;
/* Frames played by the list-based constructor. */
    private List<Bitmap> mBitmap;

    /**
     * Frames are named from the prefix, a three-digit zero-padded index and the extension, for
     * indices from defaultImageFileStartIndex through imageFileIndexMax inclusive.
     */
    public ImageSlider(Context context, int defaultImageFileStartIndex, int imageFileIndexMax, String fileNamePrefix, String fileExt) {
        this.mContext = context;
        this.mDefaultImageFileStartIndex = defaultImageFileStartIndex;
        this.mImageFileIndex = this.mDefaultImageFileStartIndex;
        this.mImageFileIndexMax = imageFileIndexMax;
        this.mFileNamePrefix = fileNamePrefix;
        this.mFileExt = fileExt;
        this.mRunnable = new Runnable() {
            public void run() {
                // stop() only removes pending posts, so a run that was already queued checks this
                // flag and ends the loop by not reposting.
                if (!ImageSlider.this.mIsStarted) {
                    Log.d(ImageSlider.TAG, "mIsStarted = " + ImageSlider.this.mIsStarted);
                    return;
                }
                // In file mode, an error reported by the listener stops playback and rewinds the
                // index.
                if (ImageSlider.this.mOnErrorListener != null && ImageSlider.this.mOnErrorListener.onError()) {
                    Log.d(ImageSlider.TAG, "onError occurred, stop runnable");
                    ImageSlider.this.stop();
                    return;
                }
                // Post-increment: the current index builds the name and the field moves on; for
                // example, with prefix "a/b_", index 7 and ".png" the name is a/b_007.png.
                String fileName = ImageSlider.this.getLoadingFileName(ImageSlider.this.mImageFileIndex++);
                if (fileName == null || fileName.isEmpty()) {
                    Log.d(ImageSlider.TAG, "Invalid fileName = " + fileName + "reset ImageSliders");
                    // An empty name rewinds the index, but the runnable returns without reposting,
                    // so frames stop while mIsStarted stays true, and stop() must be called before
                    // start() will run again.
                    ImageSlider.this.mImageFileIndex = ImageSlider.this.mDefaultImageFileStartIndex;
                    return;
                }
                Bitmap bitmap = ImageSlider.this.getBitmapFromAsset(fileName);
                if (bitmap == null) {
                    Log.d(ImageSlider.TAG, "Invalid fileName from asset folder = " + fileName + "reset ImageSliders");
                    ImageSlider.this.mImageFileIndex = ImageSlider.this.mDefaultImageFileStartIndex;
                    return;
                }
                if (!(ImageSlider.this.mOnDrawListener == null || bitmap == null)) {
                    ImageSlider.this.mOnDrawListener.onDraw(bitmap);
                }
                // The frame is recycled right after onDraw returns, so a listener must copy any
                // pixels it needs rather than keep the Bitmap.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                // Wraps after the last frame: with start 1 and max 80, drawing index 80 leaves the
                // index at 81, which resets it to 1.
                if (ImageSlider.this.mImageFileIndex > ImageSlider.this.mImageFileIndexMax) {
                    ImageSlider.this.mImageFileIndex = ImageSlider.this.mDefaultImageFileStartIndex;
                }
                try {
                    Thread.sleep(ImageSlider.this.mImageSlideMs, ImageSlider.this.mImageSlideNs);
                } catch (Exception e) {
                }
                ImageSlider.this.mHandler.post(ImageSlider.this.mRunnable);
            }
        };
        Log.d(TAG, "ImageSlider() mImageFileIndex = " + this.mImageFileIndex + ", mImageFileIndexMax = " + this.mImageFileIndexMax + ", mFileNamePrefix = " + this.mFileNamePrefix + ", mFileExt = " + this.mFileExt);
    }

/* Plays the given bitmaps in a loop. */
    public ImageSlider(Context context, List<Bitmap> bitmap) {
        // List mode indexes from 0 over every element; the size and file-name fields are not used
        // in this mode.
        this.mContext = context;
        this.mBitmap = bitmap;
        this.mDefaultImageFileStartIndex = 0;
        this.mImageFileIndex = mDefaultImageFileStartIndex;
        this.mRunnable = new Runnable() {
            public void run() {
                if (!ImageSlider.this.mIsStarted) {
                    Log.d(ImageSlider.TAG, "mIsStarted = " + ImageSlider.this.mIsStarted);
                    return;
                }
                // Unlike file mode, an error report here skips the frame and reposts at once
                // without sleeping, so playback resumes at the same index once onError returns
                // false.
                if (ImageSlider.this.mOnErrorListener != null && ImageSlider.this.mOnErrorListener.onError()) {
                    ImageSlider.this.mHandler.post(ImageSlider.this.mRunnable);
                    return;
                }

                Bitmap bitmap = mBitmap.get(mImageFileIndex++);
                if (!(ImageSlider.this.mOnDrawListener == null || bitmap == null)) {
                    ImageSlider.this.mOnDrawListener.onDraw(bitmap);
                }
                else {
                    // Reached for a null entry or when no draw listener is set; the logged index
                    // is already one past the skipped frame.
                    Log.d(ImageSlider.TAG, "cannot find index = " + mImageFileIndex);
                }

                // Wraps when the index reaches the list size, so three bitmaps play in the order
                // 0, 1, 2, 0 and so on.
                if (ImageSlider.this.mImageFileIndex == mBitmap.size()) {
                    ImageSlider.this.mImageFileIndex = ImageSlider.this.mDefaultImageFileStartIndex;
                }
                try {
                    Thread.sleep(ImageSlider.this.mImageSlideMs, ImageSlider.this.mImageSlideNs);
                } catch (Exception e) {
                }
                ImageSlider.this.mHandler.post(ImageSlider.this.mRunnable);
            }
        };
        Log.d(TAG, "ImageSlider() mBitmap.size = " + mBitmap.size());
    }

    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.mOnDrawListener = onDrawListener;
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.mOnErrorListener = onErrorListener;
    }

    /**
     * A second start() while running is ignored; otherwise stop() first rewinds the index and
     * drops any stale post, so the loop begins at the first frame.
     */
    public void start() {
        if (this.mIsStarted) {
            Log.d(TAG, "start() failed, please call stop()");
        } else {
            stop();
            Log.d(TAG, "start()");
            this.mIsStarted = true;
            this.mHandler.post(this.mRunnable);
        }
    }

    public void stop() {
        Log.d(TAG, "stop()");
        this.mImageFileIndex = this.mDefaultImageFileStartIndex;
        this.mHandler.removeCallbacks(this.mRunnable);
        this.mIsStarted = false;
    }

    /**
     * Takes effect on the next asset decode; a size equal to the decoded image's size means no
     * scaling.
     */
    public void setResize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        Log.d(TAG, "setResize() mWidth = " + this.mWidth + ", mHeight = " + this.mHeight);
    }

    public void setSlideMs(int ms) {
        this.mImageSlideMs = ms;
        Log.d(TAG, "setSlideMs() mImageSlideMs = " + this.mImageSlideMs);
    }

    public void setSlideNs(int ns) {
        this.mImageSlideNs = ns;
        Log.d(TAG, "setSlideNs() mImageSlideNs = " + this.mImageSlideNs);
    }

    /**
     * Records each decoded image's size and scales to mWidth by mHeight when they differ; for
     * example, a 128 by 128 asset after setResize(64, 64) yields a new 64 by 64 bitmap and
     * recycles the decoded one. Returns null when the asset cannot be opened or decoded.
     */
    public Bitmap getBitmapFromAsset(String strName) {
        AssetManager assetManager = this.mContext.getAssets();
        Bitmap bitmap = null;
        try (InputStream stream = assetManager.open(strName)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromAsset() e = " + e);
        }
        if (bitmap != null) {
            this.mDefaultWidth = bitmap.getWidth();
            this.mDefaultHeight = bitmap.getHeight();
        }
        if (bitmap != null && (this.mWidth != this.mDefaultWidth || this.mHeight != this.mDefaultHeight)) {
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, this.mWidth, this.mHeight, true);
            bitmap.recycle();
            bitmap = resizedBitmap;
        }
        return bitmap;
    }

    public String getLoadingFileName(int index) {
        String loadingFileName = "";
        // A negative index produces the empty string, which the file-mode runnable treats as
        // invalid.
        if (index >= 0) {
            loadingFileName = this.mFileNamePrefix + String.format("%03d", index) + this.mFileExt;
        }
        return loadingFileName;
    }

    public interface OnDrawListener {
        void onDraw(Bitmap bitmap);
    }

    public interface OnErrorListener {
        boolean onError();
    }
}
