/*
 * Shows a short toast; as with any Toast, call it from a thread that has a Looper.
 */
package com.fentenor.editor.testernew;

import android.content.Context;
import android.widget.Toast;

public class AdhocToaster {
    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
