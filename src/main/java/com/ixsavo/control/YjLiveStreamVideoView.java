/*
 * Shows a live video stream on a TextureView. Frames whose uuid matches setUUID's value are
 * accepted only after play() or startDecode() has set isDecoding; they either go to a hardware
 * decoder that renders into this view's Surface, or are queued in mVideoBufList for a background
 * display thread. That thread decodes or copies each queued frame into the shared bmp field. For
 * raw RGB565 frames it posts to mDrawerHandler and blocks until the handler has given bmp to
 * mVideoViewSoft. Key frames are remembered so getBitmapFromKeyFrame can rebuild a still image
 * with the native H.264/H.265 decoders. The Surface is created in onSurfaceTextureAvailable and
 * released in onSurfaceTextureDestroyed, which also stops decoding.
 */
package com.ixsavo.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import fenzhi.nativecaller.NativeCaller;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import object.p2pipcam.utils.DragImageView;
import object.p2pipcam.utils.HardwareDecorder;

public class YjLiveStreamVideoView extends YjDragTextureView implements TextureView.SurfaceTextureListener {

    Context mContext;
    private Surface mSurface;

    private final String TAG = "LiveStreamVideoView";

    public boolean                 mHWDecode  = false;
    public int                     mIndex, mViIndex = 0;
    public boolean					isDecoding = false;
    private DisplayThread mDisplayThread = null;
    private int mOriginWidth = -1;
    private int mOriginHeith = -1;
    private ArrayList<VideoBuf> mVideoBufList = new ArrayList<VideoBuf>();
    private HardwareDecorder mHardwareDecorder = new HardwareDecorder();
    private Bitmap bitmap = null;
    public  int    nVideoWidth = 0, nVideoHeight = 0;
    private Bitmap                bmp        = null;
    private boolean               displayFinished    = false;  //record whether the surfaceView render has finished rendering.
    /**
     * The handler runs on the looper of the thread that built the view; inside it, this is the
     * Handler itself, the same monitor the display thread waits on.
     */
    private Handler               mDrawerHandler     = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (bmp != null) {
                mVideoViewSoft.setImage(bmp);
            }
            // The flag is set under the monitor, so a waiter that checks it under the same lock
            // cannot miss a notify that arrives before it starts waiting.
            synchronized (this) {
                this.notify();
                displayFinished = true;
            }
        }
    };

    /**
     * Last width seen on the software path; when it changes, bmp is dropped so the next frame
     * allocates a bitmap of the new size.
     */
    int nVideoWidthSaved = 0;
    private byte[] mKeyVideoFrame = null;
    private int    mFrameType;
    Semaphore mAvailable = new Semaphore(0,true);
    public DragImageView mVideoViewSoft;
    Bitmap mSnapshot      = null;
    boolean mGetSnapshot   = false;
    public YjLiveStreamVideoView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Drops all queued frames; a running display thread keeps polling and sleeps while the list is
     * empty.
     */
    public void cleanBuff(){
        synchronized (mVideoBufList) {
            if(mVideoBufList.size() > 0){
                mVideoBufList.clear();
            }
        }
    }

    public YjLiveStreamVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public YjLiveStreamVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;
        setSurfaceTextureListener(this);
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public void setDecodeMode(boolean hwDecode)
    {
        mHWDecode = hwDecode;
    }

    /**
     * Records the channel index and enables frame intake. No thread is started here; the display
     * thread starts when the first software frame is queued.
     */
    public void play(int viIndex, boolean isSub) {
        mViIndex = viIndex;
        Log.d(TAG, "-----------mViIndex:" + mViIndex);
        startDecode();
    }

    /**
     * Only clears isDecoding, so new frames and audio are dropped while the display thread and
     * hardware decoder keep running.
     */
    public void pause(boolean resume) {
        Log.e(TAG, "pause -----------");
        isDecoding = false;
    }
    public void stop() {
        stopDecoder();
    }

    /**
     * The display thread reads mIsRuning only at the top of its loop, so a frame already being
     * shown finishes first.
     */
    public void stopDecoder()
    {
        Log.e(TAG, "stopDecoder isDecoding:" + isDecoding);
        isDecoding = false;
        Log.d(TAG, "stopDecoder");
        if(mDisplayThread != null){
            mDisplayThread.mIsRuning = false;
        }
        mHardwareDecorder.stop();
    }

    public void startDecode()
    {
        isDecoding = true;
    }

    public void reinitSurface() {
        mSurface = new Surface(getSurfaceTexture());
    }

    /**
     * Frame types 0x52, 0x37 and 0x45 count as key frames outright. Otherwise byte 2 equal to 1 is
     * taken as the end of a three-byte start code and byte 3's low four bits are tested for 7,
     * then the same test is shifted one byte. For example, 00 00 01 67 gives 0x67 & 0x0F = 7, so
     * the result is true. Up to index 4 may be read, so shorter arrays can throw.
     */
    public static boolean isKeyFrame(int mFrametype, byte[] encoded)
    {
        boolean outPut = false;
        if (mFrametype == 0x52 ||  mFrametype == 0x37 || mFrametype == 0x45) {
            return true;
        }else if(encoded[2] == 1 && (encoded[3] & 0x0F) == 7){
            return true;
        }else if(encoded[3] == 1 && (encoded[4] & 0x0F) == 7){
            return true;
        }else{
            return outPut;
        }
    }

    public void SetVideoSize(int w, int h) {
        nVideoWidth = w;
        nVideoHeight = h;
    }

    /**
     * Returns -1 when not decoding, in software mode, or before the first hardware frame has
     * initialised the decoder; otherwise it returns the decoder's own result.
     */
    public int startRecord(String str) {
        if (!isDecoding)
            return -1;
        if (mHWDecode && !mHardwareDecorder.isUninit()) {
            return mHardwareDecorder.startRecord(str);
        }
        return -1;
    }

    public int stopRecord() {
        if (!isDecoding)
            return -1;
        if (mHWDecode && !mHardwareDecorder.isUninit()) {
            return mHardwareDecorder.stopRecord();
        }
        return -1;
    }

    /**
     * Audio is passed on only while a hardware decoder is running; in software mode it is dropped.
     */
    public void setAudioData(String uuid, byte[] audioData, int nTimestamp, int nDataLen) {
        if (!isDecoding)
            return;
        if (mHWDecode && !mHardwareDecorder.isUninit()) {
            mHardwareDecorder.setAudioData(uuid, audioData, nTimestamp, nDataLen);
        }
    }
    /**
     * Adds a frame for display. With hardware decoding and dataType 1 the frame
     * goes to the hardware decoder; otherwise it is queued for the display
     * thread (0: encoded image data, 1: RGB565 pixel data).
     */
    public void setVideoData(String uuid, byte[] videodata, int datatype, int videoDataLen, int nVideoWidth, int nVideoHeight, int frametype) {

        // Forwards to the full overload with a timestamp of -1.
        setVideoData(uuid,videodata,datatype,videoDataLen,nVideoWidth,nVideoHeight,frametype,-1);
    }
    public void setVideoData(String uuid, byte[] videodata, int datatype, int videoDataLen, int nVideoWidth, int nVideoHeight, int frametype,long timeStamp) {
        if (!isDecoding)
            return;
        // Frames for any other uuid are ignored, so one view shows only one device's stream.
        if (mUUID != null && uuid.contentEquals(mUUID)) {
            if(isKeyFrame(frametype,videodata)){
                Log.e("LiveStreamVideoView", "isKeyFrame");
                // Keeps the caller's array reference as the latest key frame for snapshots; no
                // copy is made here.
                mKeyVideoFrame = videodata;
                mFrameType = frametype;
            }
            if (mHWDecode && datatype == 1) {
                // The decoder is created lazily from the first hardware frame's size and type, and
                // only once a Surface exists; frames that arrive earlier are dropped.
                if (mHardwareDecorder.isUninit()) {
                    if(mSurface != null) {
                        mHardwareDecorder.init(mSurface, nVideoWidth, nVideoHeight, frametype);
                        mHardwareDecorder.start();
                    }
                }
                if(mSurface != null) {
                    mHardwareDecorder.setVideoData(uuid,0,0,videodata, datatype, videoDataLen, nVideoWidth, nVideoHeight, frametype,timeStamp);
                }

            } else {
                if (nVideoWidthSaved != nVideoWidth) {
                    nVideoWidthSaved = nVideoWidth;
                    bmp = null;
                }

                VideoBuf videoBuf = new VideoBuf();
                videoBuf.isAudioData = false;
                videoBuf.videoDataLen = videoDataLen;
                videoBuf.nVideoWidth = nVideoWidth;
                videoBuf.nVideoHeight = nVideoHeight;
                videoBuf.videodata = videodata;
                videoBuf.dataType = datatype;
                videoBuf.timestamp = timeStamp;

                synchronized (mVideoBufList) {
                    mVideoBufList.add(videoBuf);
                }

                // A new display thread is started when none exists or the previous one has
                // stopped, for example after stopDecoder or a display error.
                if (mDisplayThread == null || mDisplayThread.mIsRuning == false) {
                    mDisplayThread = new DisplayThread();
                    new Thread(mDisplayThread).start();
                }
            }
        }
    }
    private String mUUID;

    /**
     * One queued frame, holding its bytes, dimensions and dataType.
     */
    class VideoBuf {
        public long timestamp;
        public boolean isAudioData = false;
        public int videoDataLen;
        public int nVideoWidth;
        public int nVideoHeight;
        public byte[] videodata;
        public int dataType;

    }

    /**
     * With v true in hardware mode, the stored key frame is decoded natively (H.265 when the type
     * is at least 0x32, otherwise H.264), and the decoder reports the width and height in out. The
     * YUV data is then converted to RGB565 at 2 bytes per pixel, so 1280x720 needs 1,843,200
     * bytes. The result replaces bmp. Null is returned only when the decoder reports a zero size.
     * With v false in hardware mode, the TextureView's own image is used once a frame has reached
     * the texture; every other case returns bmp.
     */
    public Bitmap getBitmapFromKeyFrame(boolean v) {
        if(v) {
            Log.e(TAG,"----------------------getBitmapFromKeyFrame-----------------------"+nVideoWidth+"x"+nVideoHeight);
            if (mHWDecode && mKeyVideoFrame != null) {
                int[] out = new int[2];
                byte[] decodedIData = new byte[8000000];
                Log.d(TAG, "FrameType:" + mFrameType + " len:" + mKeyVideoFrame.length);
                int width = 0, height = 0;
                if (mFrameType >= 0x32) { /***265**/
                    NativeCaller.DecodeH265Frame(mKeyVideoFrame, 1, decodedIData, mKeyVideoFrame.length, out);
                } else {
                    NativeCaller.DecodeH264Frame(mKeyVideoFrame, 1, decodedIData, mKeyVideoFrame.length, out);
                }
                width = out[0];
                height = out[1];
                if (width != 0 && height != 0) {
                    byte[] bmpaddr = new byte[width * height * 2];
                    NativeCaller.YUV4202RGB565(decodedIData, bmpaddr, width, height);
                    ByteBuffer buffer = ByteBuffer.wrap(bmpaddr);
                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    bmp.copyPixelsFromBuffer(buffer);
                    return bmp;
                }
            } else {
                return bmp;
            }
        }else{
            if(mHWDecode && isSurfaceUpdate){
                return getBitmap();
            }else{
                return bmp;
            }
        }
        return null;
    }

    /**
     * Returns the latest key frame only in hardware mode; software mode always gets null.
     */
    public byte[] getH264KeyFrame() {
        if (mHWDecode && mKeyVideoFrame != null) {
            return mKeyVideoFrame;
        }
        return null;
    }

    public void setBitmap(Bitmap bitmap) {
        bmp = bitmap;
    }

    /**
     * Scales the whole bitmap to fill the view, with anti-aliasing and dithering. When no canvas
     * can be locked, the bitmap is only stored in bmp.
     */
    public void drawBitmap(Bitmap bitmap) {
        Canvas canvas = lockCanvas(new Rect(0, 0, getWidth(), getHeight()));
        if (canvas == null) {
            bmp = bitmap;
            unlockCanvasAndPost(canvas);
            return;
        }
        Rect rect1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect rect = new Rect(0, 0, getWidth() ,getHeight());
        canvas.drawBitmap(bitmap, rect1, rect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
        unlockCanvasAndPost(canvas);
    }
    /**
     * just play the video buf in the thread
     */
    class DisplayThread implements Runnable {
        /**
         * Volatile so that a stop request from another thread is seen by the loop.
         */
        public volatile boolean mIsRuning = true;
        public void run() {
            while (mIsRuning) {
                VideoBuf videoBuf = null;
                // The head frame is only peeked here; it is removed after it has been shown, so it
                // stays queued while being drawn.
                synchronized (mVideoBufList) {
                    if (mVideoBufList.size() > 0)
                        videoBuf = mVideoBufList.get(0);
                }
                if (videoBuf != null) {
                    // Raw frames with no data or a non-positive size are discarded without being
                    // shown.
                    if (videoBuf.dataType == 1 && (videoBuf == null || videoBuf.videodata == null || videoBuf.nVideoWidth <= 0 || videoBuf.nVideoHeight <= 0)) {
                        synchronized (mVideoBufList) {
                            mVideoBufList.remove(videoBuf);
                        }
                        continue;
                    }
                    switch (videoBuf.dataType)
                    {
                        case 0:
                            //encoded image data, decoded by BitmapFactory
                            Bitmap decoded = BitmapFactory.decodeByteArray(videoBuf.videodata, 0, videoBuf.videoDataLen);
                            // decodeByteArray returns null for undecodable bytes, and bmp then
                            // becomes null as well. Hardware mode draws straight onto the texture;
                            // software mode hands the image to mVideoViewSoft.
                            bmp = decoded;
                            if(mHWDecode) {
                                if (decoded != null)
                                    drawBitmap(decoded);
                            }else{
                                mVideoViewSoft.setImage(bmp);
                            }
                            break;
                        case 1:
                            // In hardware mode a raw frame clears the queue and ends this thread;
                            // the next queued software frame starts a new one.
                            if (mHWDecode) {
                                synchronized (mVideoBufList) {
                                    mVideoBufList.clear();
                                }
                                return;
                            } else {
                                //RGB565 pixel data; the bitmap is reused while the frame size stays the same
                                ByteBuffer buffer = ByteBuffer.wrap(videoBuf.videodata);
                                try {
                                    Bitmap frameBmp = bmp;
                                    // The bitmap is reused when the sizes match. For example,
                                    // 640x480 data into a 640x480 bmp is reused, while a 1280x720
                                    // frame allocates a new one. copyPixelsFromBuffer throws if
                                    // the data holds fewer than width*height*2 bytes, which the
                                    // catch below handles.
                                    if (frameBmp == null || frameBmp.getWidth() != videoBuf.nVideoWidth || frameBmp.getHeight() != videoBuf.nVideoHeight) {
                                        frameBmp = Bitmap.createBitmap(videoBuf.nVideoWidth, videoBuf.nVideoHeight, Bitmap.Config.RGB_565);
                                        bmp = frameBmp;
                                    }
                                    frameBmp.copyPixelsFromBuffer(buffer);
                                    buffer.clear();
                                    // Drops the reference to the frame bytes, which have already
                                    // been copied into the bitmap.
                                    videoBuf.videodata = null;
                                    //send out this buf for displaying.
                                    displayFinished = false;
                                    mDrawerHandler.sendEmptyMessage(0);
                                    //wait for displaying
                                    synchronized (mDrawerHandler) {
                                        try {
                                            if(displayFinished == false)
                                                mDrawerHandler.wait();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    synchronized (mVideoBufList) {
                                        mVideoBufList.remove(videoBuf);
                                    }
                                    mIsRuning = false;
                                    return;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    synchronized (mVideoBufList) {
                        mVideoBufList.remove(videoBuf);
                    }
                } else {
                    // Polls every 10 ms while the queue is empty.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.e(TAG, "onSurfaceTextureAvailable");
        // The hardware decoder renders into this Surface, and its initialisation in setVideoData
        // waits until it exists.
        mSurface = new Surface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.e(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.e(TAG, "onSurfaceTextureDestroyed");
        // Decoding is stopped before the Surface it renders into is released.
        stopDecoder();
        mSurface.release();
        mSurface = null;
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }
    private boolean   isSurfaceUpdate = false;
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Set once the first frame reaches the texture and never cleared here; it allows snapshots
        // to be read back from the view.
        isSurfaceUpdate = true;
    }
}
