package com.brareno.ui.activity.login;

import static com.brareno.TestBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.brareno.TestBackend;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.Member;
import com.brareno.push.PPPushLocal;
import com.brareno.push.PPPushRemote;
import com.brareno.ui.R;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.Utility;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PPPublisherPolicyTest.PostShadowWebView.class)
public class PPPublisherPolicyTest {
    /** ShadowWebView that also keeps what postUrl posted. */
    @Implements(WebView.class)
    public static class PostShadowWebView extends ShadowWebView {
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Only the latest post is kept; a test clears it to detect that a retry posted again.
            posted = url + " " + new String(data);
        }
    }

    /**
     * These query parameters go with every post: in the URL for a guest and in the body for a
     * member.
     */
    private static final String QUERY = "result_scheme_ver=2&platform_cd=ANDROID&release_ymd=250703";
    private TestBackend b;
    private final AtomicReference<String> answer = new AtomicReference<>();
    private String eula;

    @Before
    public void setUp() throws Exception {
        b = new TestBackend(TestBackend.hash(TestBackend.CERT));
        b.start();
        // The base page address on the local test server; each post builds on it.
        eula = "HTTP://127.0.0.1:" + b.server.getPort() + "/eula/6/game";
        // Removes any callback left from before, so only this test's callback receives the
        // screen's answer.
        CallbackManager.getAndRemove(CallbackManager.CHECK_TERM_AND_POLICY);
        CallbackManager.put(CallbackManager.CHECK_TERM_AND_POLICY, new PPCallback() {
            public void onSuccess(String result) { answer.set("ok " + result); }
            public void onError(String result) { answer.set("error " + result); }
        });
    }

    @After
    public void tearDown() {
        b.close();
    }

    private PPPublisherPolicy open(String nation) {
        Intent intent = new Intent(b.context, PPPublisherPolicy.class).putExtra("nation_cd", nation);
        // setup() takes the activity through create, start, resume and visible, so the page has
        // been posted by the time this returns.
        return Robolectric.buildActivity(PPPublisherPolicy.class, intent).setup().get();
    }

    private static PostShadowWebView web(PPPublisherPolicy screen) {
        return Shadow.extract(screen.mWebView);
    }

    private static boolean follow(PPPublisherPolicy screen, String url) {
        // Feeds a URL to the screen's WebViewClient as if the page navigated there; true means the
        // screen handled the URL instead of loading it.
        return web(screen).getWebViewClient().shouldOverrideUrlLoading(screen.mWebView, url);
    }

    @Test
    public void aGuestsConsentIsKeptOnTheDeviceAndAnswersTheCallback() throws Exception {
        // Push is switched off first, so the checks below show that agreeing turns both kinds back
        // on.
        PPPushRemote.Factory.getInstance().setPushAllow(false);
        PPPushLocal.Factory.getInstance().setPushAllow(false);
        PPPublisherPolicy screen = open("KR");
        // A guest posts the app id and the shared query in the URL and only the nation code in the
        // body.
        assertEquals(eula + "/" + TestBackend.APP_ID + "?" + QUERY + " &nation_cd=KR", web(screen).posted);
        // isDay=Y and isNight=N set the advertise term and clear the night term.
        assertTrue(follow(screen, "brareno://closeview?link=agree&isDay=Y&isNight=N"));
        assertTrue(Utility.isAgreeMobileServiceEula() && Utility.isAgreePrivacyEula());
        assertTrue(PPPushRemote.Factory.getInstance().isPushAllow() && PPPushLocal.Factory.getInstance().isPushAllow());
        assertTrue(Utility.isAdvertiseTerm() && !Utility.isAdvertiseNightTerm() && ShadowToast.shownToastCount() == 1);
        // Result code 0 through onSuccess, a closing screen and no consent on the server together
        // show that the guest's consent stayed on the device.
        assertTrue(answer.get().startsWith("ok {\"result_code\":0") && screen.isFinishing() && b.server.getConsents().isEmpty());
    }

    @Test
    public void aMembersConsentGoesToTheServerAndTheLoaderShowsOnlyWhileTheFirstPageLoads() throws Exception {
        AtomicReference<Member> member = new AtomicReference<>();
        // Logs in through the game-play id path, so the screen sees a member with a udid and an
        // access token.
        PPCore.getInstance().loginByGamePlayId_share(new ApiCallbackAdapter<Member>() {
            public void onSuccess(Member result) { member.set(result); }
            public void onError(Throwable e) { }
        }, "1.8", "player-1", "Player", true, true, true, false, "main");
        assertTrue(await(() -> member.get() != null));
        PPPublisherPolicy screen = open(null);
        // For a member, the URL is the bare page and the body holds the udid, the access token,
        // the shared query and, with no nation passed, the default locale's country.
        assertEquals(eula + " udid=" + PPCore.getInstance().getUdid() + "&access_token=" + PPCore.getInstance().getAccessToken()
                + "&" + QUERY + "&nation_cd=" + Locale.getDefault().getCountry(), web(screen).posted);
        // The loading dialog appears only after a delay on the main looper; 100 ms is enough for
        // it to show here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(screen).getDialogById(PPWhiteBaseActivity.DIALOG_LOADING).isShowing());
        web(screen).getWebViewClient().onPageFinished(screen.mWebView, eula);
        assertNull(shadowOf(screen).getDialogById(PPWhiteBaseActivity.DIALOG_LOADING)); // removed; Robolectric's removeDialog does not dismiss it

        assertTrue(follow(screen, "brareno://closeview?link=agree&isDay=N&isNight=Y"));
        assertTrue(await(() -> b.server.getConsents().size() == 1) && screen.isFinishing());
        // isDay=N and isNight=Y reach the server as advertise_yn=N and advertise_night_yn=Y. The
        // agree time and everything after it are cut, because that value changes on every run.
        assertEquals("{member_id=" + member.get().getMemberId() + ", advertise_yn=N, advertise_night_yn=Y",
                b.server.getConsents().get(0).toString().replaceAll(", agree_time.*", ""));

        screen = open(null); // the page finishes before the loader's delay
        String posted = web(screen).posted;
        // The page finishes before the looper runs the loader's delay, so the loader must never
        // appear.
        web(screen).getWebViewClient().onPageFinished(screen.mWebView, eula);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(screen).getDialogById(PPWhiteBaseActivity.DIALOG_LOADING));
        // -2 is WebViewClient's host lookup error, which puts the screen into its retry state.
        web(screen).getWebViewClient().onReceivedError(screen.mWebView, -2, "host lookup", eula);
        // Clearing the record makes the check below prove that the retry posted again.
        web(screen).posted = null;
        screen.findViewById(R.id.pp_web_retry_btn).performClick();
        assertEquals(posted, web(screen).posted); // the retry posts the member's udid and token again
    }

    @Test
    public void backAsksAGuestToExitAndAFailedPageCanBeRetried() throws Exception {
        PPPublisherPolicy screen = open(null);
        // The negative button comes first; the next pass's opening check confirms that it left the
        // screen open with no answer.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            assertFalse(screen.isFinishing() || answer.get() != null);
            screen.onBackPressed();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.pp_sdk_kill_message), shadowOf(ask).getMessage());
            ask.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Accepting the exit answers onError with result code 500 and closes the screen.
        assertTrue(answer.get().startsWith("error {\"result_code\":500") && screen.isFinishing());

        screen = open(null);
        web(screen).getWebViewClient().onReceivedError(screen.mWebView, -2, "host lookup", eula);
        View retry = screen.findViewById(R.id.pp_web_retry_btn);
        // A failed load hides the WebView and shows the retry button; the click swaps them back
        // and posts again.
        assertTrue(retry.isShown() && !screen.mWebView.isShown());
        retry.performClick();
        assertTrue(!retry.isShown() && screen.mWebView.isShown());
        // A guest with no nation passed posts an empty body, unlike the member, whose body falls
        // back to the locale country.
        assertEquals(eula + "/" + TestBackend.APP_ID + "?" + QUERY + " ", web(screen).posted);
    }
}
