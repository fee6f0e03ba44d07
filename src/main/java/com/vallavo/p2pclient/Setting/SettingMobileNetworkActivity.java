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
import object.p2pipcam.bean.DevComponentBase;
import object.p2pipcam.bean.DevComponentStateContainer;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the 4G card of the camera named by "cameraid": the ICCID (and "Signal", when present) from
 * the mobile network info (request 1046, reply 1047) and the signal of its "MobileNet" component
 * (1547 list, 1548 report, which BridgeService stores in the camera's component container before
 * this screen sees it).
 */
public class SettingMobileNetworkActivity extends BaseActivity implements View.OnClickListener {
    private static final int INITTIMEOUT = 9000;
    private String TAG = "SettingMobileNetwork";
    private String strDID;
    private CameraParamsBean mCameraParamsBean;
    private TextView mobile_iccid_tv;
    private TextView mobile_signal_tv;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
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
        setContentView(R.layout.settings_mobile_network);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_3g4g);
        mobile_iccid_tv = (TextView) findViewById(R.id.mobile_iccid_tv);
        mobile_signal_tv = (TextView) findViewById(R.id.mobile_signal_tv);
        findViewById(R.id.back_btn).setOnClickListener(this);
        String iccid = mCameraParamsBean.getCustomICCID();
        mobile_iccid_tv.setText(iccid != null ? iccid : getString(R.string.settings_none));
        mobile_signal_tv.setText(R.string.settings_none);
        updateSignal();

        showLoading(R.string.eth_getparams);
        mBridgeService.setServiceStub(mServiceStub);
        mServiceStub.sendMessage(strDID, 1046, "null");
        mServiceStub.sendMessage(strDID, 1547, "{\"op\":\"list\",\"MobileNet\":[]}");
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

    // the first "MobileNet" component the device reported, if any
    private void updateSignal() {
        synchronized (mCameraParamsBean.mDevComponentStateContainer.mDevComponentList) {
            for (DevComponentBase base : mCameraParamsBean.mDevComponentStateContainer.mDevComponentList) {
                if (base instanceof DevComponentStateContainer.DevMobileNetInfo) {
                    int signal = ((DevComponentStateContainer.DevMobileNetInfo) base).signal;
                    if (signal >= 0) {
                        mobile_signal_tv.setText(signal + "%");
                    }
                    break;
                }
            }
        }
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
            switch (msg.what) {
                case 1047: // mobile network info
                    LuDialog.getInstance().close();
                    JSONStructProtocal.IPCNetMobileNetworkInfo_st info = mJSONStructProtocal.new IPCNetMobileNetworkInfo_st();
                    info.parseJSON(json);
                    if (info.ICCID != null) {
                        mobile_iccid_tv.setText(info.ICCID);
                    }
                    // the reply may also carry the signal of the card
                    if (json.optInt("Signal", -1) >= 0) {
                        mobile_signal_tv.setText(json.optInt("Signal") + "%");
                    }
                    break;
                case 1548: // component state report
                    updateSignal();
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
