package com.almero.launcher3;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A one-shot timer on the main thread. Setting it again moves the time it goes off; when it goes
 * off it calls the listener with itself.
 */
public class Alarm implements Runnable {
    /** Uptime at which the alarm goes off. */
    private long mAlarmTriggerTime;
    /** A run of this object is posted to the handler. */
    private boolean mWaitingForCallback;
    private final Handler mHandler;
    private OnAlarmListener mAlarmListener;
    private boolean mAlarmPending = false;

    public Alarm() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setOnAlarmListener(OnAlarmListener listener) {
        mAlarmListener = listener;
    }

    public OnAlarmListener getOnAlarmListener() {
        return mAlarmListener;
    }

    /** Goes off in the given time from now, replacing any earlier setting. */
    public void setAlarm(long millisecondsInFuture) {
        long currentTime = SystemClock.uptimeMillis();
        mAlarmPending = true;
        mAlarmTriggerTime = currentTime + millisecondsInFuture;
        // A callback still waiting is dropped, so an alarm moved sooner goes off on time.
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, mAlarmTriggerTime - currentTime);
        mWaitingForCallback = true;
    }

    public void cancelAlarm() {
        mAlarmTriggerTime = 0;
        mAlarmPending = false;
    }

    public boolean alarmPending() {
        return mAlarmPending;
    }

    /** The posted callback: fires when the trigger time is reached, otherwise waits on. */
    public void run() {
        mWaitingForCallback = false;
        if (mAlarmTriggerTime != 0) {
            long currentTime = SystemClock.uptimeMillis();
            if (mAlarmTriggerTime > currentTime) {
                // The alarm was moved later while this callback waited.
                mHandler.postDelayed(this, Math.max(0, mAlarmTriggerTime - currentTime));
                mWaitingForCallback = true;
            } else {
                mAlarmPending = false;
                if (mAlarmListener != null) {
                    mAlarmListener.onAlarm(this);
                }
            }
        }
    }
}
