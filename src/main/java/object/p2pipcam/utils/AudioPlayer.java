package object.p2pipcam.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the 16-bit PCM blocks of a CustomBuffer through an AudioTrack on its own thread, from
 * AudioPlayStart until AudioPlayStop.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    private final CustomBuffer mBuffer;
    private AudioTrack mAudioTrack = null;
    private Thread mPlayThread = null;
    private volatile boolean mPlaying = false;

    public AudioPlayer(CustomBuffer buffer) {
        mBuffer = buffer;
    }

    /**
     * 8000 Hz mono, the rate of the devices' G.711 audio.
     */
    public void AudioPlayStart() {
        AudioPlayStart(8000, 1);
    }

    /**
     * sampleRate in Hz; a device that reports none (0) plays at 8000 Hz. sndMode 2 is stereo, any
     * other value mono. Starting a running player does nothing.
     */
    public synchronized void AudioPlayStart(int sampleRate, int sndMode) {
        if (mPlaying) {
            return;
        }
        if (sampleRate <= 0) {
            sampleRate = 8000;
        }
        int channelConfig = (sndMode == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        try {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 3200) * 2, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        } catch (Exception e) {
            Log.e(TAG, "AudioTrack: " + e);
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
            return;
        }
        mPlaying = true;
        final AudioTrack track = mAudioTrack;
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mPlaying) {
                    CustomBufferData data = mBuffer.RemoveData();
                    if (data == null) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                    int len = Math.min(data.head.length, data.data.length);
                    if (len > 0) {
                        track.write(data.data, 0, len);
                    }
                }
            }
        }, "AudioPlayer");
        mPlayThread.start();
    }

    public synchronized void AudioPlayStop() {
        if (!mPlaying) {
            return;
        }
        mPlaying = false;
        if (mPlayThread != null) {
            mPlayThread.interrupt();
            try {
                mPlayThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mPlayThread = null;
        }
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public boolean isAudioPlaying() {
        return mPlaying;
    }
}
