/*
 * Builds the three OAuth token requests (password login, refresh and client credentials) as
 * form-body POSTs to the token base plus "/token", each carrying the client id and secret from
 * Config. All three use LoginResponseHandler for the reply, and each is told apart by the
 * RequestTokens value passed to sendRequest. The refresh call reads the refresh token from Prefs,
 * so it depends on a value being stored under that key beforehand.
 */
package com.velvidor.android.api;

import android.content.Context;

import com.velvidor.android.Config;
import com.velvidor.android.response.LoginResponseHandler;
import com.velvidor.android.util.Prefs;
import com.drarivio.android.api.BaseApiHelper;
import com.drarivio.android.api.Request;
import com.drarivio.android.api.ResponseReceiver;

/**
 * Helper for OAuth token requests.
 *
 */
public class AuthApiHelper extends BaseApiHelper {

    /**
     * Kept so refreshToken can read the stored refresh token from Prefs.
     */
    private Context mContext;

    public AuthApiHelper(Context context, ResponseReceiver resultReceiver) {
        super(context, resultReceiver);
        mContext = context;
    }

    /**
     * Sends the email as username and the password under the password grant, tagged REQUEST_LOGIN
     * (3).
     */
    public void login(String email, String password) {
        Request.Builder builder = new Request.Builder(
                Config.API_TOKEN_URL + "/token", Request.RequestMethod.POST);

        builder.addBodyParam("grant_type", Config.OAUTH_GRANT_TYPE_PASSWORD);
        builder.addBodyParam("client_id", Config.OAUTH_CLIENT_ID);
        builder.addBodyParam("client_secret", Config.OAUTH_CLIENT_SECRET);
        builder.addBodyParam("username", email);
        builder.addBodyParam("password", password);
        builder.setResponseHandler(LoginResponseHandler.class);
        sendRequest(builder.create(), RequestTokens.REQUEST_LOGIN);
    }

    public void refreshToken() {
        Request.Builder builder = new Request.Builder(
                Config.API_TOKEN_URL + "/token", Request.RequestMethod.POST);

        builder.addBodyParam("grant_type", Config.OAUTH_GRANT_TYPE_REFRESH_TOKEN);
        builder.addBodyParam("client_id", Config.OAUTH_CLIENT_ID);
        builder.addBodyParam("client_secret", Config.OAUTH_CLIENT_SECRET);
        // This Prefs key must match the key under which the refresh token is saved.
        builder.addBodyParam("refresh_token", Prefs.getString(mContext, "com.velvidor.android.REFRESH_TOKEN"));
        builder.setResponseHandler(LoginResponseHandler.class);
        sendRequest(builder.create(), RequestTokens.REQUEST_REFRESH_TOKEN);
    }

    public void getAccessToken() {
        Request.Builder builder = new Request.Builder(
                Config.API_TOKEN_URL + "/token", Request.RequestMethod.POST);
        // The client-credentials grant sends no user fields, only the client id and secret.
        builder.addBodyParam("grant_type", Config.OAUTH_GRANT_TYPE_TOKEN);
        builder.addBodyParam("client_id", Config.OAUTH_CLIENT_ID);
        builder.addBodyParam("client_secret", Config.OAUTH_CLIENT_SECRET);
        builder.setResponseHandler(LoginResponseHandler.class);
        sendRequest(builder.create(), RequestTokens.REQUEST_GET_ACCESS_TOKEN);
    }
}
