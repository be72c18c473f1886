/*
 * Turns result codes, exceptions and values into one JSON string shape and delivers them as named
 * events through the game's PPDelegate. The public invoke methods choose an event name and a
 * value. The composeDelegateMsg overloads choose the code and message, and compose writes the
 * three fields. An exception's code comes from its own type when codeOf knows that type, otherwise
 * the generic code is used.
 */
package com.brareno.ui.internal;

import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.firebase.FirebaseErrorCode;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuthException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Builds the JSON messages handed to the game, {"result_code", "result_msg", "value"}, and hands
 * events to the game's listener.
 */
public class JSONManager {
    public static final int GENERIC_ERROR = 600;

    public static final String EVENT_INVALID_APP_SIGNATURE = "onInvalidAppSignature";
    public static final String EVENT_VIEW_CLOSE = "onViewClose";
    public static final String EVENT_LOCAL_PRICE = "onLocalPrice";
    public static final String EVENT_LOCAL_PRICE_FAIL = "onLocalPriceFail";

    public static String composeDelegateMsg(int code, Map<String, Object> map) {
        return compose(code, textFor(code), map == null ? JSONObject.NULL : new JSONObject(map));
    }

    public static String composeDelegateMsg(Throwable e, Map<String, Object> map) {
        int code = codeOf(e);
        // A null exception or a null message falls back to the text for the code; for example, a
        // RuntimeException with no message yields code 600 and "unknown error".
        String msg = e == null || e.getMessage() == null ? textFor(code) : e.getMessage();
        return compose(code, msg, map == null ? JSONObject.NULL : new JSONObject(map));
    }

    public static String composeDelegateMsg(Throwable e) {
        return composeDelegateMsg(e, null);
    }

    /** The value is embedded as JSON when it parses as JSON ("true", numbers, objects), else as text. */
    public static String composeDelegateMsgWithValue(int code, String value) {
        Object json = value == null ? JSONObject.NULL : value;
        try {
            Object parsed = new JSONTokener(value).nextValue();
            // When the tokener yields a String, the original text is kept rather than the
            // tokener's reading of it: "3" becomes the number 3 and "true" a boolean, while
            // "hello" stays the string "hello".
            if (!(parsed instanceof String)) {
                json = parsed;
            }
        } catch (Exception e) {
            // plain text
        }
        return compose(code, textFor(code), json);
    }

    public static String makeErrorMessageFirebaseEx(Task<?> task, FirebaseAuthException e, JSONArray conflictList) {
        Map<String, Object> value = Util.newMap();
        // The inner result_code maps the Firebase error name to its number, so
        // ERROR_CREDENTIAL_ALREADY_IN_USE gives 17025. The outer code from composeDelegateMsg is
        // 600, because a FirebaseAuthException is neither of the exception types codeOf knows.
        value.put("result_code", FirebaseErrorCode.getErrorCode(e.getErrorCode()));
        value.put("result_msg", e.getErrorCode());
        value.put("conflict_list", conflictList == null ? JSONObject.NULL : conflictList);
        return composeDelegateMsg(e, value);
    }

    /** Tells the game its app signature was refused; from now on the SDK is no longer valid. */
    public static void invokeInvalidAppSignature(Throwable e) {
        // Invalidated before sending, so a listener that calls back into the SDK already finds it
        // invalid.
        PPImpl.invalidate();
        send(EVENT_INVALID_APP_SIGNATURE, composeDelegateMsg(e, null));
    }

    public static void invokeOnViewClose(int viewCode) {
        // The view code goes through composeDelegateMsgWithValue, so 3 arrives as the number 3 in
        // value, not as the text "3".
        send(EVENT_VIEW_CLOSE, composeDelegateMsgWithValue(0, String.valueOf(viewCode)));
    }

    /** productList holds triples: product id, price in micros, formatted price. */
    public static void invokeOnLocalPrice(ArrayList<String> productList, String currencyCode) {
        Map<String, Object> value = Util.newMap();
        value.put("product_list", new JSONArray(productList));
        value.put("currency_code", currencyCode);
        send(EVENT_LOCAL_PRICE, composeDelegateMsg(0, value));
    }

    public static void invokeOnLocalPriceFail(String debugMessage, MarketFailException e) {
        Map<String, Object> value = Util.newMap();
        value.put("debug_msg", debugMessage);
        send(EVENT_LOCAL_PRICE_FAIL, composeDelegateMsg(e, value));
    }

    private static void send(String event, String message) {
        PPDelegate delegate = PPImpl.getDelegate();
        PPLog.d("pplus_delegate", event + " " + message);
        // With no delegate set, the event is only logged and then dropped.
        if (delegate != null) {
            delegate.sendMessage(event, message);
        }
    }

    private static int codeOf(Throwable e) {
        // A null exception matches neither instanceof test and gets GENERIC_ERROR.
        if (e instanceof ApiFailException) {
            return ((ApiFailException) e).errorCode.code;
        }
        if (e instanceof MarketFailException) {
            return ((MarketFailException) e).resultCode;
        }
        return GENERIC_ERROR;
    }

    private static String textFor(int code) {
        switch (code) {
        case 0:
            return "success";
        case 300:
            return "fail";
        case 500:
            return "user cancel";
        default:
            return "unknown error";
        }
    }

    private static String compose(int code, String msg, Object value) {
        try {
            JSONObject json = new JSONObject();
            json.put("result_code", code);
            json.put("result_msg", msg);
            json.put("value", value);
            return json.toString();
        } catch (JSONException e) {
            // JSONException is checked; put throws it only for values such as non-finite numbers,
            // and here it surfaces unchecked instead.
            throw new IllegalStateException(e);
        }
    }
}
