package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Captures the microphone for talking to a device: 8000 Hz mono 16-bit PCM, handed to the
 * AudioRecordResult in blocks of 40 ms (640 bytes) on the recorder's own thread. The caller holds
 * the RECORD_AUDIO permission.
 */
public class CustomAudioRecorder {
    private static final String TAG = "CustomAudioRecorder";
    private static final int SAMPLE_RATE = 8000;
    private static final int BLOCK_SIZE = 640;

    public interface AudioRecordResult {
        void AudioRecordData(byte[] data, int len);
    }

    private final AudioRecordResult mResult;
    private AudioRecord mAudioRecord = null;
    private Thread mRecordThread = null;
    private volatile boolean mRecording = false;

    public CustomAudioRecorder(AudioRecordResult result) {
        mResult = result;
    }

    /**
     * Starting a running recorder does nothing.
     */
    public synchronized void StartRecord() {
        if (mRecording) {
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BLOCK_SIZE * 4));
            mAudioRecord.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "AudioRecord: " + e);
            if (mAudioRecord != null) {
                mAudioRecord.release();
                mAudioRecord = null;
            }
            return;
        }
        mRecording = true;
        final AudioRecord record = mAudioRecord;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRecording) {
                    // A new array for every block, because the receiver may keep it.
                    byte[] block = new byte[BLOCK_SIZE];
                    int len = record.read(block, 0, BLOCK_SIZE);
                    if (len > 0 && mRecording && mResult != null) {
                        mResult.AudioRecordData(block, len);
                    } else if (len < 0) {
                        Log.e(TAG, "read: " + len);
                        break;
                    }
                }
            }
        }, "CustomAudioRecorder");
        mRecordThread.start();
    }

    public synchronized void StopRecord() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (mRecordThread != null) {
            try {
                mRecordThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecordThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
