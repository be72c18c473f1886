/*
 * Runs a Play Games sign-in in a short-lived activity and turns its result into a login against
 * the SDK's own API. onCreate checks the core instance, reads an optional thread name from the
 * intent and starts signIn. On success the current player is fetched, server-side access is
 * requested, and login sends the player id, display name, stored consent flags and thread name to
 * loginByGamePlayId_share. Each outcome closes the activity and passes a JSON message to the LOGIN
 * callback, which is taken from CallbackManager with getAndRemove.
 */
package com.brareno.ui.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.model.Member;
import com.brareno.ui.PPAppUtil;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.firebase.FirebaseErrorCode;
import com.brareno.ui.activity.firebase.FirebaseUtil;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

public class GamePlayLogin extends Activity {
    private static final int RC_SIGN_IN = 9001;
    private GamesSignInClient mGoogleGamePlaySignInClient;
    private PlayersClient mPlayersClient;

    private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInFlow = true;

    private PPCallback callback;

    final String TAG = "GamePlayLogin";

    private final String PLAYGAME_LOGINOUT = "loginout";
    private final String PLAYGAME_LOGOUT = "logout";
    private final String THREAD_EXTRAS = "thread_name";
    private String thread_name = "";

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // If the core instance is invalid, the activity closes before any Play Games client
        // exists, and no LOGIN callback is invoked on this path.
        if (!Utility.checkValidInstance_activity(GamePlayLogin.this)) {
            PPLog.e("pplus_login","GamePlayLogin core instance is null....");
            finish();
            return;
        }

        Intent intent = getIntent();
        // Without the extra, thread_name stays the empty string, and that value is passed
        // unchanged as the last argument of the login request.
        if(intent.hasExtra(THREAD_EXTRAS)){
            thread_name = intent.getExtras().getString(THREAD_EXTRAS);
        }

        mGoogleGamePlaySignInClient = PlayGames.getGamesSignInClient(GamePlayLogin.this);
        signIn();
    }

    //Play Game Sign In
    public void signIn() {
        // Two asynchronous steps are chained here: the player client is queried only once sign-in
        // reports an authenticated result. A task that succeeds with isAuthenticated false goes to
        // the else branch. There getException returns null for a successful Task, so the generic
        // 600 message is reported.
        mGoogleGamePlaySignInClient.signIn().addOnCompleteListener(task -> {
            if(task.isSuccessful() && task.getResult().isAuthenticated()){
                PPLog.i("Play Game Login Success");
                mPlayersClient = PlayGames.getPlayersClient(GamePlayLogin.this);
                mPlayersClient.getCurrentPlayer().addOnCompleteListener(taskForCurrentPlayer -> {
                    if(taskForCurrentPlayer.isSuccessful()){
                        requestServerSideAccessProcess(taskForCurrentPlayer.getResult());
                    } else {
                        Exception ex = taskForCurrentPlayer.getException();
                        if (ex != null) {
                            invokeError(JSONManager.composeDelegateMsg(ex, null));
                        } else {
                            invokeError(JSONManager.composeDelegateMsg(600, null));
                        }
                    }
                });
            }else{
                Exception ex = task.getException();
                if (ex != null) {
                    invokeError(JSONManager.composeDelegateMsg(ex, null));
                } else {
                    invokeError(JSONManager.composeDelegateMsg(600, null));
                }
            }
        });
    }

    private void requestServerSideAccessProcess(Player currentPlayer) {
        // Login starts only after server-side access is granted. The server client id comes from
        // the string resource default_web_client_id, and false asks Play Games not to force a new
        // refresh token.
        mGoogleGamePlaySignInClient.requestServerSideAccess(PPAppUtil.getString(GamePlayLogin.this, "default_web_client_id"), false).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String authCode = task.getResult();
                login(currentPlayer.getPlayerId(), currentPlayer.getDisplayName());
            } else {
                Exception ex = task.getException();
                if (ex != null) {
                    // Failures at this step are also sent to error tracking, with a fixed context
                    // tag, before the callback is told.
                    FirebaseUtil.sendElkFirebaseError(FirebaseErrorCode.ERROR_NO_SIGNED_IN_USER.toString(), ex.getMessage(), "GooglePlayAuth_requestServerSideAccess_task_notsuccess");
                    invokeError(JSONManager.composeDelegateMsg(ex, null));
                } else {
                    FirebaseUtil.sendElkFirebaseError("600", "UNKNOWN_EXCEPTION", "GooglePlayAuth_requestServerSideAccess_task_notsuccess");
                    invokeError(JSONManager.composeDelegateMsg(600, null));
                }
            }
        });
    }

    /**
     * The cached login info is set to null first, then the whole data cache is cleared, and only
     * then does the activity close.
     */
    public void googleplay_logout(){
        PPDataCacheManager.putString("KEY_SHARED_LOGIN_INFO", null);
        PPDataCacheManager.clear();
        finish();
    }

    /**
     * The activity is finished before the callback runs, so the caller gets the error while this
     * screen is already closing.
     */
    private void onLoginFail(String errMsg) {
        PPLog.d("pplus_login","loginByGamePlayId api call fail!");
        finish();
        PPCallback callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
        if (callback != null) {
            callback.onError(errMsg);
        }
    }
    private void login(final String playerId,final String displayName) {
        // The four consent flags are read at the moment of login, so the server receives whatever
        // the terms screen last stored.
        boolean agreeMobileServiceEula	= Utility.isAgreeMobileServiceEula();
        boolean agreePrivacyEula	= Utility.isAgreePrivacyEula();
        boolean advertiseTerm	= Utility.isAdvertiseTerm();
        boolean advertiseNightTerm	 = Utility.isAdvertiseNightTerm();

        PPCore.getInstance().loginByGamePlayId_share(new ApiCallbackAdapter<Member>() {
            @Override
            public void onSuccess(Member result) {
                PPLog.d("pplus_login","loginByGamePlayId api call success!");
                finish();
                // On success the callback gets code 0 wrapped around the core's stored JSON login
                // result. The same string is then passed to loginPostProcessWithGlobal, but only
                // when PPImpl reports a valid instance.
                PPCallback callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
                String jsonResult = JSONManager.composeDelegateMsgWithValue(0, PPCore
                        .getInstance().getJsonLoginResult());
                if (callback != null) {
                    callback.onSuccess(jsonResult);
                }
                if(PPImpl.getInstanceIfValid()!=null)
                    PPImpl.getInstanceIfValid().loginPostProcessWithGlobal(jsonResult);
            }

            @Override
            public void onError(Throwable e) {
                onLoginFail(JSONManager.composeDelegateMsg(e, null));
            }
        }, UIHelper.getSDKVersion(), playerId,displayName,agreeMobileServiceEula,agreePrivacyEula,advertiseTerm,advertiseNightTerm,thread_name);

    }

    private void invokeError(String errMsg) {
        // A null message is replaced with the generic 600 message, so the caller's onError never
        // receives null. The callback is kept in the field rather than in a local.
        if(errMsg==null)
            errMsg = JSONManager.composeDelegateMsg(600, null);
        callback = CallbackManager.getAndRemove(CallbackManager.LOGIN);
        if (callback != null) {
            callback.onError(errMsg);
        }

        finish();
    }
}
