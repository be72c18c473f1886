/*
 * Shows a customer-center web page inside a WebView, built from the SDK core and its login state.
 * onCreate reads optional nation, language and type extras, checks that the static PPImpl and
 * PPCore instances exist, applies the configured orientation, then sets up the WebView clients and
 * loads a help URL whose query carries app, member, device and locale fields. The WebViewClient
 * keeps listed hosts inside the view, sends other http links and certain policy pages to
 * UIHelper.openUrl, and closes the screen on a close=true link. File picks from the page go
 * through startActivityForResult and back through onActivityResult via the stored
 * mFilePathCallback, and finish reports the close through JSONManager.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.util.Predicate;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.Member;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PPCustomerCenter extends PPBaseActivity {

    /**
     * Used as user_type when the core holds no external session id.
     */
    private static final String BRARENO = "BRARENO";

    private WebView webView;
    private ValueCallback<Uri[]> mFilePathCallback;
    private boolean isLogin; //로그인 여부 값
    /**
     * Static, so it is set by checkValidInstanceActivity and read by the static getHost; all
     * instances of this screen share it.
     */
    private static PPCore mCore = null;

    /**
     * Hosts matched exactly or as a dot-prefixed suffix by isNeonHost; pages on these hosts stay
     * in the WebView unless externalBrowserList matches.
     */
    private static final List<String> neonHostList = List.of(
            "neonapi.com", "neocs-api-server", "pmang.cloud"
    );

    private static final String NEON_HOST = "neonapi.com";

    /**
     * Entries are tested with String.contains against the whole URL, not only the path, so popup=y
     * anywhere in the query sends the link outside.
     */
    private static final List<String> externalBrowserList = List.of(
            "/mobile/policies/privacy",
            "/mobile/policies/privacyINT",
            "/mobile/policies/tos",
            "/mobile/policies/tosINT",
            "/mobile/policies/operation",
            "popup=y"
    );

    /**
     * Becomes true once the user taps the positive button of the SSL dialog; from then on, later
     * SSL errors in this activity proceed without asking.
     */
    private boolean useHttp = false;
    /**
     * Handlers gathered while one SSL dialog is open; all of them are answered together when a
     * dialog button is pressed.
     */
    private final List<SslErrorHandler> sslErrorHandlerList = new ArrayList<>();
    /**
     * Set from intent extras in onCreate; a null nationCd picks the query without nation_cd, and a
     * non-null forceLang switches the path to /mobile/help/cs.
     */
    private String nationCd = null;
    private String forceLang = null;
    private String typeCd = null;
    private String mMarketId;

    private static PPImpl mPP = null;

    /**
     * Fetches both singletons into the static fields and returns true only when both are non-null;
     * otherwise it records which one is missing through Utility.saveErrorInfo, keyed by the
     * current time. An exception is recorded too and leaves the result false.
     */
    private static boolean checkValidInstanceActivity(Activity activity) {
        boolean bValidated = false;
        try {
            mPP = PPImpl.getInstanceIfValid();
            mCore = PPCore.getInstance();

            if (mPP == null && mCore == null) {
                bValidated = false;
                Utility.saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), ErrorCode.API_ERR_PPCORE_PPIMPL_EMPTY.name(), ErrorCode.API_ERR_PPCORE_PPIMPL_EMPTY.code);

            } else if (mPP == null) {
                bValidated = false;
                Utility.saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), ErrorCode.API_ERR_PPIMPL_EMPTY.name(), ErrorCode.API_ERR_PPIMPL_EMPTY.code);

            } else if (mCore == null) {
                bValidated = false;
                Utility.saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), ErrorCode.API_ERR_PPCORE_EMPTY.name(), ErrorCode.API_ERR_PPCORE_EMPTY.code);

            } else {
                bValidated = true;
            }
        } catch (Exception e) {
            Utility.saveErrorInfo(activity.getApplicationContext(), String.valueOf(System.currentTimeMillis()), e.getMessage(), ErrorCode.API_ERR_VALIDINSTANCE_EXCEPTION.code);
        }
        return bValidated;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // force_lang and type_cd are taken only as a pair, so one without the other leaves both
        // null.
        if (intent.getExtras() != null) {
            if (intent.hasExtra("nation_cd")) {
                nationCd = intent.getExtras().getString("nation_cd");
            }
            if (intent.hasExtra("force_lang") && intent.hasExtra("type_cd")) {
                forceLang = intent.getExtras().getString("force_lang");
                typeCd = intent.getExtras().getString("type_cd");
            }
        }

        // Runs after the extras are read but before any use of mCore or mPP.
        if (!checkValidInstanceActivity(this)) {
            finish();
            return;
        }

        UIHelper.doRotateScreen(this, mCore.getConfig().optionalConfig.csboardOrientation.configOrientation);

        // Login state is captured once here; loadCustomerCenterUrl reads this field rather than
        // asking again.
        isLogin = mPP.isLogin();
        setContentView(R.layout.pp_customer_center);
        // setWidgets must run before loadCustomerCenterUrl, which loads into webView.
        setWidgets();
        loadCustomerCenterUrl();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a pending callback from onShowFileChooser there is nothing to deliver.
        if (mFilePathCallback == null) {
            return;
        }
        // Request code 0 matches the one pickImage uses; the result is parsed by the platform
        // helper and handed back to the page.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            PPLog.d("Image Select Success");
            Uri[] fileUri = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            mFilePathCallback.onReceiveValue(fileUri);
            mFilePathCallback = null;
        } else {
            PPLog.d("Image Select Error : " + requestCode);
            // Passing null tells the WebView that no file was chosen.
            mFilePathCallback.onReceiveValue(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history, so the activity closes only from the first page of
        // that history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void setWidgets() {
        webView = findViewById(R.id.pp_customer_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                final var url = request.getUrl().toString();

                // A close=true anywhere in the URL ends the activity, checked before any host
                // rule.
                if (url.contains("close=true")) {
                    finish();
                    return true;
                }

                if (isNeonHost(request.getUrl().getHost())) {
                    if (anyMatch(externalBrowserList, url::contains)) { // 특정 페이지는 외부 브라우저로 열기
                        UIHelper.openUrl(PPCustomerCenter.this, url);
                        return true;
                    }
                    return false;
                }

                // Unlisted hosts with an http or https scheme go to UIHelper.openUrl; other
                // schemes fall through to false and load in the WebView.
                if (url.startsWith("http")) { // 그 외 페이지는 전부 외부 브라우저로 열기
                    UIHelper.openUrl(PPCustomerCenter.this, url);
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // On the payment inquiry page, fills the #market_user_name field by running a
                // jQuery snippet, only when mMarketId is non-empty.
                if (url.contains("/help/inquiry/pay")) {
                    if (!TextUtils.isEmpty(mMarketId)) {
                        String script = "javascript:$('#market_user_name').val('" + mMarketId + "')";
                        webView.loadUrl(script);
                    }
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

                PPLog.d("pplus_login", "errorCode:" + error.getPrimaryError() + ", description:onReceivedSslError");
                // After the user has accepted once, further SSL errors proceed at once.
                if (useHttp) {
                    handler.proceed();
                    return;
                }

                // Only the first error opens a dialog and clears the WebView; errors arriving
                // while it is open just queue their handler. For example, three errors before a
                // tap give one dialog and three handlers answered together.
                if (sslErrorHandlerList.isEmpty()) {
                    sslErrorHandlerList.add(handler);

                    Utility.clearWebView(view);
                    Utility.showSSLErrorPopup(PPCustomerCenter.this, error, (dialog, which) -> {
                        useHttp = (which == AlertDialog.BUTTON_POSITIVE);
                        for (SslErrorHandler sslHandler : sslErrorHandlerList) {
                            if (useHttp) {
                                sslHandler.proceed();
                            } else {
                                sslHandler.cancel();
                            }
                        }
                        // Emptying the list lets a later error open a new dialog.
                        sslErrorHandlerList.clear();
                    });
                } else {
                    sslErrorHandlerList.add(handler);
                }

            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Kept so onActivityResult can answer the page; the chooser params are not read
                // and only images are offered.
                mFilePathCallback = filePathCallback;
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickImage(contentSelectionIntent);
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try {
                    new AlertDialog.Builder(PPCustomerCenter.this)
                            .setTitle(R.string.pp_alert)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    (dialog, which) -> result.confirm())
                            .setCancelable(false)
                            .create()
                            .show();
                } catch (Exception e) {
                    PPLog.e("PPError", e.getMessage());
                }

                return true;
            }
        });
    }

    private void loadCustomerCenterUrl() {

        // A non-null external session id marks an external user: user_type becomes the external
        // platform code and user_name the session id.
        boolean isExternalUser = mCore.getExternalSessionId() != null;
        String externalCd = isExternalUser ? mCore.getExternalPlatformCode() : BRARENO;
        String externalId = isExternalUser ? mCore.getExternalSessionId() : "";

        // For a logged-in SDK user, user_name is the email, or else the member id with _regPath
        // appended when set; for example id 1234 with reg path G gives 1234_G.
        if (!isExternalUser && isLogin) { // 외부 사용자가 아닌 경우
            Member member = mCore.getLoginMember();
            if (!TextUtils.isEmpty(member.getEmail())) {
                externalId = member.getEmail();
            } else {
                externalId = Long.toString(member.getMemberId());
                if (!TextUtils.isEmpty(member.getRegPath())) {
                    externalId = externalId + "_" + member.getRegPath();
                }
            }
        }

        PPConfig.PG pg = mCore.getConfig().optionalConfig.pg;
        String locale = null;
        // Both values are URL-encoded as UTF-8; if encoding throws, locale stays null and
        // externalId stays unencoded.
        try {
            locale = URLEncoder.encode(Locale.getDefault().toString(), "UTF-8");
            externalId = URLEncoder.encode(externalId, "UTF-8");
            PPLog.w(locale);
        } catch (Exception e) {
            PPLog.e("PPError", e.getMessage());
        }

        String url;
        // When forceLang is set the query starts with type_cd and force_lang, for example
        // type_cd=A&force_lang=en& followed by app_id.
        String csPageArgs = forceLang != null ? "type_cd=" + typeCd + "&force_lang=" + forceLang + "&" : "";

        // The two branches differ only in the nation_cd parameter, placed before locale.
        if (nationCd == null) {
            // member_id is empty and login_yn=N is appended when not logged in.
            url = csPageArgs
                    + "app_id=" + mCore.getConfig().appId
                    + "&member_id=" + (isLogin ? mCore.getMemberId() : "")
                    + "&user_type=" + externalCd
                    + "&user_name=" + externalId
                    + "&store_cd=" + pg.name()
                    + "&os_ver=" + android.os.Build.VERSION.RELEASE
                    + "&app_ver=" + Util.getAppVersion(this)
                    + "&locale=" + locale
                    + "&jailbreak_yn=" + mCore.isRootedDevice().name()
                    + "&device_name=" + Build.MODEL
                    + "&sdk_cd=ppg_neon"
                    + (isLogin ? "" : "&login_yn=N");

        } else {
            url = csPageArgs + "app_id=" + mCore.getConfig().appId
                    + "&member_id=" + (isLogin ? mCore.getMemberId() : "")
                    + "&user_type=" + externalCd
                    + "&user_name=" + externalId
                    + "&store_cd=" + pg.name()
                    + "&os_ver=" + android.os.Build.VERSION.RELEASE
                    + "&app_ver=" + Util.getAppVersion(this)
                    + "&nation_cd=" + nationCd
                    + "&locale=" + locale
                    + "&jailbreak_yn=" + mCore.isRootedDevice().name()
                    + "&device_name=" + Build.MODEL
                    + "&sdk_cd=ppg_neon"
                    + (isLogin ? "" : "&login_yn=N")
            ;
        }
        PPLog.e("CustomerCenter : " + url);
        String api = getHost();
        // forceLang chooses /mobile/help/cs over /mobile/help; both get the same query.
        if (forceLang == null) {
            PPLog.d("pplus", "url :" + api + "/mobile/help?" + url);
            webView.loadUrl(api + "/mobile/help?" + url);
        } else {
            PPLog.d("pplus", "url :" + api + "/mobile/help/cs?" + url);
            webView.loadUrl(api + "/mobile/help/cs?" + url);
        }
    }

    private static String getHost() {
        // NEON_QA and NEON_REAL each choose between two base URLs on optionalConfig.isDsa,
        // NEON_RDY has one, and any other server falls back to the same pair as NEON_REAL.
        PPConfig.ApiServer server = mCore.getConfig().targetServer;
        if (server == PPConfig.ApiServer.NEON_QA)
            if (PPCore.getInstance().getConfig().optionalConfig.isDsa)
                return "https://qa-global.neonapi.com/www";
            else
                return "https://qa-www.neonapi.com/www";
        else if (server == PPConfig.ApiServer.NEON_RDY)
            return "https://rdy-www.neonapi.com/www";
        else if (server == PPConfig.ApiServer.NEON_REAL)
            if (PPCore.getInstance().getConfig().optionalConfig.isDsa)
                return "https://global.neonapi.com/www";
            else
                return "https://www.neonapi.com/www";
        else if (PPCore.getInstance().getConfig().optionalConfig.isDsa)
            return "https://global.neonapi.com/www";
        else
            return "https://www.neonapi.com/www";
    }


    /**
     * The close is reported on every path that calls finish, including close=true links, failed
     * validation in onCreate and back at the first page.
     */
    @Override
    public void finish() {
        // 3: customer center view code
        JSONManager.invokeOnViewClose(3);
        super.finish();
    }


    private void pickImage(Intent intent) {

        // Request code 0 here is what onActivityResult checks.
        intent.setType("image/*");
        startActivityForResult(intent, 0);
    }

    /**
     * Case-insensitive match: a host equals a listed entry or ends with a dot plus it, so
     * sub.neonapi.com matches but otherneonapi.com does not; a null host never matches.
     */
    private static boolean isNeonHost(String host) {
        if (host == null) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ROOT);
        for (String neonHost : neonHostList) {
            if (lowerHost.equals(neonHost) || lowerHost.endsWith("." + neonHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first element the predicate accepts; an empty list gives false.
     */
    private <T> boolean anyMatch(List<T> list, Predicate<T> predicate) {
        for (T t : list) {
            if (predicate.test(t)) {
                return true;
            }
        }
        return false;
    }

}
