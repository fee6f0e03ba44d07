package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ixsavo.control.YjLiveStreamVideoView;

/**
 * The live video view of the doorbell, cloud playback, the USB accessory viewer and each pane of
 * LuDisplayView: YjLiveStreamVideoView with the setVideoData form these callers use (device index
 * and camera index after the uuid).
 * When the app's decode setting is software (BridgeService.setDecodeMode(false)), hardware
 * decoding asked for by setDecodeMode(true) is not used: a HardwareDecorder without a Surface
 * decodes the frames through NativeCaller, and the view draws the pictures itself, since a
 * TextureView's texture shows nothing without hardware rendering.
 */
public class LiveStreamVideoView extends YjLiveStreamVideoView implements HardwareDecorder.FrameCallback {

    private final HardwareDecorder mSoftDecorder = new HardwareDecorder();
    private volatile Bitmap mSoftBitmap = null;
    private String mDid = null;
    private boolean mObserveWhenSized = false;
    private final Rect mDrawRect = new Rect();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public LiveStreamVideoView(Context context) {
        super(context);
        init();
    }

    public LiveStreamVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveStreamVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mSoftDecorder.setFrameCallback(this);
        // Decoding starts in software mode (mHWDecode is false) until setDecodeMode says otherwise.
        setWillNotDraw(true);
    }

    @Override
    public void setUUID(String uuid) {
        super.setUUID(uuid);
        mDid = uuid;
    }

    /**
     * A view that draws nothing itself gets dispatchDraw instead of draw, so in software mode the
     * picture is drawn there in place of the texture.
     */
    @Override
    public void setDecodeMode(boolean hwDecode) {
        boolean hw = hwDecode && HardwareDecorder.isHardwareDecode();
        super.setDecodeMode(hw);
        setWillNotDraw(!hw);
    }

    public void setVideoData(String uuid, int index, int camIndex, byte[] videodata, int datatype, int videoDataLen, int nVideoWidth, int nVideoHeight, int frametype) {
        setVideoData(uuid, index, camIndex, videodata, datatype, videoDataLen, nVideoWidth, nVideoHeight, frametype, -1);
    }

    /**
     * index and camIndex name the device's channel and stream; one view shows one of them, so they
     * are not needed to place the frame.
     */
    public void setVideoData(String uuid, int index, int camIndex, byte[] videodata, int datatype, int videoDataLen, int nVideoWidth, int nVideoHeight, int frametype, long timeStamp) {
        if (mHWDecode) {
            setVideoData(uuid, videodata, datatype, videoDataLen, nVideoWidth, nVideoHeight, frametype, timeStamp);
            return;
        }
        if (!isDecoding || mDid == null || uuid == null || !uuid.contentEquals(mDid)) {
            return;
        }
        if (mSoftDecorder.isUninit()) {
            mSoftDecorder.init(null, nVideoWidth, nVideoHeight, frametype);
            mSoftDecorder.start();
        }
        mSoftDecorder.setVideoData(uuid, index, camIndex, videodata, datatype, videoDataLen, nVideoWidth, nVideoHeight, frametype, timeStamp);
    }

    @Override
    public void onFrameDecoded(Bitmap bmp, long timestamp) {
        nVideoWidth = bmp.getWidth();
        nVideoHeight = bmp.getHeight();
        mSoftBitmap = bmp;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Bitmap bmp = mSoftBitmap;
        if (mHWDecode || bmp == null) {
            return;
        }
        mDrawRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bmp, null, mDrawRect, mPaint);
    }

    @Override
    public void stopDecoder() {
        super.stopDecoder();
        mSoftDecorder.stop();
    }

    /**
     * In software mode the last picture shown.
     */
    @Override
    public Bitmap getBitmapFromKeyFrame(boolean v) {
        if (mHWDecode) {
            return super.getBitmapFromKeyFrame(v);
        }
        return mSoftBitmap;
    }

    @Override
    public int startRecord(String str) {
        if (mHWDecode) {
            return super.startRecord(str);
        }
        if (!isDecoding || mSoftDecorder.isUninit()) {
            return -1;
        }
        return mSoftDecorder.startRecord(str);
    }

    @Override
    public int stopRecord() {
        if (mHWDecode) {
            return super.stopRecord();
        }
        if (mSoftDecorder.isUninit()) {
            return -1;
        }
        return mSoftDecorder.stopRecord();
    }

    @Override
    public void setAudioData(String uuid, byte[] audioData, int nTimestamp, int nDataLen) {
        if (mHWDecode) {
            super.setAudioData(uuid, audioData, nTimestamp, nDataLen);
            return;
        }
        if (!isDecoding || mSoftDecorder.isUninit()) {
            return;
        }
        mSoftDecorder.setAudioData(uuid, audioData, nTimestamp, nDataLen);
    }

    /**
     * The base works out its zoom limits at the first global layout, dividing by the height. A
     * view that is still gone then (the doorbell's while it rings) waits until it has a size.
     */
    @Override
    public void setViewTreeObserver() {
        if (getHeight() > 0) {
            super.setViewTreeObserver();
        } else {
            mObserveWhenSized = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mObserveWhenSized && h > 0) {
            mObserveWhenSized = false;
            super.setViewTreeObserver();
        }
    }

    /**
     * The base divides the width by the height; a layout without height has nothing to place.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (bottom <= top) {
            return;
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
