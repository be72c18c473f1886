/*
 * Stores and reads string values in a single private SharedPreferences file named pp_data_cache,
 * reached through the context PPBase holds, so PPBase must have its context before any call;
 * writes use apply and are saved asynchronously.
 */
package com.brareno.base.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.brareno.base.PPBase;

/**
 * The SDK's one SharedPreferences file.
 */
public class PPDataCacheManager {
	private static final String PREFS_NAME = "pp_data_cache";

	private static SharedPreferences prefs() {
		return PPBase.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void putString(final String key, final String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static String getString(final String key, final String def) {
		return prefs().getString(key, def);
	}

	public static void clear() {
		prefs().edit().clear().apply();
	}
}
