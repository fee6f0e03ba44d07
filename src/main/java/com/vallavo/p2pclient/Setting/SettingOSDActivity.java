package com.vallavo.p2pclient.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the on-screen display of the camera named by "cameraid"
 * ({"Osd.cfg":{"TimeEnable","NameEnable","Name"}}, reply 1051), lets the user edit it and sends the
 * object back on save (reply 1053 {"ret"}).
 */
public class SettingOSDActivity extends BaseActivity implements View.OnClickListener {
    private static final int INITTIMEOUT = 9000;
    private String TAG = "SettingOSDActivity";
    private String strDID;
    private Button osd_time_btn;
    private Button osd_name_btn;
    private EditText osd_name_et;
    // the object as the device sent it, so keys this screen does not show go back unchanged
    private JSONObject mCfg = new JSONObject();
    private boolean mTimeEnable = false;
    private boolean mNameEnable = false;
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
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        if (mBridgeService.getCamera(strDID) == null) {
            showToast(R.string.unknow_error);
            finish();
            return;
        }
        setContentView(R.layout.settings_osd);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_osd);
        osd_time_btn = (Button) findViewById(R.id.osd_time_btn);
        osd_name_btn = (Button) findViewById(R.id.osd_name_btn);
        osd_name_et = (EditText) findViewById(R.id.osd_name_et);
        osd_time_btn.setOnClickListener(this);
        osd_name_btn.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);

        showLoading(R.string.eth_getparams);
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.IPCNetGetOsdCfg(mServiceStub, strDID);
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

    private void updateUI() {
        osd_time_btn.setBackgroundResource(mTimeEnable ? R.drawable.btn_enable : R.drawable.btn_disable);
        osd_name_btn.setBackgroundResource(mNameEnable ? R.drawable.btn_enable : R.drawable.btn_disable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.osd_time_btn:
                mTimeEnable = !mTimeEnable;
                updateUI();
                break;
            case R.id.osd_name_btn:
                mNameEnable = !mNameEnable;
                updateUI();
                break;
            case R.id.save_configuration:
                try {
                    mCfg.put("TimeEnable", mTimeEnable);
                    mCfg.put("NameEnable", mNameEnable);
                    mCfg.put("Name", osd_name_et.getText().toString());
                    JSONObject root = new JSONObject();
                    root.put("Osd.cfg", mCfg);
                    showLoading(R.string.eth_setparams);
                    Cmds.IPCNetSetOsdCfg(mServiceStub, strDID, root.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
                case 1051: // get osd cfg ack
                    LuDialog.getInstance().close();
                    JSONObject cfg = json.optJSONObject("Osd.cfg");
                    if (cfg != null) {
                        mCfg = cfg;
                        mTimeEnable = cfg.optBoolean("TimeEnable");
                        mNameEnable = cfg.optBoolean("NameEnable");
                        osd_name_et.setText(cfg.optString("Name"));
                        updateUI();
                    }
                    break;
                case 1053: // set osd cfg ack
                    LuDialog.getInstance().close();
                    if (json.optInt("ret", -1) == 0) {
                        showToast(R.string.eth_setparams_ok);
                        finish();
                    } else {
                        showToast(R.string.eth_setparams_failed);
                    }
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
