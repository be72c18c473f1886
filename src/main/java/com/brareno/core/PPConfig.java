package com.brareno.core;

import android.content.pm.ActivityInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's settings for the SDK: its app id and secret, the server it talks to, and options.
 */
public class PPConfig {
	public final String appId;
	public final String appSecret;
	public final ApiServer targetServer;
	public final OptionalConfig optionalConfig = new OptionalConfig();

	public PPConfig(final String appId, final String appSecret, final ApiServer targetServer) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.targetServer = targetServer;
	}

	/**
	 * The entries sent as headers of app-authenticated requests (RequestProcessor leaves out app_key).
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put("app_id", appId);
		map.put("app_key", appSecret);
		map.put("store_cd", optionalConfig.pg.name());
		return map;
	}

	public enum ApiServer {
		DEV, QA, REAL, NEON_QA, NEON_DEV, NEON_RDY, NEON_REAL
	}

	/** The store the game is sold in. */
	public enum PG {
		GOOGLE, ONESTORE
	}

	public enum CsboardOrientation {
		SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
		PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
		LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		public final int configOrientation;

		CsboardOrientation(final int configOrientation) {
			this.configOrientation = configOrientation;
		}
	}

	public static class OptionalConfig {
		public boolean isDsa;
		public PG pg = PG.GOOGLE;
		public CsboardOrientation csboardOrientation = CsboardOrientation.SENSOR;
	}
}
