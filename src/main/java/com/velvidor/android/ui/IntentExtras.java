/*
 * Collects the string keys that screens and services use to pass values through intents, each
 * prefixed with com.velvidor.android. The upload services read FILE_PATH and IMAGE_PATH from the
 * intents that start them. The ACCESS_TOKEN text is also the preference key those services read
 * the bearer token from, though they spell it out as a literal rather than referring to this
 * constant.
 */
package com.velvidor.android.ui;

/**
 * Constants for intent extras.
 */
public final class IntentExtras {

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private IntentExtras() {
    }

    /**
     * Matches the literal the upload services pass to Prefs.getString for the Authorization
     * header; since they do not reference this constant, changing it here alone does not change
     * what they read.
     */
    public static final String ACCESS_TOKEN = "com.velvidor.android.ACCESS_TOKEN";
    public static final String REFRESH_TOKEN = "com.velvidor.android.REFRESH_TOKEN";
    public static final String USER_ID = "com.velvidor.android.USER_ID";
    public static final String PERSONA_ID = "com.velvidor.android.PERSONA_ID";
    public static final String USER_LOGIN = "com.velvidor.android.USER_LOGIN";
    /**
     * The key text ends in USER_PHOTO_URI rather than the constant's name, so readers of this
     * extra must use the constant, not a literal built from its name.
     */
    public static final String PHOTO_URL = "com.velvidor.android.USER_PHOTO_URI";
    public static final String DISPLAY_NAME = "com.velvidor.android.DISPLAY_NAME";
    public static final String PRIVACY_FLAGS = "com.velvidor.android.PRIVACY_FLAGS";
    public static final String BIO = "com.velvidor.android.BIO";
    public static final String PROFILE_PHOTO_URL = "com.velvidor.android.PROFILE_PHOTO_URL";
    public static final String PROFILE_PHOTO_THUMBNAIL_URL = "com.velvidor.android.PROFILE_PHOTO_THUMBNAIL_URL";
    public static final String FOLLOWING_COUNT = "com.velvidor.android.FOLLOWING_COUNT";
    public static final String FOLLOWERS_COUNT = "com.velvidor.android.FOLLOWERS_COUNT";
    public static final String FOLLOWED_BY_ME_LINK_ID = "com.velvidor.android.FOLLOWED_BY_ME_LINK_ID";
    public static final String DASH_ID = "com.velvidor.android.DASH_ID";
    public static final String DASH_ITEM_ID = "com.velvidor.android.DASH_ITEM_ID";
    public static final String DASH_OWNERSHIPS_COUNT = "com.velvidor.android.DASH_OWNERSHIPS_COUNT";
    public static final String DASH_MEMBERSHIPS_COUNT = "com.velvidor.android.DASH_MEMBERSHIPS_COUNT";
    public static final String DASH_NAME = "com.velvidor.android.DASH_NAME";
    public static final String COMMENT_COUNT = "com.velvidor.android.COMMENT_COUNT";
    public static final String DASH_ITEM = "com.velvidor.android.DASH_ITEM";
    public static final String IMAGE_URL = "com.velvidor.android.IMAGE_URL";
    public static final String VIDEO_URL = "com.velvidor.android.VIDEO_URL";
    public static final String DASH_ITEM_DESC = "com.velvidor.android.DASH_ITEM_DESC";
    public static final String IS_PHOTO = "com.velvidor.android.IS_PHOTO";
    /**
     * Read by ItemUploadService, which sends the file as video when its path ends in .mp4 or .3gp
     * and as an image otherwise.
     */
    public static final String FILE_PATH = "com.velvidor.android.FILE_PATH";
    /**
     * Read by ImageUploadService as the file to upload.
     */
    public static final String IMAGE_PATH = "com.velvidor.android.IMAGE_PATH";
    public static final String VIDEO_PATH = "com.velvidor.android.VIDEO_PATH";
    public static final String IS_USER_PROFILE = "com.velvidor.android.IS_USER_PROFILE";
    public static final String IS_MY_DASHES = "com.velvidor.android.IS_MY_DASHES";
    public static final String ERROR_FIELD = "com.velvidor.android.ERROR_FIELD";
    public static final String ERROR_MESSAGE = "com.velvidor.android.ERROR_MESSAGE";
    public static final String SUCCESS_CODE = "com.velvidor.android.SUCCESS_CODE";
    public static final String MY_PARTICIPATION = "com.velvidor.android.MY_PARTICIPATION";
    public static final String NFC_DIRECTION = "com.velvidor.android.NFC_DIRECTION";


}
