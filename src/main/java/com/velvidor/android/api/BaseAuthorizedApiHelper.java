/*
 * Base class for helpers whose calls need the user's access token. It reads the token from Prefs
 * and adds it as a Bearer Authorization header on the builder, then creates and sends the request.
 * Requests that carry a local file are instead handed to ItemUploadService through an Intent,
 * together with the file path, the result token and the receiver, and the upload runs in that
 * service.
 */
package com.velvidor.android.api;

import android.content.Context;
import android.content.Intent;

import com.velvidor.android.service.ItemUploadService;
import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.BaseApiHelper;
import com.drarivio.android.api.Request;
import com.drarivio.android.api.ResponseReceiver;

import java.util.ArrayList;

/**
 * Helper to communicate with private user requests.
 *
 */
public class BaseAuthorizedApiHelper extends BaseApiHelper {
	
	/**
	 * These values equal the first four constants in RequestTokens, and the subclasses shown pass
	 * the RequestTokens ones.
	 */
	public static final int REQUEST_GET_ACCESS_TOKEN = 1;
	public static final int REQUEST_REGISTER = 2;
	public static final int REQUEST_LOGIN = 3;
	public static final int REQUEST_CHANGE_USER_DATA = 4;
	
	protected BaseAuthorizedApiHelper(Context context, ResponseReceiver resultReceiver) {
		super(context, resultReceiver);
	}

	/**
	 * The header goes on the builder, so it must be added before create(). The token is read from
	 * Prefs on every call, so a newly stored token is used by the next request.
	 */
	protected void sendAuthorizedRequest(Request.Builder builder) {
		String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
		builder.addHeaderParam("Authorization", "Bearer " +accessToken);
		super.sendRequest(builder.create());
	}
	
	protected void sendAuthorizedRequest(Request.Builder builder, int token) {
		String accessToken = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
		builder.addHeaderParam("Authorization", "Bearer " +accessToken);
		super.sendRequest(builder.create(), token);
	}

	protected void sendAuthorizedRequestWithItem(Request.Builder builder, int token, String filePath) {
		Request request = builder.create();
		
		// The single request goes to the service as a one-item list under the requests extra.
		ArrayList<Request> requests = new ArrayList<Request>(1);
		requests.add(request);
		
		Intent uploadServiceIntent = new Intent(mContext, ItemUploadService.class);
		uploadServiceIntent.putExtra("com.drarivio.android.api.EXTRA_REQUESTS", requests);
		uploadServiceIntent.putExtra("com.velvidor.android.FILE_PATH", filePath);
		uploadServiceIntent.putExtra("com.drarivio.android.api.EXTRA_TOKEN", token);
		uploadServiceIntent.putExtra("com.drarivio.android.api.EXTRA_RECEIVER", mResultReceiver);
		mContext.startService(uploadServiceIntent);
	}
}
