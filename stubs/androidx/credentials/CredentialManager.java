// Stand-in for androidx.credentials' CredentialManager: answers with a Sign in with Google credential
// for the Google account a caller puts on the device; with none, the user is taken to have cancelled.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

public class CredentialManager {
    private static JsonObject deviceAccount;

    /** Puts the Google account signed in on the device; a null sub removes it. */
    public static void setDeviceGoogleAccount(String sub, String email, String name) {
        if (sub == null) {
            deviceAccount = null;
            return;
        }
        deviceAccount = new JsonObject();
        deviceAccount.addProperty("sub", sub);
        deviceAccount.addProperty("email", email);
        deviceAccount.addProperty("name", name);
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        JsonObject account = deviceAccount;
        executor.execute(() -> {
            if (account == null) {
                callback.onError(new GetCredentialCancellationException("The user cancelled the sign-in."));
                return;
            }
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + b64.encodeToString(account.toString().getBytes(StandardCharsets.UTF_8)) + ".sig";
            callback.onResult(new GetCredentialResponse(new GoogleIdTokenCredential(idToken)));
        });
    }
}
