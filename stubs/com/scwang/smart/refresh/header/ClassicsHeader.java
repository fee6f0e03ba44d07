/*
 * Stand-in for com.scwang.smart.refresh.header.ClassicsHeader of SmartRefreshLayout (the served
 * build needs the old android.support library, which fails beside androidx). A header view with
 * a state text and, optionally, the time of the last refresh.
 */
package com.scwang.smart.refresh.header;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.constant.RefreshState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassicsHeader extends LinearLayout {

    /**
     * Texts for the states; read each time the state changes, so later changes apply to headers
     * already built.
     */
    public static String REFRESH_HEADER_PULLING = "Pull down to refresh";
    public static String REFRESH_HEADER_REFRESHING = "Refreshing...";
    public static String REFRESH_HEADER_RELEASE = "Release to refresh";

    private TextView mTitleText;
    private TextView mLastTimeText;
    private boolean mEnableLastTime = true;
    private int mFinishDuration = 500;

    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight((int) (60 * context.getResources().getDisplayMetrics().density));
        mTitleText = new TextView(context);
        mTitleText.setTextColor(Color.GRAY);
        mTitleText.setTextSize(15);
        mTitleText.setText(REFRESH_HEADER_PULLING);
        addView(mTitleText);
        mLastTimeText = new TextView(context);
        mLastTimeText.setTextColor(Color.GRAY);
        mLastTimeText.setTextSize(12);
        mLastTimeText.setVisibility(View.GONE);
        addView(mLastTimeText);
    }

    /**
     * Whether the time of the last refresh shows under the state text.
     */
    public ClassicsHeader setEnableLastTime(boolean enable) {
        mEnableLastTime = enable;
        mLastTimeText.setVisibility(enable && mLastTimeText.length() > 0 ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * How long, in milliseconds, the header stays after the refresh has finished.
     */
    public ClassicsHeader setFinishDuration(int delay) {
        mFinishDuration = delay;
        return this;
    }

    public int getFinishDuration() {
        return mFinishDuration;
    }

    public void onStateChanged(RefreshState state) {
        switch (state) {
            case ReleaseToRefresh:
                mTitleText.setText(REFRESH_HEADER_RELEASE);
                break;
            case Refreshing:
                mTitleText.setText(REFRESH_HEADER_REFRESHING);
                mLastTimeText.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
                mLastTimeText.setVisibility(mEnableLastTime ? View.VISIBLE : View.GONE);
                break;
            default:
                mTitleText.setText(REFRESH_HEADER_PULLING);
                break;
        }
    }
}
