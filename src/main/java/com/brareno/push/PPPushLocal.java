/*
 * Holds one process-wide local push permission flag, reached through Factory.getInstance; it is
 * false until set and lives in memory only.
 */
package com.brareno.push;

/**
 * Keeps whether the user allows local push messages.
 */
public class PPPushLocal {
	private boolean pushAllow;

	public void setPushAllow(final boolean pushAllow) {
		this.pushAllow = pushAllow;
	}

	public boolean isPushAllow() {
		return pushAllow;
	}

	public static class Factory {
		private static final PPPushLocal instance = new PPPushLocal();

		public static PPPushLocal getInstance() {
			return instance;
		}
	}
}
