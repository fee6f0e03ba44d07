/*
 * Lets the user choose a begin and end date and time for one camera's cloud recordings, then
 * deletes either that range or all of the camera's cloud files through BridgeService. onCreate
 * finds the camera from the "devid" intent extra and sets both dates to today. setupSubviews then
 * copies the four string fields into their TextViews. Each picker handler reads its string, opens
 * a dialog preset to that value and writes the choice back to both the field and its view, so the
 * strings hold all of the selection state. Both the range delete and the delete-all action first
 * ask for confirmation. Each then runs the delete on a worker thread and reports the result on the
 * UI thread.
 */
package com.vallavo.p2pclient.cloud;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.Date;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuUtil;

public class LuCloudDeleteActivity extends BaseActivity {
    private TextView beginDateTextview;
    private TextView beginTimeTextview;
    private TextView endDateTextview;
    private TextView endTimeTextview;

    private CameraParamsBean mCamModel;

    /**
     * Dates are kept as "yyyy-MM-dd" and times as "HH:mm:ss", and the handlers read them back by
     * fixed character positions. Any value stored here must keep that exact zero-padded layout.
     * The default times cover the whole day.
     */
    private String beginDateStr = null;
    private String beginTimeStr = "00:00:00";
    private String endDateStr = null;
    private String endTimeStr = "23:59:59";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cloud_delete);
        LuUtil.translucentStatusBar(this, true);
        String devid = getIntent().getStringExtra("devid");
        mCamModel = BridgeService.mSelf.getCamera(devid);
        // Both ends start on the current date, so the default range runs from today 00:00:00 to
        // today 23:59:59.
        endDateStr = beginDateStr = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
        setupSubviews();
    }

    private void setupSubviews() {
        ((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.cloud_cell_delete);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        beginDateTextview = (TextView) findViewById(R.id.begin_date_textview);
        beginTimeTextview = (TextView) findViewById(R.id.begin_time_textview);
        endDateTextview = (TextView) findViewById(R.id.end_date_textview);
        endTimeTextview = (TextView) findViewById(R.id.end_time_textview);

        // These views show the starting values. After this point, only the picker callbacks change
        // them.
        beginDateTextview.setText(beginDateStr);
        beginTimeTextview.setText(beginTimeStr);
        endDateTextview.setText(endDateStr);
        endTimeTextview.setText(endTimeStr);

    }

    /**
     * Reads the year from characters 0-4, the month from 5-7 and the day from 8-10 of
     * beginDateStr.
     */
    public void beginDateBtnAction(View v) {
        int curYear = Integer.valueOf(beginDateStr.substring(0, 4));
        // DatePickerDialog counts months from zero, so a stored month "03" opens the picker at
        // index 2. onDateSet adds the 1 back when it formats the result.
        int curMouth = Integer.valueOf(beginDateStr.substring(5, 7)) - 1;
        int curDay = Integer.valueOf(beginDateStr.substring(8, 10));
        // The callback formats with zero padding so that later substring calls and the string
        // comparison in confirmBtnAction still line up.
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                //设置日期
                beginDateStr = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                beginDateTextview.setText(beginDateStr);
            }
        }, curYear, curMouth, curDay);
        datePicker.show();
    }

    /**
     * Works like beginDateBtnAction but for the end date. The two dates are not checked against
     * each other until confirmBtnAction runs.
     */
    public void endDateBtnAction(View v) {
        int curYear = Integer.valueOf(endDateStr.substring(0, 4));
        int curMouth = Integer.valueOf(endDateStr.substring(5, 7)) - 1;
        int curDay = Integer.valueOf(endDateStr.substring(8, 10));
        DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                //设置日期
                endDateStr = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                endDateTextview.setText(endDateStr);
            }
        }, curYear, curMouth, curDay);
        datePicker.show();
    }

    /**
     * Presets a 24-hour TimePickerDialog (the true flag) from the hour and minute of beginTimeStr.
     */
    public void beginTimeBtnAction(View v) {
        int curHour = Integer.valueOf(beginTimeStr.substring(0, 2));
        int curMinute = Integer.valueOf(beginTimeStr.substring(3, 5));
        int curSecond = Integer.valueOf(beginTimeStr.substring(6, 8));

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                beginTimeStr = String.format("%02d:%02d:00", hourOfDay, minute);
                beginTimeTextview.setText(beginTimeStr);
            }
        }, curHour, curMinute, true);
        timePickerDialog.show();
    }

    public void endTimeBtnAction(View v) {
        int curHour = Integer.valueOf(endTimeStr.substring(0, 2));
        int curMinute = Integer.valueOf(endTimeStr.substring(3, 5));
        int curSecond = Integer.valueOf(endTimeStr.substring(6, 8));

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // The picker has no seconds field, so a chosen time always ends in ":00". Picking
                // 23:59 here stores "23:59:00" in place of the default "23:59:59".
                endTimeStr = String.format("%02d:%02d:00", hourOfDay, minute);
                endTimeTextview.setText(endTimeStr);
            }
        }, curHour, curMinute, true);
        timePickerDialog.show();
    }

    /**
     * Because every part is zero-padded and fixed width, comparing the strings as text gives the
     * same order as comparing the times. A begin of 08:00:00 against an end of 07:30:00 on the
     * same day compares above zero, so the user gets the invalid-time toast and nothing is
     * deleted. Equal begin and end values pass.
     */
    public void confirmBtnAction(View v) {
        final String beginDatetime = String.format("%s %s", beginDateStr, beginTimeStr);
        final String endDatetime = String.format("%s %s", endDateStr, endTimeStr);
        if (beginDatetime.compareTo(endDatetime) > 0) {
            showToast(R.string.device_setting_time_set_invalid);
            return;
        }

        // Nothing is deleted until the user taps OK in this confirmation dialog.
        LuUtil.showConfirmDialog(m_context, getString(R.string.str_notice), getString(R.string.cloud_delete_custom_confirm), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {

                // The loading dialog is shown before the thread starts and is closed in the UI
                // runnable after both success and failure.
                LuDialog.getInstance().showLoading(m_context, null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The network call runs off the main thread. A return value of 200 counts
                        // as success. Any other value shows BridgeService.mSelf.errorStr.
                        final int iRet = BridgeService.mSelf.deleteCloudFiles(mCamModel.getDid(), beginDatetime, endDatetime);
                        // Toasts and dialog changes are sent back to the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (iRet == 200) {
                                    showToast(R.string.str_operate_delete_success);
                                } else {
                                    showToast(BridgeService.mSelf.errorStr);
                                }
                                LuDialog.getInstance().close();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Follows the same confirm, load, worker-thread and report steps as confirmBtnAction. It
     * deletes by device id only, with no time range.
     */
    public void deleteAllBtnAction(View v) {
        LuUtil.showConfirmDialog(m_context, getString(R.string.str_notice), getString(R.string.cloud_delete_all_confirm), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {
                LuDialog.getInstance().showLoading(m_context, null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final int iRet = BridgeService.mSelf.deleteAllCloudFiles(mCamModel.getDid());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (iRet == 200) {
                                    showToast(R.string.str_operate_delete_success);
                                } else {
                                    showToast(BridgeService.mSelf.errorStr);
                                }
                                LuDialog.getInstance().close();
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
