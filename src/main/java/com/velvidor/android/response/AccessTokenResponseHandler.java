/*
 * Reads the token JSON from the HTTP body and saves access_token and refresh_token through Prefs,
 * each under its own key. No statusCode is checked, unlike the BaseResponseHandler subclasses. If
 * either key is missing, getString throws before anything is written.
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

public class AccessTokenResponseHandler extends ResponseHandler {
    @Override
    public Response handleResponse(Context context, HttpResponse httpResponse, Request request) throws Exception {
        final Response resp = new Response(true);

        JSONObject jsonObj = new JSONObject(HttpUtils.readHttpResponse(httpResponse));
        String accessToken = jsonObj.getString(Tags.ACCESS_TOKEN);
        String refreshToken = jsonObj.getString(Tags.REFRESH_TOKEN);
        
        // Both writes come after both reads, so the tokens are stored only as a pair.
        Prefs.setString(context, "com.velvidor.android.ACCESS_TOKEN", accessToken);
        Prefs.setString(context, "com.velvidor.android.REFRESH_TOKEN", refreshToken);

        return resp;
    }

    private interface Tags {
        public static final String ACCESS_TOKEN = "access_token";
        public static final String REFRESH_TOKEN = "refresh_token";
    }
}
