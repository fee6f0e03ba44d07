/*
 * Part of the stand-in for the device SDK fenzhi.nativecaller.NativeCaller (see NativeCaller.java):
 * the media of one simulated device. Video is not H.264/H.265 but the stand-in's own frame format,
 * which only NativeCaller.DecodeH264Frame / DecodeH265Frame read:
 *
 *   00 00 00 01 67|40   start code and a parameter-set byte (0x67 H.264, 0x40 H.265), so the app
 *                       sees every frame as a key frame
 *   "SIMF" venc(1) width(2) height(2) scale(1) marker(1) time-ms(8) channel(1) didLen(1) did
 *   a small I420 picture of (width/scale) x (height/scale), decoded by scaling it up to width x height
 *
 * The picture shows the device's colour (from its DID), a bar that crosses once a minute, the
 * device time as HH:MM:SS, the channel number and a corner mark (green live, blue playback, white
 * snapshot, red alarm). Files on the SD card and local recordings are such frames one after the
 * other. Sound is 16-bit mono PCM: a tone of the device's own pitch, with what the app's talk
 * sent in mixed in, as the device's microphone hears its speaker.
 */
package fenzhi.nativecaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SimMedia {
    static final int VENC_H264 = 0, VENC_H265 = 2;
    static final int MARK_LIVE = 0, MARK_PLAYBACK = 1, MARK_SNAPSHOT = 2, MARK_ALARM = 3;
    /** Live frame types: H.264 key frames carry the SPS-like byte, H.265 ones the type 0x37. */
    static final int FRAME_H264 = 35, FRAME_H265 = 0x37;
    /** A recording on the card keeps one picture every 5 s. */
    static final long FILE_STEP_MS = 5000;
    static final int PLAYBACK_CHANNEL = 100;
    private static final int HEADER = 26;

    private static final int[] FONT = {     // 3x5 digits 0-9 and ':', rows top to bottom
            0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF, 0x0410};
    private static final int[] MARK_RGB = {0x20E040, 0x3070FF, 0xFFFFFF, 0xFF2020};

    final SimDevice dev;
    volatile boolean soft;
    private final Map<Integer, Worker> video = new HashMap<>();
    private Worker audio, playback;
    private final Map<String, Worker> downloads = new HashMap<>();
    private final Map<Integer, OutputStream> recorders = new HashMap<>();
    private final ArrayDeque<Short> speaker = new ArrayDeque<>();
    private boolean talking;

    SimMedia(SimDevice dev) {
        this.dev = dev;
    }

    // ---------------------------------------------------------------- frame format

    static int scale(int w) {
        return w >= 1280 ? 8 : w >= 640 ? 4 : 2;
    }

    private static int pictureSize(int sw, int sh) {
        return sw * sh + 2 * ((sw + 1) / 2) * ((sh + 1) / 2);
    }

    static int frameLength(String did, int w, int h) {
        int s = scale(w);
        return HEADER + did.length() + pictureSize((w + s - 1) / s, (h + s - 1) / s);
    }

    static long frames(long start, long end) {
        return Math.max(1, (end - start + FILE_STEP_MS - 1) / FILE_STEP_MS);
    }

    static byte[] encode(String did, int venc, int w, int h, long t, int marker, int channel, int[] cursor) {
        w = Math.max(2, w & ~1);
        h = Math.max(2, h & ~1);
        int s = scale(w), sw = (w + s - 1) / s, sh = (h + s - 1) / s;
        byte[] f = new byte[frameLength(did, w, h)];
        f[3] = 1;
        f[4] = (byte) (venc == VENC_H265 ? 0x40 : 0x67);
        f[5] = 'S';
        f[6] = 'I';
        f[7] = 'M';
        f[8] = 'F';
        f[9] = (byte) venc;
        f[10] = (byte) (w >> 8);
        f[11] = (byte) w;
        f[12] = (byte) (h >> 8);
        f[13] = (byte) h;
        f[14] = (byte) s;
        f[15] = (byte) marker;
        for (int i = 0; i < 8; i++)
            f[16 + i] = (byte) (t >> (56 - 8 * i));
        f[24] = (byte) channel;
        f[25] = (byte) did.length();
        for (int i = 0; i < did.length(); i++)
            f[HEADER + i] = (byte) did.charAt(i);
        int[] rgb = picture(did, sw, sh, t, marker, channel, cursor == null ? null : new int[]{cursor[0] * sw / w, cursor[1] * sh / h});
        toI420(rgb, sw, sh, f, HEADER + did.length());
        return f;
    }

    /** Decodes one frame into I420 of its full size; wh gets width and height. -1 when it is not such a frame. */
    static int decode(byte[] in, int len, byte[] yuv, int[] wh, int venc) {
        if (wh != null && wh.length >= 2)
            wh[0] = wh[1] = 0;
        if (in == null || yuv == null || wh == null || wh.length < 2 || len < HEADER || len > in.length)
            return -1;
        if (in[0] != 0 || in[1] != 0 || in[2] != 0 || in[3] != 1 || in[5] != 'S' || in[6] != 'I' || in[7] != 'M' || in[8] != 'F' || in[9] != venc)
            return -1;
        int w = ((in[10] & 255) << 8) | (in[11] & 255), h = ((in[12] & 255) << 8) | (in[13] & 255), s = in[14] & 255;
        if (w <= 0 || h <= 0 || s <= 0)
            return -1;
        int sw = (w + s - 1) / s, sh = (h + s - 1) / s, off = HEADER + (in[25] & 255);
        int cw = (w + 1) / 2, ch = (h + 1) / 2, scw = (sw + 1) / 2, sch = (sh + 1) / 2;
        if (len < off + pictureSize(sw, sh) || yuv.length < w * h + 2 * cw * ch)
            return -1;
        for (int y = 0; y < h; y++) {
            int row = off + Math.min(sh - 1, y / s) * sw;
            for (int x = 0; x < w; x++)
                yuv[y * w + x] = in[row + Math.min(sw - 1, x / s)];
        }
        int su = off + sw * sh, sv = su + scw * sch, du = w * h, dv = du + cw * ch;
        for (int y = 0; y < ch; y++) {
            int sy = Math.min(sch - 1, y * sch / ch);
            for (int x = 0; x < cw; x++) {
                int sx = Math.min(scw - 1, x * scw / cw);
                yuv[du + y * cw + x] = in[su + sy * scw + sx];
                yuv[dv + y * cw + x] = in[sv + sy * scw + sx];
            }
        }
        wh[0] = w;
        wh[1] = h;
        return w * h + 2 * cw * ch;
    }

    /** I420 to RGB565, little-endian as Bitmap.copyPixelsFromBuffer reads it. */
    static int yuvToRgb565(byte[] yuv, byte[] rgb, int w, int h) {
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        if (yuv == null || rgb == null || w <= 0 || h <= 0 || yuv.length < w * h + 2 * cw * ch || rgb.length < w * h * 2)
            return -1;
        int du = w * h, dv = du + cw * ch;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (yuv[y * w + x] & 255) - 16, d = (yuv[du + (y / 2) * cw + x / 2] & 255) - 128, e = (yuv[dv + (y / 2) * cw + x / 2] & 255) - 128;
                int r = clip((298 * c + 409 * e + 128) >> 8), g = clip((298 * c - 100 * d - 208 * e + 128) >> 8), b = clip((298 * c + 516 * d + 128) >> 8);
                int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                rgb[2 * (y * w + x)] = (byte) p;
                rgb[2 * (y * w + x) + 1] = (byte) (p >> 8);
            }
        }
        return w * h * 2;
    }

    private static int clip(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    private static byte[] toRgb565(byte[] frame, int venc) {
        int[] wh = new int[2];
        int w = ((frame[10] & 255) << 8) | (frame[11] & 255), h = ((frame[12] & 255) << 8) | (frame[13] & 255);
        byte[] yuv = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        if (decode(frame, frame.length, yuv, wh, venc) < 0)
            return new byte[0];
        byte[] rgb = new byte[w * h * 2];
        yuvToRgb565(yuv, rgb, w, h);
        return rgb;
    }

    private static int[] picture(String did, int sw, int sh, long t, int marker, int channel, int[] cursor) {
        int[] px = new int[sw * sh];
        float hue = Math.floorMod(did.hashCode(), 360);
        for (int y = 0; y < sh; y++) {
            int c = hsv(hue, 0.55f, 0.55f + 0.3f * y / sh);
            for (int x = 0; x < sw; x++)
                px[y * sw + x] = c;
        }
        int bar = (int) (Math.floorMod(t, 60000L) * sw / 60000) & ~1, bw = Math.max(2, sw / 80 & ~1);
        fill(px, sw, sh, bar, 0, bw, sh, 0xFFFFFF);
        int fs = Math.max(1, sh / 36);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        int[] glyphs = {c.get(Calendar.HOUR_OF_DAY) / 10, c.get(Calendar.HOUR_OF_DAY) % 10, 10, c.get(Calendar.MINUTE) / 10,
                c.get(Calendar.MINUTE) % 10, 10, c.get(Calendar.SECOND) / 10, c.get(Calendar.SECOND) % 10};
        fill(px, sw, sh, fs, fs, (glyphs.length * 4 + 1) * fs, 13 * fs, 0x000000);
        text(px, sw, sh, glyphs, 2 * fs, 2 * fs, fs);
        text(px, sw, sh, new int[]{(channel + 1) % 10}, 2 * fs, 8 * fs, fs);
        fill(px, sw, sh, sw - 6 * fs, fs, 5 * fs, 5 * fs, MARK_RGB[marker & 3]);
        if (cursor != null)
            fill(px, sw, sh, cursor[0] - fs, cursor[1] - fs, 2 * fs + 1, 2 * fs + 1, 0xFFFFFF);
        return px;
    }

    private static void text(int[] px, int sw, int sh, int[] glyphs, int x0, int y0, int fs) {
        for (int g = 0; g < glyphs.length; g++)
            for (int r = 0; r < 5; r++)
                for (int col = 0; col < 3; col++)
                    if ((FONT[glyphs[g]] >> (14 - r * 3 - col) & 1) != 0)
                        fill(px, sw, sh, x0 + (g * 4 + col) * fs, y0 + r * fs, fs, fs, 0xFFFFFF);
    }

    private static void fill(int[] px, int sw, int sh, int x0, int y0, int w, int h, int rgb) {
        for (int y = Math.max(0, y0); y < Math.min(sh, y0 + h); y++)
            for (int x = Math.max(0, x0); x < Math.min(sw, x0 + w); x++)
                px[y * sw + x] = rgb;
    }

    private static int hsv(float h, float s, float v) {
        float c = v * s, x = c * (1 - Math.abs((h / 60) % 2 - 1)), m = v - c;
        float r = 0, g = 0, b = 0;
        if (h < 60) { r = c; g = x; } else if (h < 120) { r = x; g = c; } else if (h < 180) { g = c; b = x; }
        else if (h < 240) { g = x; b = c; } else if (h < 300) { r = x; b = c; } else { r = c; b = x; }
        return ((int) ((r + m) * 255) << 16) | ((int) ((g + m) * 255) << 8) | (int) ((b + m) * 255);
    }

    private static void toI420(int[] rgb, int w, int h, byte[] out, int off) {
        int cw = (w + 1) / 2, ch = (h + 1) / 2, u = off + w * h, v = u + cw * ch;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = rgb[y * w + x], r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                out[off + y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    out[u + (y / 2) * cw + x / 2] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[v + (y / 2) * cw + x / 2] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static int secondOfDay(long t) {
        return (int) ((t - SimDevice.dayStart(t)) / 1000);
    }

    // ---------------------------------------------------------------- sound

    /** Samples from the sample index n on: the device's tone with the talk audio mixed in. */
    private byte[] sound(int[] cfg, int samples, long n) {
        byte[] pcm = new byte[samples * 2];
        double pitch = 330 + Math.floorMod(dev.did.hashCode(), 8) * 55;
        synchronized (speaker) {
            for (int i = 0; i < samples; i++) {
                double v = cfg[2] != 0 ? 0 : Math.sin(2 * Math.PI * pitch * (n + i) / cfg[0]) * 30 * cfg[1];
                Short talk = speaker.poll();
                int s = (int) Math.max(-32768, Math.min(32767, v + (talk == null ? 0 : talk)));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    synchronized void setTalking(boolean on) {
        talking = on && dev.online();
    }

    void talkData(byte[] pcm, int len) {
        synchronized (this) {
            if (!talking || pcm == null)
                return;
        }
        synchronized (speaker) {
            for (int i = 0; i + 1 < Math.min(len, pcm.length); i += 2) {
                if (speaker.size() >= 32000)
                    speaker.poll();
                speaker.add((short) ((pcm[i] & 255) | (pcm[i + 1] << 8)));
            }
        }
    }

    // ---------------------------------------------------------------- workers

    private abstract static class Worker extends Thread {
        volatile boolean running = true;

        Worker(String name) {
            super(name);
            setDaemon(true);
        }

        void halt() {
            running = false;
            interrupt();
        }

        boolean pause(long ms) {
            try {
                Thread.sleep(ms);
                return running;
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    synchronized void startVideo(final int vi, final int stream) {
        if (!dev.online() || vi < 0 || vi >= dev.channels)
            return;
        Worker old = video.remove(vi);
        if (old != null)
            old.halt();
        Worker w = new Worker("sim-video-" + dev.did + "-" + vi) {
            @Override
            public void run() {
                while (running && dev.online()) {
                    int[] s = dev.stream(vi, stream);
                    if (s == null) {                   // the input is switched off
                        if (!pause(200))
                            break;
                        continue;
                    }
                    long t = dev.clock();
                    byte[] f = encode(dev.did, s[3], s[0], s[1], t, MARK_LIVE, vi, dev.cursor);
                    int sod = secondOfDay(t);
                    if (soft) {
                        byte[] rgb = toRgb565(f, s[3]);
                        NativeCaller.callback("VideoData", dev.did, rgb, 1, rgb.length, s[0] & ~1, s[1] & ~1, sod, (short) (t % 1000), 0, 0, 0);
                    } else {
                        NativeCaller.callback("CallBack_H264Data", dev.did, vi, s[3], f, s[3] == VENC_H265 ? FRAME_H265 : FRAME_H264,
                                f.length, sod, (short) (t % 1000), s[0] & ~1, s[1] & ~1);
                    }
                    record(vi, f);
                    if (!pause(1000 / s[2]))
                        break;
                }
            }
        };
        video.put(vi, w);
        w.start();
    }

    synchronized void stopVideo(int vi) {
        Worker w = video.remove(vi);
        if (w != null)
            w.halt();
    }

    synchronized void startAudio() {
        if (!dev.online() || (audio != null && audio.isAlive()))
            return;
        audio = new Worker("sim-audio-" + dev.did) {
            @Override
            public void run() {
                long n = 0;
                while (running && dev.online()) {
                    int[] cfg = dev.audio();
                    int samples = cfg[0] / 50;         // 20 ms
                    byte[] pcm = sound(cfg, samples, n);
                    n += samples;
                    NativeCaller.callback("AudioData", pcm, pcm.length);
                    if (!pause(20))
                        break;
                }
            }
        };
        audio.start();
    }

    synchronized void stopAudio() {
        if (audio != null)
            audio.halt();
        audio = null;
    }

    /** Plays the card's recordings of input vi from the given local time on, through the day's later recordings. */
    synchronized void startPlayback(final int vi, int yyyymmdd, int hhmmss) {
        stopPlayback();
        long day0 = SimDevice.day(String.valueOf(yyyymmdd));
        if (!dev.online() || day0 < 0)
            return;
        final long from = day0 + (hhmmss / 10000 * 3600L + hhmmss / 100 % 100 * 60 + hhmmss % 100) * 1000L;
        playback = new Worker("sim-playback-" + dev.did) {
            @Override
            public void run() {
                long pos = from, n = 0, listedAt = 0;
                List<SimDevice.Seg> segs = new ArrayList<>();
                while (running && dev.online()) {
                    if (paused) {
                        if (!pause(100))
                            break;
                        continue;
                    }
                    if (System.currentTimeMillis() - listedAt > 1000) {
                        segs = dev.segments(vi, SimDevice.dayStart(from));
                        listedAt = System.currentTimeMillis();
                    }
                    SimDevice.Seg seg = null;
                    for (SimDevice.Seg s : segs) {
                        if (s.end > pos) {
                            seg = s;
                            break;
                        }
                    }
                    if (seg == null)
                        break;                         // nothing recorded later that day
                    pos = Math.max(pos, seg.start);
                    int[] s = dev.stream(vi, 0);
                    if (s == null)
                        s = new int[]{1280, 720, 15, VENC_H264};
                    byte[] f = encode(dev.did, s[3], s[0], s[1], pos, seg.type == 0 ? MARK_PLAYBACK : MARK_ALARM, vi, null);
                    int sod = secondOfDay(pos), tick = 1000 / s[2];
                    if (soft) {
                        byte[] rgb = toRgb565(f, s[3]);
                        NativeCaller.callback("CallBack_PlaybackVideoData", dev.did, rgb, 1, rgb.length, s[0] & ~1, s[1] & ~1, sod, (int) (pos % 1000));
                    } else {
                        NativeCaller.callback("CallBack_PalybackH264Data", dev.did, f, s[3], f.length, sod, (short) (pos % 1000), s[0] & ~1, s[1] & ~1);
                    }
                    int[] cfg = dev.audio();
                    int samples = cfg[0] * tick / 1000;
                    NativeCaller.callback("CallBack_PlaybackAudioData", dev.did, sound(new int[]{cfg[0], 80, 0}, samples, n), 16, 1, cfg[0]);
                    n += samples;
                    record(PLAYBACK_CHANNEL, f);
                    pos += tick;
                    if (!pause(tick))
                        break;
                }
            }
        };
        playback.start();
    }

    /** True while the running playback is paused; a new StartPlaybackAtTime resumes. */
    private volatile boolean paused;

    void pausePlayback() {
        paused = true;
    }

    synchronized void stopPlayback() {
        paused = false;
        if (playback != null)
            playback.halt();
        playback = null;
    }

    // ---------------------------------------------------------------- files

    synchronized void download(final String remote, final String local) {
        if (!dev.online() || local == null)
            return;
        final SimDevice.FileRef f = dev.lookup(remote);
        String ext = f == null ? "" : f.path.substring(f.path.lastIndexOf('.'));
        final String target = local.endsWith("*") ? local.substring(0, local.length() - 1) + ext : local;
        Worker old = downloads.remove(target);
        if (old != null)
            old.halt();
        Worker w = new Worker("sim-download-" + dev.did) {
            @Override
            public void run() {
                if (f == null) {
                    NativeCaller.callback("TransferFileProgressCallback", dev.did, -1, 0, target, 0, 0);
                    return;
                }
                byte[] data = content(f);
                File out = new File(target);
                boolean done = false;
                try {
                    if (out.getParentFile() != null)
                        out.getParentFile().mkdirs();
                    try (FileOutputStream fo = new FileOutputStream(out)) {
                        int step = Math.max(1, (data.length + 9) / 10);
                        for (int at = 0; at < data.length && running && dev.online(); at += step) {
                            int n = Math.min(step, data.length - at);
                            fo.write(data, at, n);
                            byte[] chunk = new byte[n];
                            System.arraycopy(data, at, chunk, 0, n);
                            NativeCaller.callback("CallBack_DownloadFileData", dev.did, chunk, n);
                            int pct = (int) ((at + n) * 100L / data.length);
                            if (pct < 100)
                                NativeCaller.callback("TransferFileProgressCallback", dev.did, 0, data.length, target, pct, at + n);
                            if (!pause(30))
                                break;
                        }
                        done = running && dev.online();
                    }
                } catch (IOException e) {
                    done = false;
                }
                synchronized (SimMedia.this) {
                    if (downloads.get(target) == this)
                        downloads.remove(target);
                }
                if (done) {
                    NativeCaller.callback("TransferFileProgressCallback", dev.did, 0, data.length, target, 100, data.length);
                } else {
                    out.delete();
                    if (running)
                        NativeCaller.callback("TransferFileProgressCallback", dev.did, -1, data.length, target, 0, 0);
                }
            }
        };
        downloads.put(target, w);
        w.start();
    }

    synchronized void stopDownload(String local) {
        for (String key : new ArrayList<>(downloads.keySet())) {
            if (local == null || key.equals(local) || (local.endsWith("*") && key.startsWith(local.substring(0, local.length() - 1))))
                downloads.remove(key).halt();
        }
    }

    /** The bytes of a card file: one picture, or a recording's pictures every FILE_STEP_MS. */
    private byte[] content(SimDevice.FileRef f) {
        int[] s = dev.stream(f.vi, 0);
        int w = s == null ? 1280 : s[0], h = s == null ? 720 : s[1];
        int mark = f.type == 0 ? MARK_PLAYBACK : MARK_ALARM;
        if (f.picture)
            return encode(dev.did, f.venc, w, h, f.start, mark, f.vi, null);
        int n = (int) frames(f.start, f.end), len = frameLength(dev.did, w, h);
        byte[] data = new byte[n * len];
        for (int i = 0; i < n; i++)
            System.arraycopy(encode(dev.did, f.venc, w, h, f.start + i * FILE_STEP_MS, mark, f.vi, null), 0, data, i * len, len);
        return data;
    }

    synchronized int startRecorder(int channel, String path) {
        stopRecorder(channel);
        try {
            File file = new File(path);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            recorders.put(channel, new FileOutputStream(file));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    synchronized int stopRecorder(int channel) {
        OutputStream out = recorders.remove(channel);
        if (out == null)
            return -1;
        try {
            out.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private synchronized void record(int channel, byte[] frame) {
        OutputStream out = recorders.get(channel);
        if (out == null)
            return;
        try {
            out.write(frame);
        } catch (IOException e) {
            recorders.remove(channel);
        }
    }

    /** The session ended: every stream, playback, talk and transfer of the device stops. */
    synchronized void stopAll() {
        for (Worker w : video.values())
            w.halt();
        video.clear();
        stopAudio();
        stopPlayback();
        stopDownload(null);
        talking = false;
        synchronized (speaker) {
            speaker.clear();
        }
    }
}
