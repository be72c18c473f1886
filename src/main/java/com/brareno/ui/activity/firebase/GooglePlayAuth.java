/*
 * Runs a Google Play Games sign-in inside a short-lived Activity and turns it into a Firebase
 * login or account link, reporting the outcome to the callback registered under
 * CallbackManager.LOGIN. onCreate builds the games sign-in client and FirebaseAuth, stores the
 * SNS_ACTION extra in action, and calls signIn. From there each step starts the next from its
 * completion listener: Play Games sign-in, current player id, server auth code, Firebase
 * credential sign-in or link, forced ID token refresh, then the PPImpl server login. Every failure
 * ends in invokeError and success ends in login's onSuccess; both take the LOGIN callback from
 * CallbackManager and finish the Activity.
 */
package com.brareno.ui.activity.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPAppUtil;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayAuth extends Activity {
    /**
     * Set in onCreate before signIn runs; later steps read the current Firebase user from it, so
     * its state decides both the link precondition and the uid sent to the server.
     */
    private FirebaseAuth mAuth;
    private static final String TAG = "GoogleActivity";
    private static final int RC_SIGN_IN = 9001;
    /**
     * Assigned only after Play Games sign-in succeeds, just before the player id is requested.
     */
    private PlayersClient mPlayersClient;
    /**
     * Created once in onCreate and used by both signIn and requestServerSideAccessProcess, so the
     * server auth code is requested on the same client that just signed in.
     */
    private GamesSignInClient mGoogleGamePlaySignInClient;
    /**
     * Not filled at creation; it takes the value of CallbackManager.getAndRemove(LOGIN) at the
     * moment a result is delivered, in invokeError or login's onSuccess.
     */
    private PPCallback callback;
    /**
     * "signin" selects signInWithCredential; any other value, including null, takes the link path
     * and needs a current Firebase user; only "link" also runs the apple.com provider check.
     */
    private String action;
    boolean judge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this check fails, the Activity finishes without going through invokeError, so no
        // LOGIN callback is taken or called from here.
        if(!Utility.checkValidInstance_activity(this)){
            PPLog.e("pplus_login", "GoogleAuth core instance is null....");
            finish();
            return;
        }


        // GooglePlayGame
        mGoogleGamePlaySignInClient = PlayGames.getGamesSignInClient(this);

        //Firebase에서 로그인 할 수 있도록 connect함.
        mAuth = FirebaseAuth.getInstance();


        // Read before signIn because signIn branches on it; a missing extra gives null, which
        // counts as a link request but skips the apple.com check.
        action = getIntent().getStringExtra("SNS_ACTION");

        // Starts the asynchronous chain; onCreate returns at once and every result arrives through
        // task listeners.
        signIn();

    }

    /**
     * Wraps the server auth code in a PlayGamesAuthProvider credential; playerId is used only by
     * the credential-already-in-use conflict check.
     */
    private void firebaseAuthWithGoogle(final String serverAuthCode, final String playerId) {
        AuthCredential authCredential = PlayGamesAuthProvider.getCredential(serverAuthCode);
        if ("signin".equals(action)) {
            // Passing this Activity to addOnCompleteListener scopes the listener to the Activity,
            // so it is removed if the Activity stops before the task completes.
            mAuth.signInWithCredential(authCredential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if(task == null){
                                PPLog.e("signInWithCredential complete task is null");
                                FirebaseUtil.sendElkFirebaseError(String.valueOf(600), task.getException().getMessage(),"GooglePlayAuth_firebaseAuthWithGooglePlay_signin_task_isnull");
                                String result = JSONManager.composeDelegateMsg(600, Util.newMap());
                                invokeError(result);
                            }


                            // After a successful sign-in the current user is the newly signed-in
                            // account, which updateUI passes on for the token and server login.
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                Log.d(TAG, "signInWithCredential:success");
                                FirebaseUser user = mAuth.getCurrentUser();
                                updateUI(user);
                            } else {
                                Log.w(TAG, "signInWithCredential:failure", task.getException());
                                // No error code is available on this path, so an empty string is
                                // sent with the exception message.
                                FirebaseUtil.sendElkFirebaseError("", task.getException().getMessage(), "GooglePlayAuth_firebaseAuthWithGooglePlay_signin_task_notsuccess");
                                String result = JSONManager.composeDelegateMsg(task.getException(), null);
                                invokeError(result);
                            }
                        }
                    });
        } else {
            // getCurrentUser() is non-null here because signIn returns early with code 300
            // whenever the action is not "signin" and no user is signed in.
            mAuth.getCurrentUser().linkWithCredential(authCredential)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(final Task<AuthResult> task) {
                            if(task == null){
                                PPLog.e("linkWithCredential complete task is null");
                                String result = JSONManager.composeDelegateMsg(600, Util.newMap());
                                invokeError(result);
                            }
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                Log.d(TAG, "linkWithCredential:success");
                                // Takes the user from the link result itself rather than from
                                // mAuth.
                                FirebaseUser user = task.getResult().getUser();
                                updateUI(user);
                            } else {
                                FirebaseUtil.sendElkFirebaseError("", task.getException().getMessage(), "GooglePlayAuth_firebaseAuthWithGooglePlay_link_task_notsuccess");
                                PPLog.e("LINK FAIL FIRST STEP");
                                // Firebase auth failures are sorted by error code; any other
                                // exception type is sorted by its message below.
                                if (task.getException() instanceof FirebaseAuthException) {
                                    final FirebaseAuthException e = (FirebaseAuthException) task.getException();
                                    PPLog.e("e.getErrorcode " + e.getErrorCode());
                                    PPLog.e("FirebaseErrorCode " + FirebaseErrorCode.ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL);
                                    PPLog.e("FirebaseErrorCode " + FirebaseErrorCode.ERROR_CREDENTIAL_ALREADY_IN_USE);
                                    FirebaseUtil.sendElkFirebaseError(e.getErrorCode(), task.getException().getMessage(), "GooglePlayAuth_firebaseAuthWithGooglePlay_link_task_notsuccess");

                                    //1. Firebase link server call is successful but error dueto neon call error
                                    if (e.getErrorCode().equals(FirebaseErrorCode.ERROR_PROVIDER_ALREADY_LINKED.toString())) {
                                        Log.e(TAG, "signInWithCredential:success but neon link server call is fail so we try to retry neon server call");
                                        FirebaseUtil.sendElkFirebaseError(e.getErrorCode(), task.getException().getMessage(), "GooglePlayAuth_firebaseAuthWithGoogle_link_task_notsuccess_retry_neon_servercall");
                                        FirebaseUser firebaseUser = mAuth.getCurrentUser();
                                        // try calling neon link server call.
                                        updateUI(firebaseUser);
                                    } else if (e.getErrorCode().equals(FirebaseErrorCode.ERROR_CREDENTIAL_ALREADY_IN_USE.toString())) {
                                        // The Play Games credential already belongs to another
                                        // Firebase account; the server conflict check runs with
                                        // provider "PLAYGAME" and the player id, and both of its
                                        // outcomes still report an error.
                                        PPImpl.getInstanceIfValid().conflictwithcheckFirebase("PLAYGAME", playerId, new PPCallback() {
                                            @Override
                                            public void onError(String result) {
                                                PPLog.e("CONFLICT CHECK FAIL FIREBASE : " + result);
                                                invokeError(JSONManager.makeErrorMessageFirebaseEx(task, e, null));
                                            }

                                            @Override
                                            public void onSuccess(String result) {
                                                PPLog.e("CONFLICT CHECK SUCCESS FIREBASE : " + result);

                                                // If the result does not parse or lacks
                                                // value.conflict_list, the array stays null and the
                                                // error is built just as in onError.
                                                JSONArray conflict_list_array = null;
                                                try {
                                                    conflict_list_array = new JSONObject(result).getJSONObject("value").getJSONArray("conflict_list");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                invokeError(JSONManager.makeErrorMessageFirebaseEx(task, e, conflict_list_array));
                                            }
                                        });
                                    } else {
                                        //else handling
                                        PPLog.e("Another firebase exception");
                                        // Any other Firebase error code is reported with no
                                        // conflict list.
                                        invokeError(JSONManager.makeErrorMessageFirebaseEx(task, e, null));
                                    }
                                } else {
                                    //try callling neon again when |User has already been linked to the given provider. is occured
                                    if ("User has already been linked to the given provider.".equals(task.getException().getMessage())) {
                                        //call neon
                                        Log.e(TAG, "signInWithCredential:success but neon link server call is fail so we try to retry neon server call");
                                        FirebaseUtil.sendElkFirebaseError("", task.getException().getMessage(), "GooglePlayAuth_firebaseAuthWithGoogle_link_task_notsuccess_retry_neon_servercall");
                                        FirebaseUser firebaseUser = mAuth.getCurrentUser();
                                        updateUI(firebaseUser);
                                    } else {
                                        PPLog.e("Another reason link fail!!!");
                                        // The raw exception message goes into result_msg so the
                                        // caller can see why the link failed.
                                        Map<String, Object> dataMap = Util.newMap();
                                        dataMap.put("result_msg", task.getException().getMessage());
                                        String result = JSONManager.composeDelegateMsg(task.getException(), dataMap);
                                        invokeError(result);
                                    }

                                }
                                // Logged after the branch above has already reported or continued,
                                // so it does not change the outcome.
                                Log.w(TAG, "linkWithCredential:failure", task.getException());
                            }
                        }
                    });
        }
    }


    /**
     * Checks the Firebase preconditions for the requested action, then starts the Play Games
     * sign-in that drives the rest of the chain.
     */
    public void signIn() {
        // Linking needs a signed-in Firebase user; without one the answer is 300, before any prompt.
        if (!"signin".equals(action) && mAuth.getCurrentUser() == null) {
            invokeError(JSONManager.composeDelegateMsg(300, null));
            return;
        }
        if ("link".equals(action)) {
            PPLog.e(mAuth.getCurrentUser().getProviderId());
            boolean isAppleLinked = false;
            // Scans every provider entry of the current user; a user linked to apple.com is
            // refused before any Play Games prompt.
            for (UserInfo p : mAuth.getCurrentUser().getProviderData()) {
                if ("apple.com".equals(p.getProviderId())) {
                    isAppleLinked = true;
                }
            }
            if (isAppleLinked) {
                PPLog.e("LINKING TO APPLE IS NOT PROVIDED");
                // This error message is built from a null argument instead of a numeric code.
                String err = JSONManager.composeDelegateMsg(null);
                invokeError(err);
                return;
            }
        }


        mGoogleGamePlaySignInClient.signIn().addOnCompleteListener(task -> {
            // The task must succeed and the result must be authenticated; a successful but
            // unauthenticated result falls to the else branch, where getException() is null for a
            // successful task, so it reports 600 with UNKNOWN_EXCEPTION.
            if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                PPLog.i( "Play Game Login Success");
                mPlayersClient = PlayGames.getPlayersClient(GooglePlayAuth.this);
                // The player id is fetched so it can travel through to the conflict check in
                // firebaseAuthWithGoogle.
                mPlayersClient.getCurrentPlayerId().addOnCompleteListener(playerIdTask -> {
                    if (playerIdTask.isSuccessful()) {
                        // 성공
                        requestServerSideAccessProcess(playerIdTask.getResult());
                    } else {
                        // Player Id 가져오기 실패
                        Exception exception = playerIdTask.getException();
                        // A failed task with an exception is reported from that exception; without
                        // one, code 600 with UNKNOWN_EXCEPTION is sent instead.
                        if(exception != null){
                            FirebaseUtil.sendElkFirebaseError(FirebaseErrorCode.ERROR_NO_SIGNED_IN_USER.toString(), exception.getMessage(), "GooglePlayAuth_getCurrentPlayerId_task_notsuccess");
                            String result = JSONManager.composeDelegateMsg(exception, null);
                            invokeError(result);
                        } else{
                            FirebaseUtil.sendElkFirebaseError(String.valueOf(600), "UNKNOWN_EXCEPTION", "GooglePlayAuth_getCurrentPlayerId_task_notsuccess");
                            String result = JSONManager.composeDelegateMsg(600, null);
                            invokeError(result);
                        }
                    }
                });
            } else {

                Exception exception = task.getException();
                if(exception != null){
                    FirebaseUtil.sendElkFirebaseError(FirebaseErrorCode.ERROR_NO_SIGNED_IN_USER.toString(), exception.getMessage(), "GooglePlayAuth_signIn_task_notsuccess");
                    String result = JSONManager.composeDelegateMsg(exception, null);
                    invokeError(result);
                } else{
                    FirebaseUtil.sendElkFirebaseError(String.valueOf(600), "UNKNOWN_EXCEPTION", "GooglePlayAuth_signIn_task_notsuccess");
                    String result = JSONManager.composeDelegateMsg(600, null);
                    invokeError(result);
                }

            }
        });
    }

    /**
     * Asks Play Games for a one-time server auth code for the web client id read from the
     * default_web_client_id resource; the false argument means no refresh token is forced.
     */
    private void requestServerSideAccessProcess(String playerId) {

        mGoogleGamePlaySignInClient.requestServerSideAccess(
                PPAppUtil.getString(GooglePlayAuth.this, "default_web_client_id"), false
        ).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                //서버사이드 엑세스코드 얻기 성공
                String serverAuthCode = task.getResult();
                //Firebase Google플레이 인증 처리
                firebaseAuthWithGoogle(serverAuthCode, playerId);
            } else {
                Exception exception = task.getException();

                // Same split as in signIn: an exception is reported as itself, and a missing one
                // becomes code 600.
                if(exception != null){
                    FirebaseUtil.sendElkFirebaseError(FirebaseErrorCode.ERROR_NO_SIGNED_IN_USER.toString(), exception.getMessage(), "GooglePlayAuth_requestServerSideAccess_task_notsuccess");
                    String result = JSONManager.composeDelegateMsg(exception, null);
                    invokeError(result);
                } else{
                    FirebaseUtil.sendElkFirebaseError(String.valueOf(600), "UNKNOWN_EXCEPTION", "GooglePlayAuth_requestServerSideAccess_task_notsuccess");
                    String result = JSONManager.composeDelegateMsg(600, null);
                    invokeError(result);
                }
            }
        });
    }

    /**
     * Shows no UI: a non-null user is logged and passed to getJwtToken; a null user ends the flow
     * with code 600, whose data holds the ERROR_USER_NOT_FOUND code and name plus a null
     * conflict_list.
     */
    private void updateUI(FirebaseUser user) {
        PPLog.e("user info");
        if (user != null) {
            PPLog.e("=GoogleUserInfo=");
            PPLog.e("DisplayName : " + user.getDisplayName());
            PPLog.e("ProviderId : " + user.getProviderId());
            PPLog.e("Email : " + user.getEmail());
            PPLog.e("Uid : " + user.getUid());
            getJwtToken(user);
            return;
        } else {
            PPLog.e("userInfo is null");
            FirebaseUtil.sendElkFirebaseError(FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString(), "Current user is null", "GooglePlayAuth_updateUI");
            Map<String, Object> data = Util.newMap();
            data.put("result_code", FirebaseErrorCode.getErrorCode("ERROR_USER_NOT_FOUND"));
            data.put("result_msg", FirebaseErrorCode.ERROR_USER_NOT_FOUND.toString());
            data.put("conflict_list", null);
            String result = JSONManager.composeDelegateMsg(600, data);
            invokeError(result);
        }
    }

    private void getJwtToken(FirebaseUser firebaseUser) {
        // Passing true forces a fresh ID token from Firebase instead of a cached one, so the
        // server receives a token issued for the just completed sign-in or link.
        firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String jwtToken = task.getResult().getToken();
                    PPLog.e("Firebaseauth", "gettoken success : " + jwtToken);
                    // Forwards the action field unchanged, so the server login knows whether this
                    // was a sign-in or a link.
                    login(jwtToken, action);
                } else {
                    PPLog.e("Firebaseauth", "gettoken fail");
                    FirebaseUtil.sendElkFirebaseError("", "get JWTToken is fail", "GooglePlayAuth_getJwtToken_task_notsuccess");
                    String result = JSONManager.composeDelegateMsg(task.getException(), null);
                    invokeError(result);
                }
            }
        });
    }

    /**
     * Sends provider "FIREBASE", the current user's uid, the ID token and the action to the server
     * login; errors go through invokeError, and success is delivered here directly.
     */
    private void login(String jwtToken, String action) {
        PPImpl.getInstanceIfValid().loginByFirebaseAuthNeon(new PPCallback() {
            @Override
            public void onError(String result) {
                //err
                invokeError(result);
            }

            @Override
            public void onSuccess(String result) {
                // The LOGIN callback is taken only now, when the final result exists.
                callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
                if (callback != null) {
                    callback.onSuccess(result); // Login 의 Success 는 여기서..
                }
                // Finishes even if no LOGIN callback was registered, so the Activity never stays
                // open after the server answers.
                finish();
            }
        }, "FIREBASE", mAuth.getCurrentUser().getUid(), jwtToken, action);
    }

    /**
     * A null result is replaced with a generic code 600 message; the result then goes to the LOGIN
     * callback if one is registered, and the Activity finishes in every case.
     */
    private void invokeError(String result){
        if(result == null) {
            result = JSONManager.composeDelegateMsg(600, null);
        }
        callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
        if (callback != null) {
            callback.onError(result);
        }
        finish();
    }
}
