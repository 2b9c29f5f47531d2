/*
 * Pairs a persona id with a member id; both are package-private ints with a getter and setter
 * each.
 */
package com.velvidor.android.model;

public class DashMember {
	int mPersonaId;
	int mMemberId;

	public DashMember(int personaId, int memberId) {
		super();
		mPersonaId = personaId;
		mMemberId = memberId;
	}

	public int getPersonaId() {
		return mPersonaId;
	}

	public void setPersonaId(int personaId) {
		mPersonaId = personaId;
	}

	public int getMemberId() {
		return mMemberId;
	}

	public void setMemberId(int memberId) {
		mMemberId = memberId;
	}
}
