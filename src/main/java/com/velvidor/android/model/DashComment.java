/*
 * Builds a comment by copying fields from a JSON object into public members, parsing the creation
 * timestamp into a Date, and storing the caller's position number as index. All reads happen in
 * one try block in a fixed order. A missing key or a bad date stops the copying at that point and
 * prints the stack trace, and any fields not yet read keep their defaults.
 */
package com.velvidor.android.model;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DashComment  {

	public String personaName;
	public String text;
	public String createdDateStr;
	/**
	 * The counts are kept as strings, read with getString, not as numbers.
	 */
	public String likeCount;
	public String dislikeCount;
	public String flaggedCount;
	public String dashItemId;
	public String profileThumbnailUrl;
	public String personaId;
	public String commentId;
	public boolean likedByMe;
	public boolean dislikedByMe;
	public boolean flaggedByMe;
	public Date createdDate;
	/**
	 * Set from the constructor argument, not from the JSON.
	 */
	public int index;
	/**
	 * Not set by this class; other code fills it in.
	 */
	public Bitmap profileBitmap;	
	
	public DashComment(JSONObject commentObj,int num) {		
		try {

			
			index=num;
			commentId=commentObj.getString("id");
			dashItemId=commentObj.getString("dashItemId");
			personaId=commentObj.getString("personaId");
			likeCount=commentObj.getString("likeCount");
			dislikeCount=commentObj.getString("dislikeCount");
			flaggedCount=commentObj.getString("flaggedCount");
			text=commentObj.getString("text");			
			// The pattern expects a timestamp with a numeric zone offset, in the shape
			// yyyy-MM-ddTHH:mm:ss+0000.
			SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
			createdDateStr=commentObj.getString("createdDate");
			createdDate=formatter.parse(createdDateStr);		
			likedByMe=commentObj.getBoolean("isLikedByMe");
			dislikedByMe=commentObj.getBoolean("isDislikedByMe");
			flaggedByMe=commentObj.getBoolean("isFlaggedByMe");
			personaName=commentObj.getString("personaName");			
			// The thumbnail URL is optional: checking with has first means a missing key leaves it
			// null instead of throwing.
			if(commentObj.has("profilePhotoThumbnailUrl"))
				profileThumbnailUrl=commentObj.getString("profilePhotoThumbnailUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}
}
