/*
 * Holds the game's config and context and the login state, and runs server calls off the main
 * thread. Building a PPCore sets PPBase's application context and makes it the object getInstance
 * returns, so it has to exist before either is used. loginByPlatform sends the login through
 * callApi and then stores the member, udid, login JSON and access token on the work thread;
 * isLoggedIn turns true once the token is set. runAsync runs each Work on PPWorkThread and posts
 * its result or error to the main looper.
 */
package com.brareno.core.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brareno.base.PPBase;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.PPException;
import com.brareno.core.internal.request.CustomUrlRequest;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.StaticJsonUrlRequest;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.task.PPWorkThread;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

/**
 * The SDK's core: the game's config, its context and the login state. Server calls run on
 * PPWorkThread; their callbacks come back on the main thread.
 */
public class PPCore {
	public static final String PATH_LOGIN = "/auth/login/platform";

	/**
	 * Each new PPCore overwrites this, so the one built last is the one getInstance returns.
	 */
	private static PPCore instance;

	private final Context ctx;
	private final PPConfig config;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The login fields are written by loginByPlatform on a PPWorkThread thread and stay null until
	 * a login succeeds.
	 */
	private Member loginMember;
	private String accessToken;
	private String udid;
	private String jsonLoginResult;

	public enum YN {
		Y, N
	}

	/** Work that runs on PPWorkThread. */
	public interface Work<T> {
		T run() throws Throwable;
	}

	public PPCore(final Context ctx, final PPConfig config) {
		this.ctx = ctx;
		this.config = config;
		PPBase.setAppContext(ctx);
		instance = this;
	}

	public static PPCore getInstance() {
		return instance;
	}

	public PPConfig getConfig() {
		return config;
	}

	public Context getCtx() {
		return ctx;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getUdid() {
		return udid;
	}

	public boolean isLoggedIn() {
		return accessToken != null;
	}

	public Member getLoginMember() {
		return loginMember;
	}

	/**
	 * Needs a finished login, because loginMember is null before one.
	 */
	public long getMemberId() {
		return loginMember.getMemberId();
	}

	/** The login answer's value, as JSON text. */
	public String getJsonLoginResult() {
		return jsonLoginResult;
	}

	/** No external platform session is kept: null. */
	public String getExternalSessionId() {
		return null;
	}

	/** No external platform session is kept: null. */
	public String getExternalPlatformCode() {
		return null;
	}

	public YN isRootedDevice() {
		// Checks three fixed su paths in order and answers Y at the first one that exists.
		for (final String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
			if (new File(path).exists()) {
				return YN.Y;
			}
		}
		return YN.N;
	}

	/** Fetches the app's config (AES-encrypted static JSON) from the static host. */
	public void getAppSignatures(final ApiCallbackAdapter<JsonObject> callback) {
		// Asks for /config/android/<appId>.json with no parameters; the JsonObject or the error
		// reaches the callback on the main thread.
		runAsync(() -> new RequestProcessor(config.targetServer).execV2(
				new StaticJsonUrlRequest<JsonObject>("/config/android/" + config.appId + ".json", JsonObject.class), null), callback);
	}

	public void loginByGamePlayId_share(final ApiCallbackAdapter<Member> callback, final String sdkVersion, final String playerId,
			final String displayName, final boolean agreeMobileServiceEula, final boolean agreePrivacyEula,
			final boolean advertiseTerm, final boolean advertiseNightTerm, final String threadName) {
		// Builds the platform login for PLAYGAME; each boolean goes through yn, so
		// agreePrivacyEula true is sent as "Y".
		final Map<String, Object> params = Util.newMap();
		params.put("platform_cd", "PLAYGAME");
		params.put("platform_id", playerId);
		params.put("nickname", displayName);
		params.put("sdk_ver", sdkVersion);
		params.put("agree_mobile_service_eula", yn(agreeMobileServiceEula));
		params.put("agree_privacy_eula", yn(agreePrivacyEula));
		params.put("advertise_yn", yn(advertiseTerm));
		params.put("advertise_night_yn", yn(advertiseNightTerm));
		params.put("thread_name", threadName);
		loginByPlatform(callback, params);
	}

	/** Logs in with the given parameters (platform_cd, platform_id, ...) and keeps the login state. */
	public void loginByPlatform(final ApiCallbackAdapter<Member> callback, final Map<String, Object> params) {
		runAsync(() -> {
			final JsonObject value = callApi(PATH_LOGIN, ApiAuthType.APP_AUTH, params);
			loginMember = Util.getGson().fromJson(value, Member.class);
			// udid and access_token must be in the value: if either is missing, get returns null,
			// getAsString throws, and the error goes to onError.
			udid = value.get("udid").getAsString();
			jsonLoginResult = value.toString();
			// The token is stored last, so isLoggedIn turns true only after the member, udid and
			// login JSON are in place.
			accessToken = value.get("access_token").getAsString();
			return loginMember;
		}, callback);
	}

	/** Sends an API request and returns the answer's value; a non-zero result_code fails. */
	public JsonObject callApi(final String path, final ApiAuthType authType, final Map<String, Object> params) throws Throwable {
		// result_code must be present, and 0 means success; an answer with result_code 3, for
		// example, throws a PPException whose message is result_msg.
		final JsonObject answer = new RequestProcessor(config.targetServer).execV2(new CustomUrlRequest(path, authType), params);
		if (answer.get("result_code").getAsInt() != 0) {
			throw new PPException(answer.get("result_msg").getAsString());
		}
		return answer.getAsJsonObject("value");
	}

	public <T> void runAsync(final Work<T> work, final ApiCallbackAdapter<T> callback) {
		// Catches Throwable, so errors as well as exceptions reach onError; both outcomes are
		// posted to the main looper, and callback must not be null.
		PPWorkThread.getExecutor().execute(() -> {
			try {
				final T result = work.run();
				mainHandler.post(() -> callback.onSuccess(result));
			} catch (final Throwable e) {
				mainHandler.post(() -> callback.onError(e));
			}
		});
	}

	public static String yn(final boolean value) {
		return value ? "Y" : "N";
	}
}
