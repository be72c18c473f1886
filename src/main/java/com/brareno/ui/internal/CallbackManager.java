/*
 * Static registry that holds at most one pending PPCallback per operation key, such as login or
 * logout, so a callback stored when a flow starts can be collected once when it ends.
 */
package com.brareno.ui.internal;

import com.brareno.core.PPCallback;

import java.util.HashMap;

public class CallbackManager {
    public static final Integer LOGIN = 1;
    public static final Integer SEND_INVITATION = 2;
    public static final Integer CHECK_USE_SERVER_SMS = 3;
    public static final Integer SHARE_INVITATION = 4;
    public static final Integer OPEN_PROFILE = 5;
    public static final Integer LOGOUT = 6;
    public static final Integer SNS_OAUTH = 7;
    public static final Integer CHECK_TERM_AND_POLICY = 8;
    public static final Integer ALL_LOGOUT = 9;


    private static HashMap<Integer, PPCallback> methodMap = new HashMap<Integer, PPCallback>();

    public static boolean inUse(Integer key) {
        return methodMap.containsKey(key);
    }

    /**
     * The first registration wins: a put for a key already held is dropped until getAndRemove
     * frees that key.
     */
    public static void put(Integer key, PPCallback callback) {
        if (!inUse(key)) {
            methodMap.put(key, callback);
        }
    }

    /**
     * Returns null for a key that is not held, and removes the entry so a callback is handed out
     * once.
     */
    public static PPCallback getAndRemove(Integer key) {
        PPCallback getCallback = methodMap.get(key);
        methodMap.remove(key);
        return getCallback;
    }
}
