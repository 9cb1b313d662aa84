package com.htc.vr.sdk.util;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A class for get task numbers engine
 */
public class NumberDispenser {

    /**
     * Never handed out by getNextSerialNumber, so callers can use it to mean "no number".
     */
    public static int InvalidNumber = 0;
    private static String TAG = "NumberDispenser";
    private static int MaximumNumberOfTimes = 10;

    private final Object lock = new Object();
    private Queue<Integer> mNumTaskQueue = new LinkedList<Integer>();
    private Queue<Integer> mExpiredList = new LinkedList<Integer>();
    private int mCurrentTaskNumber = 0;
    private int mSequenceNumber = 0;
    private int mCount = 0;

    public NumberDispenser() {
        mSequenceNumber = 0;
        mCurrentTaskNumber = 0;
    }

    public void release() {
        synchronized (lock) {
            // Clears pending and expired numbers but keeps the sequence counter, so numbers issued
            // after release continue from the last one.
            mNumTaskQueue.clear();
            mExpiredList.clear();
            mCount = 0;
        }
    }

    /**
     * @hide
     * return whether the task number queue is empty
     */
    public boolean isEmptyTaskNumber() { return mNumTaskQueue.isEmpty(); }


    /**
     * @hide
     * check if the task number is expired
     */
    public boolean isExpiredTaskNumber() {
        // The head may be peeked up to ten times per queued number before it expires. With 3
        // queued numbers, the 31st peek without a removal expires it.
        int maxCount = getCountInQueue() * MaximumNumberOfTimes;

        if (mCount > maxCount) return true;
        else return false;
    }

    /**
     * @hide
     * get the number in queue
     */
    public int getCountInQueue() {
        return mNumTaskQueue.size();
    }

    /**
     * @hide
     * get the top value but not remove from queue
     */
    private Integer peekTaskNumber() {
        synchronized (lock) {
            if (isEmptyTaskNumber()) {
                return InvalidNumber;
            }

            // The expired head is recorded first so its waiter can find it through
            // checkExpiredNum. Removing it also resets mCount.
            if (isExpiredTaskNumber()) {
                Integer num = mNumTaskQueue.peek();
                pushExpiredItem(num);

                removeTaskNumber(num);
                if (isEmptyTaskNumber()) {
                    return InvalidNumber;
                }
            }

            mCount++;
            Integer number = mNumTaskQueue.peek();
            if (number == null)
                return InvalidNumber;

            mCurrentTaskNumber = number;
            return number;
        }
    }

    /**
     * @hide
     * remove the task number from the queue
     * Note: see {@link #peekTaskNumber()}
     */
    public void removeTaskNumber(Integer taskNumber) {
        synchronized (lock) {
            mNumTaskQueue.remove(taskNumber);
            // Any removal, not only of the head, restarts the expiry count.
            mCount = 0;
        }
    }

    /**
     * @hide
     * get current serial number
     */
    public int getCurrentSerialNumber() { return mSequenceNumber; }

    /**
     * @hide
     * return next serial number (1, 2, 3, 4, ... max. 2147483647)
     * and accumulate the sequence number in the number queue
     */
    public int getNextSerialNumber() {
        synchronized (lock) {
            // Wraps from Integer.MAX_VALUE back to 1, so 0 is skipped and numbers stay positive.
            mSequenceNumber = mSequenceNumber < Integer.MAX_VALUE ? mSequenceNumber + 1 : 1;
            mNumTaskQueue.add(mSequenceNumber);
            return mSequenceNumber;
        }
    }


    /**
     * @hide
     * insert the num into the expired list
     */
    private void pushExpiredItem(int num) {
        synchronized (lock) {
            mExpiredList.add(num);
        }
    }

    /**
     * @hide
     * check whether the num is in the expired list, and if so, erase it from the list
     */
    private boolean checkExpiredNum(int num) {
        boolean bRet = false;
        synchronized(lock) {
            if (mExpiredList.contains(num)) {
                // The field's static type is Queue, which has no index-based remove, so num is
                // boxed and removed by value. Declaring it as a List would make this remove by
                // index.
                mExpiredList.remove(num);
                bRet = true;
            }

        }

        return bRet;
    }

    /**
     * @hide
     * wait for the serial number's turn
     */
    public boolean waitForSerialNumber(int num) {
        // Spins with Thread.yield until num reaches the head. Returns true only when num was
        // expired. Returns false once num was served and removed, or when the queue is empty.
        Integer snumber = 0;

        while (!isEmptyTaskNumber()) {
            snumber = peekTaskNumber();
            if (num == snumber) {
                removeTaskNumber(snumber);
                break;
            } else {
                boolean bRet = checkExpiredNum(num);

                if (bRet) {
                    // log the suspended SerialNumber
                    Log.e(TAG, "Error: The SerialNumber(" + num + ") is expired. thread suspend.");
                    return true;

                }
            }

            Thread.yield();
        }

        return false;
    }
}
