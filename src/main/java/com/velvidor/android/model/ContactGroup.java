/*
 * Holds the data for a contact group: its id, owning persona, contact count, name, a
 * system-defined flag, a contact-added flag and a creation date, each with a getter and setter.
 */
package com.velvidor.android.model;

import java.util.Date;

public class ContactGroup {

	/**
	 * The fields are package-private, so other classes in the model package can read and write
	 * them without the accessors.
	 */
	int mGroupId;
	int mOwnerPersonaId;
	int mContactCount;
	String mGroupName;
	boolean mIsSystemDefined;	
	boolean mIsContactAdded; //Whether the contact was added to this group
	Date mCreatedDate;
	
	/**
	 * The constructor does not set mIsContactAdded or mCreatedDate, so they stay false and null
	 * until their setters are called.
	 */
	public ContactGroup(int groupId, int ownerPersonaId, int contactCount,String groupName, boolean isSystemDefined) {
		super();
		mGroupId = groupId;
		mOwnerPersonaId = ownerPersonaId;
		mContactCount = contactCount;
		mGroupName = groupName;
		mIsSystemDefined = isSystemDefined;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public void setGroupId(int groupId) {
		mGroupId = groupId;
	}

	public int getOwnerPersonaId() {
		return mOwnerPersonaId;
	}

	public void setOwnerPersonaId(int ownerPersonaId) {
		mOwnerPersonaId = ownerPersonaId;
	}

	public int getContactCount() {
		return mContactCount;
	}

	public void setContactCount(int contactCount) {
		mContactCount = contactCount;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	public boolean getIsSystemDefined() {
		return mIsSystemDefined;
	}

	public void setIsSystemDefined(boolean isSystemDefined) {
		mIsSystemDefined = isSystemDefined;
	}

	/**
	 * Returns false unless setIsContactAdded has been called, since no constructor argument feeds
	 * it.
	 */
	public boolean getIsContactAdded() {
		return mIsContactAdded;
	}

	public void setIsContactAdded(boolean isContactAdded) {
		mIsContactAdded = isContactAdded;
	}

	public Date getCreatedDate() {
		return mCreatedDate;
	}

	public void setCreatedDate(Date createdDate) {
		mCreatedDate = createdDate;
	}	
}
