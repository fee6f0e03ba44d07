package object.p2pipcam.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import object.p2pipcam.bean.AlarmLogBean;

/**
 * Plays back one doorbell message: its snapshots (doorbellImagePathArr) one after another and its
 * sound clip (doorbellAudioPath, raw G.711 A-law, 8 kHz mono) at the same time. Replay starts both
 * again; closing the dialog stops them.
 */
public class LuDoorbellHistoryDialog extends Dialog {

    private static final int g_sample_rate = 8000;
    private static final int g_default_frame_ms = 1000;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ImageView mImageView;
    private ArrayList<String> mImagePathArr = new ArrayList<>();
    private String mAudioPath;
    private int mShowingIndex = 0;
    private int mFrameMs = g_default_frame_ms;
    private volatile boolean isPlaying = false;
    private Thread mAudioThread = null;

    public LuDoorbellHistoryDialog(Context context, int theme) {
        super(context, theme);
    }

    private Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying || mShowingIndex >= mImagePathArr.size()) {
                return;
            }
            showImage(mImagePathArr.get(mShowingIndex));
            mShowingIndex++;
            if (mShowingIndex < mImagePathArr.size()) {
                mHandler.postDelayed(this, mFrameMs);
            }
        }
    };

    /**
     * Starts the pictures from the first one and the sound from its start.
     */
    public void play() {
        stop();
        isPlaying = true;
        mShowingIndex = 0;

        long audioBytes = 0;
        if (mAudioPath != null && new File(mAudioPath).exists()) {
            audioBytes = new File(mAudioPath).length();
        }
        // Pictures are spread over the length of the sound clip: one A-law byte is one sample.
        mFrameMs = g_default_frame_ms;
        if (audioBytes > 0 && mImagePathArr.size() > 0) {
            mFrameMs = (int) Math.max(100, audioBytes * 1000 / g_sample_rate / mImagePathArr.size());
        }
        mHandler.post(mNextFrame);

        if (audioBytes > 0) {
            final String path = mAudioPath;
            mAudioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    playAlawFile(path);
                }
            });
            mAudioThread.start();
        }
    }

    public void stop() {
        isPlaying = false;
        mHandler.removeCallbacks(mNextFrame);
        if (mAudioThread != null) {
            mAudioThread.interrupt();
            mAudioThread = null;
        }
    }

    private void showImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > 1280) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        if (bmp != null) {
            mImageView.setImageBitmap(bmp);
        }
    }

    /**
     * Decodes the A-law file to 16-bit PCM and streams it to an AudioTrack until the end of the
     * file or until stop().
     */
    private void playAlawFile(String path) {
        int minSize = AudioTrack.getMinBufferSize(g_sample_rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = null;
        InputStream in = null;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, g_sample_rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 3200), AudioTrack.MODE_STREAM);
            track.play();
            in = new FileInputStream(path);
            byte[] alaw = new byte[800];
            short[] pcm = new short[alaw.length];
            int len;
            while (isPlaying && !Thread.currentThread().isInterrupted() && (len = in.read(alaw)) > 0) {
                for (int i = 0; i < len; i++) {
                    pcm[i] = alaw2linear(alaw[i]);
                }
                track.write(pcm, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (track != null) {
                try {
                    track.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                track.release();
            }
        }
    }

    /**
     * G.711 A-law byte to a 16-bit linear sample (ITU-T G.711 segment rule, no lookup table).
     */
    static short alaw2linear(byte alawByte) {
        int a = (alawByte ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t += 0x108;
            if (seg > 1) {
                t <<= seg - 1;
            }
        }
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    public static class Builder {
        private Context m_context;
        private AlarmLogBean mMsg;

        public Builder(Context context, AlarmLogBean msg) {
            this.m_context = context;
            this.mMsg = msg;
        }

        /**
         * The dialog starts playing as soon as it is shown.
         */
        public LuDoorbellHistoryDialog create() {
            final LuDoorbellHistoryDialog dialog = new LuDoorbellHistoryDialog(m_context, R.style.MyDialogStyle);
            View layout = LayoutInflater.from(m_context).inflate(R.layout.lu_doorbell_history_dialog, null);
            dialog.mImageView = (ImageView) layout.findViewById(R.id.lu_doorbell_image);
            if (mMsg.doorbellImagePathArr != null) {
                dialog.mImagePathArr.addAll(mMsg.doorbellImagePathArr);
            }
            dialog.mAudioPath = mMsg.doorbellAudioPath;
            ((TextView) layout.findViewById(R.id.lu_doorbell_time)).setText(mMsg.datetimeStr);

            layout.findViewById(R.id.lu_doorbell_replay_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.play();
                }
            });
            layout.findViewById(R.id.lu_doorbell_close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    dialog.play();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    dialog.stop();
                }
            });
            return dialog;
        }
    }
}
