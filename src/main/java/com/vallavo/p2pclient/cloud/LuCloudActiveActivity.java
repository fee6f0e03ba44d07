/*
 * Activates the cloud service for the camera named by the "devid" intent extra, using an
 * activation code read by the QR scanner. The scan result arrives in onActivityResult. A worker
 * thread then asks BridgeService whether the code is valid and unused, activates it for the
 * camera, and on success refreshes the camera's server info and pushes the cloud secret to the
 * device. Every network call runs on that thread. Each outcome closes the loading dialog and shows
 * a message on the UI thread, and only the success dialog finishes the screen.
 */
package com.vallavo.p2pclient.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;
import com.zxing.activity.CaptureActivity;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudActiveActivity extends BaseActivity{
    private static final String TAG = "LuCloudActiveActivity";

    TextView mActiveTextview;

    /**
     * Looked up once in onCreate. Its device id is used both for activation and for the follow-up
     * calls in didBuyCloudService.
     */
    private CameraParamsBean mCamModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cloud_active);
        LuUtil.translucentStatusBar(this,true);

        String camId = getIntent().getStringExtra("devid");
        mCamModel = BridgeService.mSelf.getCamera(camId);
        setupSubviews();
    }

    private void setupSubviews() {
        TextView tv_activity_title = (TextView) findViewById(R.id.tv_camera_setting);
        tv_activity_title.setText(R.string.cloud_doorbell_active_title);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mActiveTextview = (TextView) findViewById(R.id.active_id_textview);
    }

    /**
     * The "isActiveCode" flag goes to the scanner, and request code 2014 is matched again in
     * onActivityResult.
     */
    public void confirmBtnAction(View view){
        Bundle bundle = new Bundle();
        bundle.putBoolean("isActiveCode", true);
        Intent newIntent = new Intent(this, CaptureActivity.class);
        newIntent.putExtras(bundle);
        startActivityForResult(newIntent, 2014);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG,"request code: " + requestCode + " result code: " + resultCode);
        // 201 is the result code for a completed scan; the "cameraid" extra carries the scanned
        // activation code.
        if (requestCode == 2014 && resultCode == 201){
            final String content = data.getStringExtra("cameraid");
            mActiveTextview.setText(content);

            // 激活码有效性检查
            LuDialog.getInstance().showLoading(m_context,null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject result = BridgeService.mSelf.checkValidForActiveID(content);
                    // errorCode and errorStr are shared fields on the BridgeService instance. They
                    // are read right after the call that set them, so no other request may run in
                    // between. errorStr supplies the message shown to the user.
                    if (BridgeService.mSelf.errorCode != 200){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LuDialog.getInstance().close();
                                LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),BridgeService.mSelf.errorStr,null);
                            }
                        });
                        return;
                    }

                    try {
                        // The "data" object holds two flags. If "valid" is false the code is
                        // rejected; if it is valid but "use" is true it is already used. Only a
                        // valid, unused code goes on to activation.
                        JSONObject dataObj = result.getJSONObject("data");
                        boolean isValid = dataObj.getBoolean("valid");
                        boolean isUsed = dataObj.getBoolean("use");
                        if (!isValid){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LuDialog.getInstance().close();
                                    LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),getString(R.string.cloud_doorbell_active_invalid),null);
                                }
                            });
                        }else{
                            if (isUsed){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LuDialog.getInstance().close();
                                        LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),getString(R.string.cloud_doorbell_active_used),null);
                                    }
                                });
                            }else{
                                // Activation binds the scanned code to this camera's id, and 200
                                // is the only success value.
                                int activeRet = BridgeService.mSelf.activeCloudService(mCamModel.getDid(), content);
                                if (activeRet != 200){ // 激活失败
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LuDialog.getInstance().close();
                                            LuUtil.showOnlyOKDialog(m_context,getString(R.string.str_notice),BridgeService.mSelf.errorStr,null);
                                        }
                                    });
                                }else{ // 激活
                                    // Runs on the worker thread, before the success dialog,
                                    // because it makes blocking network calls.
                                    didBuyCloudService();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LuDialog.getInstance().close();
                                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.cloud_doorbell_active_succeed), new LuUtil.LuConfirmDialogInterface() {
                                                @Override
                                                public void didClickedOK() {
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Must run off the main thread. It stores the "data" object of the device-info reply in
     * serverDevInfo only when a reply came back and errorCode is 200. It then sends the cloud
     * secret to the device whether or not that lookup succeeded.
     */
    public void didBuyCloudService(){
        String deviceId = mCamModel.getDid();
        JSONObject result = BridgeService.mSelf.checkDeviceInfo(deviceId);
        if (result != null){
            try {
                if (BridgeService.mSelf.errorCode == 200){
                    JSONObject data = result.getJSONObject("data");
                    mCamModel.serverDevInfo = data;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        BridgeService.mSelf.setCloudSecret2Device(mCamModel.getDid());
    }

}
