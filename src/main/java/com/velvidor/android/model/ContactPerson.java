/*
 * Holds the data for a contact person: display name, persona id, photo URL, a followed-by-me link
 * id and a JSON array of contact groups, each with a getter and setter.
 */
package com.velvidor.android.model;

import org.json.JSONArray;

public class ContactPerson {
	/**
	 * Package-private fields can be reached from the rest of the model package without the
	 * accessors.
	 */
	String mDisplayName;
	int mPersonaId;
	String mPhotoUrl;
	int mFollowedByMeLinkId;
	/**
	 * The array is stored as passed, so edits made through the caller's reference or through
	 * getContactGroups show up in this object.
	 */
	JSONArray mContactGroups;
	
	public ContactPerson(String displayName,int personaId, String photoUrl, int followedByMeLinkId,JSONArray contactGroups) {
		super();
		this.mDisplayName = displayName;
		this.mFollowedByMeLinkId = followedByMeLinkId;
		this.mPersonaId = personaId;
		this.mPhotoUrl = photoUrl;
		mContactGroups = contactGroups;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	public int getPersonaId() {
		return mPersonaId;
	}

	public void setPersonaId(int personaId) {
		this.mPersonaId = personaId;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.mPhotoUrl = photoUrl;
	}

	public int getFollowedByMeLinkId() {
		return mFollowedByMeLinkId;
	}

	public void setFollowedByMeLinkId(int followedByMeLinkId) {
		this.mFollowedByMeLinkId = followedByMeLinkId;
	}

	public JSONArray getContactGroups() {
		return mContactGroups;
	}

	public void setContactGroups(JSONArray contactGroups) {
		this.mContactGroups = contactGroups;
	}		
	
}
