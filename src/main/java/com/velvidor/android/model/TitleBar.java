/*
 * Describes a title bar: its title, given as either a string resource id or literal text, and
 * which of four buttons to show (add, groups, settings, done). The two constructors differ only in
 * how the title is given, and the other title field keeps its default of 0 or null.
 */
package com.velvidor.android.model;

public class TitleBar {
	private int mResourceId;
	private String mText;
	private boolean mDisplayAddButton;
	private boolean mDisplayGroupsButton;
	private boolean mDisplaySettingsButton;
	private boolean mDisplayDoneButton;
	
	/**
	 * mText stays null here, so callers must know which constructor was used to pick between
	 * getResourceId and getText.
	 */
	public TitleBar(int resourceId,boolean displayAddButton,boolean displayGroupsButton, boolean displaySettingsButton,boolean displayDoneButton) {
		mResourceId=resourceId;
		mDisplayAddButton=displayAddButton;
		mDisplayGroupsButton=displayGroupsButton;
		mDisplaySettingsButton=displaySettingsButton;	
		mDisplayDoneButton=displayDoneButton;
	}
	
	/**
	 * mResourceId stays 0 here.
	 */
	public TitleBar(String text,boolean displayAddButton,boolean displayGroupsButton, boolean displaySettingsButton,boolean displayDoneButton) {
		mText=text;
		mDisplayAddButton=displayAddButton;
		mDisplayGroupsButton=displayGroupsButton;
		mDisplaySettingsButton=displaySettingsButton;
		mDisplayDoneButton=displayDoneButton;
	}

	/**
	 * Returns 0 when the bar was built from literal text.
	 */
	public int getResourceId() {
		return mResourceId;
	}
	
	
	public void setResourceId(int mResourceId) {
		this.mResourceId = mResourceId;
	}

	public String getText() {
		return mText;
	}
	
	
	public void setText(String mText) {
		this.mText = mText;
	}

	/**
	 * The button flags are read through these display methods rather than get or is getters.
	 */
	public boolean displayAddButton() {
		return mDisplayAddButton;
	}
	
	
	public void setDisplayAddButton(boolean mDisplayAddButton) {
		this.mDisplayAddButton = mDisplayAddButton;
	}
	
	
	public boolean displayGroupsButton() {
		return mDisplayGroupsButton;
	}
	
	
	public void setDisplayGroupsButton(boolean mDisplayGroupsButton) {
		this.mDisplayGroupsButton = mDisplayGroupsButton;
	}
	
	
	public boolean displaySettingsButton() {
		return mDisplaySettingsButton;
	}
	
	
	public void setDisplaySettingsButton(boolean mDisplaySettingsButton) {
		this.mDisplaySettingsButton = mDisplaySettingsButton;
	}
	
	
	public boolean displayDoneButton() {
		return mDisplayDoneButton;
	}
	
	
	public void setDisplayDoneButton(boolean mDisplayDoneButton) {
		this.mDisplayDoneButton = mDisplayDoneButton;
	}
}
