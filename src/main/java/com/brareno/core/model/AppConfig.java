/*
 * Gson model for the config JSON; check, or its signatures array, stays null when the JSON lacks
 * it.
 */
package com.brareno.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The app's config from the server: {"check":{"signatures":[...]}}.
 */
public class AppConfig {
	@SerializedName("check")
	private Check check;

	public Check getCheck() {
		return check;
	}

	public static class Check {
		@SerializedName("signatures")
		private String[] signatures;

		public String[] getSignatures() {
			return signatures;
		}
	}
}
