/*
 * Static helpers for the debug-experiment mode. Two methods send a request to the experiment
 * server that carries the device's client id from b_2, and report through an IAdhocDebug callback:
 * onStart synchronously, then onSuccess or onFailed from the callbacks passed to ad.a().a(...).
 * Every failure text they produce starts with "AdhocDebugError" and a line break. The other
 * methods decide whether an activity may show the editor, and read or write the editing flag held
 * by m.a().
 */
package com.fentenor.editor;

import android.app.Activity;

import com.fentenor.ac;
import com.fentenor.ad;
import com.fentenor.adhocsdk.AdhocTracker;
import com.fentenor.ae;
import com.fentenor.af;
import com.fentenor.b_2;
import com.fentenor.fj;
import com.fentenor.m;

import org.json.JSONObject;

public class AdhocEditorUtils {
    private static final String EDITOR_ACTIVITY_NAME = "com.fentenor.editor.testernew.AdhocDebugActivity";
    private static final String TAG = "AdhocEditorUtils";


    public static void exitDebugExperiment(IAdhocDebug iAdhocDebug) {
        // Without a callback there is nowhere to report the outcome, so no request is sent at all.
        if (iAdhocDebug == null) return;

        String clientid = b_2.a(AdhocTracker.sAdhocContext).a();
        iAdhocDebug.onStart();
        // The client id goes into the query string; the callbacks below turn the reply into
        // IAdhocDebug calls.
        ae httpRequest = ae.a().a(15000).a("https://experiment.abtest.example/delete_all_force_clients?client_id=" + clientid);
        ad.a().a(httpRequest, new ac() {
            @Override
            public void onFailed(ae request, af result) {
                String error = af.a(result);
                iAdhocDebug.onFailed("AdhocDebugError\n" + error);
            }

            @Override
            public void onSuccess(ae request, af result) {
                if (result == null) {
                    iAdhocDebug.onFailed("AdhocDebugError\n Adhoc http response is null.");
                    return;
                }
                try {
                    // When result.e() is true, the text from result.c().a() goes to onSuccess;
                    // otherwise result.d() is appended to the error prefix.
                    if (result.e()) {
                        iAdhocDebug.onSuccess(result.c().a());
                    } else {
                        iAdhocDebug.onFailed("AdhocDebugError\n" + result.d());
                    }
                    // This return stops the generic failure below from also firing; that failure
                    // runs only if the try block threw, after fj.a logs the throwable.
                    return;
                } catch (Throwable t) {
                    fj.a(t);
                }
                iAdhocDebug.onFailed("AdhocDebugError\nUnknown error.");
            }
        });
    }


    /**
     * 手动进入调试实验
     */
    public static void intoDebugExperiment(String qrcode, IAdhocDebug iAdhocDebug) {
        if (iAdhocDebug == null) return;
        final String clientid = b_2.a(AdhocTracker.sAdhocContext).a();

        iAdhocDebug.onStart();
        JSONObject obj = new JSONObject();
        // A failed put is only logged; the request is still sent with whatever fields were added
        // before it.
        try {
            obj.put("client_id", clientid);
            obj.put("qr_code", qrcode);
        } catch (Exception exception) {
            fj.a(exception);
        }

        final ae httpRequest = ae.a().b(obj.toString()).a(15000).a("https://experiment.abtest.example/force_clients");
        ad.a().a(httpRequest, new ac() {
            @Override
            public void onFailed(ae request, af result) {
                String error = af.a(result);
                iAdhocDebug.onFailed("AdhocDebugError\n" + error);
            }

            @Override
            public void onSuccess(ae request, af result) {
                if (result == null) {
                    iAdhocDebug.onFailed("AdhocDebugError\n Adhoc http response is null.");
                    return;
                }
                try {
                    if (result.e()) {
                        String response = result.c().a();
                        fj.c(TAG, "onSuccess -------- " + response);
                        iAdhocDebug.onSuccess(response);
                    } else {
                        iAdhocDebug.onFailed("AdhocDebugError\n" + result.d());
                    }
                    return;
                } catch (Throwable t) {
                    fj.a(t);
                }
                iAdhocDebug.onFailed("AdhocDebugError\nUnknown error.");
            }
        });

    }

    /**
     * Compares the exact runtime class name, so only the debug screen itself returns false; a
     * subclass of it would return true.
     */
    public static boolean isCanEditor(Activity activity) {
        String activityName = activity.getClass().getName();
        if (activityName.equals(EDITOR_ACTIVITY_NAME)) {
            return false;
        }

        return true;
    }

    /**
     * Reads the same flag that setEditing writes through m.a().
     */
    public static boolean isEditing() {
        return m.a().c();
    }

    public static void setEditing(boolean isEditing) {
        m.a().a(isEditing);
    }


}
