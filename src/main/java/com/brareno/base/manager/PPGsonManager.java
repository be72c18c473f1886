/*
 * Shares one Gson instance, made when the class loads, that turns JSON text or a JsonObject into
 * an object of the given class.
 */
package com.brareno.base.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class PPGsonManager {
	private static final PPGsonManager instance = new PPGsonManager();

	private final Gson gson = new Gson();

	public static PPGsonManager getInstance() {
		return instance;
	}

	public <T> T fromJson(final JsonObject json, final Class<T> type) {
		return gson.fromJson(json, type);
	}

	public <T> T fromJson(final String json, final Class<T> type) {
		return gson.fromJson(json, type);
	}
}
