/*
 * Holds compile-time constants that the API helpers share: the OAuth grant types and client
 * credentials sent to the token endpoint, and the base URLs they join with request paths.
 */
package com.velvidor.android;

public class Config {

    public static final boolean LOG_ENABLED = true;

    public static final int RETRY_MAX = 3;

    public static final String OAUTH_GRANT_TYPE_TOKEN = "client_credentials";
    public static final String OAUTH_GRANT_TYPE_PASSWORD = "password";
    public static final String OAUTH_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    public static final String OAUTH_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String OAUTH_CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Token requests use this base plus "/token". The token base and the write base share one
     * host, and reads use a separate host.
     */
    public static final String API_TOKEN_URL = "https://rw-api.sample-service.example/oauth/v2";
    public static final String API_READ_URL = "https://ro-api.sample-service.example/api/v1";
    public static final String API_WRITE_URL = "https://rw-api.sample-service.example/api/v1";

    public static final String APP_DOMAIN = "sample-service.example";
    public static final String APP_URL = "https://web.sample-service.example";
    public static final String CURRENT_API_VERSION = "/api/v1";

    public static final String DASHFLASH_QR_URL = "dashes:///personaId?";
}
