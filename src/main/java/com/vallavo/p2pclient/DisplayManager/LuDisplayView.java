package com.vallavo.p2pclient.DisplayManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vallavo.p2pclient.R;

import java.io.File;

import object.p2pipcam.utils.LiveStreamVideoView;

/**
 * One video pane: the picture of the bound device's video input (a LiveStreamVideoView), the
 * device's preview image until the first picture, the connection layer, a recording mark and,
 * when pausing is supported, a paused mark. Taps and double taps, zoom and the "+" of an empty
 * pane go to the LuDisplayViewCallback.
 */
public class LuDisplayView extends FrameLayout {

    public interface LuDisplayViewCallback {
        void singleTapOnDisplayView(LuDisplayView curDisplayView);

        void doubleTapOnDisplayView(LuDisplayView curDisplayView);

        boolean enableSelectDisplayView(LuDisplayView curDisplayView);

        void focusOnDisplayView(LuDisplayView curView);

        void didEnterExlusive(boolean isExclusive, LuDisplayView curDisplayView);

        void addChannelForDisplayView(LuDisplayView curDisplayView, int channel);

        void digitZoomValueChanged(float scale);

        /**
         * Picture shown before the first frame; null for the device's saved preview.
         */
        String getPreviewPath();
    }

    private LiveStreamVideoView mVideoView;
    private ImageView mPreviewView;
    private LuConnectView mConnectView;
    private View mRecordMark;
    private View mPauseMark;
    private View mFocusBorder;

    private LuDisplayViewCallback mInterface = null;
    private LuDisplayBindingInfo mBindingInfo = null;
    private int mChannel = 0;
    private boolean mSupportPause = false;
    private boolean mPaused = false;
    private volatile boolean mPlaying = false;
    private volatile boolean mGotFrame = false;
    private boolean mShownPicture = false;
    private float mZoomScale = 1f;
    private Runnable mPendingSingleTap = null;

    public LuDisplayView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lu_display_view, this, true);
        mVideoView = (LiveStreamVideoView) findViewById(R.id.display_video_view);
        mPreviewView = (ImageView) findViewById(R.id.display_preview_iv);
        mConnectView = (LuConnectView) findViewById(R.id.display_connect_view);
        mRecordMark = findViewById(R.id.display_record_mark);
        mPauseMark = findViewById(R.id.display_pause_iv);
        mFocusBorder = findViewById(R.id.display_focus_border);

        // The video view takes every touch for its zoom and reports a tap as a click.
        mVideoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
        mVideoView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (getWidth() <= 0 || right - left <= 0) {
                    return;
                }
                float scale = (float) (right - left) / getWidth();
                if (Math.abs(scale - mZoomScale) > 0.01f) {
                    mZoomScale = scale;
                    if (mInterface != null) {
                        mInterface.digitZoomValueChanged(scale);
                    }
                }
            }
        });
        mConnectView.setAddClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.addChannelForDisplayView(LuDisplayView.this, mChannel);
                }
            }
        });
    }

    /**
     * host is needed by the video view's zoom animation.
     */
    public void setup(Activity host, LuDisplayViewCallback callback) {
        mInterface = callback;
        if (host != null) {
            mVideoView.setActivity(host);
        }
        mVideoView.setViewTreeObserver();
    }

    /**
     * channel is the pane's place in its group, passed with addChannelForDisplayView.
     */
    public void bind(LuDisplayBindingInfo info, int channel) {
        if (mPlaying) {
            stop(info == null ? 0 : info.camModel.getStatus());
        }
        mBindingInfo = info;
        mChannel = channel;
        mShownPicture = false;
        mConnectView.setBound(info != null);
        if (info != null) {
            mVideoView.setUUID(info.camModel.getDid());
            mVideoView.mViIndex = info.videoIndex;
            mConnectView.setState(info.camModel.getStatus());
        } else {
            mVideoView.setUUID(null);
        }
        showPreview();
    }

    public LuDisplayBindingInfo getBindingInfo() {
        return mBindingInfo;
    }

    public String getDid() {
        return mBindingInfo == null ? null : mBindingInfo.camModel.getDid();
    }

    public void play(boolean hwDecode) {
        if (mBindingInfo == null) {
            return;
        }
        mVideoView.setDecodeMode(hwDecode);
        if (!mShownPicture) {
            showPreview();
        }
        mGotFrame = false;
        mPlaying = true;
        mPaused = false;
        mPauseMark.setVisibility(GONE);
        mConnectView.setWaiting(true);
        mVideoView.play(mBindingInfo.videoIndex, false);
    }

    public void stop(int state) {
        mPlaying = false;
        mVideoView.stop();
        mConnectView.setWaiting(false);
        mConnectView.setState(state);
        mPauseMark.setVisibility(GONE);
    }

    public void setConnectState(int state) {
        mConnectView.setState(state);
    }

    /**
     * May be called from any thread. The first picture after play hides the preview and the
     * connection spinner.
     */
    public void setVideoData(String did, byte[] data, int videoFlag, int eStreamChn, int frameFlag, int len, int width, int height, int type, long timestamp) {
        if (!mPlaying || mPaused) {
            return;
        }
        mVideoView.setVideoData(did, videoFlag, eStreamChn, data, frameFlag, len, width, height, type, timestamp);
        if (!mGotFrame) {
            mGotFrame = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mPlaying) {
                        mShownPicture = true;
                        mPreviewView.setVisibility(GONE);
                        mConnectView.setWaiting(false);
                    }
                }
            });
        }
    }

    public void setRecordState(boolean isRecording) {
        mRecordMark.setVisibility(isRecording ? VISIBLE : GONE);
    }

    public void setSupportPause(boolean supportPause) {
        mSupportPause = supportPause;
        if (!supportPause && mPaused) {
            setPaused(false);
        }
    }

    public void setFocus(boolean focus) {
        mFocusBorder.setVisibility(focus ? VISIBLE : GONE);
    }

    /**
     * The picture now shown, or null before the first one.
     */
    public Bitmap captureVideoBitmap() {
        if (!mGotFrame) {
            return null;
        }
        return mVideoView.getBitmapFromKeyFrame(false);
    }

    private void setPaused(boolean paused) {
        mPaused = paused;
        mPauseMark.setVisibility(paused ? VISIBLE : GONE);
        if (paused) {
            mVideoView.pause(false);
        } else if (mPlaying) {
            mVideoView.startDecode();
        }
    }

    /**
     * A second tap within the double-tap time makes a double tap; otherwise the single tap is
     * reported when that time is over.
     */
    private void onTap() {
        if (mPendingSingleTap != null) {
            removeCallbacks(mPendingSingleTap);
            mPendingSingleTap = null;
            if (mInterface != null) {
                mInterface.doubleTapOnDisplayView(this);
            }
            return;
        }
        mPendingSingleTap = new Runnable() {
            @Override
            public void run() {
                mPendingSingleTap = null;
                if (mSupportPause && mPlaying) {
                    setPaused(!mPaused);
                }
                if (mInterface != null) {
                    mInterface.singleTapOnDisplayView(LuDisplayView.this);
                }
            }
        };
        postDelayed(mPendingSingleTap, ViewConfiguration.getDoubleTapTimeout());
    }

    private void showPreview() {
        Bitmap preview = null;
        if (mBindingInfo != null) {
            String path = mInterface == null ? null : mInterface.getPreviewPath();
            if (path == null) {
                path = mBindingInfo.camModel.previewPath(getContext(), mBindingInfo.videoIndex);
            }
            if (path != null && new File(path).exists()) {
                preview = BitmapFactory.decodeFile(path);
            }
        }
        mPreviewView.setImageBitmap(preview);
        mPreviewView.setVisibility(preview != null ? VISIBLE : GONE);
    }
}
