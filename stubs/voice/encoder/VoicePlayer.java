/*
 * Stand-in for voice.encoder.VoicePlayer of a sound-wave Wi-Fi set-up SDK that no registry serves.
 * It plays a row of tone indices (from DataEncoder) as sine tones on the frequencies given by
 * setFreqs, one tone of TONE_MS per index, through an AudioTrack on the music stream, on its own
 * thread. play(data, playCount, muteInterval) plays the row playCount times with muteInterval ms of
 * silence between the rounds; the listener hears onPlayStart before the first tone and onPlayEnd
 * when the rounds are over or stop() ended them.
 */
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class VoicePlayer {
    private static final String TAG = "VoicePlayer";
    private static final int SAMPLE_RATE = 44100;
    private static final int TONE_MS = 50;
    private static final int RAMP_MS = 5;

    private int[] mFreqs;
    private VoicePlayerListener mListener;
    private Playback mCurrent;
    private final Map<Integer, short[]> mTones = new HashMap<Integer, short[]>();

    public void setFreqs(int[] freqs) {
        synchronized (mTones) {
            mFreqs = freqs.clone();
            mTones.clear();
        }
    }

    public void setListener(VoicePlayerListener listener) {
        mListener = listener;
    }

    public synchronized void play(int[] data, int playCount, int muteInterval) {
        if (mFreqs == null)
            throw new IllegalStateException("setFreqs first");
        for (int d : data) {
            if (d < 0 || d >= mFreqs.length)
                throw new IllegalArgumentException("tone " + d + " has no frequency");
        }
        stop();
        mCurrent = new Playback(data.clone(), Math.max(1, playCount), Math.max(0, muteInterval));
        Thread t = new Thread(mCurrent, "VoicePlayer");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (mCurrent != null) {
            mCurrent.running = false;
            mCurrent = null;
        }
    }

    private short[] tone(int index) {
        synchronized (mTones) {
            int freq = mFreqs[index];
            short[] pcm = mTones.get(freq);
            if (pcm == null) {
                int n = SAMPLE_RATE * TONE_MS / 1000;
                int ramp = SAMPLE_RATE * RAMP_MS / 1000;
                pcm = new short[n];
                for (int i = 0; i < n; i++) {
                    double gain = Math.min(1.0, Math.min(i, n - 1 - i) / (double) ramp);
                    pcm[i] = (short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * gain * 0.8 * Short.MAX_VALUE);
                }
                mTones.put(freq, pcm);
            }
            return pcm;
        }
    }

    private class Playback implements Runnable {
        final int[] data;
        final int rounds;
        final int muteMs;
        volatile boolean running = true;

        Playback(int[] data, int rounds, int muteMs) {
            this.data = data;
            this.rounds = rounds;
            this.muteMs = muteMs;
        }

        @Override
        public void run() {
            VoicePlayerListener listener = mListener;
            if (listener != null)
                listener.onPlayStart(VoicePlayer.this);
            int minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int bufSize = Math.max(minBuf, SAMPLE_RATE / 5 * 2);
            AudioTrack track = null;
            try {
                track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
                track.play();
                short[] silence = new short[SAMPLE_RATE * muteMs / 1000];
                for (int r = 0; r < rounds && running; r++) {
                    if (r > 0)
                        track.write(silence, 0, silence.length);
                    for (int i = 0; i < data.length && running; i++) {
                        short[] pcm = tone(data[i]);
                        track.write(pcm, 0, pcm.length);
                    }
                }
                if (running)
                    track.stop();
                else
                    track.pause();
                track.flush();
            } catch (RuntimeException e) {
                Log.e(TAG, "play failed: " + e);
            } finally {
                if (track != null)
                    track.release();
            }
            listener = mListener;
            if (listener != null)
                listener.onPlayEnd(VoicePlayer.this);
        }
    }
}
