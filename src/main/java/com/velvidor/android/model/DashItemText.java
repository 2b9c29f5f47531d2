/*
 * Text item in a dash, made Parcelable by writing the dash id and then the text, and reading them
 * back in the same order through CREATOR.
 */
package com.velvidor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DashItemText extends DashItem implements Parcelable  {
	private String mText;

	public DashItemText(int dashId, String text) {
		super();
		this.mText = text;
		this.mDashId = dashId;
	}

	/** Parcelable it */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must mirror the Parcel constructor below; swapping the two reads would fail
		// because an int and a string are read differently.
		dest.writeInt(mDashId);		
		dest.writeString(mText);
	}
	
	/**
	 * Reached only through CREATOR.createFromParcel.
	 */
	private DashItemText(Parcel in) {
		mDashId = in.readInt();
		mText = in.readString();
	}	

	public static final Parcelable.Creator<DashItemText> CREATOR = new Parcelable.Creator<DashItemText>() {
		public DashItemText createFromParcel(Parcel in) {
			return new DashItemText(in);
		}

		public DashItemText[] newArray(int size) {
			return new DashItemText[size];
		}
	};		
	/** end Parcelable it */
	
	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

}
