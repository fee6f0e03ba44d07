package com.vallavo.p2pclient.DisplayManager;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.HardwareDecorder;

/**
 * A grid of LuDisplayViews, one per bound device video input. Frames, connection states and
 * play/stop go to the panes of the device id; the sound of the stream is played here. A tap
 * selects a pane when the callback allows it; a double tap on one of several panes shows it alone
 * (exclusive) until the next double tap. Pane callbacks are passed on to the LuDisplayManagerCallback.
 */
public class LuDisplayManager extends LinearLayout implements LuDisplayView.LuDisplayViewCallback {

    public interface LuDisplayManagerCallback extends LuDisplayView.LuDisplayViewCallback {
        void willShowNextDisplayGroup(boolean toNext);

        void willChange2LayoutType(int newType);
    }

    private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;

    public LuDisplayView curDisplayView = null;

    private final List<LuDisplayView> mDisplayViews = new CopyOnWriteArrayList<LuDisplayView>();
    private final List<LinearLayout> mRows = new ArrayList<LinearLayout>();
    private LuDisplayManagerCallback mInterface = null;
    private boolean mExclusive = false;

    private CustomBuffer mAudioBuffer = null;
    private AudioPlayer mAudioPlayer = null;
    private volatile boolean mListening = false;

    public LuDisplayManager(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LuDisplayManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * rows x cols panes; the first one is the current pane.
     */
    public void initialize(Context context, int rows, int cols) {
        deInitialize();
        Activity host = context instanceof Activity ? (Activity) context : null;
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            mRows.add(row);
            for (int c = 0; c < cols; c++) {
                LuDisplayView view = new LuDisplayView(context);
                view.setup(host, this);
                view.bind(null, r * cols + c);
                row.addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                mDisplayViews.add(view);
            }
        }
        curDisplayView = mDisplayViews.isEmpty() ? null : mDisplayViews.get(0);
        mAudioBuffer = new CustomBuffer();
        mAudioPlayer = new AudioPlayer(mAudioBuffer);
    }

    public void deInitialize() {
        openListen(false, 0, 0);
        for (LuDisplayView view : mDisplayViews) {
            view.stop(0);
        }
        mDisplayViews.clear();
        mRows.clear();
        removeAllViews();
        curDisplayView = null;
        mExclusive = false;
    }

    public void setInterface(LuDisplayManagerCallback callback) {
        mInterface = callback;
    }

    /**
     * The first bindings fill the panes in order; panes left over are empty.
     */
    public void bindingDevices(List<LuDisplayBindingInfo> bindings) {
        for (int i = 0; i < mDisplayViews.size(); i++) {
            mDisplayViews.get(i).bind(bindings != null && i < bindings.size() ? bindings.get(i) : null, i);
        }
    }

    public void setSupportPause(boolean supportPause) {
        for (LuDisplayView view : mDisplayViews) {
            view.setSupportPause(supportPause);
        }
    }

    public void playWithIdentify(String did) {
        boolean hw = isHWDecode();
        for (LuDisplayView view : viewsOf(did)) {
            view.play(hw);
        }
    }

    public void stopWithIdentify(String did, int state) {
        for (LuDisplayView view : viewsOf(did)) {
            view.stop(state);
        }
    }

    public void updateConnectState(int state, String did) {
        for (LuDisplayView view : viewsOf(did)) {
            view.setConnectState(state);
        }
    }

    /**
     * The app's decode setting (BridgeService.setDecodeMode); when it is off, SD playback asks the
     * device for decoded frames and the live view's panes decode the encoded ones themselves.
     */
    public boolean isHWDecode() {
        return HardwareDecorder.isHardwareDecode();
    }

    public void setRecordState(boolean isRecording) {
        if (curDisplayView != null) {
            curDisplayView.setRecordState(isRecording);
        }
    }

    /**
     * sampleRate and sndMode as the device reports them (AudioPlayer takes 0 as 8000 Hz).
     */
    public void openListen(boolean isListen, int sampleRate, int sndMode) {
        if (mAudioPlayer == null) {
            return;
        }
        mListening = isListen;
        mAudioBuffer.ClearAll();
        if (isListen) {
            mAudioPlayer.AudioPlayStart(sampleRate, sndMode);
        } else {
            mAudioPlayer.AudioPlayStop();
        }
    }

    /**
     * Goes to the pane of the device showing input videoFlag, or else its first pane. May be called
     * from any thread.
     */
    public void setVideoData(String did, byte[] data, int videoFlag, int eStreamChn, int frameFlag, int len, int width, int height, int type, long timestamp) {
        LuDisplayView target = null;
        for (LuDisplayView view : viewsOf(did)) {
            LuDisplayBindingInfo info = view.getBindingInfo();
            if (info == null) {
                continue;
            }
            if (target == null || info.videoIndex == videoFlag) {
                target = view;
            }
            if (info.videoIndex == videoFlag) {
                break;
            }
        }
        if (target != null) {
            target.setVideoData(did, data, videoFlag, eStreamChn, frameFlag, len, width, height, type, timestamp);
        }
    }

    /**
     * 16-bit PCM, played while listening is open. The whole array is one block: SD playback passes
     * the sample size in bits as size.
     */
    public void setAudioData(byte[] pcm, int size, int param) {
        if (!mListening || pcm == null) {
            return;
        }
        CustomBufferHead head = new CustomBufferHead();
        head.startcode = AUDIO_BUFFER_START_CODE;
        head.length = pcm.length;
        CustomBufferData data = new CustomBufferData();
        data.head = head;
        data.type = param;
        data.data = pcm;
        mAudioBuffer.addData(data);
    }

    private List<LuDisplayView> viewsOf(String did) {
        List<LuDisplayView> list = new ArrayList<LuDisplayView>();
        if (did == null) {
            return list;
        }
        for (LuDisplayView view : mDisplayViews) {
            if (did.equals(view.getDid())) {
                list.add(view);
            }
        }
        return list;
    }

    private void selectDisplayView(LuDisplayView view) {
        curDisplayView = view;
        if (mDisplayViews.size() > 1) {
            for (LuDisplayView v : mDisplayViews) {
                v.setFocus(v == view);
            }
        }
    }

    //------------------ LuDisplayViewCallback ------------------

    @Override
    public void singleTapOnDisplayView(LuDisplayView view) {
        if (enableSelectDisplayView(view) && view != curDisplayView) {
            selectDisplayView(view);
            focusOnDisplayView(view);
        }
        if (mInterface != null) {
            mInterface.singleTapOnDisplayView(view);
        }
    }

    @Override
    public void doubleTapOnDisplayView(LuDisplayView view) {
        if (mDisplayViews.size() > 1) {
            mExclusive = !mExclusive;
            for (LinearLayout row : mRows) {
                boolean hasView = row.indexOfChild(view) >= 0;
                row.setVisibility(!mExclusive || hasView ? View.VISIBLE : View.GONE);
                for (int i = 0; i < row.getChildCount(); i++) {
                    View child = row.getChildAt(i);
                    child.setVisibility(!mExclusive || child == view ? View.VISIBLE : View.GONE);
                }
            }
            selectDisplayView(view);
            didEnterExlusive(mExclusive, view);
        }
        if (mInterface != null) {
            mInterface.doubleTapOnDisplayView(view);
        }
    }

    @Override
    public boolean enableSelectDisplayView(LuDisplayView view) {
        return mInterface != null && mInterface.enableSelectDisplayView(view);
    }

    @Override
    public void focusOnDisplayView(LuDisplayView view) {
        if (mInterface != null) {
            mInterface.focusOnDisplayView(view);
        }
    }

    @Override
    public void didEnterExlusive(boolean isExclusive, LuDisplayView view) {
        if (mInterface != null) {
            mInterface.didEnterExlusive(isExclusive, view);
        }
    }

    @Override
    public void addChannelForDisplayView(LuDisplayView view, int channel) {
        if (mInterface != null) {
            mInterface.addChannelForDisplayView(view, channel);
        }
    }

    @Override
    public void digitZoomValueChanged(float scale) {
        if (mInterface != null) {
            mInterface.digitZoomValueChanged(scale);
        }
    }

    @Override
    public String getPreviewPath() {
        return mInterface == null ? null : mInterface.getPreviewPath();
    }
}
