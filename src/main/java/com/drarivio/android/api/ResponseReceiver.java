package com.drarivio.android.api;

/**
 * Both calls carry the token the request was sent with; success adds the Response, an error the
 * exception.
 */
public interface ResponseReceiver {

	void onRequestSuccess(int token, Response response);
	void onRequestError(int token, Exception e);

}
