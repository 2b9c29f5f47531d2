/*
 * Maps numeric activity event type ids to localized phrases describing the event. The ids are
 * grouped by tens: 11 to 15 for text items, 21 to 25 for images, 31 to 35 for video, 41 to 63 for
 * comments on each item kind, and 71 and 72 for comment feedback. Dash-level actions use 101 to
 * 105, and dash creation uses 1107. getDashEventType looks the id up in a static map of string
 * resources and falls back to a fixed English phrase when the id has no entry.
 */
package com.velvidor.android.model;

import android.content.Context;

import com.velvidor.android.R;

import java.util.HashMap;

public class DashEventTypes {
	// Activity event type ids
	public static int ACTIVITY_TEXT_ADD = 11;
	/**
	 * Within each kind, the units digit gives the action: 1 add, 2 edit, 3 delete, 4 like, 5
	 * dislike.
	 */
	public static int ACTIVITY_TEXT_EDIT = 12;
	public static int ACTIVITY_TEXT_DELETE = 13;
	public static int ACTIVITY_TEXT_LIKE = 14;
	public static int ACTIVITY_TEXT_DISLIKE = 15;

	public static int ACTIVITY_IMAGE_ADD = 21;
	public static int ACTIVITY_IMAGE_EDIT = 22;
	public static int ACTIVITY_IMAGE_DELETE = 23;
	public static int ACTIVITY_IMAGE_LIKE = 24;
	public static int ACTIVITY_IMAGE_DISLIKE = 25;

	public static int ACTIVITY_VIDEO_ADD = 31;
	public static int ACTIVITY_VIDEO_EDIT = 32;
	public static int ACTIVITY_VIDEO_DELETE = 33;
	public static int ACTIVITY_VIDEO_LIKE = 34;
	public static int ACTIVITY_VIDEO_DISLIKE = 35;

	/**
	 * Comment ids for text, image and video items all map to the same three generic comment
	 * strings, so the resulting phrase does not show the item kind.
	 */
	public static int ACTIVITY_TEXT_COMMENT_ADD = 41;
	public static int ACTIVITY_TEXT_COMMENT_EDIT = 42;
	public static int ACTIVITY_TEXT_COMMENT_DELETE = 43;

	public static int ACTIVITY_IMAGE_COMMENT_ADD = 51;
	public static int ACTIVITY_IMAGE_COMMENT_EDIT = 52;
	public static int ACTIVITY_IMAGE_COMMENT_DELETE = 53;

	public static int ACTIVITY_VIDEO_COMMENT_ADD = 61;
	public static int ACTIVITY_VIDEO_COMMENT_EDIT = 62;
	public static int ACTIVITY_VIDEO_COMMENT_DELETE = 63;
	
	/**
	 * Likes and dislikes on comments use one id each, no matter what kind of item the comment is
	 * on.
	 */
	public static int ACTIVITY_DASH_ITEM_COMMENT_LIKE = 71;
	public static int ACTIVITY_DASH_ITEM_COMMENT_DISLIKE = 72;

	public static int ACTIVITY_DASH_ADD = 101;
	public static int ACTIVITY_DASH_EDIT = 102;
	public static int ACTIVITY_DASH_DELETE = 103;

	/**
	 * Cast and recast continue the 10x block after dash add, edit and delete.
	 */
	public static int ACTIVITY_DASH_CAST = 104;
	public static int ACTIVITY_DASH_RECAST = 105;
	
	/**
	 * This id stands outside both the two-digit and the 10x blocks.
	 */
	public static int ACTIVITY_CREATE_DASH = 1107;

	/**
	 * The map is filled once, when the class loads, by an instance initializer of an anonymous
	 * HashMap subclass. The id fields are not final, so assigning them new values later does not
	 * change the keys stored here.
	 */
	private static HashMap<Integer, Integer> dashEventType = new HashMap<Integer, Integer>() {
		{
			put(ACTIVITY_TEXT_ADD, R.string.event_text_add);
			put(ACTIVITY_TEXT_EDIT, R.string.event_text_edit);
			put(ACTIVITY_TEXT_DELETE, R.string.event_text_delete);

			put(ACTIVITY_IMAGE_ADD, R.string.event_image_add);
			put(ACTIVITY_IMAGE_EDIT, R.string.event_image_edit);
			put(ACTIVITY_IMAGE_DELETE, R.string.event_image_delete);

			put(ACTIVITY_VIDEO_ADD, R.string.event_video_add);
			put(ACTIVITY_VIDEO_EDIT, R.string.event_video_edit);
			put(ACTIVITY_VIDEO_DELETE, R.string.event_video_delete);
			
			put(ACTIVITY_TEXT_COMMENT_ADD, R.string.event_comment_add);
			put(ACTIVITY_TEXT_COMMENT_EDIT, R.string.event_comment_edit);
			put(ACTIVITY_TEXT_COMMENT_DELETE, R.string.event_comment_delete);
			
			put(ACTIVITY_IMAGE_COMMENT_ADD, R.string.event_comment_add);
			put(ACTIVITY_IMAGE_COMMENT_EDIT, R.string.event_comment_edit);
			put(ACTIVITY_IMAGE_COMMENT_DELETE, R.string.event_comment_delete);
			
			put(ACTIVITY_VIDEO_COMMENT_ADD, R.string.event_comment_add);
			put(ACTIVITY_VIDEO_COMMENT_EDIT, R.string.event_comment_edit);
			put(ACTIVITY_VIDEO_COMMENT_DELETE, R.string.event_comment_delete);
			
			// Both comment feedback ids have their own strings rather than the item-specific like
			// and dislike ones.
			put(ACTIVITY_DASH_ITEM_COMMENT_LIKE, R.string.event_dash_item_comment_like);
			put(ACTIVITY_DASH_ITEM_COMMENT_DISLIKE, R.string.event_dash_item_comment_dislike);
			
			// Likes and dislikes for each item kind are added after the comment entries; insertion
			// order does not affect lookups.
			put(ACTIVITY_TEXT_LIKE, R.string.event_text_like);
			put(ACTIVITY_TEXT_DISLIKE, R.string.event_text_dislike);
			put(ACTIVITY_IMAGE_LIKE, R.string.event_image_like);
			put(ACTIVITY_IMAGE_DISLIKE, R.string.event_image_dislike);
			put(ACTIVITY_VIDEO_LIKE, R.string.event_video_like);
			put(ACTIVITY_VIDEO_DISLIKE, R.string.event_video_dislike);			
			
			put(ACTIVITY_DASH_ADD, R.string.event_dash_add);
			put(ACTIVITY_DASH_EDIT, R.string.event_dash_edit);
			put(ACTIVITY_DASH_DELETE, R.string.event_dash_delete);
			put(ACTIVITY_DASH_CAST, R.string.event_dash_cast);
			put(ACTIVITY_DASH_RECAST, R.string.event_dash_recast);
			
			put(ACTIVITY_CREATE_DASH, R.string.event_create_dash);
			
		}
	};

	/**
	 * Returns the localized phrase for a mapped id. An unmapped id, such as 16, returns the
	 * literal "did something", which is the same in every locale.
	 */
	public static String getDashEventType(Context context, int eventTypeId) {
		// The int is autoboxed for the lookup, and get returns null when the id has no entry.
		Integer eventTypeStringId = dashEventType.get(eventTypeId);
		String activityString="did something";
		if (eventTypeStringId !=null) {
			activityString= context.getString(eventTypeStringId);
		} 
		return activityString;
	}
}
