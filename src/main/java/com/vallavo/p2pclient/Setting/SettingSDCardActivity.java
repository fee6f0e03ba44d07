package com.vallavo.p2pclient.Setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SD card of the camera named by "cameraid": whether a card is in (recorder config, reply 1073,
 * DiskInfo.Total greater than 0), the Dev.Info "Storage" text (reply 1095), and the all-day
 * recording switch, sent back with the whole recorder config on save (reply 1071).
 */
public class SettingSDCardActivity extends BaseActivity implements View.OnClickListener {
    private static final int INITTIMEOUT = 9000;
    private String TAG = "SettingSDCardActivity";
    private String strDID;
    private CameraParamsBean mCameraParamsBean;
    private TextView sd_state_tv;
    private TextView sd_storage_tv;
    private Button sd_record_btn;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
    private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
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
        mCameraParamsBean = mBridgeService.getCamera(strDID);
        if (mCameraParamsBean == null) {
            showToast(R.string.unknow_error);
            finish();
            return;
        }
        setContentView(R.layout.settings_sdcard);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_sdcard);
        sd_state_tv = (TextView) findViewById(R.id.sd_state_tv);
        sd_storage_tv = (TextView) findViewById(R.id.sd_storage_tv);
        sd_record_btn = (Button) findViewById(R.id.sd_record_btn);
        sd_record_btn.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);

        showLoading(R.string.eth_getparams);
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, strDID, mIPCNetRecordGetCfg_st.toJSONString());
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
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.sd_record_btn:
                mIPCNetRecordCfg_st.Enable = !mIPCNetRecordCfg_st.Enable;
                sd_record_btn.setBackgroundResource(mIPCNetRecordCfg_st.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
                break;
            case R.id.save_configuration:
                showLoading(R.string.eth_setparams);
                Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());
                break;
            default:
                break;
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
            switch (msg.what) {
                case 1073: // get recorder config ack
                    LuDialog.getInstance().close();
                    if (mIPCNetRecordCfg_st.parseJSON(json)) {
                        sd_state_tv.setText(mIPCNetRecordCfg_st.DiskInfo.Total > 0 ? R.string.settings_sd_ready : R.string.settings_sd_none);
                        sd_record_btn.setBackgroundResource(mIPCNetRecordCfg_st.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
                    }
                    break;
                case 1095: // device info
                    JSONObject info = json.optJSONObject("Dev.Info");
                    if (info != null) {
                        sd_storage_tv.setText(info.optString("Storage"));
                    }
                    break;
                case 1071: // set recorder config ack, not parsed, as in SettingAlarmActivity
                    LuDialog.getInstance().close();
                    try {
                        mCameraParamsBean.mRecordCfgJson = new JSONObject(mIPCNetRecordCfg_st.toJSONString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showToast(R.string.eth_setparams_ok);
                    finish();
                    break;
                default:
                    break;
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
