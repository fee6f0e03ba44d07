package com.vallavo.p2pclient.Setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.LuUtil;

/**
 * Edits, in place, what an alarm triggers, as handed over with
 * BridgeService.setAlarmTriggerOperation: recording (on/off, length, pre-recording, kept on the SD
 * card) and snapshots (on/off, count, interval, kept on the SD card, sent to the app). Switches
 * take effect at once, the numbers on save; the caller sends the alarm config with its own save
 * button.
 */
public class SettingAlarmTriggerOpActivity extends BaseActivity implements View.OnClickListener {
    private JSONStructProtocal.IPCNetAlarmTriggerOperation_st mOperation;
    private Button trigger_rec_btn, trigger_rec_local_btn, trigger_snap_btn, trigger_snap_local_btn, trigger_snap_p2p_btn;
    private EditText trigger_rec_time_et, trigger_prerec_time_et, trigger_pic_num_et, trigger_interval_et;
    private BridgeService mBridgeService = BridgeService.mSelf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOperation = mBridgeService.getCurAlarmTriggerOperation();
        if (mOperation == null) {
            showToast(R.string.unknow_error);
            finish();
            return;
        }
        setContentView(R.layout.settings_trigger_op);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.settings_trigger_title);
        trigger_rec_btn = (Button) findViewById(R.id.trigger_rec_btn);
        trigger_rec_local_btn = (Button) findViewById(R.id.trigger_rec_local_btn);
        trigger_snap_btn = (Button) findViewById(R.id.trigger_snap_btn);
        trigger_snap_local_btn = (Button) findViewById(R.id.trigger_snap_local_btn);
        trigger_snap_p2p_btn = (Button) findViewById(R.id.trigger_snap_p2p_btn);
        trigger_rec_time_et = (EditText) findViewById(R.id.trigger_rec_time_et);
        trigger_prerec_time_et = (EditText) findViewById(R.id.trigger_prerec_time_et);
        trigger_pic_num_et = (EditText) findViewById(R.id.trigger_pic_num_et);
        trigger_interval_et = (EditText) findViewById(R.id.trigger_interval_et);
        trigger_rec_btn.setOnClickListener(this);
        trigger_rec_local_btn.setOnClickListener(this);
        trigger_snap_btn.setOnClickListener(this);
        trigger_snap_local_btn.setOnClickListener(this);
        trigger_snap_p2p_btn.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);

        trigger_rec_time_et.setText("" + mOperation.RecCfg.RecTime);
        trigger_prerec_time_et.setText("" + mOperation.RecCfg.PreRecTime);
        trigger_pic_num_et.setText("" + mOperation.SnapCfg.PicNum);
        trigger_interval_et.setText("" + mOperation.SnapCfg.Interval);
        updateUI();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void updateUI() {
        trigger_rec_btn.setBackgroundResource(mOperation.RecCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
        trigger_rec_local_btn.setBackgroundResource(mOperation.RecCfg.UploadCfg.Local ? R.drawable.btn_enable : R.drawable.btn_disable);
        trigger_snap_btn.setBackgroundResource(mOperation.SnapCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
        trigger_snap_local_btn.setBackgroundResource(mOperation.SnapCfg.UploadCfg.Local ? R.drawable.btn_enable : R.drawable.btn_disable);
        trigger_snap_p2p_btn.setBackgroundResource(mOperation.SnapCfg.UploadCfg.P2P ? R.drawable.btn_enable : R.drawable.btn_disable);
    }

    // an empty or unreadable field keeps the value it had
    private int readInt(EditText et, int old) {
        try {
            return Integer.parseInt(et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.trigger_rec_btn:
                mOperation.RecCfg.Enable = !mOperation.RecCfg.Enable;
                updateUI();
                break;
            case R.id.trigger_rec_local_btn:
                mOperation.RecCfg.UploadCfg.Local = !mOperation.RecCfg.UploadCfg.Local;
                updateUI();
                break;
            case R.id.trigger_snap_btn:
                mOperation.SnapCfg.Enable = !mOperation.SnapCfg.Enable;
                updateUI();
                break;
            case R.id.trigger_snap_local_btn:
                mOperation.SnapCfg.UploadCfg.Local = !mOperation.SnapCfg.UploadCfg.Local;
                updateUI();
                break;
            case R.id.trigger_snap_p2p_btn:
                mOperation.SnapCfg.UploadCfg.P2P = !mOperation.SnapCfg.UploadCfg.P2P;
                updateUI();
                break;
            case R.id.save_configuration:
                mOperation.RecCfg.RecTime = readInt(trigger_rec_time_et, mOperation.RecCfg.RecTime);
                mOperation.RecCfg.PreRecTime = readInt(trigger_prerec_time_et, mOperation.RecCfg.PreRecTime);
                mOperation.SnapCfg.PicNum = readInt(trigger_pic_num_et, mOperation.SnapCfg.PicNum);
                mOperation.SnapCfg.Interval = readInt(trigger_interval_et, mOperation.SnapCfg.Interval);
                finish();
                break;
            default:
                break;
        }
    }
}
