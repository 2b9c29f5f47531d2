/*
 * Video item in a dash with a video URL and a description. It is Parcelable: it writes the dash
 * id, URL and description, and reads them back in the same order through CREATOR.
 */
package com.velvidor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DashItemVideo extends DashItem implements Parcelable {
	private String mVideoUrl;
	private String mDescription;

	public DashItemVideo(int dashId, String videoUrl, String description) {
		super();
		this.mDashId = dashId;
		this.mVideoUrl = videoUrl;
		this.mDescription = description;
	}

	/** Parcelable it */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same field order as the Parcel constructor; swapping the two strings on one side would
		// put the URL into the description and the description into the URL.
		dest.writeInt(mDashId);
		dest.writeString(mVideoUrl);
		dest.writeString(mDescription);
	}

	private DashItemVideo(Parcel in) {
		mDashId = in.readInt();
		mVideoUrl = in.readString();
		mDescription = in.readString();
	}

	/**
	 * CREATOR is the static field Android uses to rebuild instances; newArray only allocates an
	 * empty array of the given size.
	 */
	public static final Parcelable.Creator<DashItemVideo> CREATOR = new Parcelable.Creator<DashItemVideo>() {
		public DashItemVideo createFromParcel(Parcel in) {
			return new DashItemVideo(in);
		}

		public DashItemVideo[] newArray(int size) {
			return new DashItemVideo[size];
		}
	};
	
	/** end Parcelable it */

	public String getVideoUrl() {
		return mVideoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.mVideoUrl = videoUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

}
