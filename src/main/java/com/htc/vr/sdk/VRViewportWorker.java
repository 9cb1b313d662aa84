/*
 * Turns one- or two-finger touches into a viewport offset, clamped on each axis, and pushes it to
 * VRPlatform.setViewportOffset. Callers register pointers with addTouchPoint, feed new positions
 * through setMovePoint, then call run to recompute the offset. In each PointF pair, index 0 holds
 * the current position and index 1 the last move delta. After a touch-down the offset comes from
 * the distance to the screen centre, and after moves it adds up the deltas. Touches outside the
 * central strip reset the offset to zero.
 */
package com.htc.vr.sdk;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Display;

public class VRViewportWorker implements Runnable {
    private final static String TAG = "VRViewportWorker";

    /**
     * Current offset as a fraction of display width and height; getViewportRatio returns this same
     * array, not a copy.
     */
    private float[] mViewportRatio = new float[2];  //0:X, 1:Y

    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mHalfDisplayWidth;
    private int mHalfDisplayHeight;
    private RectF mActiveRegion;

    private SparseArray<PointF[]> mTouchPointers = new SparseArray<PointF[]>();
    private SparseArray<Boolean> mTouchTypes = new SparseArray<Boolean>();  //false: touch down, true: touch move

    /**
     * Each axis of the offset is clamped to plus or minus this fraction, 0.2 by default.
     */
    private float mRatioLimit = 0.2f;
    /**
     * Fraction of display height that moves the vertical centre used for a two-finger touch-down.
     */
    private float mYCompensation = 0f;

    private boolean mSupportSvr;

    public VRViewportWorker(Display display, boolean supportSvr) {
        mSupportSvr = supportSvr;
        setDisplaySize(display.getWidth(), display.getHeight());
    }

    /**
     * Example: a width of 1440 gives a half-width of 720 and an offset of 180, so the active
     * region spans x from 540 to 900 over the full height.
     */
    public void setDisplaySize(int width, int height) {
        mDisplayWidth = width;
        mDisplayHeight = height;
        mHalfDisplayWidth = width/2;
        mHalfDisplayHeight = height/2;

        //active region is the center 25%
        float offset = mDisplayWidth * 0.125f;
        mActiveRegion = new RectF((mHalfDisplayWidth-offset), 0,
                (mHalfDisplayWidth+offset), mDisplayHeight);
    }

    public void setLimit(float limit) {
        mRatioLimit = limit;
    }

    public void setYCompensation(float compensation) {
        mYCompensation = compensation;
    }

    /**
     * Unknown ids are ignored. Example: a point at (600,300) moved to (610,290) stores the delta
     * (10,-10) in p[1] and the new position in p[0].
     */
    public void setMovePoint(int id, float x, float y) {
        PointF[] p = mTouchPointers.get(id);
        if (p == null) {
            return;
        }

        mTouchTypes.put(id, true);
        p[1].x = x - p[0].x;
        p[1].y = y - p[0].y;
        p[0].x = x;
        p[0].y = y;
    }

    public float[] getViewportRatio() {
        return mViewportRatio;
    }

    public PointF[] getTouchPoint(int id) {
        return mTouchPointers.get(id);
    }

    public int getTouchPointSize() {
        return mTouchPointers.size();
    }

    /**
     * The array must hold two non-null points, since setMovePoint and run read both index 0 and
     * index 1; the touch starts out marked as a touch-down.
     */
    public void addTouchPoint(int index, PointF[] p) {
        mTouchPointers.put(index, p);
        mTouchTypes.put(index, false);
    }

    public void removeTouchPoint(int index) {
        mTouchPointers.remove(index);
        mTouchTypes.remove(index);
    }

    public void clearTouchPoint() {
        mTouchPointers.clear();
        mTouchTypes.clear();
    }

    /**
     * Acts only when exactly one or two pointers are held, and reads them under keys 0 and 1.
     */
    public void run() {
        int touchSize = mTouchPointers.size();
        if (touchSize == 1) {
            float[] ratio = new float[2];

            PointF[] p = mTouchPointers.get(0);
            if (p == null) {
                return;
            }

            //when touch moves off the active region, reset the viewport offset.
            if (!mActiveRegion.contains(p[0].x, p[0].y)) {
                mViewportRatio[1] = mViewportRatio[0] = 0.0f;
                VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
                return;
            }

            // Example: on a 1440x2560 display, a touch-down at (800,1600) gives 80/1440 (about
            // 0.056) for x and 320/2560 (0.125) for y.
            if(!mTouchTypes.get(0)) {
                ratio[0] = (p[0].x-mHalfDisplayWidth)/mDisplayWidth;
                ratio[1] = (p[0].y-mHalfDisplayHeight)/mDisplayHeight;
            } else {
                // After a move, the delta as a fraction of the display is added to the previous
                // offset.
                ratio[0] = (mViewportRatio[0]+p[1].x/mDisplayWidth);
                ratio[1] = (mViewportRatio[1]+p[1].y/mDisplayHeight);
            }

            for(int i=0; i<2; i++) {
                if (ratio[i] > mRatioLimit) {
                    mViewportRatio[i] = mRatioLimit;
                } else if (ratio[i] < -mRatioLimit) {
                    mViewportRatio[i] = -mRatioLimit;
                } else {
                    mViewportRatio[i] = ratio[i];
                }
            }

            // Y is negated, so a touch below the centre gives a negative vertical offset.
            VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
        } else if (touchSize == 2) {
            float[] ratio = new float[2];

            PointF[] p1 = mTouchPointers.get(0);
            PointF[] p2 = mTouchPointers.get(1);

            if (p1 == null || p2 == null) {
                return;
            }

            //when touch moves off the active region, reset the viewport offset.
            if (!mActiveRegion.contains(p1[0].x, p1[0].y)
                    || !mActiveRegion.contains(p2[0].x, p2[0].y)) {
                mViewportRatio[1] = mViewportRatio[0] = 0.0f;
                VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
                return;
            }

            // Only pointer 0's touch type decides the case; the midpoint of both pointers, or
            // their average delta, replaces the single point.
            if(!mTouchTypes.get(0)) {
                ratio[0] = ((p1[0].x+p2[0].x)*0.5f-mHalfDisplayWidth)/mDisplayWidth;
                ratio[1] = ((p1[0].y+p2[0].y)*0.5f-(mHalfDisplayHeight+mYCompensation*mDisplayHeight))/mDisplayHeight;
            } else {
                ratio[0] = (mViewportRatio[0]+(p1[1].x+p2[1].x)*0.5f/mDisplayWidth);
                ratio[1] = (mViewportRatio[1]+(p1[1].y+p2[1].y)*0.5f/mDisplayHeight);
            }

            for(int i=0; i<2; i++) {
                if (ratio[i] > mRatioLimit) {
                    mViewportRatio[i] = mRatioLimit;
                } else if (ratio[i] < -mRatioLimit) {
                    mViewportRatio[i] = -mRatioLimit;
                } else {
                    mViewportRatio[i] = ratio[i];
                }
            }

            VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
        }
    }
}
