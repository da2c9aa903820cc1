/*
 * Stores string values in one app-wide SharedPreferences file. init must run before any read or
 * write, because the other methods use the static sPreferences directly.
 */
package com.fentenor.editor.testernew;

import android.content.Context;
import android.content.SharedPreferences;

public class AdhocCacheUtils {
    private static SharedPreferences sPreferences = null;
    private static final String TAG = "AdhocCacheUtils";

    public static void init(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (sPreferences != null) {
            return;
        }

        // The application context is used so the static field does not hold on to an activity.
        sPreferences = context.getApplicationContext().getSharedPreferences("ADHOC_SHARED_PREFERENCE",
                Context.MODE_PRIVATE);
    }

    public static boolean saveStringShareData(String key, String data) {
        SharedPreferences.Editor editor = sPreferences.edit();
        editor.putString(key, data);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static String getStringShareData(String key) {
        return getStringShareData(key, "");
    }

    public static String getStringShareData(String key, String defValue) {
        return sPreferences.getString(key, defValue);
    }
}
