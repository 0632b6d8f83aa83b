/*
 * Holds the app directory name and the ad banner and app identifiers as constants.
 */
package com.branelin.entity;

public final class Constant {
	public static final String APP_DIR = "JYReader";
	
	/*首页横幅广告*/
	public static final String HOME_BANNER = "YOUR_ADMOB_BANNER_UNIT_ID";
	public static final String APPID = "YOUR_ADMOB_APP_ID";
}
