package object.p2pipcam.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import com.vallavo.p2pclient.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Button that locks itself for a while after use (e.g. "send code"), showing the seconds left.
 * A countdown still running when the screen is destroyed goes on when the screen is built again:
 * onDestroy keeps its end time and onCreate picks it up.
 */
public class TimeButton extends Button {

    /**
     * End times of interrupted countdowns, by button id, on the SystemClock.elapsedRealtime scale.
     */
    private static final Map<Integer, Long> g_end_times = new HashMap<>();

    private long mLength = 60 * 1000;
    private long mEndTime = 0;
    private CharSequence mNormalText = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long left = mEndTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                finish();
                return;
            }
            setText(getContext().getString(R.string.lu_time_button_wait, (int) ((left + 999) / 1000)));
            mHandler.postDelayed(this, 1000);
        }
    };

    public TimeButton(Context context) {
        super(context);
    }

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Resumes a countdown this button left unfinished when its screen was destroyed.
     */
    public void onCreate(Bundle savedInstanceState) {
        Long end = g_end_times.remove(getId());
        if (end != null && end > SystemClock.elapsedRealtime()) {
            begin(end);
        }
    }

    /**
     * Countdown length in milliseconds.
     */
    public void setLenght(long length) {
        mLength = length;
    }

    public void startTime() {
        begin(SystemClock.elapsedRealtime() + mLength);
    }

    private void begin(long endTime) {
        if (mNormalText == null) {
            mNormalText = getText();
        }
        mEndTime = endTime;
        setEnabled(false);
        mHandler.removeCallbacks(mTick);
        mTick.run();
    }

    private void finish() {
        mHandler.removeCallbacks(mTick);
        mEndTime = 0;
        setEnabled(true);
        if (mNormalText != null) {
            setText(mNormalText);
            mNormalText = null;
        }
    }

    /**
     * Stops the ticking; a countdown still running is kept for the next onCreate.
     */
    public void onDestroy() {
        mHandler.removeCallbacks(mTick);
        if (mEndTime > SystemClock.elapsedRealtime()) {
            g_end_times.put(getId(), mEndTime);
        }
    }
}
