/*
 * Sends a sign-in error report to the server's firebase log path from a worker thread. It builds
 * the base URL from the configured target server, then posts the app id, code, message and where
 * through RequestProcessor.
 */
package com.brareno.ui.activity.firebase;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.CustomUrlRequest;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.task.PPWorkThread;

import java.util.Map;

public class FirebaseUtil {
    public static final String PATH_REPORT = "/log/firebase";

    /** Reports a sign-in error to the server in the background; never blocks or throws. */
    public static void sendElkFirebaseError(String code, String message, String where) {
        // The config is also read on the worker, so a missing core instance ends in the catch
        // below rather than in the caller.
        PPWorkThread.getExecutor().execute(() -> {
            try {
                PPConfig config = PPCore.getInstance().getConfig();
                RequestProcessor.ApiHost host = RequestProcessor.ApiHost.getHostByApiServer(config.targetServer);
                // DEV uses plain http with an explicit port and path prefix; any other host is
                // reached over https by host name alone, with no port or prefix, before
                // PATH_REPORT is appended.
                String base = host == RequestProcessor.ApiHost.DEV
                        ? "http://" + host.host + ":" + host.port + host.urlPrefix
                        : "https://" + host.host;
                Map<String, Object> params = Util.newMap();
                params.put("app_id", config.appId);
                params.put("code", code);
                params.put("message", message);
                params.put("where", where);
                new RequestProcessor(config.targetServer).execExternal(new CustomUrlRequest(base + PATH_REPORT, null), params);
            } catch (Throwable e) {
                PPLog.e("firebase error report not sent", e);
            }
        });
    }
}
