package com.brareno.core.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.view.View;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {
	private static final Gson gson = new Gson();

	/**
	 * The languages the API knows; any other device language is sent as EN.
	 */
	public enum LocaleCode {
		EN, KO, JA, ZH;

		static LocaleCode fromLanguage(final String language) {
			for (final LocaleCode code : values()) {
				if (code.name().equalsIgnoreCase(language)) {
					return code;
				}
			}
			return EN;
		}
	}

	public static Map<String, Object> newMap() {
		return new HashMap<>();
	}

	public static Map<String, Object> copyMap(final Map<String, Object> map) {
		return new HashMap<>(map);
	}

	public static LocaleCode getLocaleCode() {
		return LocaleCode.fromLanguage(Locale.getDefault().getLanguage());
	}

	/**
	 * Hex SHA-256 of the app's package name joined with the device's ANDROID_ID, so each app sees
	 * its own id for the same device.
	 */
	public static String getSaltSecureId(final Context ctx) {
		final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return sha256Hex((ctx.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * body is the Base64 text of a 16-byte IV followed by the AES/CBC/PKCS5Padding ciphertext;
	 * the key is SHA-256 of the secret. Returns the UTF-8 plain text.
	 */
	public static String getAes256Decode(final byte[] body, final String secret) throws Exception {
		final byte[] data = Base64.getDecoder().decode(body);
		final byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}

	public static Gson getGson() {
		return gson;
	}

	/**
	 * Lowercase hex SHA-256 of each signing certificate of this app.
	 */
	public static List<String> getAppSignature(final Context ctx) {
		final Signature[] signatures;
		try {
			signatures = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		} catch (final PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		final List<String> hashes = new ArrayList<>();
		for (final Signature signature : signatures) {
			hashes.add(sha256Hex(signature.toByteArray()));
		}
		return hashes;
	}

	public static String getAppVersion(final Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hides the status and navigation bars; they come back for a while on a swipe.
	 */
	public static void FullScreencall(final Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	private static String sha256Hex(final byte[] bytes) {
		final byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		final StringBuilder sb = new StringBuilder();
		for (final byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
