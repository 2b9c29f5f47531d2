/*
 * Abstract base for dash items: it holds the owning dash id, which is -1 until set, plus shared
 * string constants for item types and feedback actions.
 */
package com.velvidor.android.model;

public abstract class DashItem {

	public static String TYPE_TEXT = "textItem";
	public static String TYPE_IMAGE = "imageItem";
	public static String TYPE_VIDEO = "videoItem";
	
	public static String FEEDBACK_ACTION_LIKE = "like";
	public static String FEEDBACK_ACTION_DISLIKE = "dislike";
	public static String FEEDBACK_ACTION_FLAG = "flagged";
	
	protected int mDashId = -1;	
	
	public int getDashId() {
		return mDashId;
	}

	public void setDashId(int mDashId) {
		this.mDashId = mDashId;
	}

}
