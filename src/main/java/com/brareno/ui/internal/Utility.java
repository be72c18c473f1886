/*
 * Holds SDK state checks and small screen helpers: whether the SDK instance is usable, an
 * on-device error log in SharedPreferences, resetting a WebView and an SSL-error prompt. It also
 * keeps the consent flags, stored as "true"/"false" strings through PPDataCacheManager; the
 * setters write the strings that the is-methods read back through getFlag.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.WebView;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;

public class Utility {
    private static final String ERROR_INFO = "pp_error_info";
    private static final String AGREE_MOBILE_SERVICE_EULA = "agree_mobile_service_eula";
    private static final String AGREE_PRIVACY_EULA = "agree_privacy_eula";
    private static final String ADVERTISE_TERM = "advertise_term";
    private static final String ADVERTISE_NIGHT_TERM = "advertise_night_term";
    private static final String ADVERTISE_TERM_TIME = "advertise_term_time";

    /**
     * Records the error and answers false when the SDK has not been initialised or is no longer
     * valid.
     */
    public static boolean checkValidInstance_activity(Activity activity) {
        if (checkValidInstance(false)) {
            return true;
        }
        // The current time in milliseconds is the key, so of two errors saved in the same
        // millisecond only the later one is kept.
        saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), ErrorCode.API_ERR_PPIMPL_EMPTY.name(), ErrorCode.API_ERR_PPIMPL_EMPTY.code);
        return false;
    }

    public static boolean checkValidInstance(boolean needLogin) {
        // Both the UI instance and the core must exist; with needLogin false that is all, and with
        // true the core must also report a logged-in user.
        if (PPImpl.getInstanceIfValid() == null || PPCore.getInstance() == null) {
            return false;
        }
        return !needLogin || PPCore.getInstance().isLoggedIn();
    }

    /**
     * Keeps the error on the device under its time, as "code:message".
     */
    public static void saveErrorInfo(Context context, String time, String message, Integer code) {
        // A null code is written as the text "null", giving "null:message"; apply writes in the
        // background without reporting failure.
        context.getSharedPreferences(ERROR_INFO, Context.MODE_PRIVATE).edit()
                .putString(time, code + ":" + message)
                .apply();
    }

    public static void clearWebView(WebView webView) {
        // Stops the current load before loading a blank page, so the old page neither keeps
        // loading nor stays on screen.
        webView.stopLoading();
        webView.loadUrl("about:blank");
    }

    /**
     * Asks whether to go on despite the SSL error; both buttons call listener with their
     * DialogInterface button.
     */
    public static void showSSLErrorPopup(Activity activity, SslError error, DialogInterface.OnClickListener listener) {
        // Not cancelable, so back presses do not close it; the primary error number from SslError
        // is formatted into the message.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pp_alert)
                .setMessage(activity.getString(R.string.pp_ssl_error_message, error.getPrimaryError()))
                .setPositiveButton(R.string.pp_confirm, listener)
                .setNegativeButton(R.string.pp_cancel, listener)
                .setCancelable(false)
                .show();
    }

    public static boolean isAgreeMobileServiceEula() {
        return getFlag(AGREE_MOBILE_SERVICE_EULA);
    }

    public static boolean isAgreePrivacyEula() {
        return getFlag(AGREE_PRIVACY_EULA);
    }

    public static boolean isAdvertiseTerm() {
        return getFlag(ADVERTISE_TERM);
    }

    public static boolean isAdvertiseNightTerm() {
        return getFlag(ADVERTISE_NIGHT_TERM);
    }

    /**
     * One consent covers both the mobile service terms and the privacy terms.
     */
    public static void setAgreePolicyMobilePrivacy(boolean agree) {
        PPDataCacheManager.putString(AGREE_MOBILE_SERVICE_EULA, String.valueOf(agree));
        PPDataCacheManager.putString(AGREE_PRIVACY_EULA, String.valueOf(agree));
    }

    /**
     * Overwrites all three keys together, so day, night and the time in seconds belong to the same
     * consent.
     */
    public static void setAgreeAdvertise(boolean day, boolean night, long timeInSeconds) {
        PPDataCacheManager.putString(ADVERTISE_TERM, String.valueOf(day));
        PPDataCacheManager.putString(ADVERTISE_NIGHT_TERM, String.valueOf(night));
        PPDataCacheManager.putString(ADVERTISE_TERM_TIME, String.valueOf(timeInSeconds));
    }

    private static boolean getFlag(String key) {
        // A missing key reads as "false", and any stored text other than "true" in any letter case
        // also counts as false.
        return Boolean.parseBoolean(PPDataCacheManager.getString(key, "false"));
    }
}
