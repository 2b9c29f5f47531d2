/*
 * Base for the JSON handlers. handleResponse reads the body, parses it as one JSON object and
 * checks its statusCode field, and it calls the subclass's handleSuccess only for a 2xx value.
 * Subclasses that write rows build ContentProviderOperation lists and hand them to
 * applyOperations, which runs them as one batch on the com.velvidor.android.provider authority.
 */
package com.velvidor.android.response;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.drarivio.android.api.HttpUtils;
import com.drarivio.android.api.Request;
import com.drarivio.android.api.Response;
import com.drarivio.android.api.ResponseHandler;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponseHandler extends ResponseHandler {
    private final static String TAG = "BaseResponseHandler";
    private static final boolean LOG = true;

    @Override
    public final Response handleResponse(Context context, HttpResponse httpResponse, Request request) throws Exception {
        // This stays Response(false) for any statusCode outside 200..299. For example, 404 returns
        // it without calling handleSuccess, while 204 goes on to handleSuccess.
        Response response = new Response(false);
        String json = HttpUtils.readHttpResponse(httpResponse);
        JSONObject jsonObj = new JSONObject(json);

        // The status comes from the JSON body, not the HTTP status line. A body without statusCode
        // makes getInt throw.
        int statusCode = jsonObj.getInt(Tags.STATUS_CODE);
        if (statusCode >= 200 && statusCode < 300) {
            response = handleSuccess(context, jsonObj);
        }

        return response;
    }

    /**
     * Applies the whole list as one batch and returns the number of results. A failed batch is
     * logged and thrown on as an IllegalStateException, so the request ends in an error.
     */
    protected int applyOperations(ArrayList<ContentProviderOperation> operations, ContentResolver resolver) {
        int result = 0;

        try {
            ContentProviderResult[] cpResult = resolver.applyBatch("com.velvidor.android.provider", operations);
            result = cpResult.length;
        } catch (RemoteException e) {
            Log.e(TAG, "Cant apply content operations: " + e);
            throw new IllegalStateException(e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Cant apply content operations: " + e);
            throw new IllegalStateException(e);
        }

        return result;
    }

    /**
     * Called only with the parsed body of a 2xx reply; the Response it returns replaces the
     * default false one.
     */
    public abstract Response handleSuccess(Context context, JSONObject responseObj) throws JSONException;

    private interface Tags {
        public static final String STATUS_CODE = "statusCode";
    }
}
