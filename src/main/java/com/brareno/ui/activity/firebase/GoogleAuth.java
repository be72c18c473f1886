/*
 * Runs a Google sign-in as a short-lived activity with no content view of its own. It asks
 * Credential Manager for a Google ID token and hands it to Firebase Auth, either to sign in or to
 * link to the current user depending on the SNS_ACTION extra. It then fetches a fresh Firebase ID
 * token for the resulting user and passes it to PPImpl's backend login. Each stage is a Consumer
 * built in onCreate, so control moves forward only on success. Failures and the final success go
 * through finishActivityWithError or finishActivityWithSuccess, which deliver the result to the
 * pending LOGIN callback and end the activity.
 */
package com.brareno.ui.activity.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.core.util.Consumer;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.task.PPWorkThread;
import com.brareno.ui.PPAppUtil;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuth extends Activity {
    private static final String TAG = "GoogleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // "signin" selects signInFirebase; any other value selects linking, including null when
        // the extra is absent. The same value is forwarded unchanged to the backend login.
        String snsAction = getIntent().getStringExtra("SNS_ACTION");

        // The stages are built back to front because each Consumer must exist before the stage
        // that calls it. This wrapper captures the Firebase user, fetches its ID token, and then
        // calls loginNeonStep with that token, the user and snsAction.
        Consumer<FirebaseUser> loginNeonWrapper = user -> {
            Consumer<String> loginNeon = idToken -> loginNeonStep(idToken, user, snsAction);

            getIdTokenStep(user, loginNeon);
        };

        Consumer<GoogleIdTokenCredential> signInFirebase = credential -> {
            if ("signin".equals(snsAction)) {
                signInFirebase(credential, loginNeonWrapper);
            } else {
                linkFirebase(credential, loginNeonWrapper);
            }
        };

        // Read from a string resource and passed as the server client ID of the Sign in with
        // Google option.
        String webClientId = PPAppUtil.getString(this, "default_web_client_id");

        requestCredential(webClientId, signInFirebase);
    }

    private void requestCredential(String webClientId, Consumer<GoogleIdTokenCredential> onSuccess) {
        GetSignInWithGoogleOption idOption = new GetSignInWithGoogleOption.Builder(webClientId).build();

        GetCredentialRequest credentialRequest =
                new GetCredentialRequest.Builder()
                        .addCredentialOption(idOption)
                        .build();

        // The callback runs on the PPWorkThread executor rather than the main thread. The
        // CancellationSignal is never cancelled here, so the request ends only when the user or
        // the system completes it.
        CredentialManager.create(this).getCredentialAsync(
                this,
                credentialRequest,
                new CancellationSignal(),
                PPWorkThread.getExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential credential = result.getCredential();

                        // Only Google ID token credentials continue the chain. Any other type ends
                        // the activity with result code 300, and the type is included in both the
                        // message and the report.
                        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

                            onSuccess.accept(googleIdTokenCredential);
                        } else {
                            String unknownCredentialError = "Google requestCredential invalid credential type, type: " + credential.getType();

                            PPLog.e(TAG, unknownCredentialError);

                            finishActivityWithError(JSONManager.composeDelegateMsg(300, Map.of("result_msg", unknownCredentialError)));
                            FirebaseUtil.sendElkFirebaseError(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, unknownCredentialError, "GoogleAuth_getCredentialAsync");
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        PPLog.e(TAG, "Google getCredentialAsync error: " + e);

                        // A dismissal by the user maps to code 500 with no details and is not
                        // reported. Every other failure maps to 300, using the exception message
                        // or a fixed fallback text, and is reported with the exception class name.
                        if (e instanceof GetCredentialCancellationException) {
                            finishActivityWithError(JSONManager.composeDelegateMsg(500, null));
                        } else {
                            String errMsg = e.getMessage() != null ? e.getMessage() : "Google getCredentialAsync error";

                            finishActivityWithError(JSONManager.composeDelegateMsg(300, Map.of("result_msg", errMsg)));
                            FirebaseUtil.sendElkFirebaseError(e.getClass().toString(), e.getLocalizedMessage(), "GoogleAuth_getCredentialAsync");
                        }
                    }
                }
        );
    }

    private void signInFirebase(GoogleIdTokenCredential credential, Consumer<FirebaseUser> onComplete) {
        String idToken = credential.getIdToken();

        // The access token is null, so the Firebase credential rests on the Google ID token alone.
        AuthCredential authCredential = GoogleAuthProvider.getCredential(idToken, null);

        FirebaseAuth auth = FirebaseAuth.getInstance();

        // The listener is bound to this activity, so it is detached if the activity stops before
        // the task completes.
        auth.signInWithCredential(authCredential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        PPLog.d(TAG, "Firebase sign in with Google credential succeed.");

                        FirebaseUser user = task.getResult().getUser();

                        onComplete.accept(user);
                    } else {
                        Exception e = task.getException();

                        // The failure is reported only when the exception has a message, but the
                        // log entry and the finish happen in every failing case.
                        if (e != null && null != e.getMessage()) {
                            FirebaseUtil.sendElkFirebaseError("", e.getMessage(), "GoogleAuth_firebaseAuthWithGoogle_signin_task_notsuccess");
                        }

                        PPLog.e(TAG, "Firebase sign in with Google credential failed, " + e);

                        finishActivityWithError(JSONManager.composeDelegateMsg(e, null));
                    }
                });
    }

    private void linkFirebase(GoogleIdTokenCredential credential, Consumer<FirebaseUser> onComplete) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // Linking needs a signed-in Firebase user. Without one, the flow ends with code 300 before
        // the Google token is used.
        if (user == null) {
            String error = "Firebase link Google credential failed, user is not logged in.";

            PPLog.e(TAG, error);

            finishActivityWithError(JSONManager.composeDelegateMsg(300, Map.of("result_msg", error)));

            return;
        }

        String idToken = credential.getIdToken();

        AuthCredential authCredential = GoogleAuthProvider.getCredential(idToken, null);

        user.linkWithCredential(authCredential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        PPLog.d(TAG, "Firebase link Google credential Succeed.");

                        FirebaseUser firebaseUser = task.getResult().getUser();

                        onComplete.accept(firebaseUser);
                    } else {
                        Exception e = task.getException();

                        if (e != null) {
                            if (null != e.getMessage()) {
                                FirebaseUtil.sendElkFirebaseError("", e.getMessage(), "GoogleAuth_firebaseAuthWithGoogle_link_task_notsuccess");
                            }

                            if (e instanceof FirebaseAuthException) {
                                PPLog.e(TAG, "e.getErrorcode " + ((FirebaseAuthException) e).getErrorCode());
                                FirebaseUtil.sendElkFirebaseError(((FirebaseAuthException) e).getErrorCode(), e.getMessage(), "GoogleAuth_firebaseAuthWithGoogle_link_task_notsuccess");
                                final FirebaseAuthException fbAuthException = (FirebaseAuthException) e;
                                final String errorCode = fbAuthException.getErrorCode();

                                // The account already has Google as a provider, so the link is
                                // treated as done. The flow continues with the current user, not
                                // the task result, which repeats the backend login.
                                if (fbAuthException.getErrorCode().equals(FirebaseErrorCode.ERROR_PROVIDER_ALREADY_LINKED.toString())) {
                                    PPLog.w(TAG, "signInWithCredential:success but neon link server call is fail so we try to retry neon server call");

                                    FirebaseUtil.sendElkFirebaseError(errorCode, e.getMessage(), "GoogleAuth_firebaseAuthWithGoogle_link_task_notsuccess_retry_neon_servercall");

                                    onComplete.accept(user);
                                } else if (fbAuthException.getErrorCode().equals(FirebaseErrorCode.ERROR_CREDENTIAL_ALREADY_IN_USE.toString())) {
                                    PPLog.w(TAG, "credential is already in use. checking conflict with Neon server.");

                                    String userSerial = getUserSerial(idToken);

                                    PPImpl.getInstanceIfValid().conflictwithcheckFirebase("GOOGLE", userSerial,
                                            new PPCallback() {
                                                @Override
                                                public void onError(String response) {
                                                    PPLog.e(TAG, "Neon conflict check failed. response: " + response);

                                                    finishActivityWithError(JSONManager.makeErrorMessageFirebaseEx(task, fbAuthException, null));
                                                }

                                                @Override
                                                public void onSuccess(String response) {
                                                    PPLog.d(TAG, "Neon conflict check succeed. response: " + response);

                                                    // Stays null if the response is not JSON or lacks
                                                    // value.conflict_list. In that case the error is
                                                    // still sent, just without a list.
                                                    JSONArray conflictedArr = null;

                                                    try {
                                                        JSONObject json = new JSONObject(response);
                                                        JSONObject value = json.getJSONObject("value");
                                                        conflictedArr = value.getJSONArray("conflict_list");
                                                    } catch (Exception ex) {
                                                        PPLog.e("server response parsing error", ex);
                                                    }

                                                    finishActivityWithError(JSONManager.makeErrorMessageFirebaseEx(task, fbAuthException, conflictedArr));

                                                }
                                            });
                                } else {
                                    PPLog.e(TAG, "Another firebase exception. errorCode: " + fbAuthException.getErrorCode());

                                    finishActivityWithError(JSONManager.makeErrorMessageFirebaseEx(task, fbAuthException, null));
                                }
                            } else {
                                PPLog.e(TAG, "link failed by unknown reason.");
                                String exceptionMsg = e.getMessage();

                                // For exceptions that are not FirebaseAuthException, the
                                // already-linked case is recognised only by this exact message
                                // text. It then takes the same path as
                                // ERROR_PROVIDER_ALREADY_LINKED.
                                if ("User has already been linked to the given provider.".equals(exceptionMsg)) {
                                    PPLog.w(TAG, "signInWithCredential succeed, but neon server respond as failed. retrying request to neon server.");

                                    FirebaseUtil.sendElkFirebaseError("", e.getMessage(),
                                            "GoogleAuth_firebaseAuthWithGoogle_link_task_notsuccess_retry_neon_servercall");

                                    onComplete.accept(user);
                                } else {
                                    // Any other non-Firebase failure carries the exception
                                    // together with its message, or "Unknown error" when the
                                    // message is null.
                                    finishActivityWithError(JSONManager.composeDelegateMsg(e, Map.of("result_msg", e.getMessage() != null ? e.getMessage() : "Unknown error")));
                                }
                            }
                        } else {
                            // A failed task with no exception at all ends with code 600.
                            String error = "Firebase link Google credential failed, unknown reason.";

                            finishActivityWithError(JSONManager.composeDelegateMsg(600, Map.of("result_msg", error)));
                        }
                    }
                });
    }

    /**
     * Turns the Firebase user into a fresh ID token. A null user ends the flow with code 600 and
     * an ERROR_USER_NOT_FOUND payload instead of calling onSuccess.
     */
    private void getIdTokenStep(FirebaseUser userInfo, Consumer<String> onSuccess) {
        if (userInfo == null) {
            PPLog.e(TAG, "Google userInfo is null.");

            FirebaseUtil.sendElkFirebaseError(FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString(), "Current user is null", "GoogleAuth_updateUI");

            // HashMap, since the conflict list entry is null
            Map<String, Object> errorInfo = new HashMap<>();
            errorInfo.put("result_code", FirebaseErrorCode.getErrorCode("ERROR_USER_NOT_FOUND"));
            errorInfo.put("result_msg", FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString());
            errorInfo.put("conflict_list", null);

            finishActivityWithError(JSONManager.composeDelegateMsg(600, errorInfo));

            return;
        }

        PPLog.d(TAG, "=GoogleUserInfo=\n"
                + "\tDisplayName: " + userInfo.getDisplayName() + "\n"
                + "\tProviderId: " + userInfo.getProviderId() + "\n"
                + "\tEmail: " + userInfo.getEmail() + "\n"
                + "\tUid: " + userInfo.getUid());

        // Passing true forces a token refresh, so the backend receives a newly issued token rather
        // than a cached one. This listener is not bound to the activity.
        userInfo.getIdToken(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                PPLog.e(TAG, "gettoken fail");
                FirebaseUtil.sendElkFirebaseError("", "get JWTToken is fail", "GoogleAuth_getJwtToken_task_notsuccess");
                finishActivityWithError(JSONManager.composeDelegateMsg(task.getException(), null));
                return;
            }

            String idToken = task.getResult().getToken();

            PPLog.d(TAG, "gettoken success");

            onSuccess.accept(idToken);
        });
    }

    // Reads the "sub" claim from the ID token's payload part.
    private String getUserSerial(final String idToken) {
        // The token is split on a literal dot, since split takes a regex. Part index 1 is the
        // payload, decoded as URL-safe Base64 without padding. A token with fewer than two parts
        // fails at the array index.
        String[] idTokenSplit = idToken.split("\\.");
        byte[] decode = Base64.decode(idTokenSplit[1], Base64.NO_PADDING | Base64.URL_SAFE);
        try {
            JSONObject idTokenJSONObj = new JSONObject(new String(decode, StandardCharsets.UTF_8));
            return idTokenJSONObj.getString("sub");
        } catch (JSONException e) {
            // A payload that is not valid JSON, or lacks "sub", is rethrown unchecked. It
            // therefore does not go through finishActivityWithError.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the provider tag "FIREBASE", the Firebase uid, the refreshed token and snsAction to
     * the backend. The backend response string is passed through unchanged as either the success
     * or the error result.
     */
    private void loginNeonStep(String idToken, FirebaseUser userInfo, String snsAction) {
        PPImpl.getInstanceIfValid().loginByFirebaseAuthNeon(new PPCallback() {
            @Override
            public void onSuccess(String response) {
                finishActivityWithSuccess(response);
            }

            @Override
            public void onError(String response) {
                finishActivityWithError(response);
            }
        }, "FIREBASE", userInfo.getUid(), idToken, snsAction);
    }

    /**
     * Fetches the pending LOGIN callback through getAndRemove. If none is registered the error is
     * dropped, and the activity finishes in either case.
     */
    private void finishActivityWithError(String error) {
        PPCallback authCallback = CallbackManager.getAndRemove(CallbackManager.LOGIN);

        if (authCallback != null) {
            authCallback.onError(error);
        }

        finish();
    }

    /**
     * Mirrors finishActivityWithError: the backend response reaches the LOGIN callback when one is
     * present, and the activity always finishes.
     */
    private void finishActivityWithSuccess(String success) {
        PPCallback authCallback = CallbackManager.getAndRemove(CallbackManager.LOGIN);

        if (authCallback != null) {
            authCallback.onSuccess(success);
        }

        finish();
    }
}
