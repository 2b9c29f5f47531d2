/*
 * Uploads one image and its form fields as a multipart POST on the IntentService worker thread,
 * then reports the outcome through the caller's ResultReceiver. onHandleIntent takes the first
 * queued Request for its endpoint, body params and response handler, and adds a bearer token read
 * from preferences. The request's handler turns the HTTP response into a Response, and its success
 * flag picks between a success bundle with the response and caller token and an error bundle with
 * its message. Any exception is logged and, once the receiver has been read, reported as a generic
 * error.
 */
package com.velvidor.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.velvidor.android.ui.IntentExtras;
import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.BaseApiHelper;
import com.drarivio.android.api.Request;
import com.drarivio.android.api.ResponseHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ImageUploadService extends IntentService {
    /**
     * Passed to the superclass as the worker thread name and also used as the log tag.
     */
    private static final String TAG = "ImageUploadHelper";


    public ImageUploadService() {
        super(TAG);
    }

    /**
     * Adds each bundle entry as a UTF-8 text/plain part named by its key, reading values with
     * getString, which gives null for entries that are not strings. A null bundle adds nothing,
     * and an encoding failure is printed and skipped so the remaining keys are still added.
     */
    private void setParams(MultipartEntity reqEntity, Bundle params) {
        if (params != null) {
            Set<String> keys = params.keySet();

            for (String key : keys) {
                String value = params.getString(key);
                try {
                 reqEntity.addPart(key, new StringBody(value, "text/plain", Charset.forName("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Declared outside the try so the catch block can report failures; it stays null if the
        // exception comes before the extra is read, and then no result is sent.
        ResultReceiver receiver = null;
        try {
            ArrayList<Request> requests = intent.getExtras().getParcelableArrayList("com.drarivio.android.api.EXTRA_REQUESTS");
            // Only the first request in the list is sent; an empty or absent list throws into the
            // catch block.
            Request request = requests.get(0);
            ResponseHandler handler = request.getResponseHandler();
            receiver = intent.getParcelableExtra("com.drarivio.android.api.EXTRA_RECEIVER");

            String url = request.getEndpoint();
            Bundle params = request.getBodyParams();
            URI uri = new URI(url);
            String accessToken = Prefs.getString(this, "com.velvidor.android.ACCESS_TOKEN");
            // Create connection.
            HttpPost httpPost = new HttpPost(uri);
            httpPost.addHeader("Authorization", "Bearer " + accessToken);
            httpPost.setParams(new BasicHttpParams());
            MultipartEntity reqEntity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            String imagePath = intent.getStringExtra(IntentExtras.IMAGE_PATH);
            Log.d("onHandleIntent", imagePath == null ? "" : imagePath);

            // Body params must be present, since keySet runs before any null check; a null bundle
            // throws into the catch block.
            Set<String> keys = params.keySet();
            String[] keysArr = keys.toArray(new String[0]);
            // Fields and file are added only when an image path is given, so without one the POST
            // carries an empty multipart body. String.valueOf sends a null value as the text
            // "null" and other non-string values in their toString form.
            if (imagePath != null) {
                File file = new File(imagePath);
                FileBody bin = new FileBody(file,"image/jpg");
                reqEntity.addPart("imageData", bin);
                for(int i=0; i<keysArr.length; i++) {
                    String key = keysArr[i];
                    String value = String.valueOf(params.get(key));
                    reqEntity.addPart(key,
                            new StringBody(value));
                }

            }
            httpPost.setEntity(reqEntity);


            HttpContext httpContext = new BasicHttpContext();
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpPost, httpContext);

            // The handler's success flag, not the HTTP status, decides which result code the
            // receiver gets.
            com.drarivio.android.api.Response result = handler.handleResponse(this, httpResponse, request);

            if (receiver != null) {
                if (result.isSuccessed()) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.drarivio.android.api.EXTRA_RESPONSE", result);
                    // Echoes the caller's EXTRA_TOKEN, defaulting to 0, so the caller can match
                    // the result to its request.
                    bundle.putInt("com.drarivio.android.api.EXTRA_TOKEN", intent.getIntExtra("com.drarivio.android.api.EXTRA_TOKEN", 0));

                    receiver.send(BaseApiHelper.RESULT_SUCCESS, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("com.drarivio.android.api.EXTRA_ERROR_MESSAGE", result.getErrorMessage());
                    receiver.send(BaseApiHelper.RESULT_ERROR, bundle);
                }
            }
        } catch (Exception e) {
            // Every failure, from a bad URI to a network error, reports the same fixed message;
            // the exception text only reaches the log.
            Log.e(TAG, "Unable to upload image!", e);
            if (receiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("com.drarivio.android.api.EXTRA_ERROR_MESSAGE",
                        "Image upload error");
                receiver.send(BaseApiHelper.RESULT_ERROR, bundle);
            }
        }

    }
}
