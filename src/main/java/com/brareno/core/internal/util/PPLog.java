/*
 * Thin wrappers over android.util.Log. Forms with one String log under the tag "pplus"; forms with
 * two Strings take the tag first; e(msg, t) also logs the throwable's stack trace.
 */
package com.brareno.core.internal.util;

import android.util.Log;

public class PPLog {
	private static final String TAG = "pplus";

	public static void d(final String msg) {
		Log.d(TAG, msg);
	}

	public static void d(final String tag, final String msg) {
		Log.d(tag, msg);
	}

	public static void e(final String msg) {
		Log.e(TAG, msg);
	}

	public static void e(final String tag, final String msg) {
		Log.e(tag, msg);
	}

	public static void e(final String msg, final Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void w(final String msg) {
		Log.w(TAG, msg);
	}

	public static void w(final String tag, final String msg) {
		Log.w(tag, msg);
	}

	public static void i(final String msg) {
		Log.i(TAG, msg);
	}
}
