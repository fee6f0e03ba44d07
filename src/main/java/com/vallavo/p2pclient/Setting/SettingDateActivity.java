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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device date, time and time zone of the camera named by "cameraid". They are read from Dev.Info
 * (Cmds.getDevInfo, reply 1095) and written with the same object on 1096 (reply 1097 {"ret"}):
 * save sends the chosen "TimeZone"; sync sends the phone's clock and zone. A zone is an index in
 * units of 12 minutes (720000 ms), as SettingActivity computes it: UTC+8 is 40.
 */
public class SettingDateActivity extends BaseActivity implements View.OnClickListener {
    private static final int INITTIMEOUT = 9000;
    private String TAG = "SettingDateActivity";
    private String strDID;
    private TextView dev_time_tv;
    private ComboBox time_zone_cbb;
    // zone indexes in the order of the combo rows: every whole hour from -12 to +14
    private ArrayList<Integer> mZoneList = new ArrayList<>();
    private BridgeService mBridgeService = BridgeService.mSelf;

    /**
     * Example: 40 gives "GMT+08:00", -17 gives "GMT-03:24", 0 gives "GMT+00:00".
     */
    public static String getTimeZoneString(int index) {
        int minutes = Math.abs(index) * 12;
        return String.format(Locale.US, "GMT%s%02d:%02d", index < 0 ? "-" : "+", minutes / 60, minutes % 60);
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
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        strDID = getIntent().getStringExtra("cameraid");
        if (mBridgeService.getCamera(strDID) == null) {
            showToast(R.string.unknow_error);
            finish();
            return;
        }
        setContentView(R.layout.settings_date);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.setting_time);
        dev_time_tv = (TextView) findViewById(R.id.dev_time_tv);
        time_zone_cbb = (ComboBox) findViewById(R.id.time_zone_cbb);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.sync_time_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);
        for (int h = -12; h <= 14; h++) {
            mZoneList.add(h * 5);
        }
        setZoneData(TimeZone.getDefault().getRawOffset() / 720000);

        showLoading(R.string.date_get_params);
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

    // a zone that is not a whole hour gets its own row
    private void setZoneData(int zone) {
        if (!mZoneList.contains(zone)) {
            mZoneList.add(zone);
            Collections.sort(mZoneList);
        }
        String[] names = new String[mZoneList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getTimeZoneString(mZoneList.get(i));
        }
        time_zone_cbb.setData(names);
        time_zone_cbb.setCurPos(mZoneList.indexOf(zone));
    }

    private void sendDevInfo(JSONObject info) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("Dev.Info", info);
        showLoading(R.string.eth_setparams);
        mServiceStub.sendMessage(strDID, 1096, root.toString());
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.back_btn:
                    finish();
                    break;
                case R.id.save_configuration: {
                    JSONObject info = new JSONObject();
                    info.put("TimeZone", mZoneList.get(time_zone_cbb.getCurPos()));
                    sendDevInfo(info);
                }
                break;
                case R.id.sync_time_btn: {
                    // the device clock is kept as Europe/London wall-clock time, the way
                    // SettingActivity reads it back
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
                    JSONObject date = new JSONObject();
                    date.put("Year", now.get(Calendar.YEAR));
                    date.put("Mon", now.get(Calendar.MONTH) + 1);
                    date.put("Day", now.get(Calendar.DAY_OF_MONTH));
                    JSONObject time = new JSONObject();
                    time.put("Hour", now.get(Calendar.HOUR_OF_DAY));
                    time.put("Min", now.get(Calendar.MINUTE));
                    time.put("Sec", now.get(Calendar.SECOND));
                    JSONObject info = new JSONObject();
                    info.put("Date", date);
                    info.put("Time", time);
                    info.put("TimeZone", TimeZone.getDefault().getRawOffset() / 720000);
                    sendDevInfo(info);
                }
                break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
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
            try {
                switch (msg.what) {
                    case 1095: // device info
                        LuDialog.getInstance().close();
                        JSONObject info = json.getJSONObject("Dev.Info");
                        JSONObject date = info.getJSONObject("Date");
                        JSONObject time = info.getJSONObject("Time");
                        int tz = info.getInt("TimeZone");
                        Calendar devCalendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
                        devCalendar.set(date.getInt("Year"), date.getInt("Mon") - 1, date.getInt("Day"), time.getInt("Hour"), time.getInt("Min"), time.getInt("Sec"));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone(getTimeZoneString(tz)));
                        dev_time_tv.setText(sdf.format(devCalendar.getTime()) + " " + getTimeZoneString(tz));
                        setZoneData(tz);
                        break;
                    case 1097: // set device info ack
                        LuDialog.getInstance().close();
                        if (json.optInt("ret", -1) == 0) {
                            showToast(R.string.date_setting_success);
                        } else {
                            showToast(R.string.date_setting_failed);
                        }
                        Cmds.getDevInfo(mServiceStub, strDID);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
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
