package com.vallavo.p2pclient.Setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.text.DateFormatSymbols;
import java.util.Collections;
import java.util.Comparator;

import object.p2pipcam.adapter.TimerDurationListAdapter;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.OnItemDeleteClickListener;

/**
 * Edits, in place, the weekly alarm schedule the caller handed over with
 * BridgeService.setCurTimerSetting: per day an on/off switch and its periods (packed HHMMSS). The
 * caller sends the schedule with its own save button. Day 0 is Sunday.
 */
public class SettingTimerActivity extends BaseActivity implements View.OnClickListener {
    private JSONStructProtocal.IPCNetTimerCfg_st[] mWeek;
    private int mCurDay = 0;
    private Button timer_day_enable_btn;
    private ListView timer_period_lv;
    private TimerDurationListAdapter mAdapter;
    private BridgeService mBridgeService = BridgeService.mSelf;

    private Comparator<IPCNetPeriod_st> mByStart = new Comparator<IPCNetPeriod_st>() {
        @Override
        public int compare(IPCNetPeriod_st a, IPCNetPeriod_st b) {
            return a.Start - b.Start;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeek = mBridgeService.getCurTimerSetting();
        if (mWeek == null || mWeek.length == 0) {
            showToast(R.string.unknow_error);
            finish();
            return;
        }
        setContentView(R.layout.settings_timer);
        LuUtil.translucentStatusBar(this, true);

        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.settings_timer_title);
        timer_day_enable_btn = (Button) findViewById(R.id.timer_day_enable_btn);
        timer_period_lv = (ListView) findViewById(R.id.timer_period_lv);
        timer_day_enable_btn.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.timer_add_btn).setOnClickListener(this);

        // getWeekdays() is indexed by Calendar.SUNDAY (1) .. SATURDAY (7)
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        String[] days = new String[mWeek.length];
        for (int i = 0; i < mWeek.length; i++) {
            int day = mWeek[i] != null ? mWeek[i].Day : i;
            days[i] = (day >= 0 && day < 7) ? weekdays[day + 1] : String.valueOf(day);
        }
        ComboBox timer_day_cbb = (ComboBox) findViewById(R.id.timer_day_cbb);
        timer_day_cbb.setData(days);
        timer_day_cbb.setCurPos(0);
        timer_day_cbb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int position) {
                showDay(position);
            }
        });
        showDay(0);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    private void showDay(int index) {
        mCurDay = index;
        if (mWeek[index] == null) {
            mWeek[index] = new JSONStructProtocal().new IPCNetTimerCfg_st();
            mWeek[index].Day = index;
        }
        timer_day_enable_btn.setBackgroundResource(mWeek[index].Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
        // the adapter's free-gap search expects the periods in order
        Collections.sort(mWeek[index].Period, mByStart);
        mAdapter = new TimerDurationListAdapter(this, mWeek[index].Period);
        mAdapter.setOnItemDeleteClick(new OnItemDeleteClickListener() {
            @Override
            public void onClick(int position) {
                if (mAdapter.delTimeDurationItem(position)) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        timer_period_lv.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.timer_day_enable_btn:
                mWeek[mCurDay].Enable = !mWeek[mCurDay].Enable;
                timer_day_enable_btn.setBackgroundResource(mWeek[mCurDay].Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
                break;
            case R.id.timer_add_btn: {
                Collections.sort(mWeek[mCurDay].Period, mByStart);
                IPCNetPeriod_st period = mAdapter.getMostLikelyDurationSetting();
                // a day already covered to 23:59:59 leaves no gap
                if (period.Start > period.End) {
                    showToast(R.string.device_setting_time_set_invalid);
                    break;
                }
                mAdapter.AddTimerDuration(period);
                Collections.sort(mWeek[mCurDay].Period, mByStart);
                mAdapter.notifyDataSetChanged();
            }
            break;
            default:
                break;
        }
    }
}
