package com.vallavo.p2pclient.DisplayManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Layer over a LuDisplayView that tells how its device is connected: a spinner while connecting
 * (state 0) and from play until the first picture, the device's offline (6) or wrong-password (9)
 * state, and nothing otherwise. A pane without a device shows a "+" button while
 * g_bEnableAddChannel is set.
 */
public class LuConnectView extends FrameLayout {

    public static boolean g_bEnableAddChannel = true;

    private ProgressBar mProgressBar;
    private TextView mStateTextView;
    private View mAddButton;
    private int mState = 0;
    private boolean mBound = false;
    private boolean mWaiting = false;

    public LuConnectView(Context context) {
        super(context);
        init(context);
    }

    public LuConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lu_connect_view, this, true);
        mProgressBar = (ProgressBar) findViewById(R.id.connect_progress);
        mStateTextView = (TextView) findViewById(R.id.connect_state_tv);
        mAddButton = findViewById(R.id.connect_add_btn);
        updateViews();
    }

    public void setAddClickListener(OnClickListener listener) {
        mAddButton.setOnClickListener(listener);
    }

    public void setBound(boolean bound) {
        mBound = bound;
        updateViews();
    }

    /**
     * Device states: 0 connecting, 2 online, 6 offline, 9 wrong password.
     */
    public void setState(int state) {
        mState = state;
        updateViews();
    }

    /**
     * Set when the pane starts playing, cleared at its first picture or when it stops.
     */
    public void setWaiting(boolean waiting) {
        mWaiting = waiting;
        updateViews();
    }

    private void updateViews() {
        if (!mBound) {
            mProgressBar.setVisibility(GONE);
            mStateTextView.setVisibility(GONE);
            mAddButton.setVisibility(g_bEnableAddChannel ? VISIBLE : GONE);
            return;
        }
        mAddButton.setVisibility(GONE);
        if (mState == 6 || mState == 9) {
            mProgressBar.setVisibility(GONE);
            mStateTextView.setVisibility(VISIBLE);
            mStateTextView.setText(mState == 9 ? R.string.p2p_status_wrongpwd : R.string.remote_video_offline);
        } else if (mState == 0 || mWaiting) {
            mProgressBar.setVisibility(VISIBLE);
            mStateTextView.setVisibility(mState == 0 ? VISIBLE : GONE);
            mStateTextView.setText(R.string.connecting);
        } else {
            mProgressBar.setVisibility(GONE);
            mStateTextView.setVisibility(GONE);
        }
    }
}
