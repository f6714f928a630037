/*
 * Stores the launcher and its workspace in static fields, shared by all instances and overwritten
 * by each construction; the callback register and clear methods do nothing.
 */
package com.almero.launcher3;

//-------------------------------
//              RearTouch 기능 제어 Class
//              
//-------------------------------
public class RearTouch  {    
       
    private static Launcher mLauncher = null;
    private static Workspace mWorkspace = null;

	public RearTouch(Launcher launcher){
		mLauncher = launcher;
		mWorkspace = mLauncher.getWorkspace();
	}

	// RearTouch Listener 등록
	public void setRearTouchCallBack() {}

	public void clearRearTouchCallback() {}

}
