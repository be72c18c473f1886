/*
 * Checks the screen that looks up store prices for a game. Each run builds an intent with the
 * product ids, a subscription flag and a measure value, lets the stub billing catalogue answer,
 * and reads the single local-price event the screen sends to the test backend before it finishes.
 * StubCatalogue keeps its products and setup response code between runs, so each test clears it
 * before and after. Answers are compared as JSON text, so the order and types of the expected
 * values matter.
 */
package com.brareno.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StubCatalogue;
import com.brareno.TestBackend;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.internal.JSONManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PPPurchaseGoogleLocalPriceTest {
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        // Products left by an earlier test would otherwise appear in this test's price lists.
        StubCatalogue.clear();
        backend = new TestBackend(TestBackend.hash(TestBackend.CERT));
        backend.start();
    }

    @After
    public void tearDown() {
        backend.close();
        StubCatalogue.clear();
    }

    /**
     * Starts the screen as a game does, lets the store answer after waitBeforeIdle ms (the main looper
     * runs only then), and returns the one answer the game got: {event, message}.
     */
    private String[] lookUp(boolean subs, long measure, List<String> ids, long waitBeforeIdle) throws Exception {
        // Events from an earlier lookup in the same test would otherwise be counted as this run's
        // answer.
        backend.events.clear();
        Intent intent = new Intent(backend.context, PPPurchaseGoogleLocalPrice.class)
            .putExtra("INAPP_ID", new ArrayList<>(ids)).putExtra("isSubs", subs).putExtra("measure", measure);
        PPPurchaseGoogleLocalPrice screen = Robolectric.buildActivity(PPPurchaseGoogleLocalPrice.class, intent).create().get();
        Thread.sleep(waitBeforeIdle);
        assertTrue(TestBackend.await(screen::isFinishing));
        // The filter keeps every event whose name starts with the local-price event name, which
        // covers both the price event and the failure event; exactly one must arrive per lookup.
        List<String[]> answers = new ArrayList<>();
        for (String[] event : backend.events) {
            if (event[0].startsWith(JSONManager.EVENT_LOCAL_PRICE)) {
                answers.add(event);
            }
        }
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void knownIdsOfFortyComeBackAsTriplesInOneAnswer() throws Exception {
        // The two blank ids lead the list, and they add no triple to the expected answer.
        List<String> ids = new ArrayList<>(Arrays.asList("", ""));
        List<Object> inApp = new ArrayList<>();
        List<Object> subs = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            String id = "gem" + i;
            ids.add(id);
            // Every fourth id from gem1 on stays out of the catalogue, so 10 of the 40 ids are
            // unknown and must be missing from the answer.
            if (i % 4 != 1) {
                StubCatalogue.addInApp(id, i * 1_000_000L, "USD", "$" + i + ".00");
                StubCatalogue.addSubscription(id, i * 30_000_000L, "TWD", "$" + (i * 30) + ".00");
                // Micros are added as strings, so the product list must carry them as JSON
                // strings, not numbers.
                inApp.addAll(Arrays.asList(id, String.valueOf(i * 1_000_000L), "$" + i + ".00"));
                subs.addAll(Arrays.asList(id, String.valueOf(i * 30_000_000L), "NT$" + (i * 30) + ".00"));
            }
        }
        // 30 known ids times three values each gives 90.
        assertEquals(90, inApp.size());
        assertPrices(lookUp(false, 0, ids, 0), inApp, "USD");
        assertPrices(lookUp(true, 0, ids, 0), subs, "TWD");
        // gem0 to gem18, minus the unknown gem1, gem5, gem9, gem13 and gem17, leaves 14 known ids,
        // hence the first 42 expected entries.
        assertPrices(lookUp(false, 0, ids.subList(0, 21), 0), inApp.subList(0, 42), "USD"); // 19 ids: one full batch
    }

    private void assertPrices(String[] answer, List<Object> triples, String currency) throws Exception {
        assertEquals(JSONManager.EVENT_LOCAL_PRICE, answer[0]);
        JSONObject value = new JSONObject(answer[1]).getJSONObject("value");
        assertEquals(new JSONArray(triples).toString(), value.getJSONArray("product_list").toString());
        assertEquals(currency, value.getString("currency_code"));
    }

    @Test
    public void blanksSetupErrorsAndTimeoutFailWithTheirCodes() throws Exception {
        StubCatalogue.addInApp("gem", 1_000_000L, "USD", "$1.00");
        StubCatalogue.setSetupResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        // Billing setup is already set to fail here, yet blank-only ids still get the
        // empty-parameter code, so that check wins over the setup failure.
        assertFailure(lookUp(false, 0, Arrays.asList("", ""), 0), ErrorCode.API_ERR_EMPTY_PARAMETER);
        assertFailure(lookUp(false, 0, Arrays.asList("gem"), 0), ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
        StubCatalogue.setSetupResponseCode(BillingClient.BillingResponseCode.OK);
        // With setup restored, a measure of 1 and a 500 ms wait before the looper runs make the
        // store's answer too late, which yields the timeout code.
        assertFailure(lookUp(false, 1, Arrays.asList("gem"), 500), ErrorCode.API_ERR_TIMEOUT);
    }

    private void assertFailure(String[] answer, ErrorCode code) throws Exception {
        assertEquals(JSONManager.EVENT_LOCAL_PRICE_FAIL, answer[0]);
        // The enum's code field is cast to int so it compares with getInt.
        assertEquals((int) code.code, new JSONObject(answer[1]).getInt("result_code"));
    }

    @Test
    public void withoutExtrasItClosesSilently() throws Exception {
        backend.events.clear();
        // With no intent extras at all, the screen must finish without sending any event.
        PPPurchaseGoogleLocalPrice screen = Robolectric.buildActivity(PPPurchaseGoogleLocalPrice.class).create().get();
        assertTrue(TestBackend.await(screen::isFinishing));
        assertEquals(0, backend.events.size());
    }
}
