/*
 * The game's entry point. init builds a PPCore from the application context, keeps the delegate
 * and starts AppSecurityValidator's signature check. getInstanceIfValid returns the instance until
 * invalidate sets the static flag, and null after that, while getDelegate keeps answering. The
 * login and conflict calls pass their parameters to PPCore, which runs them on PPWorkThread, and
 * turn each outcome into a JSON message through JSONManager for the PPCallback on the main thread.
 * setAdvertisePolicy stores the consent locally before sending it with the member's token.
 */
package com.brareno.ui;

import android.content.Context;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.ui.internal.AppSecurityValidator;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The game's entry point. init starts the SDK and its app-signature check; once the check refuses
 * the app, getInstanceIfValid returns null.
 */
public class PPImpl {
    private static PPImpl instance;
    /**
     * Only invalidate sets this, and a later init does not clear it, so once refused the SDK stays
     * invalid for the life of the process.
     */
    private static boolean invalid;

    private final PPCore core;
    private final PPDelegate delegate;

    private PPImpl(PPCore core, PPDelegate delegate) {
        this.core = core;
        this.delegate = delegate;
    }

    public static PPImpl init(Context context, PPConfig config, PPDelegate delegate) {
        PPCore core = new PPCore(context.getApplicationContext(), config);
        // Each init replaces the previous instance and its PPCore.
        instance = new PPImpl(core, delegate);
        AppSecurityValidator.getInstance().checkAppSignatureValidity();
        return instance;
    }

    public static PPImpl getInstanceIfValid() {
        // After invalidate this is null even though instance is still set.
        return invalid ? null : instance;
    }

    /** The game's listener, also after the SDK turned invalid; null before init. */
    public static PPDelegate getDelegate() {
        return instance == null ? null : instance.delegate;
    }

    /** Called when the app-signature check refuses the app. */
    public static void invalidate() {
        invalid = true;
    }

    public boolean isLogin() {
        return core.isLoggedIn();
    }

    /**
     * Sends the platform's uid, ID token and sns action to the login path.
     */
    public void loginByFirebaseAuthNeon(final PPCallback callback, String platform, String uid, String idToken, String snsAction) {
        Map<String, Object> params = Util.newMap();
        params.put("platform_cd", platform);
        params.put("platform_id", uid);
        params.put("id_token", idToken);
        params.put("sns_action", snsAction);
        core.loginByPlatform(new ApiCallbackAdapter<Member>() {
            @Override
            public void onSuccess(Member result) {
                // Runs on the main thread after loginByPlatform has stored the login JSON, so
                // getJsonLoginResult already holds this login's value, sent with code 0.
                callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, core.getJsonLoginResult()));
            }

            @Override
            public void onError(Throwable e) {
                // The error is turned into a message with no extra value.
                callback.onError(JSONManager.composeDelegateMsg(e, null));
            }
        }, params);
    }

    public void conflictwithcheckFirebase(String platform, String userSerial, final PPCallback callback) {
        final Map<String, Object> params = Util.newMap();
        params.put("platform_cd", platform);
        params.put("platform_id", userSerial);
        // callApi runs on the work thread, so a non-zero result_code comes back through onError.
        core.runAsync(() -> core.callApi("/auth/conflict", ApiAuthType.APP_AUTH, params), new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject value) {
                callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, value.toString()));
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(JSONManager.composeDelegateMsg(e, null));
            }
        });
    }

    public void loginPostProcessWithGlobal(String loginResult) {
        PPLog.d("pplus_login", "login done: " + loginResult);
    }

    /** Keeps the advertising consent and sends it to the server for the logged-in member. */
    public void setAdvertisePolicy(boolean day, boolean night) {
        // Stores the time in whole seconds, so 1234567 ms becomes 1234. The consent is stored
        // before the request, so it is kept even if sending fails.
        Utility.setAgreeAdvertise(day, night, System.currentTimeMillis() / 1000L);
        final Map<String, Object> params = Util.newMap();
        params.put("advertise_yn", PPCore.yn(day));
        params.put("advertise_night_yn", PPCore.yn(night));
        // Uses TOKEN_AUTH, so it relies on a login; the outcome is only logged and the game is not
        // told.
        core.runAsync(() -> core.callApi("/member/advertise", ApiAuthType.TOKEN_AUTH, params), new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject value) {
                PPLog.d("pplus_login", "advertise policy sent: " + value);
            }

            @Override
            public void onError(Throwable e) {
                PPLog.e("advertise policy not sent", e);
            }
        });
    }
}
