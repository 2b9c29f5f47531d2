/*
 * Returns Response(true) for every HTTP reply without reading its body, so, unlike the
 * BaseResponseHandler subclasses, no status field is checked here.
 */
package com.velvidor.android.response;

import android.content.Context;

import com.drarivio.android.api.Request;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseHandler;

import org.apache.http.HttpResponse;

public class ForgotPasswordResponseHandler extends ResponseHandler {
    @Override
    public Response handleResponse(Context context, HttpResponse httpResponse, Request request) throws Exception {
        final Response resp = new Response(true);

        return resp;
    }
}
