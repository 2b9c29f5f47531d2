/*
 * A value object that a ResponseHandler fills and RequestService parcels back to the caller. The
 * success flag is fixed at construction, and results accumulate in a Bundle under the handler's
 * own keys.
 */
package com.drarivio.android.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a ResponseHandler made of an answer: success or not, and the values it read.
 */
public class Response implements Parcelable {

	private boolean mSuccessed;
	private String mErrorMessage;
	/**
	 * Starts as an empty Bundle so addResult works at once; after unparcelling it is whatever
	 * Bundle was read.
	 */
	private Bundle mResults = new Bundle();

	public Response(boolean successed) {
		mSuccessed = successed;
	}

	public boolean isSuccessed() {
		return mSuccessed;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public Bundle getResults() {
		return mResults;
	}

	public void addResult(String key, int value) {
		mResults.putInt(key, value);
	}

	public void addResult(String key, String value) {
		mResults.putString(key, value);
	}

	@Override
	public String toString() {
		return "Response [successed=" + mSuccessed + ", results=" + mResults + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flag is written as 1 or 0 and read back by comparing with 1. The fields follow in
		// the same order createFromParcel reads them.
		dest.writeInt(mSuccessed ? 1 : 0);
		dest.writeString(mErrorMessage);
		dest.writeBundle(mResults);
	}

	public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
		@Override
		public Response createFromParcel(Parcel source) {
			Response response = new Response(source.readInt() == 1);
			response.mErrorMessage = source.readString();
			response.mResults = source.readBundle();
			return response;
		}

		@Override
		public Response[] newArray(int size) {
			return new Response[size];
		}
	};
}
