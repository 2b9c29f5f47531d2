/*
 * Wraps a single Request in an Intent for RequestService, together with a caller-chosen int token
 * and a ResultReceiver, and starts the service. The service sends each result back through that
 * receiver. The receiver then forwards it to the ResponseReceiver with the token unchanged, so a
 * caller with several requests in flight can tell the answers apart.
 */
package com.drarivio.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;

/**
 * Sends requests to RequestService and hands their results to the ResponseReceiver on the main
 * thread: code 2 is a success carrying the Response, code 1 a failure carrying its message.
 */
public class BaseApiHelper {

	public static final String EXTRA_REQUESTS = "com.drarivio.android.api.EXTRA_REQUESTS";
	public static final String EXTRA_TOKEN = "com.drarivio.android.api.EXTRA_TOKEN";
	public static final String EXTRA_RECEIVER = "com.drarivio.android.api.EXTRA_RECEIVER";
	public static final String EXTRA_RESPONSE = "com.drarivio.android.api.EXTRA_RESPONSE";
	public static final String EXTRA_ERROR_MESSAGE = "com.drarivio.android.api.EXTRA_ERROR_MESSAGE";

	public static final int RESULT_ERROR = 1;
	public static final int RESULT_SUCCESS = 2;

	protected Context mContext;
	protected ResultReceiver mResultReceiver;

	public BaseApiHelper(Context context, final ResponseReceiver responseReceiver) {
		mContext = context;
		mResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// A null listener is allowed: results still arrive but are dropped here.
				if (responseReceiver == null) {
					return;
				}
				int token = resultData.getInt(EXTRA_TOKEN);
				if (resultCode == RESULT_SUCCESS) {
					Response response = resultData.getParcelable(EXTRA_RESPONSE);
					responseReceiver.onRequestSuccess(token, response);
				} else {
					// Any code other than RESULT_SUCCESS counts as an error. Only the message text
					// crosses over, so the Exception is rebuilt without the original type or
					// stack, and its message may be null.
					responseReceiver.onRequestError(token, new Exception(resultData.getString(EXTRA_ERROR_MESSAGE)));
				}
			}
		};
	}

	protected void sendRequest(Request request) {
		// Token 0 is also what RequestService falls back to when the extra is missing.
		sendRequest(request, 0);
	}

	protected void sendRequest(Request request, int token) {
		// RequestService reads a list of requests, so the single request is wrapped in a
		// one-element list.
		ArrayList<Request> requests = new ArrayList<Request>(1);
		requests.add(request);

		Intent intent = new Intent(mContext, RequestService.class);
		intent.putParcelableArrayListExtra(EXTRA_REQUESTS, requests);
		intent.putExtra(EXTRA_TOKEN, token);
		intent.putExtra(EXTRA_RECEIVER, mResultReceiver);
		mContext.startService(intent);
	}
}
