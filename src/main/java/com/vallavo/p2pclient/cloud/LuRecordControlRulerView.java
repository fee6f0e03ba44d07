package com.vallavo.p2pclient.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A day's recordings on a RuleView that the user drags sideways; the time under the centre line is
 * shown above it. A drag reports beginScroll, the direction whenever it changes (true when later
 * times move under the line) and at the end the second of the day under the line. Setting the
 * recordings places the line too and reports that second as the end of a drag.
 */
public class LuRecordControlRulerView extends RelativeLayout {

    public interface LuRecordControlRulerViewCallback {
        void beginScroll();

        void updateScrollDirection(boolean isRight);

        void didEndScrollWithSecond(int second);
    }

    private static final int LAST_SECOND = 86399;

    public boolean isScrolling = false;

    private RuleView mRuleView;
    private TextView mTimeTextView;
    private LuRecordControlRulerViewCallback mInterface = null;
    private List<LuCloudTimeInfoModel> mRecordInfoArr = new ArrayList<LuCloudTimeInfoModel>();
    private int mCurrentSecond = 0;

    private final int mTouchSlop;
    private float mDownX, mLastX;
    private boolean mDragging = false;
    private int mDirection = 0;

    public LuRecordControlRulerView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    public LuRecordControlRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lu_record_control_ruler_view, this, true);
        mRuleView = (RuleView) findViewById(R.id.ruler_rule_view);
        mTimeTextView = (TextView) findViewById(R.id.ruler_time_tv);
        showSecond(0);
    }

    public void setInterface(LuRecordControlRulerViewCallback callback) {
        mInterface = callback;
    }

    /**
     * currentSecond -1 puts the line at the start of the first recording (or at 00:00:00 without
     * any). With recordings, the second reached is reported through didEndScrollWithSecond.
     */
    public void setRecordInfoArr(List<LuCloudTimeInfoModel> recordInfoArr, int currentSecond) {
        mRecordInfoArr = recordInfoArr != null ? recordInfoArr : new ArrayList<LuCloudTimeInfoModel>();
        mRuleView.setRecordInfoArr(mRecordInfoArr);
        int second = currentSecond;
        if (second < 0) {
            second = mRecordInfoArr.isEmpty() ? 0 : mRecordInfoArr.get(0).startSecond;
        }
        showSecond(second);
        if (!mRecordInfoArr.isEmpty() && mInterface != null) {
            mInterface.didEndScrollWithSecond(mCurrentSecond);
        }
    }

    public void updateCurrentSecond(int second) {
        if (isScrolling) {
            return;
        }
        showSecond(second);
    }

    private void showSecond(int second) {
        mCurrentSecond = Math.max(0, Math.min(LAST_SECOND, second));
        mRuleView.offset = -mCurrentSecond * mRuleView.hSpace / (mRuleView.minutesPerSpace * 60f);
        mRuleView.invalidate();
        mTimeTextView.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", mCurrentSecond / 3600, mCurrentSecond / 60 % 60, mCurrentSecond % 60));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mLastX = mDownX;
                mDragging = false;
                mDirection = 0;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                if (!mDragging) {
                    if (Math.abs(x - mDownX) < mTouchSlop) {
                        return true;
                    }
                    mDragging = true;
                    isScrolling = true;
                    mLastX = x;
                    if (mInterface != null) {
                        mInterface.beginScroll();
                    }
                }
                float dx = x - mLastX;
                mLastX = x;
                if (dx == 0) {
                    return true;
                }
                // Dragging the ruler to the left brings later times under the line.
                int seconds = Math.round(-dx * mRuleView.minutesPerSpace * 60f / mRuleView.hSpace);
                showSecond(mCurrentSecond + seconds);
                int direction = dx < 0 ? 1 : -1;
                if (direction != mDirection) {
                    mDirection = direction;
                    if (mInterface != null) {
                        mInterface.updateScrollDirection(direction > 0);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    isScrolling = false;
                    if (mInterface != null) {
                        mInterface.didEndScrollWithSecond(mCurrentSecond);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
