/*
 * Subclasses turn the HTTP response to a given Request into a Response and may throw while doing
 * so.
 */
package com.drarivio.android.api;

import android.content.Context;

import org.apache.http.HttpResponse;

public abstract class ResponseHandler{
	
	public abstract Response handleResponse(Context context, HttpResponse response, Request request) throws Exception;

}
