package com.branelin.entity;

/**
 * One theme of the reader menu: the page background, its text colour and the swatch shown for it.
 */
public class ThemeEntity {
	private int backgroundImageId;
	private int textColorId;
	private int itemColorId;
	private int itemDrawable;
	private boolean select;

	public int getBackgroundImageId() {
		return backgroundImageId;
	}

	public void setBackgroundImageId(int backgroundImageId) {
		this.backgroundImageId = backgroundImageId;
	}

	public int getTextColorId() {
		return textColorId;
	}

	public void setTextColorId(int textColorId) {
		this.textColorId = textColorId;
	}

	public void setItemColorId(int itemColorId) {
		this.itemColorId = itemColorId;
	}

	public int getItemDrawable() {
		return itemDrawable;
	}

	public void setItemDrawable(int itemDrawable) {
		this.itemDrawable = itemDrawable;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
