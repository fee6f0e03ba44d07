package object.p2pipcam.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.vallavo.p2pclient.R;

/**
 * Dialog around a TimePicker with seconds. OK reports the picked time; Cancel reports nothing.
 */
public class MyTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int second);
    }

    private TimePicker mTimePicker;
    private OnTimeSetListener mCallback;

    public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, int second, boolean is24HourView) {
        super(context);
        mCallback = callBack;
        mTimePicker = new TimePicker(context);
        mTimePicker.setIs24HourView(is24HourView);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);
        mTimePicker.setCurrentSecond(second);
        setView(mTimePicker);
        setButton(BUTTON_POSITIVE, context.getString(R.string.str_ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.str_cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallback != null) {
            // Commits a value still being typed into a wheel.
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), mTimePicker.getCurrentSecond());
        }
    }
}
