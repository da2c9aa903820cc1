/*
 * Preview starts only once both the camera opened in onResume and the surface from surfaceCreated
 * exist, and whichever arrives second starts it. Frames that arrive after finish are ignored, and
 * onPause drops the preview callback before releasing the camera.
 */
package com.a.a.a.a.a.a;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Stand-in, in stubs/, for the base activity of the QR-scanning library that this module names
 * only by this obfuscated name. It shows the subclass's layout, previews the camera in
 * getScanPreview(), moves getScanLine() up and down inside getScanCropView(), and decodes the
 * preview frames with zxing. The first code found is returned as the "result" extra with
 * RESULT_OK.
 */
public abstract class a extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    private boolean mSurfaceReady;

    public abstract int getLayoutId();

    public abstract SurfaceView getScanPreview();

    public abstract ImageView getScanLine();

    public abstract RelativeLayout getScanContainer();

    public abstract RelativeLayout getScanCropView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        getScanPreview().getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera = Camera.open();
        mCamera.setPreviewCallback(this);
        if (mSurfaceReady) {
            startPreview();
        }
        // The line's parent is the crop view, so it sweeps the crop view from top to bottom.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
        animation.setDuration(1500);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        getScanLine().startAnimation(animation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getScanLine().clearAnimation();
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getScanPreview().getHolder());
            mCamera.startPreview();
        } catch (IOException exception) {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isFinishing()) {
            return;
        }
        // NV21 frames start with the luminance plane, which is all the decoder needs.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException exception) {
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
        finish();
    }
}
