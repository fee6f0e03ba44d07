/*
 * Stand-in for the device SDK fenzhi.nativecaller.NativeCaller, a native library (P2P sessions to
 * cameras and doorbells, their JSON commands, media, LAN search and file transfer) that cannot be
 * had here. It is not the SDK: it simulates the devices listed in devices.json (next to this file)
 * inside this process, so the app's own code can run against them. Only the members the app calls
 * exist. Each device answers from its own state (SimDevice), which starts from devices.json and the
 * defaults of the JSON structs; media are pictures drawn from that state in the stand-in's own
 * frame format (SimMedia), which its own DecodeH264Frame / DecodeH265Frame / YUV4202RGB565 decode.
 *
 * Like the native SDK, it calls back into the Java object that receives the callbacks
 * (BridgeService.mSelf) by method name, on its own background threads.
 *
 * It also stands in for the SDK's device server (IPCNetDevServ*, see SimServer): the phone serves
 * as the device of a DID of its own, and the app reaches it as any other device, by a session to
 * that DID. A simulated device of the same DID comes first.
 *
 * A device in access-point mode (apMode in devices.json) also answers the app's Wi-Fi set-up by UDP
 * (see SimAp), on this machine only, while the system property ap.device.port is set.
 */
package fenzhi.nativecaller;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NativeCaller {
    /** Class whose static field mSelf receives the callbacks, found by name as the native side does. */
    private static final String CALLBACK_CLASS = "com.vallavo.p2pclient.BridgeService";

    static final Map<String, SimDevice> devices = new LinkedHashMap<>();
    static final SimServer server = new SimServer();
    static int rebootMs = 3000;
    static String sdRoot = "/mnt/s0/media";
    static JSONArray wifiNetworks = new JSONArray();     // the Wi-Fi networks in the devices' range

    private static volatile Context callbackContext;
    private static volatile int searchRound;
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService lan = Executors.newSingleThreadScheduledExecutor(SimDevice.daemon("sim-lan"));

    static {
        loadDevices();
    }

    private static void loadDevices() {
        try (InputStream in = NativeCaller.class.getResourceAsStream("devices.json")) {
            if (in == null) {
                System.err.println("NativeCaller stand-in: devices.json not found, no devices");
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            rebootMs = root.optInt("rebootMs", rebootMs);
            sdRoot = root.optString("sdRoot", sdRoot);
            if (root.optJSONArray("wifiNetworks") != null)
                wifiNetworks = root.getJSONArray("wifiNetworks");
            JSONArray list = root.getJSONArray("devices");
            for (int i = 0; i < list.length(); i++) {
                SimDevice dev = new SimDevice(list.getJSONObject(i));
                devices.put(dev.did, dev);
            }
        } catch (Exception e) {
            System.err.println("NativeCaller stand-in: cannot read devices.json: " + e);
        }
    }

    static SimDevice dev(String did) {
        return did == null ? null : devices.get(did);
    }

    // ---------------------------------------------------------------- callbacks into the app

    /** Calls the named public method of the callback object, as JNI's CallVoidMethod would. */
    static void callback(String name, Object... args) {
        Object target = callbackTarget();
        if (target == null)
            return;
        Method m = methodCache.get(target.getClass().getName() + "#" + name);
        if (m == null) {
            for (Method c : target.getClass().getMethods()) {
                if (c.getName().equals(name) && c.getParameterTypes().length == args.length) {
                    m = c;
                    break;
                }
            }
            if (m == null) {
                System.err.println("NativeCaller stand-in: no callback " + name);
                return;
            }
            methodCache.put(target.getClass().getName() + "#" + name, m);
        }
        try {
            m.invoke(target, args);
        } catch (InvocationTargetException e) {
            System.err.println("NativeCaller stand-in: callback " + name + " threw");
            e.getCause().printStackTrace();
        } catch (Exception e) {
            System.err.println("NativeCaller stand-in: callback " + name + " failed: " + e);
        }
    }

    private static Object callbackTarget() {
        Context ctx = callbackContext;
        if (ctx == null)
            return null;
        try {
            Class<?> c = Class.forName(CALLBACK_CLASS, true, ctx.getClassLoader());
            Field f = c.getField("mSelf");
            return f.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- set-up

    public static void P2PSetCallbackContext(Context context) {
        callbackContext = context;
        SimAp.ensure();
    }

    /**
     * The SDK's start-up with its licence string and the region whose P2P servers it uses. The
     * simulated devices need no servers, so the stand-in neither checks the string nor uses the region.
     */
    public static void IPCNetInitializeArea(String ssn, String region) {
        SimAp.ensure();
    }

    public static void IPCNetResetWorkingArea(String region) {
    }

    // ---------------------------------------------------------------- sessions and commands

    /**
     * Connects and logs in; the answer comes as command 4003. An unknown device never answers. The
     * session lasts until IPCNetStopIPCNetSession: after a device's restart it logs in again (4003).
     */
    public static void IPCNetStartIPCNetSession(String did, String pwd) {
        SimDevice d = dev(did);
        if (d != null)
            d.startSession(pwd);
        else
            server.startSession(did, pwd);
    }

    public static void IPCNetStopIPCNetSession(String did) {
        SimDevice d = dev(did);
        if (d != null)
            d.stopSession();
        else
            server.stopSession(did);
    }

    public static void IPCNetSendJsonCmd(String did, int cmd, String json) {
        SimDevice d = dev(did);
        if (d != null)
            d.command(cmd, json);
    }

    // ---------------------------------------------------------------- live media

    /** stream 0 = main, 1 = sub; channel = video input. */
    public static void IPCNetStartVideo(String did, int stream, int channel) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.startVideo(channel, stream);
        else
            server.startVideo(did, stream, channel);
    }

    public static void IPCNetStopVideo(String did, int channel) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.stopVideo(channel);
        else
            server.stopVideo(did, channel);
    }

    public static void IPCNetStartAudio(String did, int channel) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.startAudio();
    }

    public static void IPCNetStopAudio(String did, int channel) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.stopAudio();
    }

    public static void IPCNetStartTalk(String did, int channel) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.setTalking(true);
    }

    public static void IPCNetStopTalk(String did) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.setTalking(false);
    }

    /** Microphone PCM from the phone: the device plays it, and its own microphone hears it. */
    public static void IPCNetPutTalkData(String did, byte[] pcm, int len) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.talkData(pcm, len);
    }

    /** 0 = encoded frames to Java (hardware decoding in the app), 1 = decoded RGB565 frames. */
    public static void SetSoftDecode(String did, int soft) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.soft = soft != 0;
    }

    // ---------------------------------------------------------------- device server (the phone as a device)

    /** Serves as device uid: a session to uid with password pwd logs in (see SimServer). */
    public static void IPCNetDevServStart(String uid, String pwd) {
        server.start(uid, pwd);
    }

    public static void IPCNetDevServStop() {
        server.stop();
    }

    /** {"video_input":[{"Vi":i,"chann_name":name}]}: the inputs a viewer's login reply lists. */
    public static void IPCNetDevServSetInfo(String json) {
        server.setInfo(json);
    }

    /** H.264 from the phone's own encoder, for the viewer's stream; key frames carry their parameter sets. */
    public static void IPCNetDevServSendH264(String sess, String streamId, byte[] data, int len, int keyFrame, int width, int height) {
        long t = System.currentTimeMillis();
        server.frame(sess, streamId, SimMedia.VENC_H264, data, SimMedia.FRAME_H264, len,
                (int) ((t - SimDevice.dayStart(t)) / 1000), (short) (t % 1000), width, height);
    }

    /** A connected device's frame, passed on to the viewer's stream as it came. */
    public static void IPCNetDevServRelayVideo(String sess, String streamId, int codecId, byte[] data, int nType, int len, int frameNo, short frameCount, int width, int height) {
        server.frame(sess, streamId, codecId, data, nType, len, frameNo, frameCount, width, height);
    }

    public static void IPCNetDevServCloseStream(String sess, String streamId) {
        server.closeStream(sess, streamId);
    }

    // ---------------------------------------------------------------- decoding of the stand-in's frames

    public static int DecodeH264Frame(byte[] in, int frames, byte[] yuv, int len, int[] wh) {
        return SimMedia.decode(in, len, yuv, wh, SimMedia.VENC_H264);
    }

    public static int DecodeH265Frame(byte[] in, int frames, byte[] yuv, int len, int[] wh) {
        return SimMedia.decode(in, len, yuv, wh, SimMedia.VENC_H265);
    }

    public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int w, int h) {
        return SimMedia.yuvToRgb565(yuv, rgb, w, h);
    }

    // ---------------------------------------------------------------- LAN search

    /** Each call is one search round; every device on this LAN answers through SearchResult. */
    public static void IPCNetStartSearchDevice() {
        SimAp.ensure();
        final int round = searchRound;
        int delay = 60;
        for (final SimDevice d : devices.values()) {
            if (!d.conf.optBoolean("lan"))
                continue;
            lan.schedule(new Runnable() {
                @Override
                public void run() {
                    if (round == searchRound && !d.isDown())
                        callback("SearchResult", d.kind, d.mac(), d.conf.optString("name"), d.did,
                                d.ip(), d.conf.optInt("port", 80), d.channels);
                }
            }, delay, TimeUnit.MILLISECONDS);
            delay += 15;
        }
    }

    public static void IPCNetStopSearchDevice() {
        searchRound++;
    }

    // ---------------------------------------------------------------- SD card: files and playback

    /**
     * Copies a file of the device's SD card to localPath, reporting progress (percent, 100 = done)
     * through TransferFileProgressCallback. A remote name ending in ".*" takes the file's real
     * extension, which then replaces a trailing "*" of localPath.
     */
    public static void IPCNetGetFileFromDevice(String did, String remotePath, String localPath) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.download(remotePath, localPath);
    }

    public static void IPCNetStopGetFileFromDevice(String did, String remotePath, String localPath) {
        SimDevice d = dev(did);
        if (d != null)
            d.media.stopDownload(localPath);
    }

    /** date is yyyyMMdd and time HHmmss, both as plain ints (80509 = 08:05:09). */
    public static void IPCNetStartPlaybackAtTime(String did, final int vi, final int date, final int time) {
        final SimDevice d = dev(did);
        if (d != null)
            d.inOrder(new Runnable() {
                @Override
                public void run() {
                    d.media.startPlayback(vi, date, time);
                }
            });
    }

    public static void IPCNetStopPlayback(String did) {
        final SimDevice d = dev(did);
        if (d != null)
            d.inOrder(new Runnable() {
                @Override
                public void run() {
                    d.media.stopPlayback();
                }
            });
    }

    /**
     * Writes the frames of a stream (channel 100 = SD playback, otherwise the live channel) to path,
     * in the stand-in's frame format, until StopLocalMediaRecorder. 0 = started, -1 = failed.
     */
    public static int StartLocalMediaRecorder(String did, int channel, String path, int video, int audio) {
        SimDevice d = dev(did);
        return d == null ? -1 : d.media.startRecorder(channel, path);
    }

    public static int StopLocalMediaRecorder(String did, int channel) {
        SimDevice d = dev(did);
        return d == null ? -1 : d.media.stopRecorder(channel);
    }

    // ---------------------------------------------------------------- test hooks

    /**
     * Something moves in front of the camera. The device acts on its own alarm settings: when
     * motion detection is on and the schedule allows, it records (alarm recording, alarm pictures
     * on the SD card) and reports cmd 1502 to a connected app. Returns the device path of the
     * alarm picture, "" when it raised the alarm without taking a picture, or null when it raised
     * none.
     */
    public static String simulateAlarm(String did) {
        SimDevice d = dev(did);
        return d == null ? null : d.raiseAlarm(false);
    }

    /**
     * What the PC behind a KVM device got so far, oldest first: the keyboard and mouse requests
     * (1541/1543) as the device received them. Empty for other devices.
     */
    public static java.util.List<String> remoteInput(String did) {
        SimDevice d = dev(did);
        if (d == null)
            return new java.util.ArrayList<>();
        synchronized (d) {
            return new java.util.ArrayList<>(d.pcInput);
        }
    }

    /** Someone presses the doorbell's button: the call report (1502, DoorbellKey). Same result as simulateAlarm. */
    public static String simulateDoorbellPress(String did) {
        SimDevice d = dev(did);
        return d == null ? null : d.raiseAlarm(true);
    }
}
