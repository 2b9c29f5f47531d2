/*
 * Uploads one media file, sent as video or image depending on its extension, together with form
 * fields as a multipart POST, then reports the outcome to the caller's ResultReceiver. The flow
 * matches ImageUploadService: first queued Request, bearer token from preferences, handler-built
 * Response, then a success or error bundle, with any exception logged and reported as a generic
 * error. The file path comes from the FILE_PATH extra.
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
import java.net.URI;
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

public class ItemUploadService extends IntentService {
    /**
     * Serves as both worker thread name and log tag; the value equals the one in
     * ImageUploadService, so log lines from both services carry the same tag.
     */
    private static final String TAG = "ImageUploadHelper";

    public ItemUploadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept outside the try so failures can be reported; if the exception comes before the
        // receiver extra is read, nothing is sent.
        ResultReceiver receiver = null;
        try {
            ArrayList<Request> requests = intent.getExtras().getParcelableArrayList("com.drarivio.android.api.EXTRA_REQUESTS");
            // Only the first request is handled; an empty or absent list throws into the catch
            // block.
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

            String filePath = intent.getStringExtra(IntentExtras.FILE_PATH);
            Log.d("onHandleIntent", filePath == null ? "" : filePath);

            // Body params must be present, since keySet runs before any null check; a null bundle
            // throws into the catch block.
            Set<String> keys = params.keySet();
            String[] keysArr = keys.toArray(new String[0]);
            // The extension keeps its dot, so "/sdcard/clip.mp4" gives ".mp4". A path without a
            // dot gives index -1 and throws; no path gives no extension.
            String extension = filePath == null ? ""
                    : filePath.substring(filePath.lastIndexOf("."));
            boolean isVideo = false;
            // Because the extension always starts with the dot, these regexes match only the
            // exact, case-sensitive texts .mp4 and .3gp. For "/sdcard/clip.MP4", or
            // "/dir.v1/photo" whose extension is ".v1/photo", the file is sent as an image.
            if (extension.matches(".mp4") || extension.matches(".3gp")) {
                isVideo = true;
            }
            if (filePath != null) {
                File file = new File(filePath);
                if (isVideo) {
                    // Both .mp4 and .3gp files go under videoData with the video/mp4 type; every
                    // other extension goes under imageData as image/jpg.
                    FileBody bin = new FileBody(file,"video/mp4");
                    reqEntity.addPart("videoData", bin);
                } else {
                    FileBody bin = new FileBody(file,"image/jpg");
                    reqEntity.addPart("imageData", bin);
                }
                // Fields are added only alongside a file part, so with no path the POST carries an
                // empty multipart body. String.valueOf turns a null value into the text "null".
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

            // The handler's success flag, not the HTTP status, decides between RESULT_SUCCESS with
            // the response and the caller's token (default 0), and RESULT_ERROR with the handler's
            // message.
            com.drarivio.android.api.Response result = handler.handleResponse(this, httpResponse, request);

            if (receiver != null) {
                if (result.isSuccessed()) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.drarivio.android.api.EXTRA_RESPONSE", result);
                    bundle.putInt("com.drarivio.android.api.EXTRA_TOKEN", intent.getIntExtra("com.drarivio.android.api.EXTRA_TOKEN", 0));

                    receiver.send(BaseApiHelper.RESULT_SUCCESS, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("com.drarivio.android.api.EXTRA_ERROR_MESSAGE", result.getErrorMessage());
                    receiver.send(BaseApiHelper.RESULT_ERROR, bundle);
                }
            }
        } catch (Exception e) {
            // Every failure, video uploads included, reports the fixed message below; the
            // exception text only reaches the log.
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
