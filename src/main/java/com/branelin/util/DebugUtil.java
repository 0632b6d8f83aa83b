/*
 * Writes debug and warning messages to Android's log under one fixed tag.
 */
package com.branelin.util;

import android.util.Log;

public class DebugUtil {
	private static final String TAG = "JYReader";

	public static void LogDebug(String msg) {
		Log.d(TAG, msg);
	}

	public static void LogWarn(String msg) {
		Log.w(TAG, msg);
	}
}
