/*
 * Reads the login response body as JSON, stores its access and refresh tokens in preferences
 * through Prefs, and returns a Response built with true that carries no result values.
 */
package com.velvidor.android.response;

import android.content.Context;

import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.HttpUtils;
import com.drarivio.android.api.Request;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseHandler;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class LoginResponseHandler extends ResponseHandler {
	private static final String TAG = "LoginResponseHandler";

	private static interface Tags {
		String ACCESS_TOKEN = "access_token";
		String REFRESH_TOKEN = "refresh_token";
	}

	@Override
	public Response handleResponse(final Context context, final HttpResponse response, final Request request) throws Exception {

		final Response resp = new Response(true);

		JSONObject jsonObj = new JSONObject(HttpUtils.readHttpResponse(response));
		
		// Both tokens are read before either is written, so if either key is missing getString
		// throws and the previously stored tokens stay unchanged.
		final String accessToken = jsonObj.getString(Tags.ACCESS_TOKEN);
		final String refreshToken = jsonObj.getString(Tags.REFRESH_TOKEN);
		Prefs.setString(context, "com.velvidor.android.ACCESS_TOKEN", accessToken);
		Prefs.setString(context, "com.velvidor.android.REFRESH_TOKEN", refreshToken);

		return resp;
	}

}
