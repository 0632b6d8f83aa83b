/*
 * Application subclass that stores itself in a static field during onCreate, so getInstance
 * returns null before then.
 */
package com.branelin.entity;

import android.app.Application;

public class GlobalDATA extends Application{
	private static GlobalDATA mInstance;
	public static GlobalDATA getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		
	}
	
}
