package com.drarivio.android.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	/**
	 * The whole body as text; an answer without a body gives an empty string.
	 */
	public static String readHttpResponse(HttpResponse response) throws IOException {
		if (response.getEntity() == null) {
			return "";
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
