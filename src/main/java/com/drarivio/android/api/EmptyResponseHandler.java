/*
 * Answers every HTTP response with a Response built from true, ignoring the status, body and
 * request.
 */
package com.drarivio.android.api;

import android.content.Context;

import org.apache.http.HttpResponse;

class EmptyResponseHandler extends ResponseHandler{

	@Override
	public Response handleResponse(Context context, HttpResponse response, Request request) {
		return new Response(true);
	}

}
