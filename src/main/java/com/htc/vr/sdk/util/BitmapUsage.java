package com.htc.vr.sdk.util;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Counts the bytes of the bitmaps in hand and reports overuse once they exceed a fraction of the
 * maximum heap. Called from binder threads, so every method is synchronized.
 */
public class BitmapUsage {
    private final float mFraction;
    private long mTotalBytes = 0;
    private final HashMap<Integer, Long> mSizes = new HashMap<>();

    /**
     * @param fraction share of Runtime.maxMemory() the counted bitmaps may take, e.g. 0.25f
     */
    public BitmapUsage(float fraction) {
        mFraction = fraction;
    }

    /**
     * Counts the bitmap and returns the key recycleAndMinusBitmap takes to uncount it.
     */
    public synchronized int plusSize(Bitmap bitmap) {
        int hash = System.identityHashCode(bitmap);
        long size = bitmap.getByteCount();
        Long old = mSizes.put(hash, size);
        if (old != null) {
            mTotalBytes -= old;
        }
        mTotalBytes += size;
        return hash;
    }

    public synchronized boolean isOverUsage() {
        return mTotalBytes > (long) (Runtime.getRuntime().maxMemory() * mFraction);
    }

    /**
     * Uncounts what plusSize counted under hash and recycles the bitmap.
     */
    public synchronized void recycleAndMinusBitmap(int hash, Bitmap bitmap) {
        Long size = mSizes.remove(hash);
        if (size != null) {
            mTotalBytes -= size;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
