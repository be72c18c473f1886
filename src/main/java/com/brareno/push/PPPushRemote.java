/*
 * The remote counterpart: a single in-memory flag shared through Factory.getInstance, false until
 * setPushAllow is called.
 */
package com.brareno.push;

/**
 * Keeps whether the user allows remote push messages.
 */
public class PPPushRemote {
	private boolean pushAllow;

	public void setPushAllow(final boolean pushAllow) {
		this.pushAllow = pushAllow;
	}

	public boolean isPushAllow() {
		return pushAllow;
	}

	public static class Factory {
		private static final PPPushRemote instance = new PPPushRemote();

		public static PPPushRemote getInstance() {
			return instance;
		}
	}
}
