package com.vallavo.p2pclient.Setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the versions the camera named by "cameraid" reports: first those of its login info, then
 * those of Dev.Info (Cmds.getDevInfo, reply 1095), read with the same precedence as SettingActivity
 * ("AppVer" over "Firm", "SysVer" over "OSver").
 */
public class FirmwareVersionActivity extends BaseActivity implements View.OnClickListener {
    private static final int INITTIMEOUT = 9000;
    private String TAG = "FirmwareVersionActivity";
    private String strDID;
    private TextView fw_model_tv, fw_app_ver_tv, fw_sys_ver_tv, fw_kernel_tv;
    private BridgeService mBridgeService = BridgeService.mSelf;

    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgId, String json) {
            Log.d(TAG, "msg:" + msgId);
            if (!strDID.equals(did)) return;
            Bundle bd = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgId;
            bd.putString("json", json);
            msg.setData(bd);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LuDialog.getInstance().close();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strDID = getIntent().getStringExtra("cameraid");
        CameraParamsBean cpb = mBridgeService.getCamera(strDID);
        if (cpb == null) {
            showToast(R.string.unknow_error);
            finish();
            return;
        }
        setContentView(R.layout.settings_firmware);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_version);
        fw_model_tv = (TextView) findViewById(R.id.fw_model_tv);
        fw_app_ver_tv = (TextView) findViewById(R.id.fw_app_ver_tv);
        fw_sys_ver_tv = (TextView) findViewById(R.id.fw_sys_ver_tv);
        fw_kernel_tv = (TextView) findViewById(R.id.fw_kernel_tv);
        findViewById(R.id.back_btn).setOnClickListener(this);
        fw_model_tv.setText(cpb.mDevModel);
        fw_app_ver_tv.setText(cpb.mIPCNetSysInfo.app_ver);
        fw_sys_ver_tv.setText(cpb.mIPCNetSysInfo.sys_ver);

        showLoading(R.string.eth_getparams);
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.getDevInfo(mServiceStub, strDID);
    }

    // a timeout still pending from an earlier request must not close this dialog early
    private void showLoading(int resId) {
        LuDialog.getInstance().showLoading(this, getString(resId));
        P2PMsgHandler.removeCallbacks(timeoutRunnable);
        P2PMsgHandler.postDelayed(timeoutRunnable, INITTIMEOUT);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = null;
            try {
                json = new JSONObject(msg.getData().getString("json"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json == null) return;
            if (msg.what == 1095) { // device info
                LuDialog.getInstance().close();
                JSONObject info = json.optJSONObject("Dev.Info");
                if (info == null) return;
                fw_model_tv.setText(info.optString("Model", fw_model_tv.getText().toString()));
                String appVer = info.optString("AppVer", info.optString("Firm", null));
                if (appVer != null) fw_app_ver_tv.setText(appVer);
                String sysVer = info.optString("SysVer", info.optString("OSver", null));
                if (sysVer != null) fw_sys_ver_tv.setText(sysVer);
                fw_kernel_tv.setText(info.optString("Kern"));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        P2PMsgHandler.removeCallbacks(timeoutRunnable);
        LuDialog.getInstance().close();
        mBridgeService.unbindSetNull(mServiceStub);
    }
}
