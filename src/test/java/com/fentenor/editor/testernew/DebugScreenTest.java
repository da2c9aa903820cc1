/*
 * Robolectric tests of the debug screen and the AdhocEditorUtils calls behind it, talking over
 * real HTTP to a local ExperimentServer. Requests run on ad's background threads, so each test
 * waits with await, which both polls a condition and runs what those threads posted to the main
 * looper. Scans are faked by granting the camera, clicking scan and feeding in the capture
 * screen's result. The server's answers decide which toasts, status text and cached experiment
 * follow.
 */
package com.fentenor.editor.testernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.fentenor.abtest.R;
import com.fentenor.adhocsdk.AdhocTracker;
import com.fentenor.editor.AdhocEditorUtils;
import com.fentenor.editor.IAdhocDebug;
import com.fentenor.stubs.ExperimentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {
    private ExperimentServer mServer;

    @Before
    public void start() throws Exception {
        mServer = ExperimentServer.start();
        // ad swaps its fixed origin for this property, so every SDK request goes to the local
        // server.
        System.setProperty("adhoc.server", mServer.origin());
        AdhocTracker.init(RuntimeEnvironment.getApplication());
        AdhocCacheUtils.init(RuntimeEnvironment.getApplication());
        // The cached experiment and the editing flag are set to a known start, so no test depends
        // on what an earlier one left.
        AdhocCacheUtils.saveStringShareData("current_exp", "");
        AdhocEditorUtils.setEditing(false);
    }

    @After
    public void stop() {
        mServer.stop();
        // Cleared so the origin of a stopped server does not linger for later code in the same
        // JVM.
        System.clearProperty("adhoc.server");
    }

    /** Lets the request threads answer and the main looper run what they posted. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass checks the condition, fails with timed out once 10000 ms have passed, drains
        // the main looper, then sleeps 10 ms. A condition that is already true returns at once
        // without idling.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AdhocDebugActivity open() {
        return Robolectric.buildActivity(AdhocDebugActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void scanned(AdhocDebugActivity debug, String code) {
        // With the camera granted, the scan button starts the capture screen directly instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        debug.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(debug).getNextStartedActivityForResult().intent;
        assertEquals(AdhocCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The code travels under the result extra, the key the capture screen returns it under.
        shadowOf(debug).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    private static void awaitToast(String prefix) throws InterruptedException {
        // A prefix is matched because an exception's toString adds its message after the class
        // name.
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    @Test
    public void opensWithTheLastExperimentAndTheEditingLabel() {
        AdhocDebugActivity debug = open();
        assertEquals("No experiments joined", text(debug, R.id.tv_status));
        assertEquals("Start editing", text(debug, R.id.btn_editor));
        assertFalse(debug.isFinishing());

        AdhocCacheUtils.saveStringShareData("current_exp", "Blue buy button");
        AdhocEditorUtils.setEditing(true);
        // The texts follow the cached name and the editing flag as they stand when this second
        // screen is created.
        debug = open();
        assertEquals("Joined experiment: Blue buy button", text(debug, R.id.tv_status));
        assertEquals("Stop editing", text(debug, R.id.btn_editor));
    }

    @Test
    public void closesWithoutAClientId() {
        // Nulling the context makes getClientId return null, which the screen must refuse. The
        // next @Before calls init again.
        AdhocTracker.sAdhocContext = null;
        AdhocDebugActivity debug = open();
        assertEquals("No client id: the SDK is not initialised.", ShadowToast.getTextOfLatestToast());
        assertTrue(debug.isFinishing());
    }

    @Test
    public void editorButtonFlipsEditingAndCloses() {
        AdhocDebugActivity debug = open();
        debug.findViewById(R.id.btn_editor).performClick();
        assertTrue(AdhocEditorUtils.isEditing());
        assertTrue(debug.isFinishing());
        // The debug screen itself never allows editing. An ordinary activity, only built and never
        // set up, does allow it once editing is on.
        assertFalse(AdhocEditorUtils.isCanEditor(debug));
        assertTrue(AdhocEditorUtils.isCanEditor(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void scanJoinsTheExperimentRefreshesFlagsAndCloses() throws Exception {
        AdhocDebugActivity debug = open();
        scanned(debug, "adhoc-23462-blue");
        // The asserts below expect both toasts, the last one from the flag refresh, to have been
        // shown by the time the screen finishes.
        await(debug::isFinishing);
        assertEquals("Joined experiment: Blue buy button", text(debug, R.id.tv_status));
        assertEquals("Blue buy button", AdhocCacheUtils.getStringShareData("current_exp"));
        assertEquals("Flags updated", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void closingMidJoinDismissesTheDialogAndKeepsTheExperiment() throws Exception {
        ActivityController<AdhocDebugActivity> controller = Robolectric.buildActivity(AdhocDebugActivity.class).setup();
        scanned(controller.get(), "adhoc-23462-blue");
        // The loading dialog shows as soon as the scanned code is accepted, before the server
        // answers.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        // Answers that arrive after destroy show no new dialog, yet the flag refresh still
        // completes and the joined experiment stays cached.
        int shown = ShadowDialog.getShownDialogs().size();
        await(() -> "Flags updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals("Blue buy button", AdhocCacheUtils.getStringShareData("current_exp"));
    }

    @Test
    public void codesWithout23462AreNotSent() {
        AdhocDebugActivity debug = open();
        scanned(debug, "adhoc-11111-blue");
        // A dialog appears only when a request is made, so its absence shows the code was never
        // sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedJoinsToastTheReason() throws Exception {
        AdhocDebugActivity debug = open();
        scanned(debug, "adhoc-23462-none");
        // The server's 404 reaches the toast in the form af.d builds: HTTP, the code, a colon and
        // the body text.
        awaitToast("Could not join the experiment: AdhocDebugError\nHTTP 404: no experiment has the code adhoc-23462-none");

        mServer.stop();
        // With the server stopped the connection is refused, so ad reports onFailed and the toast
        // shows the exception's toString.
        scanned(debug, "adhoc-23462-blue");
        awaitToast("Could not join the experiment: AdhocDebugError\njava.net.ConnectException");
        assertEquals("No experiments joined", text(debug, R.id.tv_status));
        assertFalse(debug.isFinishing());
    }

    @Test
    public void cameraPermissionBranches() {
        AdhocDebugActivity debug = open();
        ShadowActivity shadow = shadowOf(debug);
        debug.findViewById(R.id.btn_scan).performClick();
        // No rationale is needed yet, so the click requests CAMERA directly without a dialog.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowActivity.PermissionsRequest direct = shadow.getLastRequestedPermission();
        shadowOf(debug.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        debug.findViewById(R.id.btn_scan).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowToast.reset();
        // Reset first, so the toast asserted below can only come from the negative button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scanning needs the camera permission", ShadowToast.getTextOfLatestToast());
        // The same request object means the negative button asked for nothing new.
        assertSame(direct, shadow.getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(direct, shadow.getLastRequestedPermission());

        String[] camera = {Manifest.permission.CAMERA};
        while (shadow.getNextStartedActivity() != null) {
            // drops the permission requests
        }
        // The denial shows the same text the negative button did, so this reset stops the earlier
        // toast from satisfying the assert.
        ShadowToast.reset();
        // A denial toasts and starts nothing; the grant that follows opens the capture screen.
        debug.onRequestPermissionsResult(AdhocDebugActivity.REQUEST_CAMERA_CODE, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivity());
        assertEquals("Scanning needs the camera permission", ShadowToast.getTextOfLatestToast());
        debug.onRequestPermissionsResult(AdhocDebugActivity.REQUEST_CAMERA_CODE, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(AdhocCaptureActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quitLeavesAllForcedExperiments() throws Exception {
        AdhocDebugActivity debug = open();
        // Joining a second code and reopening checks that the status follows the experiment joined
        // last.
        scanned(debug, "adhoc-23462-short");
        await(debug::isFinishing);
        debug = open();
        assertEquals("Joined experiment: Short sign-up", text(debug, R.id.tv_status));

        debug.findViewById(R.id.btn_quit_experiment).performClick();
        awaitToast("Left all forced experiments");
        assertEquals("No experiments joined", text(debug, R.id.tv_status));
        assertEquals("", AdhocCacheUtils.getStringShareData("current_exp"));
        List<String> flags = new ArrayList<>();
        // With the server up and no experiment forced, the flags request still answers 2xx with a
        // JSON object.
        AdhocTracker.asyncGetFlag(experimentFlags -> flags.add(experimentFlags.getFlagState()));
        await(() -> !flags.isEmpty());
        assertEquals("EXPERIMENT_OK", flags.get(0));

        mServer.stop();
        debug.findViewById(R.id.btn_quit_experiment).performClick();
        awaitToast("Could not leave the experiments: AdhocDebugError\njava.net.ConnectException");
        AdhocTracker.asyncGetFlag(experimentFlags -> flags.add(experimentFlags.getFlagState()));
        await(() -> flags.size() == 2);
        // Once the server is down the connection fails, so asyncGetFlag reports failure through
        // onFailed.
        assertEquals("EXPERIMENT_FAILED", flags.get(1));
    }

    @Test
    public void publicCallsAnswerTheirCallback() throws Exception {
        List<String> heard = new ArrayList<>();
        IAdhocDebug callback = new IAdhocDebug() {
            public void onStart() {
                heard.add("start");
            }

            public void onSuccess(String resultSuccess) {
                heard.add(resultSuccess);
            }

            public void onFailed(String resultFailed) {
                heard.add(resultFailed);
            }
        };
        AdhocEditorUtils.intoDebugExperiment("adhoc-23462-banner", callback);
        // Checked before any wait, so onStart must run synchronously inside intoDebugExperiment.
        assertEquals("start", heard.get(0));
        // Each call adds two entries, start then result, so indices 1, 3 and 5 hold the join, the
        // exit and the failed exit answers.
        await(() -> heard.size() == 2);
        assertEquals("exp_banner", new JSONObject(heard.get(1)).getString("experiment_id"));
        AdhocEditorUtils.exitDebugExperiment(callback);
        await(() -> heard.size() == 4);
        // The exit answer is JSON with a deleted count of 1.
        assertEquals(1, new JSONObject(heard.get(3)).getInt("deleted"));

        mServer.stop();
        AdhocEditorUtils.exitDebugExperiment(callback);
        await(() -> heard.size() == 6);
        assertTrue(heard.get(5).startsWith("AdhocDebugError\njava.net.ConnectException"));
    }

    @Test
    public void cacheAndClientIdOutliveARestart() {
        assertTrue(AdhocCacheUtils.saveStringShareData("k", "v"));
        assertEquals("v", AdhocCacheUtils.getStringShareData("k"));
        // A missing key reads as an empty string, not null.
        assertEquals("", AdhocCacheUtils.getStringShareData("missing"));
        String clientId = AdhocTracker.getClientId();
        // A second init must keep the id, since it is read back from the preferences rather than
        // made anew.
        AdhocTracker.init(RuntimeEnvironment.getApplication());
        assertEquals(clientId, AdhocTracker.getClientId());
    }
}
