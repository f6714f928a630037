/*
 * Provides empty motion hooks: every method does nothing, and both query methods return false, so
 * callers see the sensor off and the keyguard not locked.
 */
package com.almero.launcher3;

import android.content.Context;

/**
 *  MotionRecognition
 */
public class MotionRecognition {

	public MotionRecognition(Context context) {}
	
	public void setLauncher(Launcher launcher) {}
	
	public void release(){}
	
	public boolean isMotionRecogsensorOn() {
	    return false;
	}

    public void motionOnResume() {}
    
    public void motionOnPause() {}
    
    public boolean isKeyguardLocked() {
        return false;
    }
}
