package com.drarivio.android.api;

/**
 * Success carries a result code and Response; errors carry a code and the exception.
 */
public interface ResponseReceiver {

	void onRequestSuccess(int resultCode, Response response);
	void onRequestError(int errorCode, Exception e);

}
