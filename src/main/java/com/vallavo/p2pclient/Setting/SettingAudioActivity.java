package com.vallavo.p2pclient.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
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
 * Audio settings for cameras without the "AS/AD" function (those get SettingAudioNewActivity): reads
 * {"Audio.cfg":{"AiVol","AoVol"}} (reply 1063, volumes 0..100), lets the user move the microphone
 * and speaker volume and sends the object back on save (reply 1065 {"ret"}).
 */
public class SettingAudioActivity extends BaseActivity implements View.OnClickListener {
    private static final int INITTIMEOUT = 9000;
    private String TAG = "SettingAudioActivity";
    private String strDID;
    private SeekBar mic_volume_sb;
    private SeekBar speaker_volume_sb;
    // the object as the device sent it, so keys this screen does not show go back unchanged
    private JSONObject mCfg = new JSONObject();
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
        setContentView(R.layout.settings_audio);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_audio);
        mic_volume_sb = (SeekBar) findViewById(R.id.mic_volume_sb);
        speaker_volume_sb = (SeekBar) findViewById(R.id.speaker_volume_sb);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);

        showLoading(R.string.date_get_params);
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.IPCNetGetAudioCfg(mServiceStub, strDID);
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
                try {
                    mCfg.put("AiVol", mic_volume_sb.getProgress());
                    mCfg.put("AoVol", speaker_volume_sb.getProgress());
                    JSONObject root = new JSONObject();
                    root.put("Audio.cfg", mCfg);
                    showLoading(R.string.eth_setparams);
                    Cmds.IPCNetSetAudioCfg(mServiceStub, strDID, root.toString());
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
                case 1063: // get audio cfg ack
                    LuDialog.getInstance().close();
                    JSONObject cfg = json.optJSONObject("Audio.cfg");
                    if (cfg != null) {
                        mCfg = cfg;
                        mic_volume_sb.setProgress(cfg.optInt("AiVol"));
                        speaker_volume_sb.setProgress(cfg.optInt("AoVol"));
                    }
                    break;
                case 1065: // set audio cfg ack
                    LuDialog.getInstance().close();
                    if (json.optInt("ret", -1) == 0) {
                        showToast(R.string.str_set_audio_success);
                        finish();
                    } else {
                        showToast(R.string.str_set_audio_failed);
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
