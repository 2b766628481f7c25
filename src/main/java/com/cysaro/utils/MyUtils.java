/*
 * Returns the manufacturer and model joined by one space.
 */
package com.cysaro.utils;

import android.os.Build;

public class MyUtils {

	public String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
