/*
 * Shows the game terms and policy page in a WebView and reports whether the user agreed. onCreate
 * builds the address with makeURL and posts form data. A logged-in user sends device id, access
 * token and device country in the body. A logged-out user carries the app id and query parameters
 * in the address and can send nation_cd in the body. The page signals agreement by navigating to a
 * closeview link with link=agree. shouldOverrideUrlLoading turns that link into consent, push
 * permission and advertising settings before finishing. Load errors switch to a retry layout, and
 * SSL errors wait behind a single dialog.
 */
package com.brareno.ui.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.internal.util.PPLog;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PPPublisherPolicy extends PPWhiteBaseActivity {

    WebView mWebView = null;
    private String targetUrl = "";
    private byte[] postData = null;
    /**
     * Stays true until the first onPageFinished. It decides whether the delayed loading dialog
     * appears, and ensures the dialog is removed once.
     */
    boolean isFirstLoading = true;
    View viewWeb = null;
    View viewUrlFail = null;
    Dialog jsAlert = null;
    /**
     * Set by the SSL dialog's choice. Once true, every later SSL error proceeds at once for the
     * rest of this activity's life, without asking again.
     */
    private boolean useHttp = false;
    /**
     * Collects the handlers of SSL errors raised while the dialog is open. An empty list means no
     * SSL dialog is pending.
     */
    private final List<SslErrorHandler> sslErrorHandlerList = new ArrayList<>();
    /**
     * Read from the intent extras and used only in the logged-out branch. The logged-in branch
     * sends the device locale's country instead.
     */
    private String nation_cd = null;

    // web
    Button btnWebRetry;
    Button agreeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();

        if (it.getExtras() != null)
            nation_cd = it.getExtras().getString("nation_cd");

        // The extras are read before this check, but if the check fails the activity finishes
        // before any widget or WebView is built.
        if (!Utility.checkValidInstance(false)) {
            finish();
            return;
        }
        PPLog.d("pplus_login","PublisherEula onCreate");
        setWidget();
        setListener();
        if (PPCore.getInstance().isLoggedIn()) {
            targetUrl = makeURL();
            // In the logged-in branch the address has no app id; identity travels only in the
            // posted form body, joined with '&'.
            StringBuffer sb = new StringBuffer();
            sb.append("udid=" + PPCore.getInstance().getUdid());
            sb.append("&access_token=" + PPCore.getInstance().getAccessToken());
            sb.append("&result_scheme_ver=2");
            sb.append("&platform_cd=ANDROID");
            try {
                // Appends the second space-separated token of the literal string. The try block
                // leaves the parameter out if that token cannot be read.
                sb.append("&release_ymd=" + "1.8 250703".split(" ")[1]);
            }catch (Exception ex){ }
            sb.append("&nation_cd=" + Locale.getDefault().getCountry());
            try {
                postData = sb.toString().getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            PPLog.d("pplus_login", "publisher policy (game service policy) : " + targetUrl);
            mWebView.postUrl(targetUrl, postData);
            // The loading dialog is scheduled 100 ms later and shown only if no page has finished
            // by then. A fast load clears isFirstLoading first and never shows it. Only this
            // branch schedules the dialog.
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFirstLoading) {
                        showDialog(DIALOG_LOADING);
                    }
                }
            }, 100);
        }else{
            // App id and fixed parameters go into the address here. The body holds only the nation
            // code, so it is either empty or starts with '&', for example "&nation_cd=KR" when the
            // extra is "KR".
            targetUrl = makeURL() +"/"+ PPCore.getInstance().getConfig().appId + "?result_scheme_ver=2&platform_cd=ANDROID&release_ymd="+ "1.8 250703".split(" ")[1];

            StringBuffer sb = new StringBuffer();
            if(nation_cd != null) {
                sb.append("&nation_cd=" + nation_cd);
            }
            try {
                postData = sb.toString().getBytes("utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            PPLog.d("pplus_login", "publisher policy (game service policy) : " + targetUrl + ", post data : " + sb);
            mWebView.postUrl(targetUrl, postData);
        }
    }

    /**
     * Must run before setListener, which needs btnWebRetry from here. initWebView also needs
     * pp_web_layout from the content view.
     */
    private void setWidget() {
        setNoPadding();
        titleView.setVisibility(View.GONE);
        setContentLayoutFullParent();
        viewWeb = findViewById(R.id.pp_web_layout);
        viewUrlFail = findViewById(R.id.pp_web_fail_layout);
        initWebView();
        btnWebRetry = findViewById(R.id.pp_web_retry_btn);
    }

    private void setListener() {
        btnWebRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewChangeHome();
            }
        });
    }

    /**
     * The WebView is created in code and added to pp_web_layout. JavaScript is on because the page
     * uses alerts and link navigation. LOAD_NO_CACHE makes each load, including a retry, fetch
     * again.
     */
    private void initWebView() {
        mWebView = new WebView(this);
        ((LinearLayout) findViewById(R.id.pp_web_layout)).addView(mWebView);
        mWebView.setBackgroundColor(Color.rgb(40, 40, 40));
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }

            // A page alert becomes a native confirm dialog. The button confirms the JsResult and
            // cancelling the dialog cancels it. Returning true tells the WebView that the alert is
            // handled here.
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                jsAlert = UIHelper.makeConfirmDiag(PPPublisherPolicy.this, message, false, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        result.confirm();
                    }
                },R.string.pp_confirm);
                jsAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                try {
                    jsAlert.show();
                } catch (Exception e) {
                }
                return true;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PPLog.d("pplus_login", "catch url : " + url);
                // The check uses contains, so any address with this text anywhere counts as
                // agreement. Agreement turns on the mobile and privacy policy flag and allows both
                // remote and local push.
                if(url.contains("brareno://closeview?link=agree")) {

                    Utility.setAgreePolicyMobilePrivacy(true);
                    PPPushRemote.Factory.getInstance().setPushAllow(true);
                    PPPushLocal.Factory.getInstance().setPushAllow(true);

                    // Day advertising counts as agreed only when the address holds isDay=Y. Any
                    // other value, or no parameter at all, gives false.
                    boolean is_day = url.contains("isDay=Y");

                    //isNight 파라미터가 없으면 y,n둘다 안보낸경우
                    if(url.contains("isNight")) {
                        // When isNight is present, both advertising flags are applied. A logged-in
                        // user goes through PPImpl. Otherwise the flags are stored locally with
                        // the current time and confirmed by a toast. Without isNight, stored
                        // advertising consent is left as it was.
                        boolean is_night = url.contains("isNight=Y");

                        if (PPCore.getInstance().isLoggedIn()) {
                            PPImpl.getInstanceIfValid().setAdvertisePolicy(is_day, is_night);
                        } else {
                            // Whole seconds since the Unix epoch, by integer division; for example
                            // 5999 ms becomes 5.
                            long timeInSecondsGMT = System.currentTimeMillis()/1000L;
                            Utility.setAgreeAdvertise(is_day, is_night, timeInSecondsGMT);
                            UIHelper.makeEulaConfirmToast(PPCore.getInstance().getCtx(), is_day, is_night);
                        }
                    }
                    // A logged-in user gets only a short toast and no callback. A logged-out user
                    // gets RESULT_OK and a success callback with code 0 and "true".
                    if(PPCore.getInstance().isLoggedIn()){
                        Toast.makeText(PPPublisherPolicy.this, "약관 동의 모두 완료.. if adult then 본인확인창으로",Toast.LENGTH_SHORT).show();
                    }else {
                        setResult(Activity.RESULT_OK);
                        PPCallback  callback = CallbackManager.getAndRemove(CallbackManager.CHECK_TERM_AND_POLICY);
                        if(callback!=null){
                            callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, "true"));
                        }
                    }
                    finish();
                    return true;
                } else {
                    // Any other link opens in the internal browser, and returning true keeps the
                    // WebView on the policy page.
                    UIHelper.openUrlWithInternalBrowser(PPPublisherPolicy.this, url);
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every page finish, but only the first one removes the loading dialog and
                // clears the flag.
                if (isFirstLoading) {
                    removeDialog(DIALOG_LOADING);
                    isFirstLoading = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                PPLog.d("pplus_login", "[onReceivedError] : " + String.format("errorCode:%d, " +
                        " description:%s, failingUrl:%s", errorCode, description, failingUrl));
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error swaps to the failure layout. The retry button then reposts the
                // same address and body through webViewChangeHome.
                webViewChangeError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                PPLog.d("pplus_login", "errorCode:" + error.getPrimaryError() + ", description:onReceivedSslError");
                // Once the user has accepted, handlers proceed at once. Otherwise the first error
                // clears the WebView and opens the dialog. Errors raised while it is open are only
                // queued, so one answer settles them all.
                if (useHttp) {
                    handler.proceed();
                } else {
                    if (sslErrorHandlerList.isEmpty()) {
                        sslErrorHandlerList.add(handler);
                        Utility.clearWebView(view);

                        Utility.showSSLErrorPopup(PPPublisherPolicy.this, error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button proceeds every queued handler and sets
                                // useHttp for later errors. Any other button cancels them. The
                                // list is then emptied so the next error opens a new dialog.
                                useHttp = (which == DialogInterface.BUTTON_POSITIVE);

                                for (SslErrorHandler sslHandler : sslErrorHandlerList) {
                                    if (useHttp) {
                                        sslHandler.proceed();
                                    } else {
                                        sslHandler.cancel();
                                    }
                                }
                                sslErrorHandlerList.clear();
                            }
                        });
                    } else {
                        sslErrorHandlerList.add(handler);
                    }
                }
            }
        });
    }

    private void webViewChangeError() {
        viewWeb.setVisibility(View.GONE);
        viewUrlFail.setVisibility(View.VISIBLE);
    }

    private void webViewChangeHome() {
        viewWeb.setVisibility(View.VISIBLE);
        viewUrlFail.setVisibility(View.GONE);
        mWebView.postUrl(targetUrl, postData);
    }

    private String makeURL() {

        RequestProcessor.ApiHost apiHost = RequestProcessor.ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);
        RequestScheme scheme = apiHost == RequestProcessor.ApiHost.DEV ? RequestScheme.HTTP : RequestScheme.HTTPS;

        String targetUrl = scheme.name() + "://" + apiHost.host;
        if(apiHost == RequestProcessor.ApiHost.DEV)
        {
            targetUrl += ":" + apiHost.port;
        }
        PPLog.e(apiHost.host);
        PPLog.e(String.valueOf(apiHost.port));
        PPLog.e(scheme.name());
        PPLog.e(targetUrl + apiHost.urlPrefix + "/eula/6/game");

        //6은 게임관련 eula코드
        targetUrl += apiHost.urlPrefix + "/eula/6/game";

        PPLog.d("TermAndPolicy Url:" + targetUrl);

        // With isDsa set, the NEON_QA and NEON_REAL hosts replace the built address with fixed
        // full addresses. Other hosts keep the address built above.
        if(PPCore.getInstance().getConfig().optionalConfig.isDsa) {

            if(apiHost == RequestProcessor.ApiHost.NEON_QA) {
                targetUrl = "https://qa-global.api.example/api/eula/6/game";
            }

            if(apiHost == RequestProcessor.ApiHost.NEON_REAL)
            {
                targetUrl = "https://global.api.example/api/eula/6/game";
            }
        }
        return targetUrl;
    }

    @Override
    protected int getContentId() {
        return R.layout.pp_diag_publisher_policy;
    }

    @Override
    protected int getBottomId() {
        return 0;
    }

    @Override
    protected int getFooterId() {
        return 0;
    }

    /**
     * Acts only for a logged-out user, and super is never called, so the back key does nothing
     * while logged in. Confirming sets RESULT_CANCELED, finishes the activity, and sends
     * CHECK_TERM_AND_POLICY an error with code 500 and "false".
     */
    @Override
    public void onBackPressed() {
        if (!PPCore.getInstance().isLoggedIn()) {
            UIHelper.makeConfirmDiag(this, getResources().getString(R.string.pp_sdk_kill_message), true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();

                        PPCallback callback = CallbackManager.getAndRemove(CallbackManager.CHECK_TERM_AND_POLICY);
                        if(callback!=null){
                            callback.onError(JSONManager.composeDelegateMsgWithValue(500, "false"));
                        }
                    }
                }
            }, R.string.pp_exit).show();
        }
    }

    @Override
    protected void init() {
        setWebViewLayout();
    }
}
