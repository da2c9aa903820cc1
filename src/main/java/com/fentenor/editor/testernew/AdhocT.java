/*
 * Logging helpers that write info and error lines under the AdhocDebug tag.
 */
package com.fentenor.editor.testernew;

import android.util.Log;

public class AdhocT {
    private static final String TAG = "AdhocDebug";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
