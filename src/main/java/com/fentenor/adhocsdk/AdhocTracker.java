/*
 * Entry point of the SDK. init stores the application context in a static field that getClientId
 * reads, then ties one AdhocFloatWindowManager to the activity lifecycle. asyncGetFlag builds a
 * GET through ae, sends it with ad and reduces whatever comes back to one of two states for the
 * caller.
 */
package com.fentenor.adhocsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.fentenor.ac;
import com.fentenor.ad;
import com.fentenor.ae;
import com.fentenor.af;
import com.fentenor.b_2;
import com.fentenor.editor.AdhocFloatWindowManager;
import com.fentenor.fj;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start. init keeps the application context and has the floating button follow the
 * app's activities: added when one resumes, removed when it pauses.
 */
public class AdhocTracker {
    public static Context sAdhocContext;

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field never pins
        // an activity. The cast below requires that context to be an Application.
        sAdhocContext = context.getApplicationContext();
        // Both lifecycle callbacks capture this one manager, so add and remove for successive
        // activities go through the same instance.
        final AdhocFloatWindowManager floatWindowManager = new AdhocFloatWindowManager(sAdhocContext);
        ((Application) sAdhocContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Android pauses the leaving activity before the next one resumes, so during a
                // normal switch the remove runs before this add.
                floatWindowManager.add(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                floatWindowManager.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Null until init has run.
     */
    public static String getClientId() {
        // A new b_2 is made on each call, but the id comes from SharedPreferences, so repeated
        // calls return the same value.
        return sAdhocContext == null ? null : b_2.a(sAdhocContext).a();
    }

    /**
     * Fetches this client's flags; the callback runs on the request's thread and hears
     * "EXPERIMENT_OK" only for a 2xx answer with a JSON object.
     */
    public static void asyncGetFlag(final OnAdHocReceivedData onAdHocReceivedData) {
        // ad applies the 15000 ms to both connecting and reading.
        ae httpRequest = ae.a().a(15000).a("https://experiment.abtest.example/get_flags?client_id=" + getClientId());
        ad.a().a(httpRequest, new ac() {
            @Override
            public void onFailed(ae request, af result) {
                onAdHocReceivedData.onReceivedData(new ExperimentFlags("EXPERIMENT_FAILED"));
            }

            @Override
            public void onSuccess(ae request, af result) {
                String state = "EXPERIMENT_FAILED";
                try {
                    // A 2xx answer still fails unless its body parses as a JSON object. An empty
                    // body throws JSONException, which is logged and leaves the state failed. The
                    // parsed object is dropped.
                    if (result.e()) {
                        new JSONObject(result.c().a());
                        state = "EXPERIMENT_OK";
                    }
                } catch (JSONException exception) {
                    fj.a(exception);
                }
                onAdHocReceivedData.onReceivedData(new ExperimentFlags(state));
            }
        });
    }
}
