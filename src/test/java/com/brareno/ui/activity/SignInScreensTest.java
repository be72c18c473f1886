/*
 * Drives the Google, Play Games and game-play login screens against the Firebase, Play Games and
 * Credential Manager classes on the test classpath and the test backend. Each test sets the device
 * account or player, launches a screen with an action extra, and reads the single answer the
 * screen passes to the LOGIN callback, tagged by whether it came through onSuccess or onError. The
 * Firebase current user persists across launches within a test, so the order of sign-ins and links
 * decides whether a link returns the current member or a conflict. setUp wipes that state first.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.credentials.CredentialManager;

import com.brareno.TestBackend;
import com.brareno.core.PPCallback;
import com.brareno.ui.activity.firebase.GoogleAuth;
import com.brareno.ui.activity.firebase.GooglePlayAuth;
import com.brareno.ui.activity.login.GamePlayLogin;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.Utility;
import com.google.android.gms.games.PlayGames;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        FirebaseAuth.reset();
        PlayGames.setDevicePlayer(null, null);
        CredentialManager.setDeviceGoogleAccount(null, null, null);
        // Drops a callback left registered under LOGIN, so answers reach only the callbacks this
        // test registers.
        CallbackManager.getAndRemove(CallbackManager.LOGIN);
        backend = new TestBackend(TestBackend.hash(TestBackend.CERT));
        backend.start();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /** Starts the screen as a game does; returns its one answer, with "ok" telling success from error. */
    private JSONObject answer(Class<? extends Activity> screen, String extra, String value) throws Exception {
        // CopyOnWriteArrayList lets the callback add from any thread while the await lambda reads
        // the list.
        List<JSONObject> answers = new CopyOnWriteArrayList<>();
        CallbackManager.put(CallbackManager.LOGIN, new PPCallback() {
            public void onSuccess(String result) { answers.add(tagged(result, true)); }
            public void onError(String result) { answers.add(tagged(result, false)); }
        });
        Activity activity = Robolectric.buildActivity(screen, new Intent(backend.context, screen).putExtra(extra, value)).create().get();
        // The wait needs both an answer and a closing screen; the size check then also catches a
        // second answer that has arrived by that point.
        assertTrue(TestBackend.await(() -> !answers.isEmpty() && activity.isFinishing()));
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** Starts the screen with no callback waiting for its answer; it still closes. */
    private void unasked(Class<? extends Activity> screen, String extra, String value) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, new Intent(backend.context, screen).putExtra(extra, value)).create().get();
        assertTrue(TestBackend.await(activity::isFinishing));
    }

    /**
     * Parses the answer text and adds "ok". An answer that is not a JSON object fails the test
     * with the raw text as the message.
     */
    private static JSONObject tagged(String result, boolean ok) {
        try {
            return new JSONObject(result).put("ok", ok);
        } catch (Exception e) {
            throw new AssertionError(result, e);
        }
    }

    private JSONObject google(String action) throws Exception {
        return answer(GoogleAuth.class, "SNS_ACTION", action);
    }

    private JSONObject play(String action) throws Exception {
        return answer(GooglePlayAuth.class, "SNS_ACTION", action);
    }

    /** The member id of a successful login answer. */
    private static long member(JSONObject answer) throws Exception {
        // The full answer is the assertion message, so a failure shows the error the screen
        // returned.
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        return answer.getJSONObject("value").getLong("member_id");
    }

    private static JSONObject error(JSONObject answer, int code) throws Exception {
        assertEquals(answer.toString(), false, answer.getBoolean("ok"));
        assertEquals(answer.toString(), code, answer.getInt("result_code"));
        return answer;
    }

    /** The members of a conflict answer, from the server's conflict check. */
    private static String conflicts(JSONObject answer) throws Exception {
        // A conflict is an error with code 600 whose value holds the result message and the list
        // of members that already hold the credential.
        JSONObject value = error(answer, 600).getJSONObject("value");
        assertEquals("ERROR_CREDENTIAL_ALREADY_IN_USE", value.getString("result_msg"));
        return value.getJSONArray("conflict_list").toString();
    }

    /**
     * Builds a one-member conflict list as text in member_id, email, reg_path order. It is
     * compared with the server's list as text, so the key order must match.
     */
    private static String list(long memberId, String email) throws Exception {
        return "[" + new JSONObject().put("member_id", memberId).put("email", email).put("reg_path", "FIREBASE") + "]";
    }

    @Test
    public void googleSignsInEachAccountAndLinksToTheFirebaseUser() throws Exception {
        // With no Google account on the device, sign-in answers 500; with an account but nobody
        // signed in yet, a link answers 300.
        error(google("signin"), 500);
        CredentialManager.setDeviceGoogleAccount("g-a", "a@example.com", "A");
        error(google("link"), 300);

        JSONObject first = google("signin");
        assertEquals("a@example.com", first.getJSONObject("value").getString("email"));
        long a = member(first);
        CredentialManager.setDeviceGoogleAccount("g-b", "b@example.com", "B");
        long b = member(google("signin"));
        assertNotEquals(a, b);
        CredentialManager.setDeviceGoogleAccount("g-a", "a@example.com", "A");
        // Linking A while B is signed in returns B's member, so the link attaches A to the current
        // user instead of switching to A's member.
        assertEquals(b, member(google("link")));

        PlayGames.setDevicePlayer("p-1", "One");
        long player = member(play("signin"));
        // Once the Play player is the current user, linking A, which is already tied to member a,
        // is refused with a conflict naming a and its email.
        assertEquals(list(a, "a@example.com"), conflicts(google("link")));
        CredentialManager.setDeviceGoogleAccount("g-c", "c@example.com", "C");
        // Account C has no owner yet, so the link succeeds and keeps the player's member.
        assertEquals(player, member(google("link")));
    }

    @Test
    public void playGamesSignsInEachPlayerAndLinksToTheFirebaseUser() throws Exception {
        error(play("link"), 300);
        // Sign-in with no device player answers 600. The unasked launch registers no callback of
        // its own and only checks that the screen still closes.
        error(play("signin"), 600);
        unasked(GooglePlayAuth.class, "SNS_ACTION", "signin");

        PlayGames.setDevicePlayer("p-1", "One");
        long one = member(play("signin"));
        PlayGames.setDevicePlayer("p-2", "Two");
        long two = member(play("signin"));
        assertNotEquals(one, two);
        PlayGames.setDevicePlayer("p-1", "One");
        assertEquals(two, member(play("link")));

        CredentialManager.setDeviceGoogleAccount("g-a", "a@example.com", "A");
        long google = member(google("signin"));
        // Player p-1 belongs to member one, which has no email, so the conflict lists it with an
        // empty email.
        assertEquals(list(one, ""), conflicts(play("link")));
        PlayGames.setDevicePlayer("p-3", "Three");
        assertEquals(google, member(play("link")));

        // Signs the Firebase user in directly with an apple.com credential, outside any screen;
        // linking a new player afterwards answers 600 instead of a member.
        FirebaseAuth.getInstance().signInWithCredential(FirebaseAuth.credential("apple.com", "apple-1"));
        PlayGames.setDevicePlayer("p-4", "Four");
        error(play("link"), 600);
    }

    @Test
    public void playGamesLoginSendsTheConsentsAndAnswersEachFailure() throws Exception {
        // The privacy consent is set, and advertise flags false and true follow, which the query
        // below reports as advertise_yn N and advertise_night_yn Y.
        Utility.setAgreePolicyMobilePrivacy(true);
        Utility.setAgreeAdvertise(false, true, 0);
        PlayGames.setDevicePlayer("p-1", "One");
        long one = member(answer(GamePlayLogin.class, "thread_name", "t1"));
        // The server's last query shows what the login sent: the player's id and nickname, the
        // thread name extra and four Y/N consent flags.
        Map<String, String> query = backend.server.getLastQuery();
        assertEquals("p-1", query.get("platform_id"));
        assertEquals("One", query.get("nickname"));
        assertEquals("t1", query.get("thread_name"));
        // The first two agreements give Y and Y, then setAgreeAdvertise(false, true, 0) gives N
        // and Y.
        assertEquals("YYNY", query.get("agree_mobile_service_eula") + query.get("agree_privacy_eula")
                + query.get("advertise_yn") + query.get("advertise_night_yn"));
        PlayGames.setDevicePlayer("p-2", "Two");
        assertNotEquals(one, member(answer(GamePlayLogin.class, "thread_name", "t2")));

        // With no device player, and later with the server stopped, the login answers 600 both
        // times.
        PlayGames.setDevicePlayer(null, null);
        error(answer(GamePlayLogin.class, "thread_name", "t1"), 600);
        unasked(GamePlayLogin.class, "thread_name", "t1");
        PlayGames.setDevicePlayer("p-1", "One");
        backend.server.stop();
        error(answer(GamePlayLogin.class, "thread_name", "t1"), 600);
    }
}
