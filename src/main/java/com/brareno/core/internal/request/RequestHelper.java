package com.brareno.core.internal.request;

import java.util.ArrayList;
import java.util.Map;

public class RequestHelper {
	/**
	 * Replaces each "{name}" in rawUrl with the value of the parameter of that name (null becomes
	 * an empty string) and, when remove is true, takes that parameter out of params.
	 */
	public static String setPathVariables(final String rawUrl, final Map<String, ? super Object> params, final boolean remove) {
		String url = rawUrl;
		for (final String name : new ArrayList<>(params.keySet())) {
			final String token = "{" + name + "}";
			if (url.contains(token)) {
				final Object value = params.get(name);
				url = url.replace(token, value == null ? "" : value.toString());
				if (remove) {
					params.remove(name);
				}
			}
		}
		return url;
	}
}
