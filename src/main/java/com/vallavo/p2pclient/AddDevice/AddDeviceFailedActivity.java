/*
 * Shows the outcome of adding a camera, chosen by the "succeed" extra. On success it shows a logo
 * and an alias field filled with the camera's stored name. On failure it hides the alias field.
 * Every exit goes through doBack, which returns result code 201 with "exit" set to true, so the
 * calling screens close too. On success the next button first saves the alias on a background
 * thread through BridgeService and then calls doBack on the UI thread.
 */
package com.vallavo.p2pclient.AddDevice;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.LuUtil;

public class AddDeviceFailedActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddDeviceFailedActivity";

    private ImageButton back;
    /**
     * Fixed in onCreate from the "succeed" extra, which defaults to false.
     */
    boolean isSucceed = false;
    /**
     * ID of the camera just bound, from the "devid" extra; used to look the camera up in
     * BridgeService.
     */
    String mBindedDevid = null;
    EditText mEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_failed);
        LuUtil.translucentStatusBar(this,true);

        Intent intent = getIntent();
        isSucceed = intent.getBooleanExtra("succeed",false);
        mBindedDevid = intent.getStringExtra("devid");
        initView();
        initListener();
    }

    /**
     * initView must run first because back is assigned there. Also finds the alias field and
     * switches between the success and failure layouts.
     */
    private void initListener() {
        back.setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        mEditText = (EditText)findViewById(R.id.alias_textview);
        if (isSucceed) {
            ImageView imageView = (ImageView) findViewById(R.id.notice_pic);
            imageView.setImageResource(R.mipmap.add_succeed_logo);
            findViewById(R.id.detail_textview).setVisibility(View.GONE);
            mEditText.setVisibility(View.VISIBLE);
            // BridgeService.mSelf is read without a null check here.
            CameraParamsBean bean = BridgeService.mSelf.getCamera(mBindedDevid);
            if (bean != null)
                mEditText.setText(bean.getName());
        }else {
            mEditText.setVisibility(View.GONE);
        }
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back_btn);
        if (isSucceed){
            ((TextView)findViewById(R.id.tv_camera_setting)).setText(R.string.add_device_succeed);
        }else {
            ((TextView)findViewById(R.id.tv_camera_setting)).setText(R.string.add_device_failed);
        }
    }

    /**
     * Result code 201 matches the code the add-device screens check for to close themselves one
     * after another.
     */
    private void doBack(){
        Intent intent = new Intent();
        intent.putExtra("exit",true);
        setResult(201,intent);
        finish();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:{
                doBack();
                break;
            }
            case R.id.next_btn:{
                if(isSucceed){
                    // If the camera can no longer be found, only a log line is written and the
                    // screen stays open.
                    CameraParamsBean bean = BridgeService.mSelf.getCamera(mBindedDevid);
                    if (bean != null) {
                        String tmp = mEditText.getText().toString().trim();
                        // An empty alias falls back to "IPC_" plus the device ID from index 5 on;
                        // for example, ID "ABCDE12345" gives "IPC_12345". This needs an ID at
                        // least 5 characters long.
                        final String finalAlias = tmp.length()==0?"IPC_"+bean.getDid().substring(5):tmp;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Looks the camera up again inside the thread, so the update is
                                // skipped if it was removed in the meantime; the device ID itself
                                // is passed unchanged as the new ID.
                                CameraParamsBean bean = BridgeService.mSelf.getCamera(mBindedDevid);
                                if (bean != null) {
                                    BridgeService.mSelf.updataCamera(mBindedDevid,finalAlias,mBindedDevid,bean.getUser(),bean.getPwd());
                                }
                                // doBack finishes the activity and sets its result, so it is
                                // posted back to the UI thread after the update.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doBack();
                                    }
                                });
                            }
                        }).start();
                    }else {
                        Log.e(TAG,"dev:" + mBindedDevid + " cpb is null");
                    }
                }else
                    doBack();
                break;
            }
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
