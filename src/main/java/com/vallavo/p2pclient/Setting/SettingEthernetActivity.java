package com.vallavo.p2pclient.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
 * Reads the wired network address of the camera named by "cameraid"
 * ({"Eth.cfg":{"DHCP","IP","Netmask","Gateway","DNS1","DNS2"}}, reply 1041), lets the user choose
 * DHCP or a static address and sends the object back on save (reply 1043 {"ret"}).
 */
public class SettingEthernetActivity extends BaseActivity implements View.OnClickListener {
    private static final int INITTIMEOUT = 9000;
    private String TAG = "SettingEthernetActivity";
    private String strDID;
    private TextView dhcp_tv;
    private View static_ip_lay;
    private EditText eth_ip_et, eth_netmask_et, eth_gateway_et, eth_dns1_et, eth_dns2_et;
    // the object as the device sent it, so keys this screen does not show go back unchanged
    private JSONObject mCfg = new JSONObject();
    private boolean mDhcp = true;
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
        setContentView(R.layout.settings_ethernet);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_ethernet);
        dhcp_tv = (TextView) findViewById(R.id.dhcp_tv);
        static_ip_lay = findViewById(R.id.static_ip_lay);
        eth_ip_et = (EditText) findViewById(R.id.eth_ip_et);
        eth_netmask_et = (EditText) findViewById(R.id.eth_netmask_et);
        eth_gateway_et = (EditText) findViewById(R.id.eth_gateway_et);
        eth_dns1_et = (EditText) findViewById(R.id.eth_dns1_et);
        eth_dns2_et = (EditText) findViewById(R.id.eth_dns2_et);
        findViewById(R.id.dhcp_lay).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);
        updateUI();

        showLoading(R.string.eth_getparams);
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.IPCNetGetEthCfg(mServiceStub, strDID);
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

    // the address fields are only shown for a static address
    private void updateUI() {
        dhcp_tv.setText(mDhcp ? R.string.setting_dhcp : R.string.str_static_ip);
        static_ip_lay.setVisibility(mDhcp ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.dhcp_lay:
                mDhcp = !mDhcp;
                updateUI();
                break;
            case R.id.save_configuration:
                try {
                    mCfg.put("DHCP", mDhcp);
                    mCfg.put("IP", eth_ip_et.getText().toString());
                    mCfg.put("Netmask", eth_netmask_et.getText().toString());
                    mCfg.put("Gateway", eth_gateway_et.getText().toString());
                    mCfg.put("DNS1", eth_dns1_et.getText().toString());
                    mCfg.put("DNS2", eth_dns2_et.getText().toString());
                    JSONObject root = new JSONObject();
                    root.put("Eth.cfg", mCfg);
                    showLoading(R.string.eth_setparams);
                    Cmds.IPCNetSetEthCfg(mServiceStub, strDID, root.toString());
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
                case 1041: // get ethernet cfg ack
                    LuDialog.getInstance().close();
                    JSONObject cfg = json.optJSONObject("Eth.cfg");
                    if (cfg != null) {
                        mCfg = cfg;
                        mDhcp = cfg.optBoolean("DHCP", true);
                        eth_ip_et.setText(cfg.optString("IP"));
                        eth_netmask_et.setText(cfg.optString("Netmask"));
                        eth_gateway_et.setText(cfg.optString("Gateway"));
                        eth_dns1_et.setText(cfg.optString("DNS1"));
                        eth_dns2_et.setText(cfg.optString("DNS2"));
                        updateUI();
                    }
                    break;
                case 1043: // set ethernet cfg ack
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
