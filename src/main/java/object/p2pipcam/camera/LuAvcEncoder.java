package object.p2pipcam.camera;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * H.264 encoder of one channel of a local camera. Preview frames (NV21 at the preview size) are
 * queued by putYUVData and encoded on the encoder's own thread at the encoder's size; each encoded
 * frame goes to LuCameraShareManager for the viewers of (mUID, mCh), and to an MP4 file while
 * recording.
 */
public class LuAvcEncoder {
    private static final String TAG = "AvcEncoder";
    private static final String MIME = "video/avc";
    private static final int g_queue_size = 3;
    private static final long g_timeout_us = 10000;

    public String mUID;
    public int mCh;

    private int mWidth, mHeight, mFrameRate, mBitRate;
    private MediaCodec mCodec;
    private Thread mEncoderThread;
    private volatile boolean isRunning = false;
    private final ArrayBlockingQueue<YuvFrame> mYuvQueue = new ArrayBlockingQueue<>(g_queue_size);
    private long mStartTimeUs;
    /** SPS and PPS, sent again in front of every key frame. */
    private byte[] mConfigData;
    private MediaFormat mOutputFormat;

    private final Object mRecordLock = new Object();
    private MediaMuxer mMuxer;
    private int mTrackIndex = -1;
    private boolean isMuxerStarted = false;
    private boolean isWaitKeyFrame = true;
    private long mRecordStartUs = -1;

    private static class YuvFrame {
        byte[] data;
        int width, height;
    }

    /**
     * opt is 0 at every call site: plain NV21 input.
     */
    public LuAvcEncoder(int width, int height, int frameRate, int bitRate, int opt) {
        mWidth = width & ~1;
        mHeight = height & ~1;
        mFrameRate = frameRate;
        mBitRate = bitRate;
    }

    public void StartEncoderThread() {
        if (isRunning)
            return;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mCodec = MediaCodec.createEncoderByType(MIME);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot start encoder " + mWidth + "x" + mHeight + ": " + e);
            if (mCodec != null) {
                mCodec.release();
                mCodec = null;
            }
            return;
        }
        mStartTimeUs = System.nanoTime() / 1000;
        isRunning = true;
        mEncoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeLoop();
            }
        }, "AvcEncoder-" + mUID + "-" + mCh);
        mEncoderThread.start();
    }

    public void StopThread() {
        isRunning = false;
        if (mEncoderThread != null) {
            try {
                mEncoderThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mEncoderThread = null;
        }
        stopRecordVideo();
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop encoder: " + e);
            }
            mCodec.release();
            mCodec = null;
        }
        mYuvQueue.clear();
    }

    /**
     * Queues one NV21 frame of srcWidth x srcHeight; when the encoder is behind, the frame is
     * dropped.
     */
    public void putYUVData(byte[] buffer, int srcWidth, int srcHeight) {
        if (!isRunning || buffer == null || buffer.length < srcWidth * srcHeight * 3 / 2)
            return;
        if (mYuvQueue.remainingCapacity() == 0)
            return;
        YuvFrame frame = new YuvFrame();
        // The camera may reuse its buffer, so it is copied.
        frame.data = buffer.clone();
        frame.width = srcWidth;
        frame.height = srcHeight;
        mYuvQueue.offer(frame);
    }

    public void startRecordVideo(String fileName) {
        synchronized (mRecordLock) {
            if (mMuxer != null)
                return;
            try {
                mMuxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception e) {
                Log.e(TAG, "cannot record to " + fileName + ": " + e);
                mMuxer = null;
                return;
            }
            mTrackIndex = -1;
            isMuxerStarted = false;
            isWaitKeyFrame = true;
            mRecordStartUs = -1;
            if (mOutputFormat != null)
                startMuxer();
        }
    }

    public void stopRecordVideo() {
        synchronized (mRecordLock) {
            if (mMuxer == null)
                return;
            try {
                if (isMuxerStarted)
                    mMuxer.stop();
            } catch (Exception e) {
                Log.e(TAG, "stop record: " + e);
            }
            mMuxer.release();
            mMuxer = null;
            isMuxerStarted = false;
            mTrackIndex = -1;
        }
    }

    private void startMuxer() {
        mTrackIndex = mMuxer.addTrack(mOutputFormat);
        mMuxer.start();
        isMuxerStarted = true;
    }

    private void encodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (isRunning) {
            try {
                YuvFrame frame = mYuvQueue.poll(20, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    int inIndex = mCodec.dequeueInputBuffer(g_timeout_us);
                    if (inIndex >= 0) {
                        fillInput(inIndex, frame);
                        long pts = System.nanoTime() / 1000 - mStartTimeUs;
                        mCodec.queueInputBuffer(inIndex, 0, mWidth * mHeight * 3 / 2, pts, 0);
                    }
                }
                drainOutput(info);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                Log.e(TAG, "encode: " + e);
                break;
            }
        }
    }

    private void fillInput(int index, YuvFrame frame) {
        Image image = mCodec.getInputImage(index);
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            scaleNV21(frame, planes[0].getBuffer(), planes[0].getRowStride(), planes[0].getPixelStride(),
                    planes[1].getBuffer(), planes[2].getBuffer(), planes[1].getRowStride(), planes[1].getPixelStride());
            return;
        }
        // No image access: semi-planar (NV12) layout.
        ByteBuffer buf = mCodec.getInputBuffer(index);
        if (buf == null)
            return;
        buf.clear();
        ByteBuffer uv = buf.duplicate();
        uv.position(mWidth * mHeight);
        ByteBuffer u = uv.slice();
        uv.position(mWidth * mHeight + 1);
        ByteBuffer v = uv.slice();
        scaleNV21(frame, buf, mWidth, 1, u, v, mWidth, 2);
    }

    /**
     * Nearest-neighbour scaling of the NV21 frame to the encoder size, written into Y, U and V
     * planes of the given strides.
     */
    private void scaleNV21(YuvFrame frame, ByteBuffer y, int yRowStride, int yPixelStride,
                           ByteBuffer u, ByteBuffer v, int uvRowStride, int uvPixelStride) {
        byte[] src = frame.data;
        int srcW = frame.width, srcH = frame.height;
        for (int j = 0; j < mHeight; j++) {
            int srcRow = (j * srcH / mHeight) * srcW;
            int dstRow = j * yRowStride;
            for (int i = 0; i < mWidth; i++) {
                y.put(dstRow + i * yPixelStride, src[srcRow + i * srcW / mWidth]);
            }
        }
        int srcUV = srcW * srcH;
        int uvCapacity = Math.min(u.capacity(), v.capacity());
        for (int j = 0; j < mHeight / 2; j++) {
            int sy = (j * 2 * srcH / mHeight) / 2;
            int dstRow = j * uvRowStride;
            for (int i = 0; i < mWidth / 2; i++) {
                int sx = (i * 2 * srcW / mWidth) / 2;
                int s = srcUV + sy * srcW + sx * 2;
                int d = dstRow + i * uvPixelStride;
                if (d >= uvCapacity)
                    return;
                // NV21 holds V before U.
                v.put(d, src[s]);
                u.put(d, src[s + 1]);
            }
        }
    }

    private void drainOutput(MediaCodec.BufferInfo info) {
        while (true) {
            int outIndex = mCodec.dequeueOutputBuffer(info, 0);
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                synchronized (mRecordLock) {
                    mOutputFormat = mCodec.getOutputFormat();
                    if (mMuxer != null && !isMuxerStarted)
                        startMuxer();
                }
            } else if (outIndex >= 0) {
                ByteBuffer out = mCodec.getOutputBuffer(outIndex);
                if (out != null && info.size > 0) {
                    byte[] data = new byte[info.size];
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    out.get(data);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mConfigData = data;
                    } else {
                        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                        writeSample(out, info, keyFrame);
                        byte[] frame = data;
                        if (keyFrame && mConfigData != null) {
                            frame = new byte[mConfigData.length + data.length];
                            System.arraycopy(mConfigData, 0, frame, 0, mConfigData.length);
                            System.arraycopy(data, 0, frame, mConfigData.length, data.length);
                        }
                        LuCameraShareManager.shareInstance().onEncodedVideo(mUID, mCh, frame, keyFrame, mWidth, mHeight);
                    }
                }
                mCodec.releaseOutputBuffer(outIndex, false);
            }
        }
    }

    private void writeSample(ByteBuffer out, MediaCodec.BufferInfo info, boolean keyFrame) {
        synchronized (mRecordLock) {
            if (mMuxer == null || !isMuxerStarted)
                return;
            // The file starts at a key frame, at time 0.
            if (isWaitKeyFrame) {
                if (!keyFrame)
                    return;
                isWaitKeyFrame = false;
                mRecordStartUs = info.presentationTimeUs;
            }
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            sample.set(0, info.size, info.presentationTimeUs - mRecordStartUs, info.flags);
            out.position(info.offset);
            out.limit(info.offset + info.size);
            try {
                mMuxer.writeSampleData(mTrackIndex, out.slice(), sample);
            } catch (Exception e) {
                Log.e(TAG, "write sample: " + e);
            }
        }
    }
}
