/*
 * Builds one feed entry from a JSON notification object by copying each recognised key into a
 * public field, using the key names in the nested Tags interface. Every key is optional: a missing
 * key leaves its field at the default, null or false for isRead. The activity date is kept both as
 * the raw string and as a parsed Date. JSON and date-parsing errors are printed and swallowed, so
 * the constructor returns an object in every case, possibly only partly filled.
 */
package com.velvidor.android.model;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFeed {

	/**
	 * Copied straight from the constructor argument; the JSON object is not consulted for it.
	 */
	public int index;

	public String activityId;

	public String personaId;
	public String activityDateStr;
	public String personaName;
	public String notificationText;
	public String profileThumbnailUrl;
	public String thumbnailUrl;
	public String dashItemId;
	public String dashItemCommentId;
	public String dashName;
	public String dashId;
	public String activityType;
	public String dashItemType;
	public boolean isRead;
	/**
	 * Parsed from activityDateStr; stays null when the key is absent or the string fails to parse.
	 */
	public Date activityDate;
	/**
	 * The constructor never sets this, so it is null on every new instance.
	 */
	public Bitmap profileBitmap;

	public UserFeed(JSONObject notification, int index) {

		try {
			
            this.index = index;

            if (notification.has(Tags.ACTIVITY_ID)) {
            	this.activityId = notification.getString(Tags.ACTIVITY_ID);
            }
		    
		    if (notification.has(Tags.PERSONA_ID)) {
		    	this.personaId = notification.getString(Tags.PERSONA_ID);
		    }
		    
		    if (notification.has(Tags.DASH_ID)) {
		    	this.dashId = notification.getString(Tags.DASH_ID);
		    }

		    if (notification.has(Tags.ACTIVITY_TYPE)) {
		    	this.activityType = notification.getString(Tags.ACTIVITY_TYPE);
		    }

		    if (notification.has(Tags.IS_READ)) {
		    	this.isRead = notification.getBoolean(Tags.IS_READ);
		    }
		    
	        // The pattern expects a date, a literal T, a time to the second and a zone offset;
	        // Locale.US keeps parsing independent of the device locale.
	        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);

		    if (notification.has(Tags.ACTIVITY_DATE)) {
		    	this.activityDateStr = notification.getString(Tags.ACTIVITY_DATE);
		    }
		    // A parse failure here jumps to the ParseException handler, so every field read after
		    // this point (name, item ids, text, URLs) stays unset even when its key is present.
		    if (activityDateStr != null) {
		    	this.activityDate = simpleDateFormat.parse(activityDateStr);
		    }
			
		    if (notification.has(Tags.NAME)) {
		    	this.personaName = notification.getString(Tags.NAME);
		    }
		    
		    // Runs after the NAME read, so when both keys exist this one wins:
		    // {"name":"x","personaName":"y"} leaves personaName as "y".
		    if (notification.has(Tags.PERSONA_NAME)) {
		    	this.personaName = notification.getString(Tags.PERSONA_NAME);
		    }
		    
		    if (notification.has(Tags.DASH_ITEM_ID)) {
		    	this.dashItemId = notification.getString(Tags.DASH_ITEM_ID);
		    }

		    if (notification.has(Tags.NOTIFICATION_TEXT)) {
		    	this.notificationText = notification.getString(Tags.NOTIFICATION_TEXT);
		    }
		    
		    if (notification.has(Tags.DASH_ITEM_TYPE)) {
		    	this.dashItemType = notification.getString(Tags.DASH_ITEM_TYPE);
		    }

		    if (notification.has(Tags.DASH_ITEM_COMMENT_ID)) {
		    	this.dashItemCommentId = notification.getString(Tags.DASH_ITEM_COMMENT_ID);
		    }

		    if (notification.has(Tags.PROFILE_PHOTO_THUMBNAIL_URL)) {
		    	this.profileThumbnailUrl = notification.getString(Tags.PROFILE_PHOTO_THUMBNAIL_URL);
		    }
		    
		    if (notification.has(Tags.DASH_NAME)) {
		    	this.dashName = notification.getString(Tags.DASH_NAME);
		    }

		    if (notification.has(Tags.THUMBNAIL_URL)) {
		    	this.thumbnailUrl = notification.getString(Tags.THUMBNAIL_URL);
		    }


		} catch (JSONException e) {
			// Construction never fails on bad input; fields assigned before the failing key keep
			// their values, and later ones keep their defaults.
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
    /** Tags to be parsed. */
    private interface Tags {

        String ACTIVITY_ID = "activityId";
        String PERSONA_ID = "personaId";
        String DASH_ID = "dashId";
        String ACTIVITY_TYPE = "activityType";
        String IS_READ = "isRead";
        String NOTIFICATION_TYPE = "notificationType";
        String ACTIVITY_DATE = "activityDate";
        String NAME = "name";
        String PERSONA_NAME = "personaName";
        String NOTIFICATION_TEXT = "notificationText";
        String DASH_ITEM_ID = "dashItemId";
        String DASH_ITEM_TYPE = "dashItemType";
        String PROFILE_PHOTO_THUMBNAIL_URL = "profilePhotoThumbnailUrl";
        String DASH_NAME = "dashName";
        String DASH_ITEM_COMMENT_ID = "dashItemCommentId";
        String THUMBNAIL_URL = "thumbnailUrl";
    }
}
