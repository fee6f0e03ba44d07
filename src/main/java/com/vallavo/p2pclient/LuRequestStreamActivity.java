/*
 * Asks the user whether to let a new user connect to a device. It reads the uid, usr, stream_type,
 * stream_id and ch extras first, then binds the views and attaches listeners. Confirm passes those
 * values to LuCameraShareManager.doOpenCamera. Cancel, or a tap on the parent layout, just closes
 * the screen. Each of these clicks resets the static didShowRequest flag, and the back key is
 * swallowed, so the prompt has to be answered by a click.
 */
package com.vallavo.p2pclient;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.utils.LuUtil;

public class LuRequestStreamActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so its value outlives this activity; each click handler in onClick sets it back to
     * false before finishing.
     */
    public static boolean didShowRequest = false;

    private static final String TAG = "RequestStreamActivity";
    private String mUID;
    private String mUSR;
    private int mStreamType;
    /**
     * mVi stays 0 and is passed unchanged to doOpenCamera; mCh is overwritten by the ch extra.
     */
    private int mVi = 0, mCh = 1;
    private BridgeService mBridgeService = BridgeService.mSelf;
    private CameraParamsBean mCameraParamsBean;

    TextView tv_title, tv_message;
    Button btn_confirm, btn_cancel;
    private String stream_id;
    CheckBox cb_never_notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_stream_activity);
        LuUtil.translucentStatusBar(this, true);
        getDataFromOther();
        initView();
        initListener();
    }

    private void getDataFromOther() {
        Intent intent = getIntent();
        mUID = intent.getStringExtra("uid");
        mUSR = intent.getStringExtra("usr");
        // If the stream_type or ch extra is missing, it defaults to 1.
        mStreamType = intent.getIntExtra("stream_type", 1);
        stream_id = intent.getStringExtra("stream_id");
        mCh = intent.getIntExtra("ch",1);
        Log.w(TAG, "mUID:" + mUID + " mStreamType:" + mStreamType);
        // finish only schedules the close. Without uid or usr, the camera lookup below and the
        // view setup in onCreate still run.
        if (mUID == null || mUSR == null) {
            Toast.makeText(this, R.string.unknow_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "param invalid!");
            finish();
        }

        mCameraParamsBean = mBridgeService.getCamera(mUID);
    }

    private void initListener() {
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        findViewById(R.id.parent_lay).setOnClickListener(this);
        cb_never_notice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checkbox means "never notice", so its state is inverted: checking it turns
                // the request-stream notice off.
                LuCameraShareManager.shareInstance().setRequestStreamNotice(!b);
            }
        });
    }

    private void initView() {
        tv_title = findViewById(R.id.tv_title);
        tv_message = findViewById(R.id.tv_message);
        tv_message.setText("有新的用户请求连接设备：" + mUID);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_cancel = findViewById(R.id.btn_cancel);
        cb_never_notice = findViewById(R.id.cb_never_notice);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_confirm) {
                LuCameraShareManager.shareInstance().doOpenCamera(mUSR,mUID, stream_id,mVi,mCh, mStreamType, true);
                    didShowRequest = false;
                    finish();
        } else if (id == R.id.btn_cancel) {
                didShowRequest = false;
                finish();
        } else if (id == R.id.parent_lay) {
                didShowRequest = false;
                finish();
        }
    }

    /**
     * Left empty so the back key cannot close the prompt without didShowRequest being reset.
     */
    @Override
    public void onBackPressed() {

    }
}
