package object.p2pipcam.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.vallavo.p2pclient.R;

/**
 * Time picker with hours, minutes and seconds. In 12-hour mode the hour wheel runs 1..12 beside
 * an AM/PM wheel; the getters always give the 24-hour value.
 */
public class TimePicker extends FrameLayout {

    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private NumberPicker mSecondPicker;
    private NumberPicker mAmPmPicker;
    private boolean mIs24HourView = true;

    public TimePicker(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lu_time_picker, this, true);
        mHourPicker = (NumberPicker) findViewById(R.id.lu_time_hour_np);
        mMinutePicker = (NumberPicker) findViewById(R.id.lu_time_minute_np);
        mSecondPicker = (NumberPicker) findViewById(R.id.lu_time_second_np);
        mAmPmPicker = (NumberPicker) findViewById(R.id.lu_time_ampm_np);
        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        };
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setFormatter(twoDigits);
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setFormatter(twoDigits);
        mHourPicker.setFormatter(twoDigits);
        mAmPmPicker.setMinValue(0);
        mAmPmPicker.setMaxValue(1);
        mAmPmPicker.setDisplayedValues(new String[]{"AM", "PM"});
        setIs24HourView(true);
    }

    public void setIs24HourView(boolean is24HourView) {
        int hour = getCurrentHour();
        mIs24HourView = is24HourView;
        if (is24HourView) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mAmPmPicker.setVisibility(View.GONE);
        } else {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            mAmPmPicker.setVisibility(View.VISIBLE);
        }
        setCurrentHour(hour);
    }

    /**
     * 0..23; values outside are folded into the day.
     */
    public void setCurrentHour(int hour) {
        hour = ((hour % 24) + 24) % 24;
        if (mIs24HourView) {
            mHourPicker.setValue(hour);
        } else {
            mAmPmPicker.setValue(hour >= 12 ? 1 : 0);
            int h12 = hour % 12;
            mHourPicker.setValue(h12 == 0 ? 12 : h12);
        }
    }

    public int getCurrentHour() {
        if (mHourPicker == null) {
            return 0;
        }
        int hour = mHourPicker.getValue();
        if (mIs24HourView) {
            return hour;
        }
        return hour % 12 + (mAmPmPicker.getValue() == 1 ? 12 : 0);
    }

    public void setCurrentMinute(int minute) {
        mMinutePicker.setValue(Math.max(0, Math.min(59, minute)));
    }

    public int getCurrentMinute() {
        return mMinutePicker.getValue();
    }

    public void setCurrentSecond(int second) {
        mSecondPicker.setValue(Math.max(0, Math.min(59, second)));
    }

    public int getCurrentSecond() {
        return mSecondPicker.getValue();
    }
}
