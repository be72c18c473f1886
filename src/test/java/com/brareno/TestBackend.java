package com.brareno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.AppSecurityValidator;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Test support: the backend stand-in, the SDK pointed at it, and the events the game's listener got. */
public class TestBackend implements AutoCloseable {
    public static final String APP_ID = "test-app";
    public static final String SECRET = "test-secret";
    public static final byte[] CERT = "test signing certificate".getBytes();

    public final Context context = RuntimeEnvironment.getApplication();
    public final BackendServer server;
    public final List<String[]> events = new CopyOnWriteArrayList<>();

    /** Starts a backend whose app config lists these signatures; the app is signed with CERT. */
    public TestBackend(String... signatures) throws Exception {
        server = new BackendServer(APP_ID, SECRET, signatures);
        RequestProcessor.ApiHost.DEV.setApiHost(PPConfig.ApiServer.DEV, "127.0.0.1", "", server.getPort());
        setAppCert(CERT);
        PPBase.setAppContext(context);
        PPDataCacheManager.clear();
    }

    public static PPConfig config() {
        return new PPConfig(APP_ID, SECRET, PPConfig.ApiServer.DEV);
    }

    /** The game's init call. The signature check starts over, as in a new process. */
    public PPImpl init() throws Exception {
        reset(AppSecurityValidator.class, "instance", null);
        reset(PPImpl.class, "invalid", false);
        return PPImpl.init(context, config(), (event, message) -> events.add(new String[]{event, message}));
    }

    /** init, then waits until the signature check has passed (the config is cached). */
    public PPImpl start() throws Exception {
        PPImpl impl = init();
        Assert.assertTrue("signature check passed", await(() -> !PPDataCacheManager.getString("app_config", "").isEmpty()));
        return impl;
    }

    /** The last message the listener got for the event, or null. */
    public JSONObject message(String event) throws Exception {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i)[0].equals(event)) {
                return new JSONObject(events.get(i)[1]);
            }
        }
        return null;
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void setAppCert(byte[] cert) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
    }

    public static String hash(byte[] cert) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(cert)));
    }

    /** Runs the main looper until the condition holds or 5 seconds pass. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
