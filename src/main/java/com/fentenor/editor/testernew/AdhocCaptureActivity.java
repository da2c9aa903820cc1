/*
 * Supplies the layout id and the four views that the superclass asks for through the overridden
 * getters, each looked up by id in adhoc_activity_capture. AdhocDebugActivity starts this screen
 * for a result and reads the scanned text from the "result" extra.
 */
package com.fentenor.editor.testernew;

import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a.a.a.a.a.a.a;
import com.fentenor.abtest.R;

public class AdhocCaptureActivity extends a {

    /**
     * 布局文件，需要包含有：
     * 1、ScanPreview：相机预览画面
     * 2、ScanContainer: 整个扫描界面布局，用来接收触摸事件
     * 3、ScanCropView：扫描界面
     * 4、ScanLine：扫描线动画
     */
    @Override
    public int getLayoutId() {
        // Each id used by the getters below must exist in this layout, because findViewById
        // returns null for an id it cannot find.
        return R.layout.adhoc_activity_capture;
    }

    /**
     * @return 扫描预览界面
     */
    @Override
    public SurfaceView getScanPreview() {
        return findViewById(R.id.capture_preview);
    }

    /**
     * @return 扫描框动画
     */
    @Override
    public ImageView getScanLine() {
        return findViewById(R.id.capture_scan_line);
    }

    /**
     * @return 扫描框所在界面
     */
    @Override
    public RelativeLayout getScanContainer() {
        return findViewById(R.id.capture_container);
    }

    /**
     * @return 扫描窗口
     */
    @Override
    public RelativeLayout getScanCropView() {
        return findViewById(R.id.capture_crop_view);
    }
}
