/*
 * Shows a draggable floating icon over an activity through that activity's WindowManager, and
 * opens AdhocDebugActivity when the icon is tapped. add attaches one ImageView, built once and
 * reused, at the remembered position. remove detaches it, and mAdded records whether it is
 * attached. The touch listener moves the window while the icon is dragged and stores the final
 * spot in mCurrentX and mCurrentY, so the next add places the icon where it was left.
 */
package com.fentenor.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fentenor.abtest.R;
import com.fentenor.editor.testernew.AdhocCaptureActivity;
import com.fentenor.editor.testernew.AdhocDebugActivity;
import com.fentenor.editor.testernew.AdhocT;

import java.lang.ref.WeakReference;

public class AdhocFloatWindowManager {
    private static final String TAG = "AdhocFloatWindowManager";
    private Context mContext;
    /**
     * Window position in pixels from the top-left corner; it changes only when a drag ends, not on
     * every move.
     */
    int mCurrentX, mCurrentY;
    private ImageView mFloatView;
    private boolean mAdded;
    /**
     * Replaced by the current activity's manager on each add and remove; the touch listener uses
     * it to move the view.
     */
    private WindowManager mWindowManager;
    private int mTouchSlop;

    public AdhocFloatWindowManager(Context c) {
        mContext = c;
        mTouchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
        // The initial x is the display width, for example 1080 on a 1080-pixel-wide screen, so the
        // icon starts at the right edge at the top.
        mCurrentX = mContext.getResources().getDisplayMetrics().widthPixels;
        mCurrentY = 0;
    }

    private View createView(Activity activity) {
        // The view is created once and reused across activities, but its click listener is
        // replaced on each add so a tap opens the debug screen from the current activity.
        if (mFloatView == null) {
            mFloatView = new ImageView(mContext);
            mFloatView.setTag("adhoc_float");
            mFloatView.setImageResource(R.mipmap.adhoc);
            mFloatView.setOnTouchListener(mOnTouchListener);
        }
        // A weak reference keeps the long-lived view from holding a finished activity;
        // toDebugActivity does nothing once it has been collected.
        final WeakReference<Activity> weakReference = new WeakReference<Activity>(activity);
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdhocT.i("onClick: float window is clicked.");
                toDebugActivity(weakReference);
            }
        });

        return mFloatView;
    }

    private WindowManager createWindowManager(Activity activity) {
        mWindowManager = activity.getWindowManager();
        return mWindowManager;
    }

    private WindowManager.LayoutParams createWindowParams() {
        WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
        windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // LEFT|TOP gravity makes x and y offsets from the top-left corner, the same origin as the
        // raw touch coordinates used while dragging.
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManagerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // The window takes no focus and does not hold touches outside its bounds, so the activity
        // underneath still gets key input and other touches.
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        windowManagerParams.format = PixelFormat.TRANSLUCENT;
        windowManagerParams.x = mCurrentX;
        windowManagerParams.y = mCurrentY;
        return windowManagerParams;
    }

    private void toDebugActivity(WeakReference<Activity> activityWeakReference) {
        Activity activity = activityWeakReference.get();
        if (activity == null) return;
        Intent intent = new Intent(activity, AdhocDebugActivity.class);
        activity.startActivity(intent);
    }

    public void add(Activity activity) {
        if (activity == null) return;
        String className = activity.getClass().getName();
        // The icon is never added on the debug and capture screens themselves.
        if (className.equals(AdhocDebugActivity.class.getName()) || className.equals(AdhocCaptureActivity.class.getName())) {
            return;
        }
        WindowManager windowManager = createWindowManager(activity);
        View view = createView(activity);
        WindowManager.LayoutParams layoutParams = createWindowParams();
        // The reused view can sit in only one window, so each add must be followed by remove
        // before the next add.
        windowManager.addView(view, layoutParams);
        mAdded = true;
    }

    public void remove(Activity activity) {
        if (activity == null || !mAdded) return;
        WindowManager windowManager = createWindowManager(activity);
        windowManager.removeViewImmediate(mFloatView);
        mAdded = false;
    }

    OnTouchListener mOnTouchListener = new OnTouchListener() {
        // Per-gesture state: the raw position at ACTION_DOWN and whether this gesture has become a
        // drag.
        int mInitialTouchX, mInitialTouchY;
        boolean mIsDragEvent = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mWindowManager == null || mFloatView == null || event == null) return false;
            int action = event.getAction();
            int touchX = (int) event.getRawX();
            int touchY = (int) event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Each gesture starts as a tap and becomes a drag only after moving past the
                    // touch slop.
                    mIsDragEvent = false;
                    mInitialTouchX = touchX;
                    mInitialTouchY = touchY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Uses the sum of horizontal and vertical movement; with a slop of 16, moving
                    // 10 right and 8 down gives 18 > 16, which counts as a drag.
                    if (Math.abs(touchX - mInitialTouchX) + Math.abs(touchY - mInitialTouchY) > mTouchSlop) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
                        // The view's bottom-right corner follows the finger: at raw (500, 800) a
                        // 120×120 icon moves to x=380, y=680.
                        params.x = touchX - v.getWidth();
                        params.y = touchY - v.getHeight();
                        mWindowManager.updateViewLayout(mFloatView, params);
                        mIsDragEvent = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The position is saved only after a drag, so a plain tap leaves the
                    // remembered spot unchanged.
                    if (mIsDragEvent) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
                        mCurrentY = params.y;
                        mCurrentX = params.x;
                    }
                    break;
                default:
                    break;
            }
            // Returning true after a drag consumes ACTION_UP, so the view's own touch handling
            // never sees it and the click listener does not fire. A tap returns false and still
            // clicks.
            return mIsDragEvent;
        }
    };
}
