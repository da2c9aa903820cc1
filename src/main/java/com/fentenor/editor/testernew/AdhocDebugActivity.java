/*
 * Screen for joining or leaving a debug experiment and for switching editing mode. The scan button
 * checks camera permission, then opens AdhocCaptureActivity. A returned QR code goes to
 * save2Server, which calls AdhocEditorUtils.intoDebugExperiment. Its callbacks become Messages
 * that this activity handles as the Handler.Callback: on success it shows the status, caches the
 * experiment name under CURRENT_EXP_KEY, fetches flags, and closes once they arrive. The quit
 * button calls exitDebugExperiment and clears that cache, and one shared ProgressDialog covers
 * each request.
 */
package com.fentenor.editor.testernew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentenor.abtest.R;
import com.fentenor.adhocsdk.AdhocTracker;
import com.fentenor.adhocsdk.ExperimentFlags;
import com.fentenor.adhocsdk.OnAdHocReceivedData;
import com.fentenor.editor.AdhocEditorUtils;
import com.fentenor.editor.IAdhocDebug;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
public class AdhocDebugActivity extends Activity implements Callback, View.OnClickListener {
    private static final String TAG = "AdhocDebugActivity";
    /**
     * REQUEST_CAMERA_CODE is used for permission requests and SCAN_CODE for activity results;
     * these are separate channels, so the equal values do not collide.
     */
    public static final int REQUEST_CAMERA_CODE = 1;
    public static final int SCAN_CODE = 1;

    private TextView mTvScannerResult, mTvStatus;
    private Button mBtnEditor;
    private String mClientid;
    private ProgressDialog mProgressDialog;
    private boolean mDestroyed;
    private Handler mHandler;
    private Context mContext;
    /**
     * Key under which the joined experiment name is cached; an empty value means none, which is
     * what quitting writes and what initViews tests for.
     */
    private static String CURRENT_EXP_KEY = "current_exp";

    /**
     * Message codes for mHandler: the first two come from the join request's callbacks, the last
     * two from the flag fetch.
     */
    public static final int FAIL_JOIN_EXP = 0;
    public static final int SUCCESS_JOIN_EXP = 1;
    public static final int UPDATE_FLAG_SUCCESS = 2;
    public static final int UPDATE_FLAG_FAILED = 3;

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adhoc_debug);
        // The cache must be initialised before initViews, which reads the cached experiment.
        AdhocCacheUtils.init(this);
        initViews();
        // Runs after initViews because its toast uses mContext, which initViews sets; with no
        // client id the screen closes right away.
        getClientId();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request may still be running; its late callbacks must not show the dialog again.
        mDestroyed = true;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private void initViews() {
        // The handler is bound to the looper of the thread running onCreate, with this activity as
        // its callback, so messages sent from request callbacks are handled in handleMessage on
        // that thread.
        mHandler = new Handler(this);
        mContext = getApplicationContext();

        mTvStatus = findViewById(R.id.tv_status);
        mTvScannerResult = findViewById(R.id.tv_scan_result);


        mBtnEditor = findViewById(R.id.btn_editor);
        mBtnEditor.setOnClickListener(this);
        refreshBtnEditorState();

        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.btn_quit_experiment).setOnClickListener(this);

        // Shows the experiment cached by an earlier join; a missing or empty value shows the
        // no-experiments text instead.
        String cachedExp = AdhocCacheUtils.getStringShareData(CURRENT_EXP_KEY);
        if (!TextUtils.isEmpty(cachedExp)) {
            mTvStatus.setText(getStatusResult(cachedExp));
        } else {
            mTvStatus.setText(R.string.adhoc_no_experiments);
        }
    }


    private void refreshBtnEditorState() {
        // While editing, the label shows the out text; otherwise it shows the in text.
        mBtnEditor.setText(AdhocEditorUtils.isEditing() ? R.string.adhoc_tester_editor_out : R.string.adhoc_tester_editor_in);
    }

    private String getStatusResult(String result) {
        return String.format(getString(R.string.adhoc_enter_experiment_tip), result);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reaches dealScanResult, and the request code is not checked.
        if (resultCode == RESULT_OK) {
            dealScanResult(resultCode, data);
        }
    }

    private void dealScanResult(int resultCode, Intent data) {
        if (data == null) {
            AdhocT.i("接受的数据为空");
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            String qrCode = data.getStringExtra("result");
            AdhocT.e("dealScanResult: Qrcode =" + qrCode);
            if (TextUtils.isEmpty(qrCode)) {
                return;
            }

            // Only scanned text that contains the substring "23462" is sent to the server; any
            // other code is dropped without feedback.
            if (qrCode.indexOf("23462") != -1) {
                save2Server(qrCode);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            mTvScannerResult.setText("");
        }
    }

    private void save2Server(String qrCode) {
        // The dialog is shown before the request and dismissed at the start of handleMessage,
        // whichever message arrives.
        showLoadingDialog(getString(R.string.adhoc_dialog_loading));
        AdhocEditorUtils.intoDebugExperiment(qrCode, new IAdhocDebug() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String resSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(resSuccess);
                    String expName = jsonObject.optString("experiment_name");
                    String expId = jsonObject.optString("experiment_id");
                    // Name fallback: experiment_name, then experiment_id, then "unknown"; for
                    // example, {"experiment_id":"42"} is shown as "42".
                    if (TextUtils.isEmpty(expName)) {
                        expName = expId;
                    }

                    if (TextUtils.isEmpty(expName)) {
                        expName = "unknown";
                    }

                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString("exp", expName);
                    message.what = SUCCESS_JOIN_EXP;
                    message.setData(bundle);
                    // The name travels in the bundle under "exp", which is the key handleMessage
                    // reads for SUCCESS_JOIN_EXP.
                    mHandler.sendMessage(message);
                } catch (JSONException jsonException) {
                    // A reply that is not valid JSON takes the same failure path, with the
                    // parser's message as the reason.
                    onFailed(jsonException.getMessage());
                }
            }

            @Override
            public void onFailed(String resultFailed) {
                Bundle bundle = new Bundle();
                // The key "reason" must match the one read in handleMessage.
                bundle.putString("reason", resultFailed);
                Message message = mHandler.obtainMessage();
                message.what = FAIL_JOIN_EXP;
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        });
    }

    private void getClientId() {
        mClientid = AdhocTracker.getClientId();
        if (TextUtils.isEmpty(mClientid)) {
            AdhocToaster.toast(mContext, getString(R.string.adhoc_client_id_empty_tips));
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_editor) {
            boolean isEditing = AdhocEditorUtils.isEditing();
            // Flips the editing flag, updates the label, and closes the screen.
            AdhocEditorUtils.setEditing(!isEditing);
            refreshBtnEditorState();
            finish();
        } else if (id == R.id.btn_scan) {
            try {
                // Granted: scan at once. Denied before, with a rationale to show: explain in a
                // dialog first. Otherwise request directly; the answer arrives in
                // onRequestPermissionsResult.
                if (AdhocUtil.check(this, Manifest.permission.CAMERA)) {
                    startScanCode();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        secondDeniedPermissionAlert(Manifest.permission.CAMERA, REQUEST_CAMERA_CODE);
                    } else {
                        AdhocUtil.requestPermission(this, Manifest.permission.CAMERA, REQUEST_CAMERA_CODE);
                    }
                }
            } catch (Throwable throwable) {
                // If the permission check itself throws, the scanner is opened anyway.
                startScanCode();
            }
        } else if (id == R.id.btn_quit_experiment) {
            deleteForceClient();
        }
    }

    private void deleteForceClient() {
        showLoadingDialog(getString(R.string.adhoc_dialog_loading));
        AdhocEditorUtils.exitDebugExperiment(new IAdhocDebug() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String resSuccess) {
                // Posted to mHandler so the UI is updated on the handler's thread; saving an empty
                // string clears the cached experiment, so initViews later shows no experiments.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismiss();
                            AdhocCacheUtils.saveStringShareData(CURRENT_EXP_KEY, "");
                            mTvStatus.setText(R.string.adhoc_no_experiments);
                            AdhocToaster.toast(mContext, getString(R.string.adhoc_exit_experiment_success));
                        } catch (Exception exception) {
                        }
                    }
                });

            }

            @Override
            public void onFailed(String resultFailed) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismiss();
                            String showFailedText = String.format(getString(R.string.adhoc_exit_experiment_failed), resultFailed);
                            AdhocToaster.toast(mContext, showFailedText);
                        } catch (Exception exception) {
                        }
                    }
                });
            }
        });
    }

    private void startScanCode() {
        Intent intent = new Intent(this, AdhocCaptureActivity.class);
        // The scanned code comes back through onActivityResult.
        startActivityForResult(intent, SCAN_CODE);
    }

    private void showRequestCameraPermissionError() {
        AdhocToaster.toast(this, getString(R.string.adhoc_camera_no_permission_tip));
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Every message closes the current dialog first; the join-success case opens a new one for
        // the flag fetch.
        dismiss();
        switch (msg.what) {
            case SUCCESS_JOIN_EXP:// 进入实验成功更新mTvStatus
                String expName = "";
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    expName = bundle.getString("exp");
                }
                mTvStatus.setText(getStatusResult(expName));
                AdhocCacheUtils.saveStringShareData(CURRENT_EXP_KEY, expName);
                AdhocToaster.toast(mContext, getString(R.string.adhoc_joined_experiment));

                showLoadingDialog(getString(R.string.adhoc_get_flag_tip_message));
                // The flag outcome comes back as an empty message, so it is handled in this same
                // method: success closes the screen, failure leaves it open.
                AdhocTracker.asyncGetFlag(new OnAdHocReceivedData() {
                    @Override
                    public void onReceivedData(ExperimentFlags experimentFlags) {
                        // Only the exact state string "EXPERIMENT_OK" counts as success.
                        boolean isOk = experimentFlags.getFlagState().equals("EXPERIMENT_OK");
                        mHandler.sendEmptyMessage(isOk ? UPDATE_FLAG_SUCCESS : UPDATE_FLAG_FAILED);
                    }
                });
                break;
            case FAIL_JOIN_EXP:// 进入实验失败展示错误信息
                Bundle data = msg.getData();
                if (data != null) {
                    String reason = data.getString("reason");
                    String showFailedText = String.format(getString(R.string.adhoc_join_experiment_failed), reason);
                    AdhocToaster.toast(mContext, showFailedText);
                } else {
                    String showFailedText = String.format(getString(R.string.adhoc_join_experiment_failed), getString(R.string.adhoc_failed_unknown));
                    AdhocToaster.toast(mContext, showFailedText);
                }
                break;
            case UPDATE_FLAG_SUCCESS:
                AdhocToaster.toast(mContext, getString(R.string.adhoc_common_success));
                finish();
                break;
            case UPDATE_FLAG_FAILED:
                AdhocToaster.toast(mContext, getString(R.string.adhoc_commmon_failed));
                break;
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing by
        // default.
        return false;
    }


    public void showLoadingDialog(String message) {
        // Not shown once the activity is finishing or destroyed, since the dialog needs a live window.
        if (!isFinishing() && !mDestroyed) {
            // One dialog is created and reused; each call only replaces its message.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
            }
            mProgressDialog.setMessage(message);
            mProgressDialog.show();
        }
    }

    public void dismiss() {
        // Skipped while finishing; onDestroy dismisses the dialog in any case.
        if (!isFinishing() && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shown when the user has already denied the camera once: OK asks again with the same request
     * code, and Cancel shows the no-permission tip.
     */
    private void secondDeniedPermissionAlert(final String permission, final int requestCode) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.adhoc_warning)
                .setMessage(R.string.adhoc_camera_permission_tip_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AdhocUtil.requestPermission(AdhocDebugActivity.this, permission, requestCode);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showRequestCameraPermissionError();
                    }
                }).create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_CODE:
                // Empty arrays, as when the request is cancelled, count as a denial.
                if (permissions.length == 0 || grantResults.length == 0) {
                    showRequestCameraPermissionError();
                } else {
                    // Only the first entry is checked, because only the camera permission is
                    // requested with this code.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        showRequestCameraPermissionError();
                    } else {
                        startScanCode();
                    }
                }
                break;
        }
    }

    private static class AdhocHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    }


}
