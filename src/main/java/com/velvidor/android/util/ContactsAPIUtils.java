/*
 * Wraps calls to a contacts REST service in AsyncTasks. Each task shows a progress dialog, runs
 * one HTTP request off the UI thread, then passes a string to a listener that the calling Activity
 * or Fragment implements. Callers get tasks only from the outer class's factory methods, which
 * return null for some argument combinations, and then call execute(). Each request reads an
 * access token from Prefs and sends it as a bearer Authorization header. Read tasks pass the
 * response body to the listener, write tasks pass the status line text, and any non-200 response
 * gives null.
 */
package com.velvidor.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class ContactsAPIUtils {
    /**
     * Receives the string from AddContactGroupAsyncTask's doInBackground: status line text on 200,
     * null on a non-200 status, empty string if the request threw.
     */
    public interface AddContactGroupListener {
        public void addedGroup(String infoString);
    }

    public interface ChangeContactGroupsListener {
        public void updatedGroups(String infoString);
    }

    /**
     * Receives the concatenated response body on 200, or null on any failure, including 404.
     */
    public interface GetContactGroupsListener {
        public void gotGroups(String infoString);
    }

    public interface GetContactsListener {
        public void gotContacts(String infoString);
    }

    /**
     * An instance is required because the task classes are inner (non-static) classes. Their
     * constructors are private, so these factory methods are the only way to build them.
     */
    public ContactsAPIUtils() {
        super();
    }

    // Returns null when both a group id and a persona id are given.
    public GetContactsAsyncTask GetContactsAsyncTask(
            Context context,
            Fragment fragment,
            int contactGroupId,
            int contactPersonaId) {
        // Zero or less means the id is unset. If neither id is set, the factory still returns a
        // task, and that task fetches the whole contacts collection.
        if ((contactGroupId > 0) && (contactPersonaId > 0)) {
            return null;
        } else {
            return new GetContactsAsyncTask(context, fragment, contactGroupId, contactPersonaId);
        }
    }

    // Returns null when both a group id and a persona id are given.
    public GetContactsAsyncTask GetContactsAsyncTask(
            Context context,
            Activity activity,
            int contactGroupId,
            int contactPersonaId) {
        if ((contactGroupId > 0) && (contactPersonaId > 0)) {
            return null;
        } else {
            return new GetContactsAsyncTask(context, activity, contactGroupId, contactPersonaId);
        }
    }

    /**
     * The activity must implement GetContactGroupsListener, or the task constructor throws
     * ClassCastException here, before any request is made.
     */
    public GetContactGroupsAsyncTask GetContactGroupsAsyncTask(
            Context context,
            Activity activity) {
        return new GetContactGroupsAsyncTask(context, activity);
    }

    public GetContactGroupsAsyncTask GetContactGroupsAsyncTask(
            Context context,
            Fragment fragment) {
        return new GetContactGroupsAsyncTask(context, fragment);
    }

    // USAGE: Use this API method to add a contact group.
    public AddContactGroupAsyncTask AddContactGroupAsyncTask(
            Context context,
            Activity activity,
            String contactGroupName) {
        // Only an Activity variant exists, and it must implement AddContactGroupListener.
        return new AddContactGroupAsyncTask(context, activity, contactGroupName);
    }

    // USAGE: Use this API method to change a contact's assignment to one or more contact groups.
    public ChangeContactGroupsAsyncTask ChangeContactGroupsAsyncTask(
            Context context,
            Fragment fragment,
            int contactPersonaId,
            JSONArray addedContactGroupIds,
            JSONArray removedContactGroupIds) {
        // Null is returned only when both arrays are null. Empty but non-null arrays still give a
        // task, which then sends a PUT with no form fields, because doInBackground skips empty
        // arrays.
        if ((addedContactGroupIds != null) || (removedContactGroupIds != null)) {
            return new ChangeContactGroupsAsyncTask(
                    context,
                    fragment,
                    contactPersonaId,
                    addedContactGroupIds,
                    removedContactGroupIds);
        } else {
            return null;
        }
    }

    /**
     * POSTs a single form field, name, to the contact groups collection. On 200 the listener gets
     * the status line's text (for example "HTTP/1.1 200 OK"), not the body.
     */
    public class AddContactGroupAsyncTask extends AsyncTask<String, Void, String> {
        private static final String TAG = "AddContactGroupAsyncTask";

        private AddContactGroupListener mAddContactGroupListener;
        private Context mContext;
        private ProgressDialog mDialog;
        private String mGroupName;

        private AddContactGroupAsyncTask(Context context, Activity activity, String groupName) {
            super();
            this.mContext = context;
            this.mGroupName = groupName;
            // The cast is checked at construction, so a caller that does not implement the
            // listener fails at once with a message naming it.
            try {
                this.mAddContactGroupListener = (AddContactGroupListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement AddContactGroupListener.");
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("https://rw-api.contacts-service.example/api/v1/contactgroups");

            // The token is read on the background thread each time the task runs, so a token
            // stored after the task was built is still used.
            String token = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
            post.addHeader("Authorization", "Bearer " + token);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("name", mGroupName));
                // Encoding as UTF-8 keeps non-ASCII group names intact in the form body.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(post);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    // Appends StatusLine.toString(), which is the protocol, code and reason
                    // phrase, e.g. "HTTP/1.1 200 OK".
                    builder.append(statusLine);
                } else {
                    Log.e(TAG, "Http error: " + response.getStatusLine());
                    return null;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // mDialog is assigned only in onPreExecute, so the task must run through execute() for
            // this dismiss to have a dialog. Dismissing before the callback lets the listener show
            // its own UI.
            mDialog.dismiss();
            mAddContactGroupListener.addedGroup(result);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The title is empty and only the message
            // shows.
            mDialog = ProgressDialog.show(mContext, "", "Adding...");
            super.onPreExecute();
        }
    }

    /**
     * Sends a PUT to the contact identified by the persona id, carrying the group ids to add and
     * to remove as JSON text in form fields. The result is reported like AddContactGroupAsyncTask:
     * status line text on 200, null on other statuses, "" after an exception.
     */
    public class ChangeContactGroupsAsyncTask extends AsyncTask<String, Void, String> {
        private static final String TAG = "ChangeContactGroupsAsyncTask";

        private ChangeContactGroupsListener mChangeContactGroupsListener;
        private Context mContext;
        private ProgressDialog mDialog;
        private int mContactPersonaId;
        private JSONArray mAddedGroupIds;
        private JSONArray mRemovedGroupIds;

        private ChangeContactGroupsAsyncTask(
                Context context,
                Fragment fragment,
                int contactPersonaId,
                JSONArray addedGroupIds,
                JSONArray removedGroupIds) {
            super();
            this.mContext = context;
            this.mAddedGroupIds = addedGroupIds;
            this.mRemovedGroupIds = removedGroupIds;
            this.mContactPersonaId = contactPersonaId;
            try {
                // Only a Fragment is accepted, and it must implement ChangeContactGroupsListener.
                this.mChangeContactGroupsListener = (ChangeContactGroupsListener) fragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment.toString()
                        + " must implement ChangeContactGroupsListener.");
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            // The persona id becomes the last path segment; id 42 targets .../contacts/42.
            HttpPut put = new HttpPut("https://rw-api.contacts-service.example/api/v1/contacts/" + String.valueOf(mContactPersonaId));

            String token = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
            put.addHeader("Authorization", "Bearer " + token);

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Each array is sent only when it has elements. Removals go under the key
                // deletedContactGroupIds, which differs from the field name.
                if (mAddedGroupIds != null && mAddedGroupIds.length() > 0) {
                    nameValuePairs.add(new BasicNameValuePair("addedContactGroupIds", mAddedGroupIds.toString()));
                }
                if (mRemovedGroupIds != null && mRemovedGroupIds.length() > 0) {
                    nameValuePairs.add(new BasicNameValuePair("deletedContactGroupIds", mRemovedGroupIds.toString()));
                }
                // JSONArray.toString() gives text such as [3,5], which the form entity
                // percent-encodes to %5B3%2C5%5D.
                put.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(put);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    builder.append(statusLine);
                } else {
                    Log.e(TAG, "Http error: " + response.getStatusLine());
                    return null;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            mDialog.dismiss();
            mChangeContactGroupsListener.updatedGroups(result);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Same dialog lifecycle as the add task: created here on the UI thread, dismissed in
            // onPostExecute.
            mDialog = ProgressDialog.show(mContext, "", "Updating...");
            super.onPreExecute();
        }
    }

    /**
     * Fetches all contact groups. The listener gets the body on 200, and null on 404, on any other
     * status or if an exception is thrown.
     */
    public class GetContactGroupsAsyncTask extends AsyncTask<String, Void, String> {
        private static final String TAG = "GetContactGroupsAsyncTask";

        private Context mContext;
        private ProgressDialog mDialog;
        private GetContactGroupsListener mGroupsListener;

        private GetContactGroupsAsyncTask(Context context, Activity activity) {
            super();
            this.mContext = context;
            try {
                // The same check applies to the Activity and Fragment constructors. Only the
                // listener source differs.
                this.mGroupsListener = (GetContactGroupsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement GetContactGroupsListener.");
            }
        }

        private GetContactGroupsAsyncTask(Context context, Fragment fragment) {
            super();
            this.mContext = context;
            try {
                this.mGroupsListener = (GetContactGroupsListener) fragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment.toString()
                        + " must implement GetContactGroupsListener.");
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();
            // The GET requests use a separate host from the POST and PUT requests.
            HttpGet get = new HttpGet("https://ro-api.contacts-service.example/api/v1/contactgroups");

            String token = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
            get.addHeader("Authorization", "Bearer " + token);

            String currentLine = "";
            try {
                HttpResponse response = client.execute(get);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    // readLine strips line terminators, so a multi-line body is joined with no
                    // newlines. That is harmless for JSON, but the text is not byte-for-byte the
                    // body.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    while (((currentLine = reader.readLine()) != null)) {
                        builder.append(currentLine);
                    }
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    Log.e(TAG, "Found no contact groups.");
                    return null;
                } else {
                    Log.e(TAG, "Http error: " + response.getStatusLine());
                    return null;
                }

            } catch (ClientProtocolException e) {
                // Unlike the write tasks, exceptions here return null instead of falling through
                // to an empty string.
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            mDialog.dismiss();
            // Called on the UI thread after the dialog is gone. result may be null.
            mGroupsListener.gotGroups(result);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            mDialog = ProgressDialog.show(mContext, "", "Loading...");
            super.onPreExecute();
        }
    }

    /**
     * Fetches contacts as a JSON body: all contacts, those in one group, or a single persona,
     * chosen by the two ids. Null is reported on 404, on any non-200 status, or on an exception.
     */
    public class GetContactsAsyncTask extends AsyncTask<String, Void, String> {
        private static final String TAG = "GetContactsAsyncTask";

        private Context mContext;
        private ProgressDialog mDialog;
        private GetContactsListener mContactsListener;
        private int mGroupId;
        private int mPersonaId;

        private GetContactsAsyncTask(
                Context context,
                Activity activity,
                int groupId,
                int personaId) {
            super();
            this.mContext = context;
            this.mGroupId = groupId;
            this.mPersonaId = personaId;
            try {
                // Both constructors store the ids unchanged. The factory has already rejected both
                // being positive.
                this.mContactsListener = (GetContactsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement GetContactsListener.");
            }
        }

        private GetContactsAsyncTask(
                Context context,
                Fragment fragment,
                int groupId,
                int personaId) {
            super();
            this.mContext = context;
            this.mGroupId = groupId;
            this.mPersonaId = personaId;
            try {
                this.mContactsListener = (GetContactsListener) fragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment.toString()
                        + " must implement GetContactsListener.");
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            StringBuilder builder = new StringBuilder();

            HttpClient client = new DefaultHttpClient();

            String optionalParameters = "";
            // The group filter wins if both are non-zero. Group 7 appends ?pdq=bygroupid:7,
            // persona 12 with group 0 appends /12, and both zero leave the collection path bare.
            if (mGroupId != 0) {
                optionalParameters = "?pdq=bygroupid:" + String.valueOf(mGroupId);
            } else if (mPersonaId != 0) {
                optionalParameters = "/" + String.valueOf(mPersonaId);
            }

            HttpGet get = new HttpGet(
                    "https://ro-api.contacts-service.example/api/v1/contacts" + optionalParameters);

            // The Authorization header is set just before execute, on the background thread, as in
            // the other tasks.
            String token = Prefs.getString(mContext, "com.velvidor.android.ACCESS_TOKEN");
            get.addHeader("Authorization", "Bearer " + token);

            String currentLine = "";
            try {
                HttpResponse response = client.execute(get);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    // Lines are concatenated without separators, as in the group fetch.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    while (((currentLine = reader.readLine()) != null)) {
                        builder.append(currentLine);
                    }
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    Log.e(TAG, "Found no contacts.");
                    return null;
                } else {
                    Log.e(TAG, "Http error: " + response.getStatusLine());
                    return null;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before the listener runs, so a listener that starts another
            // task shows that task's dialog on a clear screen.
            mDialog.dismiss();
            mContactsListener.gotContacts(result);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The same "Loading..." message as the group fetch, shown on the UI thread before the
            // request starts.
            mDialog = ProgressDialog.show(mContext, "", "Loading...");
            super.onPreExecute();
        }
    }
}
