/*
 * Loads the native deviceid library when the class is first used and forwards getDeviceId calls to
 * its native function.
 */
package com.tortevel.leitordigitalpdf;

import android.content.Context;

public class JNIWrapper {
	
	static {
        System.loadLibrary("deviceid");
    }
	
	public static String getDeviceId(Context context, Boolean isAppLicense) {
		return deviceid(context, isAppLicense);
	}
	
	private static native String deviceid(Context context, Boolean isAppLicense);
}
