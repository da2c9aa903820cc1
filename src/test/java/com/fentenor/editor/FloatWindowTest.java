/*
 * Robolectric tests of the floating button that AdhocTracker.init attaches to each resumed
 * activity. floatView finds the button in the shadow window manager by its adhoc_float tag. touch
 * feeds raw motion events, then drains the main looper so posted work runs before the asserts. The
 * tests check that a drag moves the button without opening anything, that the button keeps its
 * spot across activities, that a tap opens the debug screen, and that the SDK's own screens never
 * show it.
 */
package com.fentenor.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.fentenor.adhocsdk.AdhocTracker;
import com.fentenor.editor.testernew.AdhocCaptureActivity;
import com.fentenor.editor.testernew.AdhocDebugActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    @Before
    public void init() {
        AdhocTracker.init(RuntimeEnvironment.getApplication());
    }

    /** The floating button on the activity's window, or null. */
    public static View floatView(Activity activity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View view : windowManager.getViews()) {
            // Requiring attachment means a view that is still listed but detached counts as
            // absent.
            if ("adhoc_float".equals(view.getTag()) && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    private static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonFollowsActivitiesCarriesItsDropPointAndOpensTheDebugScreen() {
        // setup runs create, start and resume, so the lifecycle callback has already added the
        // button.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        View button = floatView(first.get());
        assertTrue(button != null);

        touch(button, MotionEvent.ACTION_DOWN, 500, 800);
        touch(button, MotionEvent.ACTION_MOVE, 300, 600);
        touch(button, MotionEvent.ACTION_UP, 300, 600);
        assertNull("a drag is not a tap", shadowOf(first.get()).getNextStartedActivity());
        // The expected spot is the drop point minus the button's size: a 100 by 80 button dropped
        // at 300, 600 would sit at 200, 520.
        int x = 300 - button.getWidth(), y = 600 - button.getHeight();

        first.pause();
        assertNull(floatView(first.get()));

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatView(second).getLayoutParams();
        assertEquals(x, params.x);
        assertEquals(y, params.y);

        // The view found on the first activity is tapped, yet the start is expected on second, the
        // activity now showing the button.
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(AdhocDebugActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void neverShownOnTheDebugOrScanScreens() {
        assertNull(floatView(Robolectric.buildActivity(AdhocDebugActivity.class).setup().get()));
        assertNull(floatView(Robolectric.buildActivity(AdhocCaptureActivity.class).setup().get()));
    }
}
