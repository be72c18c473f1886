package com.brareno.ui;

import android.content.Context;

public class PPAppUtil {

    /**
     * Looks up a string resource of the app by its name, such as "default_web_client_id".
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
