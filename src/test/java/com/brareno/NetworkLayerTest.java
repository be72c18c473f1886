/*
 * Robolectric tests that run the SDK's request layer against a local backend through TestBackend.
 * They cover request parameters and auth headers, static config fetching, the app signature check
 * at init, and the fallback to cached config when the fetch fails. Each test opens a TestBackend
 * in try-with-resources so its server stops at the end, and waits on background work with await.
 */
package com.brareno;

import static com.brareno.TestBackend.APP_ID;
import static com.brareno.TestBackend.CERT;
import static com.brareno.TestBackend.await;
import static com.brareno.TestBackend.hash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPConfig;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CustomUrlRequest;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.request.StaticJsonUrlRequest;
import com.brareno.core.internal.request.dto.ApiAuthType;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.core.model.Member;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPCustomerCenter;
import com.brareno.ui.activity.firebase.FirebaseUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    /**
     * DEV is the server that TestBackend points at the local backend's port.
     */
    private final RequestProcessor processor = new RequestProcessor(PPConfig.ApiServer.DEV);

    @Test
    public void apiRequestsCarryParamsAndTheAuthTheirTypeAsksFor() throws Throwable {
        // The listed hash matches the certificate TestBackend signs the app with, so start passes
        // the signature check.
        try (TestBackend b = new TestBackend(hash(CERT))) {
            b.start();
            Map<String, Object> params = Util.newMap();
            params.put("platform_cd", "PLAYGAME");
            params.put("platform_id", "player-1");
            // An APP_AUTH call. The query must carry the device, locale and app id besides the
            // given params, and the headers must carry the app id, store and salted device id,
            // with neither an app key nor an access token.
            JsonObject answer = processor.execV2(new CustomUrlRequest(PPCore.PATH_LOGIN, ApiAuthType.APP_AUTH), params);
            assertEquals(0, answer.get("result_code").getAsInt());
            assertEquals(PPCore.PATH_LOGIN, b.server.getLastPath());
            Map<String, String> query = b.server.getLastQuery();
            assertEquals("ANDROID", query.get("device_cd"));
            assertEquals(Util.getLocaleCode().name(), query.get("local_cd"));
            assertEquals(APP_ID, query.get("app_id"));
            assertEquals("player-1", query.get("platform_id"));
            Map<String, String> headers = b.server.getLastHeaders();
            assertEquals(APP_ID, headers.get("app_id"));
            assertEquals("GOOGLE", headers.get("store_cd"));
            assertEquals(Util.getSaltSecureId(b.context), headers.get("cp-ud"));
            assertNull(headers.get("app_key"));
            assertNull(headers.get("access_token"));

            AtomicReference<Member> member = new AtomicReference<>();
            PPCore.getInstance().loginByGamePlayId_share(new ApiCallbackAdapter<Member>() {
                public void onSuccess(Member result) { member.set(result); }
                public void onError(Throwable e) { throw new AssertionError(e); }
            }, "1.8", "player-1", "Player", true, true, true, false, "main");
            assertTrue(await(() -> member.get() != null));
            // After login, the consent request sent by setAdvertisePolicy must carry the member's
            // access token instead of the app id header, and must name the logged-in member.
            PPImpl.getInstanceIfValid().setAdvertisePolicy(true, false);
            assertTrue(await(() -> b.server.getConsents().size() == 1));
            assertEquals(PPCore.getInstance().getAccessToken(), b.server.getLastHeaders().get("access_token"));
            assertNull(b.server.getLastHeaders().get("app_id"));
            assertEquals(String.valueOf(member.get().getMemberId()), b.server.getConsents().get(0).get("member_id"));

            // A path the backend does not serve ends in RequestFailException; an ApiFailException
            // thrown while handling a response reaches the caller as it is.
            assertThrows(RequestFailException.class, () -> processor.execV2(new CustomUrlRequest("/none", ApiAuthType.APP_AUTH), null));
            assertThrows(ApiFailException.class, () -> processor.execV2(new CustomUrlRequest(PPCore.PATH_LOGIN, ApiAuthType.APP_AUTH) {
                @Override
                public JsonObject handleResponse(String body) throws Exception {
                    throw new ApiFailException(ErrorCode.API_ERR_TIMEOUT);
                }
            }, params));

            // The report goes out on a worker thread, so the test waits for the backend to record
            // it before checking it was sent as JSON.
            FirebaseUtil.sendElkFirebaseError("17025", "in use", "test");
            assertTrue(await(() -> b.server.getReports().size() == 1));
            assertEquals("in use", b.server.getReports().get(0).get("message"));
            assertEquals("application/json", b.server.getLastHeaders().get("Content-Type"));
        }
    }

    @Test
    public void staticConfigIsDecodedWithTheAppSecretAndAnErrorStatusFails() throws Throwable {
        // The backend's config lists "aa" and "bb"; with only a PPCore and no init, the static
        // file is fetched and its check.signatures read back.
        try (TestBackend b = new TestBackend("aa", "bb")) {
            new PPCore(b.context, TestBackend.config());
            JsonObject config = processor.execV2(new StaticJsonUrlRequest<JsonObject>("/config/android/" + APP_ID + ".json", JsonObject.class), null);
            assertEquals("[\"aa\",\"bb\"]", config.getAsJsonObject("check").get("signatures").toString());
            // Static files are fetched without the app id header.
            assertNull(b.server.getLastHeaders().get("app_id"));
            // Another app's config file is answered with an error status, which surfaces as
            // RequestFailException.
            assertThrows(RequestFailException.class, () -> processor.execV2(
                    new StaticJsonUrlRequest<JsonObject>("/config/android/other.json", JsonObject.class), null));
        }
    }

    @Test
    public void initPassesOnlyWhenTheListHoldsTheAppsSigningHash() throws Exception {
        // A list that holds the app's hash among others passes: the instance stays valid and no
        // event reaches the listener.
        try (TestBackend b = new TestBackend("00ff", hash(CERT))) {
            b.start();
            assertEquals("/config/android/" + APP_ID + ".json", b.server.getLastPath());
            assertNotNull(PPImpl.getInstanceIfValid());
            assertTrue(b.events.isEmpty());
        }
        // A list without the app's hash: init invalidates the SDK and sends onInvalidAppSignature
        // with the signature error code.
        try (TestBackend b = new TestBackend("00ff")) {
            b.init();
            assertTrue(await(() -> PPImpl.getInstanceIfValid() == null));
            assertEquals((int) ErrorCode.API_ERR_AUTH_APP_SIGNATURE_INVALID.code, b.message("onInvalidAppSignature").getInt("result_code"));
            // While the SDK is invalid, the customer center finishes during create and reports
            // onViewClose with view code 3.
            assertTrue(Robolectric.buildActivity(PPCustomerCenter.class).create().get().isFinishing());
            assertEquals(3, b.message("onViewClose").getInt("value"));
        }
    }

    @Test
    public void aFailedFetchFallsBackToTheCachedConfig() throws Exception {
        try (TestBackend b = new TestBackend(hash(CERT))) {
            b.start();
            // With the server stopped, the config cached by start still decides the check: the new
            // certificate is not listed, so the SDK becomes invalid.
            b.server.stop();
            TestBackend.setAppCert("another certificate".getBytes());
            b.init();
            assertTrue(await(() -> PPImpl.getInstanceIfValid() == null));

            PPDataCacheManager.clear(); // nothing cached: a failed fetch decides nothing
            b.events.clear();
            b.init();
            AtomicReference<Throwable> error = new AtomicReference<>();
            PPCore.getInstance().getAppSignatures(new ApiCallbackAdapter<JsonObject>() {
                public void onSuccess(JsonObject result) { }
                public void onError(Throwable e) { error.set(e); }
            });
            // With nothing cached, the fetch error reaches the callback as RequestFailException
            // while the SDK stays valid and sends no event.
            assertTrue(await(() -> error.get() != null));
            assertTrue(error.get() instanceof RequestFailException);
            assertNotNull(PPImpl.getInstanceIfValid());
            assertTrue(b.events.isEmpty());
        }
    }
}
