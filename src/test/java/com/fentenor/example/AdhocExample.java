/*
 * Runs the whole host-side path once. A local ExperimentServer takes the SDK's requests, and a
 * plain activity gets the floating button. Clicking the button starts the debug screen, which is
 * then built from the very intent it was started with. The names and texts of four views are
 * printed, such as tv_status: No experiments joined on a fresh run.
 */
package com.fentenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fentenor.abtest.R;
import com.fentenor.adhocsdk.AdhocTracker;
import com.fentenor.editor.FloatWindowTest;
import com.fentenor.stubs.ExperimentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host app's part on Robolectric and prints what the debug screen shows. Run
 * by name (see README), not as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AdhocExample {

    @Test
    public void run() throws Exception {
        ExperimentServer server = ExperimentServer.start();
        System.setProperty("adhoc.server", server.origin());
        AdhocTracker.init(RuntimeEnvironment.getApplication());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FloatWindowTest.floatView(host).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The class is loaded by name from the intent, so whichever screen the button opens is the
        // one built; asSubclass throws if it is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity debug = Robolectric.buildActivity(screen, intent).setup().get();
        for (int id : new int[]{R.id.tv_status, R.id.btn_editor, R.id.btn_scan, R.id.btn_quit_experiment}) {
            System.out.println(debug.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) debug.findViewById(id)).getText());
        }
        server.stop();
    }
}
