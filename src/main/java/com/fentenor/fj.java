/*
 * a logs throwables as warnings under AdhocSdk; c logs info under the caller's tag.
 */
package com.fentenor;

import android.util.Log;

public class fj {
    private static final String TAG = "AdhocSdk";

    public static void a(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void c(String tag, String msg) {
        Log.i(tag, msg);
    }
}
