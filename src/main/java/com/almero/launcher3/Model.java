/*
 * Lazily stores one fixed packed integer and answers queries against its low byte or its high byte
 * kept unshifted.
 */
package com.almero.launcher3;

public class Model {

	// Packed model info: the low byte holds the operator
	public static int mInfo;
	private static boolean mLoaded = false;
	
	public static void initInfo() {
		if(!mLoaded){
			mInfo = setModelInfo();
			mLoaded = true;
		}
	}

	public static int setModelInfo() {
		return 0x2C01;
	}
	
	public static int getOperatorInfo() {
		initInfo();
		return mInfo & 0xFF;
	}
	
	public static boolean isDomestic() {
		initInfo();
		switch(mInfo & 0xFF) {
		case 0x01: case 0x02: case 0x03:
			return true;
		default:
			return false;			
		}
	}
	
	/**
	 * Matches the whole value, the low byte, or the high byte masked in place, so a high-byte
	 * query must carry a zero low byte.
	 */
	public static boolean is(int modelinfo)
	{
		initInfo();
		if (mInfo == modelinfo) {
			return true;
		}else if ((mInfo & 0xFF) == modelinfo) {
			return true;			
		}else if ((mInfo & 0xFF00) == modelinfo) {
			return true;	
		}
		return false;
	}
	
	/**
	 * The low byte is ignored.
	 */
	public static boolean isOver(int modelinfo)
	{
		initInfo();				
		if ((mInfo & 0xFF00) >= modelinfo) {
			return true;	
		}
		return false;
	}
}
