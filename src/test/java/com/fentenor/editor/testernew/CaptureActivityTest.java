/*
 * Drives AdhocCaptureActivity through Robolectric's camera and surface shadows. The test fires the
 * fake holder's surfaceCreated callbacks itself, then checks that preview runs on that holder and
 * that the scan line animates. Frames built by frame go through the preview callback: a blank
 * frame must leave the screen open, a coded frame must return its text, and pausing must release
 * the camera.
 */
package com.fentenor.editor.testernew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fentenor.abtest.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** A 640x480 NV21 frame, the shadow camera's preview size, white but for the code. */
    private static byte[] frame(String text) throws Exception {
        // NV21 uses 1.5 bytes per pixel: 640*480 = 307200 luma bytes plus 153600 chroma bytes,
        // 460800 in all. Only the luma plane is drawn on.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    // The 400 by 400 code is offset by 120 columns and 40 rows, which centres it:
                    // 120+400+120 = 640 and 40+400+40 = 480. Dark modules become 0, and light ones
                    // stay 255.
                    frame[(y + 40) * 640 + x + 120] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }

    @Test
    public void previewsTheCameraAndReturnsTheFirstCode() throws Exception {
        ActivityController<AdhocCaptureActivity> controller = Robolectric.buildActivity(AdhocCaptureActivity.class).setup();
        AdhocCaptureActivity capture = controller.get();
        SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder();
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview))
                .getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reads the camera through a private field named mCamera, so renaming that field breaks
        // this test.
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(capture, "mCamera"));
        assertTrue(camera.isPreviewing());
        assertSame(holder, camera.getPreviewDisplay());
        assertTrue(capture.findViewById(R.id.capture_scan_line).getAnimation().hasStarted());

        camera.invokePreviewCallback(frame(null));
        assertFalse(capture.isFinishing());
        camera.invokePreviewCallback(frame("adhoc-23462-blue"));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("adhoc-23462-blue", shadowOf(capture).getResultIntent().getStringExtra("result"));

        controller.pause();
        assertTrue(camera.isReleased());
    }
}
