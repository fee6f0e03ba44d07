package com.vallavo.p2pclient.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Status layer over cloud playback. States: 0 loading, 1 the ruler is dragged forward, 2 backward,
 * 4 no recording that day, 5 playing (the layer hides), 6 stopped; tapping it when stopped asks the
 * callback to play from the ruler's time. getStatus may be read from any thread.
 */
public class LuPlayBackStatusView extends FrameLayout {

    public interface LuPlayBackStatusViewCallback {
        void reconnectPlayback();
    }

    private ProgressBar mProgressBar;
    private TextView mTextView;
    private LuPlayBackStatusViewCallback mInterface = null;
    private volatile int mStatus = 6;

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
                if (mStatus == 6 && mInterface != null) {
                    mInterface.reconnectPlayback();
                }
            }
        });
        setStatus(6);
    }

    public void setInterface(LuPlayBackStatusViewCallback callback) {
        mInterface = callback;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
        setVisibility(status == 5 ? GONE : VISIBLE);
        mProgressBar.setVisibility(status == 0 ? VISIBLE : GONE);
        switch (status) {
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
                mTextView.setText(R.string.cloud_no_record_data);
                break;
            case 6:
                mTextView.setText(R.string.lu_playback_tap_to_play);
                break;
            default:
                mTextView.setText("");
                break;
        }
    }
}
