/*
 * Keeps the reader's display and behaviour settings in memory and mirrors each in the private
 * SharedPreferences file named by FILENAME. The one-argument constructor loads stored values, with
 * the field initializers as fallbacks. The two-argument constructor writes the defaults back
 * instead, taking the font size from a string resource, and leaves the fields at those defaults.
 * Each setter updates its field and commits at once. Several integers are stored as strings and
 * parsed on load, so their keys must be written with putString.
 */
package com.branelin.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.jyreader.R;
import com.branelin.util.DebugUtil;

public class ReadSettingEntity {
	/**
	 * Public bounds and default for the body font size; setFontSize stores any value without
	 * applying these bounds.
	 */
	public static int FONT_SIZE_MIN = 18;
	public static int FONT_SIZE_MAX = 24;
	public static int FONT_SIZE_DEFAULT = 20;

	/**
	 * Every instance uses this file, but fields are read only in the constructor, so a change made
	 * through one instance does not reach another's fields.
	 */
	public static String FILENAME = "ReadSetting";
	
	public static int NIGHT_BRIGHTNESS = 1;
	
	// 正文字体大小
	private int fontSize = FONT_SIZE_DEFAULT;
	// 正文字体颜色
	private int textColor = 0xff000000;
	// 正文背景颜色
	private int backColor = 0xff0000;
	private int marginWidth = 24; // 左右与边缘的距离
	private int marginTop = 24; // 上下与边缘的距离

	private int marginBottom = 24;
	// 行间距
	private int verticalSpacing = 25;

	// 背景图片
	private int backgroudImage = 0;

	// 信息栏字体大小
	private int infoFontSize = 12;
	// 信息栏字体颜色
	private int infoTextColor = 0xff000000;

	// 亮度
	private int brightness = -1;
	// 段落间距
	private int emptyLineHeight = 15;
	// 翻页方式
	private int changePage = 3;
	// 书架排序
	private int shelf_sort = 1;
	// 全屏显示
	private Boolean showfullscreen = true;
	// screen off当阅读时
	private Boolean disableLight = true;
	// 继续阅读
	private Boolean continueread = false;
	// 阅读时息屏时间
	private int screenOffTime = 120000;
	// book 显示。
	private int shelfDisplay = 1;
	// volumekey选择
	private Boolean volumekey = true;
	// auto选择
	private int autoPlayTime = 25;
	// 版本更新选择
	private int autoCheckNewVersion = 1;
	// 同时下载源的个数
	private int autoDownLoadCount = 3;
	// 自动检测书籍更新
	private int autoCheckBookUpdate = 1800000;
	// 电池显示
	private int batteryDisplay = 0;

	private String fontType = "default";
	
	private boolean barrage = true;
	
	private boolean night = false;

	Context mContext;

	/**
	 * Opened in both constructors; all setters write through it.
	 */
	SharedPreferences settings;

	public ReadSettingEntity(Context context) {
		mContext = context;
		settings = mContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		readSetting();
	}
	
	/**
	 * Resets stored settings to the initializer defaults, with the font size replaced by the
	 * reading_fontsize resource when it parses as an integer. The fields are not re-read from
	 * storage, so this instance holds those defaults afterward.
	 */
	public ReadSettingEntity(Context context,boolean reset) {
		mContext = context;
		settings = mContext.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Any failure, including a null GlobalDATA instance before Application.onCreate or a
		// non-numeric resource, is swallowed and fontSize keeps FONT_SIZE_DEFAULT.
		try {
			
			String size = GlobalDATA.getInstance().getResources()
					.getString(R.string.reading_fontsize);
			fontSize = Integer.parseInt(size);
			DebugUtil.LogDebug("size:"+fontSize);
			
		} catch (Exception e) {}
		
		// Keys not written here, such as backColor, infoFontSize and shelfDisplay, keep whatever
		// value the file already holds.
		editor.putInt("backgroudimage", backgroudImage);
		editor.putInt("verticalSpacing", verticalSpacing);
		editor.putInt("fontSize", fontSize);
		editor.putInt("textColor", textColor);
		editor.putInt("infoTextColor", infoTextColor);
		editor.putInt("marginWidth", marginWidth);
		editor.putInt("marginTop", marginTop);
		editor.putInt("marginBottom", marginBottom);
		editor.putInt("brightness_day", brightness);
		editor.putString("fontType", fontType);

		// These integers are written as strings to match readSetting, which reads them with
		// getString and parseInt.
		editor.putString("changePage", Integer.toString(changePage));
		editor.putString("autoDownLoadCount",
				Integer.toString(autoDownLoadCount));
		editor.putString("autoCheckBookUpdate",
				Integer.toString(autoCheckBookUpdate));
		editor.putString("autoCheckNewVersion",
				Integer.toString(autoCheckNewVersion));
		editor.putString("autoPlayTime", Integer.toString(autoPlayTime));
		editor.putBoolean("volumekey", volumekey);

		editor.putString("screenOffTime", Integer.toString(screenOffTime));

		editor.putBoolean("disableLight", disableLight);
		editor.putBoolean("showfullscreen", showfullscreen);
		editor.putBoolean("continueread", continueread);
		editor.putInt("shelf_sort", shelf_sort);
		editor.putInt("emptyLineHeight", emptyLineHeight);
		editor.putString("batteryDisplay", Integer.toString(batteryDisplay));
		editor.putBoolean("barrage", barrage);
		editor.putBoolean("night", night);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * Loads each stored value, falling back to the current field when a key is missing. A key
	 * stored with another type than read here makes SharedPreferences throw ClassCastException,
	 * and a non-numeric string makes parseInt throw NumberFormatException.
	 */
	private void readSetting() {

		backgroudImage = settings.getInt("backgroudimage", backgroudImage);
		fontSize = settings.getInt("fontSize", fontSize);
		textColor = settings.getInt("textColor", textColor);
		backColor = settings.getInt("backColor", backColor);
		marginWidth = settings.getInt("marginWidth", marginWidth); // 左右与边缘的距离
		marginTop = settings.getInt("marginTop", marginTop); // 上下与边缘的距离
		marginBottom = settings.getInt("marginBottom", marginBottom);
		verticalSpacing = settings.getInt("verticalSpacing", verticalSpacing);
		infoFontSize = settings.getInt("infoFontSize", infoFontSize);
		infoTextColor = settings.getInt("infoTextColor", infoTextColor);

		autoPlayTime = Integer.parseInt(settings.getString("autoPlayTime",
				Integer.toString(autoPlayTime)));

		// Stored under brightness_day rather than the field name.
		brightness = settings.getInt("brightness_day", getBrightness());

		emptyLineHeight = settings.getInt("emptyLineHeight", emptyLineHeight); // 段落间距

		shelf_sort = settings.getInt("shelf_sort", shelf_sort);
		shelfDisplay = settings.getInt("shelfDisplay", shelfDisplay);

		disableLight = settings.getBoolean("disableLight", disableLight);
		continueread = settings.getBoolean("continueread", continueread);
		showfullscreen = settings.getBoolean("showfullscreen", showfullscreen);
		fontType = settings.getString("fontType", fontType);

		changePage = Integer.parseInt(settings.getString("changePage",
				Integer.toString(changePage)));
		batteryDisplay = Integer.parseInt(settings.getString(
				"batteryDisplay", Integer.toString(batteryDisplay)));

		autoCheckNewVersion = Integer.parseInt(settings.getString(
				"autoCheckNewVersion", Integer.toString(autoCheckNewVersion)));
		autoCheckBookUpdate = Integer.parseInt(settings.getString(
				"autoCheckBookUpdate", Integer.toString(autoCheckBookUpdate)));
		// This and the two calls below go through setters, so each load also writes those three
		// values back and commits them.
		setAutoCheckBookUpdate(autoCheckBookUpdate);
		setAutoDownLoadCount(Integer.parseInt(settings.getString(
				"autoDownLoadCount", Integer.toString(getAutoDownLoadCount()))));
		screenOffTime = Integer.parseInt(settings.getString("screenOffTime",
				Integer.toString(screenOffTime)));
		setVolumekey(settings.getBoolean("volumekey", getVolumekey()));
		
		night = settings.getBoolean("night", night);
		barrage = settings.getBoolean("barrage", barrage);

	}

	public int getVerticalSpacing() {
		return verticalSpacing;
	}

	/**
	 * Each setter follows this pattern: assign the field, then write its key and commit so the
	 * change is stored before the method returns.
	 */
	public void setVerticalSpacing(int m_VerticalSpacing) {
		this.verticalSpacing = m_VerticalSpacing;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("verticalSpacing", verticalSpacing);
		editor.commit();
	}

	public int getBackgroudImage() {
		return backgroudImage;
	}

	/**
	 * The stored key is the lowercase backgroudimage, the same spelling readSetting and the reset
	 * constructor use.
	 */
	public void setBackgroudImage(int backgroudImage) {
		this.backgroudImage = backgroudImage;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("backgroudimage", backgroudImage);
		editor.commit();
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("fontSize", fontSize);
		editor.commit();
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("textColor", textColor);
		editor.commit();
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("backColor", backColor);
		editor.commit();
	}

	public int getMarginWidth() {
		return marginWidth;
	}

	public void setMarginWidth(int marginWidth) {
		this.marginWidth = marginWidth;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("marginWidth", marginWidth);
		editor.commit();
	}

	public int getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("marginTop", marginTop);
		editor.commit();
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("marginBottom", marginBottom);
		editor.commit();
	}

	public int getInfoFontSize() {
		return infoFontSize;
	}

	public void setInfoFontSize(int infoFontSize) {
		this.infoFontSize = infoFontSize;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("infoFontSize", infoFontSize);
		editor.commit();
	}

	public int getInfoTextColor() {
		return infoTextColor;
	}

	public void setInfoTextColor(int infoTextColor) {
		this.infoTextColor = infoTextColor;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("infoTextColor", infoTextColor);
		editor.commit();
	}

	public int getBrightness() {
		return brightness;
	}

	/**
	 * Written under brightness_day, the key readSetting loads it from.
	 */
	public void setBrightness(int brightness) {
		this.brightness = brightness;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("brightness_day", brightness);
		editor.commit();
	}

	public int getEmptyLineHeight() {
		return emptyLineHeight;
	}

	public void setEmptyLineHeight(int emptyLineHeight) {
		this.emptyLineHeight = emptyLineHeight;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("emptyLineHeight", emptyLineHeight);
		editor.commit();
	}

	public int getChangePage() {
		return changePage;
	}

	/**
	 * Stored as a string because readSetting parses it with parseInt.
	 */
	public void setChangePage(int changePage) {
		this.changePage = changePage;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("changePage", Integer.toString(changePage));
		editor.commit();

	}

	public int getShelfSort() {
		return shelf_sort;
	}

	public void setShelfSort(int shelf_sort) {
		this.shelf_sort = shelf_sort;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("shelf_sort", shelf_sort);
		editor.commit();
	}

	public Boolean getDisableLight() {
		return disableLight;
	}

	/**
	 * A null argument is assigned to the field first and then fails with NullPointerException when
	 * putBoolean unboxes it.
	 */
	public void setDisableLight(Boolean disableLight) {
		this.disableLight = disableLight;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("disableLight", disableLight);
		editor.commit();
	}

	public Boolean getContinueread() {
		return continueread;
	}

	public void setContinueread(Boolean continueread) {
		this.continueread = continueread;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("continueread", continueread);
		editor.commit();
	}

	public int getScreenOffTime() {
		return screenOffTime;
	}

	public void setScreenOffTime(int screenOffTime) {
		this.screenOffTime = screenOffTime;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("screenOffTime", Integer.toString(screenOffTime));
		editor.commit();
	}

	public int getShelfDisplay() {
		return 1;
	}

	public void setShelfDisplay(int shelfDisplay) {
		this.shelfDisplay = shelfDisplay;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("shelfDisplay", shelfDisplay);
		editor.commit();
	}

	public Boolean getVolumekey() {
		return volumekey;
	}

	public void setVolumekey(Boolean volumekey) {
		this.volumekey = volumekey;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("volumekey", volumekey);
		editor.commit();
	}

	public int getAutoPlayTime() {
		return autoPlayTime;
	}

	public void setAutoPlayTime(int autoPlayTime) {
		this.autoPlayTime = autoPlayTime;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("autoPlayTime", Integer.toString(autoPlayTime));
		editor.commit();
	}

	public int getAutoCheckNewVersion() {
		return autoCheckNewVersion;
	}

	public void setAutoCheckNewVersion(int autoCheckNewVersion) {
		this.autoCheckNewVersion = autoCheckNewVersion;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("autoCheckNewVersion",
				Integer.toString(autoCheckNewVersion));
		editor.commit();
	}

	public int getAutoDownLoadCount() {
		return autoDownLoadCount;
	}

	public void setAutoDownLoadCount(int autoDownLoadCount) {
		this.autoDownLoadCount = autoDownLoadCount;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("autoDownLoadCount",
				Integer.toString(autoDownLoadCount));
		editor.commit();
	}

	public int getAutoCheckBookUpdate() {
		return autoCheckBookUpdate;
	}

	public void setAutoCheckBookUpdate(int autoCheckBookUpdate) {
		this.autoCheckBookUpdate = autoCheckBookUpdate;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("autoCheckBookUpdate",
				Integer.toString(autoCheckBookUpdate));
		editor.commit();
	}

	public String getFontType() {
		return fontType;
	}

	public void setFontType(String fontType) {
		this.fontType = fontType;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fontType", fontType);
		editor.commit();
	}

	public Boolean getShowfullscreen() {
		return showfullscreen;
	}

	public void setShowfullscreen(Boolean showfullscreen) {
		this.showfullscreen = showfullscreen;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showfullscreen", showfullscreen);
		editor.commit();
	}

	public int getBatteryDisplay() {
		return batteryDisplay;
	}

	/**
	 * Stored as a string, like changePage, to match the parseInt in readSetting.
	 */
	public void setBatteryDisplay(int batteryDisplay) {
		this.batteryDisplay = batteryDisplay;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("batteryDisplay", Integer.toString(batteryDisplay));
		editor.commit();
	}

	public boolean isBarrage() {
		return barrage;
	}

	/**
	 * Stored as a boolean, matching the getBoolean call in readSetting.
	 */
	public void setBarrage(boolean barrage) {
		this.barrage = barrage;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("barrage", barrage);
		editor.commit();
	}

}
