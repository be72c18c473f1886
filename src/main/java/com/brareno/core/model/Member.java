package com.brareno.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in member, as the login answer's value describes it.
 */
public class Member {
	@SerializedName("member_id")
	private long memberId;
	@SerializedName("email")
	private String email;
	@SerializedName("reg_path")
	private String regPath;

	public long getMemberId() {
		return memberId;
	}

	public String getEmail() {
		return email;
	}

	public String getRegPath() {
		return regPath;
	}
}
