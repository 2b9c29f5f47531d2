/*
 * An IntentService that works through the requests of each Intent one after another on its worker
 * thread, with a new DefaultHttpClient for each. For every request it builds an Apache HTTP
 * request, executes it, and lets the request's ResponseHandler turn the answer into a Response. It
 * then reports exactly one result to the caller's ResultReceiver. Network errors and handler
 * failures become error results rather than escaping the loop.
 */
package com.drarivio.android.api;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs each request in EXTRA_REQUESTS and sends its ResponseHandler's result to EXTRA_RECEIVER:
 * code 2 with EXTRA_RESPONSE and the caller's token, or code 1 with the failure's message. Body
 * parameters go as a form for POST and PUT and as the query for GET and DELETE.
 */
public class RequestService extends IntentService {
	private static final String TAG = "RequestService";

	public RequestService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ArrayList<Request> requests = intent.getParcelableArrayListExtra(BaseApiHelper.EXTRA_REQUESTS);
		ResultReceiver receiver = intent.getParcelableExtra(BaseApiHelper.EXTRA_RECEIVER);
		// All requests of one Intent share this token; a missing extra gives 0.
		int token = intent.getIntExtra(BaseApiHelper.EXTRA_TOKEN, 0);

		for (Request request : requests) {
			// A fresh Bundle per request keeps one request's response or error message out of the
			// next request's result.
			Bundle bundle = new Bundle();
			bundle.putInt(BaseApiHelper.EXTRA_TOKEN, token);
			int resultCode;
			try {
				HttpResponse httpResponse = new DefaultHttpClient().execute(buildHttpRequest(request));
				Response response = request.getResponseHandler().handleResponse(this, httpResponse, request);
				// A handler may return a Response marked unsuccessful; that is reported as an
				// error carrying the handler's message.
				if (response.isSuccessed()) {
					bundle.putParcelable(BaseApiHelper.EXTRA_RESPONSE, response);
					resultCode = BaseApiHelper.RESULT_SUCCESS;
				} else {
					bundle.putString(BaseApiHelper.EXTRA_ERROR_MESSAGE, response.getErrorMessage());
					resultCode = BaseApiHelper.RESULT_ERROR;
				}
			} catch (Exception e) {
				// Catching Exception covers I/O failures, handler instantiation errors and handler
				// parsing errors alike. The message sent may be null.
				Log.e(TAG, "Request failed: " + request.getEndpoint(), e);
				bundle.putString(BaseApiHelper.EXTRA_ERROR_MESSAGE, e.getMessage());
				resultCode = BaseApiHelper.RESULT_ERROR;
			}
			// Without a receiver the request still runs; only the report is skipped.
			if (receiver != null) {
				receiver.send(resultCode, bundle);
			}
		}
	}

	private HttpRequestBase buildHttpRequest(Request request) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Bundle body = request.getBodyParams();
		for (String key : body.keySet()) {
			// String.valueOf also turns the int values from addBodyParam into text, so 5 becomes
			// "5".
			params.add(new BasicNameValuePair(key, String.valueOf(body.get(key))));
		}

		String url = request.getEndpoint();
		HttpRequestBase httpRequest;
		switch (request.getMethod()) {
		case POST:
			httpRequest = new HttpPost(url);
			break;
		case PUT:
			httpRequest = new HttpPut(url);
			break;
		default:
			if (!params.isEmpty()) {
				url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
			}
			// Anything reaching this branch other than GET is DELETE, since POST and PUT were
			// handled above.
			httpRequest = request.getMethod() == Request.RequestMethod.GET ? new HttpGet(url) : new HttpDelete(url);
			break;
		}
		// Only POST and PUT are entity-enclosing, so only they get the form body, even an empty
		// one.
		if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}

		Bundle headers = request.getHeaderParams();
		for (String key : headers.keySet()) {
			// Values are read with getString, matching addHeaderParam, which only puts strings.
			httpRequest.addHeader(key, headers.getString(key));
		}
		return httpRequest;
	}
}
