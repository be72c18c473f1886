/*
 * Static UI helpers that act on a given Activity or Context. They cover the version lookup,
 * orientation changes, opening links outside or inside the app, building confirm dialogs and a
 * toast that summarises advertising consent.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brareno.ui.R;

public class UIHelper {
    /**
     * The SDK's version; its release date follows it in the EULA request ("1.8 250703").
     */
    private static final String SDK_VERSION = "1.8";

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void doRotateScreen(Activity activity, int orientation) {
        // The orientation is passed straight through, so it must be one of the ActivityInfo
        // screen-orientation constants.
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Opens the url in the device's browser.
     */
    public static void openUrl(Activity activity, String url) {
        // If no app handles ACTION_VIEW for the url, startActivity throws
        // ActivityNotFoundException, which is not caught here.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the url in a full-screen WebView dialog over the activity.
     */
    public static void openUrlWithInternalBrowser(Activity activity, String url) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // The dialog is not kept anywhere; it closes through its own cancel handling, such as the
        // back key.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }

    /**
     * One button of buttonText, and a cancel button when withCancel; both call listener.
     */
    public static Dialog makeConfirmDiag(Activity activity, String message, boolean withCancel, DialogInterface.OnClickListener listener, int buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(buttonText, listener);
        // The listener's which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE, tells the two buttons
        // apart; the dialog is returned unshown.
        if (withCancel) {
            builder.setNegativeButton(R.string.pp_cancel, listener);
        }
        return builder.create();
    }

    public static void makeEulaConfirmToast(Context context, boolean day, boolean night) {
        String agreed = context.getString(R.string.pp_agreed);
        String refused = context.getString(R.string.pp_refused);
        // Each line formats the agreed or refused word into its string: day true and night false
        // give the day line with agreed and the night line with refused.
        String message = context.getString(R.string.pp_eula_ad_day, day ? agreed : refused) + "\n"
                + context.getString(R.string.pp_eula_ad_night, night ? agreed : refused);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
