package com.vallavo.p2pclient.DisplayManager;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Status layer over SD-card playback. Types: 0 loading, 1 the ruler is dragged forward, 2 backward,
 * 4 no recording that day, 5 no SD card, 6 playing (the layer hides). Tapping it in state 4 or 5
 * asks the callback to try again.
 */
public class LuPlayBackStatusView extends FrameLayout {

    public interface LuPlayBackStatusViewCallback {
        void reconnectPlayback();
    }

    private ProgressBar mProgressBar;
    private TextView mTextView;
    private LuPlayBackStatusViewCallback mInterface = null;
    private int mType = 0;
    private volatile int mPostedType = 0;
    private final Runnable mApplyPostedType = new Runnable() {
        @Override
        public void run() {
            setPlayBackStatusType(mPostedType);
        }
    };

    public LuPlayBackStatusView(Context context) {
        super(context);
        init(context);
    }

    public LuPlayBackStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lu_playback_status_view, this, true);
        mProgressBar = (ProgressBar) findViewById(R.id.playback_status_progress);
        mTextView = (TextView) findViewById(R.id.playback_status_tv);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mType == 4 || mType == 5) && mInterface != null) {
                    mInterface.reconnectPlayback();
                }
            }
        });
        setPlayBackStatusType(0);
    }

    public void setInterface(LuPlayBackStatusViewCallback callback) {
        mInterface = callback;
    }

    /**
     * May be called from any thread: SD playback reports "playing" from its frame callbacks. A
     * type set on the UI thread replaces one still on its way from another thread.
     */
    public void setPlayBackStatusType(int type) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mPostedType = type;
            removeCallbacks(mApplyPostedType);
            post(mApplyPostedType);
            return;
        }
        removeCallbacks(mApplyPostedType);
        mType = type;
        setVisibility(type == 6 ? GONE : VISIBLE);
        mProgressBar.setVisibility(type == 0 ? VISIBLE : GONE);
        switch (type) {
            case 0:
                mTextView.setText(R.string.global_refresh_loading);
                break;
            case 1:
                mTextView.setText(R.string.lu_playback_forward);
                break;
            case 2:
                mTextView.setText(R.string.lu_playback_backward);
                break;
            case 4:
                mTextView.setText(R.string.lu_playback_no_record);
                break;
            case 5:
                mTextView.setText(R.string.lu_playback_no_sdcard);
                break;
            default:
                mTextView.setText("");
                break;
        }
    }
}
