/*
 * Photo item in a dash that can pass between Android components as a Parcelable. writeToParcel
 * writes the dash id, photo URL, description and cover flag, and the private Parcel constructor,
 * reached through CREATOR, reads them back in the same order.
 */
package com.velvidor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DashItemPhoto extends DashItem implements Parcelable  {
	private String mPhotoUrl;
	private String mDescription;
	private int mIsCover; //0=Item is not cover of the dash, 1 = Item is cover of the dash
	
	public DashItemPhoto(int dashId, String photoUrl, String description,
			boolean isCover) {
		super();
		this.mDashId = dashId;
		this.mPhotoUrl = photoUrl;
		this.mDescription = description;
		// The boolean is stored as an int, 1 for true and 0 for false, so it can be written with
		// writeInt; isCover turns it back into a boolean.
		this.mIsCover=(isCover)?1:0;
	}

	/** Parcelable it */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor; a new field has to
		// be added at the same position in both.
		dest.writeInt(mDashId);
		dest.writeString(mPhotoUrl);
		dest.writeString(mDescription);
		dest.writeInt(mIsCover);
	}
	
	/**
	 * Called only from CREATOR.createFromParcel when Android rebuilds the object.
	 */
	private DashItemPhoto(Parcel in) {
		mDashId = in.readInt();
		mPhotoUrl = in.readString();
		mDescription = in.readString();
		mIsCover = in.readInt();
	}

	public static final Parcelable.Creator<DashItemPhoto> CREATOR = new Parcelable.Creator<DashItemPhoto>() {
		public DashItemPhoto createFromParcel(Parcel in) {
			return new DashItemPhoto(in);
		}

		public DashItemPhoto[] newArray(int size) {
			return new DashItemPhoto[size];
		}
	};		
	/** end Parcelable it */	

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.mPhotoUrl = photoUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	/**
	 * Any stored value other than 1 reads as false.
	 */
	public boolean isCover() {
		return mIsCover==1;
	}
}
