/*
 * Defines the int tags that the API helpers pass with requests, either to the send methods or as
 * the upload service's token extra. Each value from 1 to 25 appears once.
 */
package com.velvidor.android.api;

public class RequestTokens {
	/**
	 * The first four values match the constants of the same name in BaseAuthorizedApiHelper, so a
	 * change here without the same change there makes them disagree.
	 */
	public static final int REQUEST_GET_ACCESS_TOKEN = 1;
	public static final int REQUEST_REGISTER = 2;
	public static final int REQUEST_LOGIN = 3;
	public static final int REQUEST_CHANGE_USER_DATA = 4;
	public static final int REQUEST_REFRESH_TOKEN = 5;
	
	public static final int REQUEST_ADD_DASH = 6;
	public static final int REQUEST_ADD_DASH_ITEM = 7;
	public static final int REQUEST_GET_DASH_ITEM = 8;
	public static final int REQUEST_GET_DASH = 9;
	
	public static final int REQUEST_SEND_DASH_ITEM_FEEDBACK = 10;
	public static final int REQUEST_GET_MY_FOLLOWERS = 11;
	public static final int REQUEST_DASHES_SEARCH = 12;
	public static final int REQUEST_USERS_SEARCH = 13;
	public static final int REQUEST_FOLLOW_PERSON = 14;
	public static final int REQUEST_UNFOLLOW_PERSON = 15;
	public static final int REQUEST_GET_ME = 16;
	public static final int REQUEST_DASH_VIEW = 17;
	public static final int REQUEST_DELETE_DASH = 18;
	public static final int REQUEST_GET_USER_PROFILE = 19;
	public static final int REQUEST_GET_USER_DASHES = 20;
	
	/**
	 * REQUEST_UPDATE_CONTACT_GROUP tags both updateContactGroup and updateContactGroups in
	 * UsersApiHelper, so replies to those two calls share one tag.
	 */
	public static final int REQUEST_GET_CONTACT_GROUPS = 21;
	public static final int REQUEST_ADD_CONTACT_GROUP = 22;
	public static final int REQUEST_UPDATE_CONTACT_GROUP = 23;
	public static final int REQUEST_DELETE_CONTACT_GROUP = 24;
	public static final int REQUEST_UPDATE_PRIVACY_SETTINGS = 25;
	
}
