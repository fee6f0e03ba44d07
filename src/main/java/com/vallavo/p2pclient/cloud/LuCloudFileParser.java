/*
 * Splits a cloud recording byte stream into frames and passes video and audio frames to a
 * listener. handleFileData appends each chunk to a 10 MB buffer. If the data starts with a
 * recognised 13-byte stream header, it consumes that header. It then repeatedly reads a 14-byte
 * frame header followed by frameLen payload bytes. A partial frame stays in the buffer for the
 * next call, so chunks must arrive in order. isPlaying must be true before data is fed, and it
 * also controls the frame loop.
 */
package com.vallavo.p2pclient.cloud;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class LuCloudFileParser {

    private static final String TAG = "LuCloudFileParser";

    public boolean isPlaying = false;

    public long basicTime;

    /**
     * Holds received bytes that have not been consumed yet, carried from one call to the next.
     * Inside handleFileData it is flipped to read mode and compacted again before unread data is
     * kept.
     */
    ByteBuffer cacheData = ByteBuffer.allocate(1024 * 1024 * 10);
    JKStream.JKStreamHead_t curStreamHeader = null;

    public interface LuCloudFileParserInterface {
        public void setVideoData(byte[] data, int videoCodecType, int dataLen, int width, int height, int frameType, long utcTime);

        public void setAudioData(byte[] data, int dataLen, int frameType);
    }

    LuCloudFileParserInterface mInterface = null;

    public void setInterface(LuCloudFileParserInterface mInterface) {
        this.mInterface = mInterface;
    }

    /**
     * Uses the first dataLen bytes of videoFileBuffer. The return value is isPlaying, so false
     * tells the caller to stop feeding data.
     */
    public boolean handleFileData(byte[] videoFileBuffer, int dataLen, boolean isFinished) {

        if (!isPlaying) {
            return false;
        }

        if (!isPlaying) {
            cacheData.clear();
            return false;
        }

        // A chunk that begins with a stream header starts a new file, so leftover bytes from the
        // previous file are dropped.
        if (JKStream.checkStreamHeader(videoFileBuffer) != null) {
            cacheData.clear();
        }

        if (dataLen > 0) {
            try {
                cacheData.put(videoFileBuffer, 0, dataLen);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cacheData.flip(); // for read;

        // When a header is found, its 13 bytes are consumed and it is kept in curStreamHeader,
        // whose UTCtime is the base for every later frame timestamp.
        if (cacheData.remaining() > 13) { // 可能有文件头

            JKStream.JKStreamHead_t head = JKStream.checkStreamHeader(cacheData.array());
            if (head != null) {
                this.curStreamHeader = head;
                curStreamHeader.description();
                byte[] headData = new byte[13];
                cacheData.get(headData, 0, 13);

                cacheData = cacheData.compact();
                if (isPlaying) {
                    if (cacheData.remaining() > 14) {
                        cacheData.flip();
                    }
                }
            }
        }

        int totalLen = cacheData.remaining();
        if (totalLen <= 14) {
            cacheData.compact();
        }
        // Each pass needs more than 14 readable bytes, the frame header size. A frame longer than
        // capacity minus 14 can never fit, so the buffer is cleared. A frame longer than the bytes
        // that follow its header waits for more data.
        while (isPlaying && totalLen > 14) {

            JKStream.JKFrameHead_t frameHead = JKStream.checkFrameHeader(cacheData.array());
            if (frameHead == null || frameHead.frameLen > cacheData.capacity() - 14) {
                Log.e(TAG, "Invalid frame header, Finish this file !");
                cacheData.clear();
                break;
            }
            if (frameHead.frameLen > totalLen - 14) {// 不够一个帧的大小
                cacheData.compact();
                break;
            }

            frameHead.description();
            if (frameHead.frameType == 0xff || frameHead.frameLen <= 0 || !isPlaying) {
                Log.e(TAG, "Frame Len is 0, Finish this file !");
                cacheData.clear();
                break;
            }

            byte[] frameHeadData = new byte[14];
            cacheData.get(frameHeadData);

            byte[] frameData = new byte[frameHead.frameLen];
            cacheData.get(frameData);

            // Frame types 0-9, 11-18, 31 and 50-89 go to the video callback, and 20-29 go to
            // audio. Any other type ends the loop and keeps the data.
            if (frameHead.frameType >= 0 && frameHead.frameType < 10 ||
                    frameHead.frameType >= 11 && frameHead.frameType < 19 ||
                    frameHead.frameType >= 50 && frameHead.frameType < 90 ||
                    frameHead.frameType == 31) {// 视频帧
                // UTCtime and basicTime are scaled by 1000 and frame timeStamp is divided by 1000.
                // With UTCtime 1000, timeStamp 2500000 and basicTime 900, the result is 1000000 +
                // 2500 - 900000 = 102500. The codec type 1 and 1920x1080 size are passed as fixed
                // values.
                long utcTime = curStreamHeader.UTCtime * 1000L + frameHead.timeStamp / 1000L - basicTime * 1000L;
                if (mInterface != null) {
                    mInterface.setVideoData(frameData, 1, frameData.length, 1920, 1080, frameHead.frameType, utcTime);
                }
            } else if (frameHead.frameType >= 20 && frameHead.frameType < 30) { // 音频帧
                mInterface.setAudioData(frameData, frameData.length, frameHead.frameType);
            } else {
                Log.e(TAG, "444UNKNOW FRAME TYPE !!!!");
                cacheData.compact();
                break;
            }

            Log.i(TAG, "after cachedData.length " + cacheData.remaining());
            // The remaining length is measured before compaction. The buffer goes back to read
            // mode only when another pass will run.
            totalLen = cacheData.remaining();
            cacheData.compact();
            if (isPlaying && totalLen > 14) {
                cacheData.flip();
            } else {
                Log.i(TAG, "is finished...");
            }
        }

        return isPlaying;
    }
}
