package com.vallavo.p2pclient.Setting;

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

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the name, user and password kept for the camera named by "cameraid". They are stored with
 * BridgeService.updataCamera (local database, and the server when logged in); a new password is
 * then sent to the device as in SettingActivity (IPCNetUserInfo_st Op "Change", reply 1023). The
 * caller gets result 1 when everything was saved.
 */
public class SettingUserActivity extends BaseActivity implements View.OnClickListener {
    private static final int INITTIMEOUT = 9000;
    private String TAG = "SettingUserActivity";
    private String strDID;
    private CameraParamsBean mCameraParamsBean;
    private EditText user_dev_name_et, user_name_et, user_pwd_et, user_pwd_confirm_et;
    private String mOldPwd;
    private volatile boolean mPwdPending;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();
    private BridgeService mBridgeService = BridgeService.mSelf;

    /**
     * Accepts exactly the strings made only of ASCII letters and digits that hold at least one of
     * each ("abc123" passes, "abcdef" and "ab_12" fail), the rule DeviceFragmentPage also uses.
     * Length is checked by the callers.
     */
    public static boolean isValidPasswd(String pwd) {
        String regex = "^(\\d+[A-Za-z]+[A-Za-z0-9]*)|([A-Za-z]+\\d+[A-Za-z0-9]*)$";
        return pwd.matches(regex);
    }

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
            if (mPwdPending) {
                restoreOldPwd();
                onSaved(false);
            }
        }
    };

    private void restoreOldPwd() {
        mPwdPending = false;
        // the device kept its password, so the stored one goes back
        final String name = mCameraParamsBean.getName();
        final String user = mCameraParamsBean.getUser();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mBridgeService.updataCamera(strDID, name, strDID, user, mOldPwd);
            }
        }).start();
    }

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
        setContentView(R.layout.settings_user);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(strDID);
        user_dev_name_et = (EditText) findViewById(R.id.user_dev_name_et);
        user_name_et = (EditText) findViewById(R.id.user_name_et);
        user_pwd_et = (EditText) findViewById(R.id.user_pwd_et);
        user_pwd_confirm_et = (EditText) findViewById(R.id.user_pwd_confirm_et);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);
        user_dev_name_et.setText(mCameraParamsBean.getName());
        user_name_et.setText(mCameraParamsBean.getUser());
        mOldPwd = mCameraParamsBean.getPwd();
        mBridgeService.setServiceStub(mServiceStub);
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
            case R.id.save_configuration:
                save();
                break;
            default:
                break;
        }
    }

    private void save() {
        final String name = user_dev_name_et.getText().toString();
        final String user = user_name_et.getText().toString();
        String pwd = user_pwd_et.getText().toString();
        if (user.length() <= 0) {
            showToast(R.string.user_name_no_empty);
            return;
        }
        final boolean pwdChanged = pwd.length() > 0;
        if (pwdChanged) {
            if (pwd.length() < 6 || !isValidPasswd(pwd)) {
                showToast(R.string.new_pwd_notice);
                return;
            }
            if (!pwd.contentEquals(user_pwd_confirm_et.getText().toString())) {
                showToast(R.string.two_pwd_is_no_the_same);
                return;
            }
        } else {
            pwd = mOldPwd;
        }
        final String newPwd = pwd;
        showLoading(R.string.eth_setparams);
        // the stored password changes first, so the reconnect BridgeService starts on the
        // device's 1023 reply logs in with the new one
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int ret = mBridgeService.updataCamera(strDID, name, strDID, user, newPwd);
                if (ret == BridgeService.LuSMServerErrorType_succeed && pwdChanged) {
                    mIPCNetUserInfo_st.Op = "Change";
                    mIPCNetUserInfo_st.Passwd = newPwd;
                    mPwdPending = true;
                    Cmds.setSetUserInfo(mServiceStub, strDID, mIPCNetUserInfo_st.toJSONString());
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSaved(ret == BridgeService.LuSMServerErrorType_succeed);
                    }
                });
            }
        }).start();
    }

    private void onSaved(boolean ok) {
        LuDialog.getInstance().close();
        if (ok) {
            showToast(R.string.user_set_success);
            setResult(1);
            finish();
        } else {
            showToast(R.string.user_set_failed);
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
            if (msg.what == 1023) { // user info set ack
                if (json.optInt("ret", -1) == 0) {
                    if (!mPwdPending && mIPCNetUserInfo_st.Passwd != null) {
                        // a late reply after the timeout put the old password back: the device
                        // took the new one, so it is stored again
                        mOldPwd = mIPCNetUserInfo_st.Passwd;
                        restoreOldPwd();
                    }
                    mPwdPending = false;
                    onSaved(true);
                } else {
                    restoreOldPwd();
                    onSaved(false);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        P2PMsgHandler.removeCallbacks(timeoutRunnable);
        if (mPwdPending) {
            restoreOldPwd();
        }
        LuDialog.getInstance().close();
        mBridgeService.unbindSetNull(mServiceStub);
    }
}
