package com.almero.launcher3;

/**
 * Receives the Alarm instance that fired.
 */
public interface OnAlarmListener {
    /**
     * Method that gets invoked when the alarm goes off.
     */
    public void onAlarm(Alarm alarm);
}
