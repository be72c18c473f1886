/*
 * Robolectric tests of PPCustomerCenter against a started TestBackend. They check the help page
 * URL loaded for each set of intent extras and logged-in member, how the WebViewClient treats
 * links, and how the screen answers SSL errors, JavaScript alerts and file chooser requests.
 * Helpers open a screen from extras, read the WebView's last URL, build the expected query, log a
 * member in with a hand-built ID token, feed a URL to the client and raise SSL errors.
 */
package com.brareno.ui.activity;

import static com.brareno.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.brareno.TestBackend;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PPCustomerCenterTest {
    /**
     * The help page address that every expected URL starts with.
     */
    private static final String HELP = "https://www.neonapi.com/www/mobile/help";
    private TestBackend b;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a backend listing the app's own hash, so the SDK is valid.
        b = new TestBackend(TestBackend.hash(TestBackend.CERT));
        b.start();
    }

    @After
    public void tearDown() {
        b.close();
    }

    /**
     * The extras are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private PPCustomerCenter open(String... extras) {
        Intent intent = new Intent(b.context, PPCustomerCenter.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(PPCustomerCenter.class, intent).create().get();
    }

    private static WebView web(Activity screen) {
        return screen.findViewById(R.id.pp_customer_webview);
    }

    private String url(String... extras) {
        return shadowOf(web(open(extras))).getLastLoadedUrl();
    }

    /**
     * The expected query in the order the screen builds it: nation is inserted after app_ver as
     * "&nation_cd=..." or left empty, and login_yn=N is appended only for an empty member id.
     */
    private String query(String member, String user, String nation) {
        return "app_id=" + TestBackend.APP_ID + "&member_id=" + member + "&user_type=BRARENO&user_name=" + user
                + "&store_cd=GOOGLE&os_ver=" + Build.VERSION.RELEASE + "&app_ver=" + Util.getAppVersion(b.context) + nation
                + "&locale=" + Locale.getDefault() + "&jailbreak_yn=N&device_name=" + Build.MODEL + "&sdk_cd=ppg_neon"
                + (member.isEmpty() ? "&login_yn=N" : "");
    }

    /** Logs a Firebase user in through the SDK, with an email claim when email is not empty. */
    private static long login(String uid, String email) throws Exception {
        // The token's middle part carries the claims as URL-safe Base64 without line breaks; the
        // first and last parts are fixed text.
        String claims = "{\"user_id\":\"" + uid + "\"" + (email.isEmpty() ? "" : ",\"email\":\"" + email + "\"") + "}";
        String token = "h." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + ".s";
        AtomicReference<String> login = new AtomicReference<>();
        PPImpl.getInstanceIfValid().loginByFirebaseAuthNeon(new PPCallback() {
            public void onSuccess(String result) { login.set(result); }
            public void onError(String result) { }
        }, "FIREBASE", uid, token, "login");
        assertTrue(await(() -> login.get() != null));
        return PPCore.getInstance().getMemberId();
    }

    @Test
    public void loadsTheHelpPageWithTheIntentsExtrasAndTheMembersEmailOrIdAndRegPath() throws Exception {
        // With no extras and no login, the bare help URL ends with login_yn=N; force_lang alone
        // does not change it.
        assertEquals(HELP + "?" + query("", "", ""), url());
        assertEquals(HELP + "?" + query("", "", ""), url("force_lang", "ko"));
        // nation_cd switches to the /cs page, with type_cd and force_lang placed before the common
        // query and nation_cd after app_ver.
        assertEquals(HELP + "/cs?type_cd=T1&force_lang=ko&" + query("", "", "&nation_cd=KR"),
                url("nation_cd", "KR", "type_cd", "T1", "force_lang", "ko"));
        long id = login("uid-1", "");
        // Without an email claim, the user name is the member id plus "_FIREBASE".
        assertEquals(HELP + "?" + query("" + id, id + "_FIREBASE", ""), url());
        id = login("uid-2", "a+b&c@b.example");
        assertEquals(HELP + "?" + query("" + id, "a%2Bb%26c%40b.example", ""), url());
    }

    /**
     * The proxy answers every WebResourceRequest method with the Uri, which is what getUrl needs;
     * the client's return value says whether it took over the link.
     */
    private static boolean follow(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url)));
    }

    @Test
    public void linksCloseStayOrOpenOutside() throws Exception {
        PPCustomerCenter screen = open();
        // The outside links are a same-host page off the help path and another host whose path
        // merely contains the site name; both are taken over and opened by an ACTION_VIEW intent
        // for the same URL.
        for (String outside : new String[]{"https://www.neonapi.com/mobile/policies/tos?x=1", "https://other.example/neonapi.com"}) {
            assertTrue(follow(web(screen), outside));
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + outside, intent.getAction() + intent.getData());
        }
        // A help-path link on a qa subdomain stays in the WebView and does not close the screen.
        assertFalse(follow(web(screen), "https://qa-www.neonapi.com/www/mobile/help/list") || screen.isFinishing());
        // A close=true query is taken over, finishes the screen and reports onViewClose with 3.
        assertTrue(follow(web(screen), HELP + "?close=true"));
        assertTrue(screen.isFinishing());
        assertEquals(3, b.message("onViewClose").getInt("value"));
    }

    /** Two SSL errors, then a click on the one dialog's button. */
    private static SslErrorHandler[] sslErrors(Activity screen, int button) {
        SslErrorHandler[] handlers = {Shadow.newInstanceOf(SslErrorHandler.class), Shadow.newInstanceOf(SslErrorHandler.class)};
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HELP);
        int shown = ShadowAlertDialog.getShownDialogs().size();
        for (SslErrorHandler handler : handlers) {
            shadowOf(web(screen)).getWebViewClient().onReceivedSslError(web(screen), handler, error);
        }
        // The second error must not raise a dialog of its own, so the single click has to settle
        // both handlers.
        assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so that work posted by the click runs before the handlers are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return handlers;
    }

    /** The WebView provider's parseResult, which Robolectric lacks: the picked item's Uri, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void alertsSslErrorsAndTheFileChooserAnswerThePage() throws Exception {
        PPCustomerCenter screen = open();
        WebChromeClient chrome = shadowOf(web(screen)).getWebChromeClient();
        AtomicReference<Boolean> alert = new AtomicReference<>();
        // The page's alert shows a dialog with its message, and the dialog's positive button
        // confirms the JsResult with true.
        chrome.onJsAlert(web(screen), HELP, "hello", new JsResult(r -> alert.set(r.getResult())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> alert.get() != null) && alert.get());

        for (SslErrorHandler handler : sslErrors(screen, AlertDialog.BUTTON_POSITIVE)) {
            assertTrue(shadowOf(handler).wasProceedCalled());
        }
        // On a fresh screen, the negative button cancels both handlers and lets neither proceed.
        for (SslErrorHandler handler : sslErrors(open(), AlertDialog.BUTTON_NEGATIVE)) {
            assertTrue(shadowOf(handler).wasCancelCalled() && !shadowOf(handler).wasProceedCalled());
        }

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // The chooser starts an activity for result; feeding RESULT_OK back with an image Uri must
        // reach the callback through parseResult.
        chrome.onShowFileChooser(web(screen), picked::set, null);
        Uri image = Uri.parse("content://images/1");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked.get()[0]);
    }
}
