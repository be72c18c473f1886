/*
 * Checks that the running app is signed with one of the signatures listed in a server-provided app
 * config, and reports a mismatch or failure through JSONManager.invokeInvalidAppSignature.
 * checkAppSignatureValidity asks PPCore for the config and gets the answer asynchronously. On
 * success the JSON is parsed into AppConfig and compared by isInvalidAppSignature. A passing
 * config is cached under "app_config", and that cache is read back when the request itself fails.
 * The shared signaturePassed flag stops further network checks once one check has passed.
 */
package com.brareno.ui.internal;

import com.google.gson.JsonObject;
import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.AppConfig;
import com.brareno.core.model.ErrorCode;

import java.util.List;

public class AppSecurityValidator {

    /**
     * Single shared instance, created on the first getInstance call and returned by every later
     * one.
     */
    private static AppSecurityValidator instance;

    /**
     * Only ever set to true, once a config's signatures match; after that
     * checkAppSignatureValidity returns at once without a request.
     */
    private boolean signaturePassed = false;

    private AppSecurityValidator(){

    }

    public static AppSecurityValidator getInstance(){
        if ( instance == null ) {
            instance = new AppSecurityValidator();
        }
        return instance;
    }


    /**
     * Returns before the result is known, because the outcome is delivered in the callbacks below,
     * so callers cannot read a pass or fail from this call.
     */
    public void checkAppSignatureValidity(){

        if(signaturePassed){
            return;
        }

        PPCore.getInstance().getAppSignatures(new ApiCallbackAdapter<JsonObject>() {
            @Override
            public void onSuccess(JsonObject appConfigJson) {
                PPLog.d("get app config: " + appConfigJson.toString());

                try {
                    // A parse failure throws into the catch below, which reports it the same way
                    // as a signature mismatch.
                    AppConfig appConfig = PPGsonManager.getInstance().fromJson(appConfigJson, AppConfig.class);
                    if(!isInvalidAppSignature(appConfig)){
                        // Only a config that passed is cached, so the fallback in onError reads
                        // the last config that matched this app.
                        PPDataCacheManager.putString("app_config", appConfigJson.toString());
                        PPLog.d("checkAppSignatureValidity latest Passed Success");
                        // pass
                        signaturePassed = true;
                    }else{
                        // quit
                        JSONManager.invokeInvalidAppSignature(new ApiFailException(ErrorCode.API_ERR_AUTH_APP_SIGNATURE_INVALID));
                    }

                } catch (Exception e) {
                    PPLog.e("checkAppSignatureValidity fail : " + e.getMessage(), e);
                    // quit
                    JSONManager.invokeInvalidAppSignature(e);
                }
            }
            @Override
            public void onError(Throwable e) {
                PPLog.e("checkAppSignatureValidity fail: " + e.getMessage(), e);
                try {
                    // Only a request failure falls back to the cache; any other error is reported
                    // as an invalid signature straight away.
                    if(e instanceof RequestFailException) {
                        PPLog.d("checkAppSignatureValidity RequestFailException Retry");
                        String appConfigJson = PPDataCacheManager.getString("app_config", "");
                        // The empty default means no config has passed before; the method then
                        // only logs, reports nothing and leaves signaturePassed false, so the next
                        // call tries the network again.
                        if(!appConfigJson.isEmpty()){
                            AppConfig appConfig = PPGsonManager.getInstance().fromJson(appConfigJson, AppConfig.class);
                            // retry latest value
                            if(!isInvalidAppSignature(appConfig)){
                                PPLog.d("checkAppSignatureValidity Retry Passed Success");
                                // pass
                                signaturePassed = true;
                            }else{
                                // quit
                                JSONManager.invokeInvalidAppSignature(new ApiFailException(ErrorCode.API_ERR_AUTH_APP_SIGNATURE_INVALID));
                            }
                        }else{
                            PPLog.d("checkAppSignatureValidity RequestFailException Retry Fail: No Cached Signature");
                        }
                    }else {
                        JSONManager.invokeInvalidAppSignature(e);
                    }

                } catch (Exception e2) {
                    PPLog.e("checkAppSignatureValidity retry fail : " + e.toString());
                    // quit
                    JSONManager.invokeInvalidAppSignature(e2);
                }

            }
        });
    }

    /**
     * Returns true only when the config lists at least one signature and none of them is among the
     * app's own; a missing check block or an empty list counts as valid. Example: config ["A","B"]
     * with app ["B"] gives false, and with app ["C"] gives true.
     */
    private boolean isInvalidAppSignature(AppConfig appConfig){

        AppConfig.Check check = appConfig.getCheck();

        if(null == check){
            return false;
        }

        String[] signatures = check.getSignatures();

        if(null == signatures || signatures.length <= 0){
            return false;
        }

        List<String> appSignatures = Util.getAppSignature(PPBase.getAppContext());
        for(String signature : signatures){
            if(appSignatures.contains(signature)){
                return false;
            }
        }

        return true;
    }
}
