package com.brareno.base;

import android.content.Context;

/**
 * Holds the application context for the SDK's parts that have none of their own.
 */
public class PPBase {
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(final Context ctx) {
		appContext = ctx.getApplicationContext();
	}
}
