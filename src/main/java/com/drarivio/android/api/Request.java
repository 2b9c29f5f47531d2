/*
 * Describes one HTTP call plus side data for its handler, and travels inside the service Intent as
 * a Parcelable. The handler is stored as a class name rather than an object, so it survives
 * parcelling. It is instantiated reflectively when the service runs the request, so it needs a
 * public no-argument constructor. Builder fills one instance in place, and create hands out that
 * same instance.
 */
package com.drarivio.android.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One API call: endpoint, method, headers and body parameters, and the handler that turns its
 * answer into a Response. Built with Request.Builder and run by RequestService.
 */
public class Request implements Parcelable {

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	private String mEndpoint;
	private RequestMethod mMethod;
	private Bundle mHeaderParams;
	private Bundle mBodyParams;
	private Bundle mTemporaryData;
	private String mResponseHandler;

	private Request() {
	}

	public String getEndpoint() {
		return mEndpoint;
	}

	public RequestMethod getMethod() {
		return mMethod;
	}

	public Bundle getHeaderParams() {
		return mHeaderParams;
	}

	public Bundle getBodyParams() {
		return mBodyParams;
	}

	/**
	 * A request with no handler set uses EmptyResponseHandler.
	 */
	public ResponseHandler getResponseHandler() throws Exception {
		if (mResponseHandler == null) {
			return new EmptyResponseHandler();
		}
		// A new handler is made on every call. A name that does not resolve, a class without an
		// accessible no-argument constructor, or a class that is not a ResponseHandler all throw
		// here, and RequestService reports that as a failed request.
		return (ResponseHandler) Class.forName(mResponseHandler).newInstance();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mEndpoint);
		// The method is stored by enum name so that createFromParcel can restore it with valueOf.
		// The read order there must match this write order field for field.
		dest.writeString(mMethod.name());
		dest.writeBundle(mHeaderParams);
		dest.writeBundle(mBodyParams);
		dest.writeBundle(mTemporaryData);
		dest.writeString(mResponseHandler);
	}

	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
		@Override
		public Request createFromParcel(Parcel source) {
			Request request = new Request();
			request.mEndpoint = source.readString();
			request.mMethod = RequestMethod.valueOf(source.readString());
			request.mHeaderParams = source.readBundle();
			request.mBodyParams = source.readBundle();
			request.mTemporaryData = source.readBundle();
			request.mResponseHandler = source.readString();
			return request;
		}

		@Override
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};

	public static class Builder {

		private final Request mRequest = new Request();

		public Builder(String endpoint, RequestMethod method) {
			mRequest.mEndpoint = endpoint;
			mRequest.mMethod = method;
			// Every Bundle starts empty rather than null, so RequestService can loop over body and
			// header keys without null checks.
			mRequest.mHeaderParams = new Bundle();
			mRequest.mBodyParams = new Bundle();
			mRequest.mTemporaryData = new Bundle();
		}

		public Builder addBodyParam(String key, String value) {
			mRequest.mBodyParams.putString(key, value);
			return this;
		}

		public Builder addBodyParam(String key, int value) {
			mRequest.mBodyParams.putInt(key, value);
			return this;
		}

		public Builder addHeaderParam(String key, String value) {
			mRequest.mHeaderParams.putString(key, value);
			return this;
		}

		/**
		 * Data kept with the request for its handler; it is not sent.
		 */
		public Builder addTemporaryData(String key, String value) {
			mRequest.mTemporaryData.putString(key, value);
			return this;
		}

		public Builder setResponseHandler(Class<? extends ResponseHandler> handler) {
			// Only the class name is kept; getResponseHandler turns it back into an object.
			mRequest.mResponseHandler = handler.getName();
			return this;
		}

		public Request create() {
			// Returns the builder's own instance, not a copy, so builder calls made after create
			// still change this request.
			return mRequest;
		}
	}
}
