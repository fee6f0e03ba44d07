/*
 * Part of the stand-in for the device SDK fenzhi.nativecaller.NativeCaller (see NativeCaller.java):
 * one simulated camera or doorbell. Its settings are kept as JSON objects per command group,
 * starting from the JSON struct defaults and its entry in devices.json; every get answers from that
 * state and every set changes it. Replies come back by JavaCallBackProcessCommand on the device's
 * own thread, after a short delay, with reply code = request code + 1.
 */
package fenzhi.nativecaller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SimDevice {
    /*
     * Command codes. Where the app shows both sides the reply is the request + 1; requests that no
     * code in the app fixes are recognised by their content as well (see byContent).
     */
    static final int CMD_SET_USER = 1022, CMD_MOBILE_INFO = 1046;
    static final int CMD_SCAN_WIFI = 1034, CMD_SET_WIFI = 1036, CMD_GET_ETH = 1040, CMD_SET_ETH = 1042;
    static final int CMD_GET_OSD = 1050, CMD_SET_OSD = 1052, CMD_GET_AUDIO_OLD = 1062, CMD_SET_AUDIO_OLD = 1064;
    static final int CMD_GET_TRACK = 1100, CMD_SET_TRACK = 1102;
    static final int CMD_SET_ENCODE = 1054, CMD_GET_ENCODE = 1056, CMD_SET_AUDIO = 1058, CMD_GET_AUDIO = 1060;
    static final int CMD_SET_ALARM = 1066, CMD_GET_ALARM = 1068, CMD_SET_RECORD = 1070, CMD_GET_RECORD = 1072;
    static final int CMD_RECORD_INFO = 1074, CMD_REBOOT = 1090, CMD_FACTORY_RESET = 1092;
    static final int CMD_GET_DEV_INFO = 1094, CMD_SET_DEV_INFO = 1096;
    static final int CMD_GET_GB28181 = 1114, CMD_SET_GB28181 = 1116, CMD_GET_VIDEO_SYS = 1204, CMD_SET_VIDEO_SYS = 1206;
    static final int CMD_SNAPSHOT = 1474, CMD_ALARM_REPORT = 1502;
    static final int CMD_RTMP = 1529, CMD_ONVIF = 1531, CMD_GET_NET = 1533, CMD_SET_NET = 1535;
    static final int CMD_COMPONENTS = 1547, CMD_CLOUD = 1549, CMD_LOGIN_RESULT = 4003;
    static final int CMD_KEYBOARD = 1541, CMD_MOUSE = 1543;

    static final int RET_OK = 0, RET_FAILED = -1, RET_BAD_PASSWORD = 1, RET_SAVED_RESTART = 602;
    static final long DAY = 86400000L, FILE_MS = 600000L;
    private static final String[] ADDR = {"IP", "Netmask", "Gateway", "DNS1", "DNS2"};

    final JSONObject conf;
    final String did;
    final int kind;          // 0 camera, 1 doorbell: the device type the app knows
    final int channels;
    final int sdMB;
    final boolean fourG;
    final List<String> funcs = new ArrayList<>();
    final long simStart = System.currentTimeMillis();
    final SimMedia media;
    private final ScheduledExecutorService q;

    // state, guarded by this
    private String pwd;
    private final Map<String, JSONObject> st = new HashMap<>();
    private boolean session;
    private String loginPwd;     // of the session the app opened and did not stop: it survives a restart
    private long downUntil;
    private long clockOffset;
    private final boolean[] initialAllDay;
    private final List<List<long[]>> allDay = new ArrayList<>();   // per input: [from, to) of all-day recording
    private final List<Event> events = new ArrayList<>();
    volatile int[] cursor;                                          // last mouse position sent to the device
    final List<String> pcInput = new ArrayList<>();                 // keyboard/mouse input passed to the PC behind a KVM device

    SimDevice(JSONObject conf) throws JSONException {
        this.conf = conf;
        did = conf.getString("did");
        kind = "doorbell".equals(conf.optString("type")) ? 1 : 0;
        channels = Math.max(1, conf.optInt("channels", 1));
        sdMB = conf.optInt("sdCardMB", 0);
        JSONArray f = conf.optJSONArray("funcs");
        for (int i = 0; f != null && i < f.length(); i++)
            funcs.add(f.getString(i));
        fourG = funcs.contains("4G");
        q = Executors.newSingleThreadScheduledExecutor(daemon("sim-" + did));
        media = new SimMedia(this);
        reset();
        initialAllDay = new boolean[channels];
        for (int vi = 0; vi < channels; vi++) {
            initialAllDay[vi] = record(vi).optBoolean("Enable");
            allDay.add(new ArrayList<long[]>());
            if (initialAllDay[vi])
                allDay.get(vi).add(new long[]{simStart, Long.MAX_VALUE});
        }
    }

    static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    // ---------------------------------------------------------------- state defaults

    /** Password and settings as delivered: devices.json over the struct defaults. */
    private synchronized void reset() {
        pwd = conf.optString("pwd", "admin");
        clockOffset = 0;
        st.clear();
        st.put("dev", o("WorkArea", conf.optString("area", "China"), "TimeZone", conf.optInt("timeZone", 0)));
        st.put("md", alarmDefaults("md"));
        st.put("hmshp", alarmDefaults("hmshp"));
        JSONObject rec = new JSONObject();
        for (int vi = 0; vi < channels; vi++)
            put(rec, "" + vi, o("Vi", vi, "Enable", false));
        st.put("record", rec);
        st.put("encode", o("VideoEncode", a(encodeDefaults(main(), true), encodeDefaults(sub(), false))));
        JSONArray vis = new JSONArray();
        for (int vi = 0; vi < channels; vi++)
            vis.put(o("vi", vi, "alive", true, "name", "CH" + (vi + 1), "ai", audioInputs() > 1 ? vi : 0,
                    "vs", o("idx", vi, "option", 0),
                    "ench", a(ench(main(), 2048, fps()), ench(sub(), 512, fps()), ench(main(), 0, 1), ench(main(), 2048, fps()))));
        st.put("vsCfg", o("vi", vis));
        JSONArray ai = new JSONArray();
        for (int i = 0; i < audioInputs(); i++)
            ai.put(o("ai", i, "alive", true, "mute", false, "aec", false, "vol", 80, "aenc", 13, "br", 64,
                    "sampleRate", 8000, "as", o("asp", i, "option", 0)));
        st.put("asCfg", o("ai", ai, "ao", a(o("mute", false, "vol", 80, "adec", 13, "sampleRate", 8000,
                "ad", o("adi", 0, "option", 0)))));
        JSONArray bind = new JSONArray();
        for (int vi = 0; vi < channels; vi++)
            bind.put(vi);
        st.put("gb", o("Enable", false, "Protocol", 0, "SipID", "", "SipDomain", "", "SipSerAddr", "", "SipSerPort", 5060,
                "UserName", "", "UserPwd", "", "Expire", 3600, "HeartBeat", 60, "DevID", "", "videoid", "", "alarmid", "",
                "BindChnl", bind));
        JSONArray rtmp = new JSONArray(), onvif = new JSONArray();
        for (int vi = 0; vi < channels; vi++) {
            rtmp.put(o("Enable", false, "Ch", 0, "Url", "", "Usr", "", "Pwd", "", "PushVideo", true, "PushAudio", true));
            onvif.put(o("Enable", true));
        }
        st.put("rtmp", o("Chnl", rtmp));
        st.put("onvif", o("Usr", "admin", "Pwd", pwd, "RtspPort", 554, "NeedAuth", true, "Discoverable", true, "Chnl", onvif));
        st.put("net", o("WorkMode", "Auto", "CurNetwork", fourG ? "Mobile" : "WiFi",
                "PrioSeq", fourG ? a("Mobile", "WiFi", "Wired") : a("WiFi", "Wired", "Mobile"), "NotNetworkAP", false,
                "WiFiNetworkStrategy", o("RouteToWiredNetwork", false, "ForceToAP", false),
                "WiredNetworkStrategy", o("RouteToAP", false, "ForceRouterMode", false),
                "MobileNetworkStrategy", o("RouteToWiredNetwork", false, "RouteToAP", false)));
        if (fourG)
            st.put("mobile", o("ICCID", conf.optString("iccid"), "IMEI", conf.optString("imei"), "Operator", conf.optString("operator")));
        JSONObject comp = conf.optJSONObject("components") != null ? copy(conf.optJSONObject("components")) : new JSONObject();
        put(comp, "IndicaEnable", true);
        st.put("comp", comp);
        st.put("cloud", new JSONObject());
        st.put("osd", o("TimeEnable", true, "NameEnable", true, "Name", conf.optString("name")));
        st.put("track", o("Enable", false));
        st.put("audio", o("AiVol", 80, "AoVol", 80));
        st.put("eth", o("DHCP", true));
        boolean ap = conf.optBoolean("apMode");
        String ssid = ap ? "" : conf.optString("wifi");
        st.put("wifi", o("SSID", ssid, "AP", ap, "Nets", ssid.isEmpty() ? new JSONObject() : o(ssid, o("DHCP", true))));
        JSONObject over = conf.optJSONObject("state");
        if (over != null) {
            for (Iterator<String> it = over.keys(); it.hasNext(); ) {
                String k = it.next();
                if (st.containsKey(k) && over.optJSONObject(k) != null)
                    merge(st.get(k), over.optJSONObject(k));
            }
        }
    }

    private JSONObject alarmDefaults(String type) {
        JSONArray week = new JSONArray();
        for (int d = 0; d < 7; d++)
            week.put(o("Day", d, "Enable", true, "Period", a(o("Start", 0, "End", 235959))));
        JSONObject area = o("BitMask", a(-1, -1, -1, -1, -1, -1));
        JSONObject src = "md".equals(type) ? o("Vi", 0, "Sensitive", 5, "Area", area) : o("Vi", 0, "MatchRate", 60, "Area", area);
        return o("Enable", false, "Type", type, "Src." + type, src, "Week", week,
                "Operation", o("RecCfg", o("Enable", true, "RecTime", 60, "PreRecTime", 15, "UploadCfg", o("Local", true, "P2P", false)),
                        "SnapCfg", o("Enable", true, "PicNum", 1, "Interval", 50, "UploadCfg", o("Local", true, "P2P", true))));
    }

    private JSONObject encodeDefaults(int[] res, boolean main) {
        JSONArray opt = new JSONArray();
        for (int[] r : resolutions(main))
            opt.put(o("Witdh", r[0], "Height", r[1], "Frate", 25));
        return o("Encode", "ENC_H264", "OpionEncode", a("ENC_H264", "ENC_H265", "ENC_MJPEG"), "RateCtrl", 0,
                "Witdh", res[0], "Height", res[1], "Bitrate", main ? 2048 : 512, "FrameRate", fps(),
                "VideoResolutionOptNum", opt.length(), "VideoResolutionOpt", opt);
    }

    private static JSONObject ench(int[] res, int br, int frate) {
        return o("src", 2, "venc", SimMedia.VENC_H264, "brCtrl", 0, "w", res[0], "h", res[1], "br", br, "frate", frate);
    }

    private List<int[]> resolutions(boolean main) {
        List<int[]> list = new ArrayList<>();
        int[] top = main ? main() : sub();
        list.add(top);
        int[][] lower = main ? new int[][]{{1280, 720}, {640, 360}} : new int[][]{{320, 180}};
        for (int[] r : lower)
            if (r[0] < top[0])
                list.add(r);
        return list;
    }

    private int[] main() {
        return res("main", 1920, 1080);
    }

    private int[] sub() {
        return res("sub", 640, 360);
    }

    private int[] res(String key, int w, int h) {
        JSONArray r = conf.optJSONArray(key);
        return r == null ? new int[]{w, h} : new int[]{r.optInt(0, w), r.optInt(1, h)};
    }

    private int fps() {
        return conf.optInt("fps", 15);
    }

    private int audioInputs() {
        return funcs.contains("AS/AD") ? channels : 1;
    }

    String mac() {
        int h = did.hashCode();
        return String.format(Locale.ENGLISH, "02:5A:%02X:%02X:%02X:%02X", (h >> 24) & 255, (h >> 16) & 255, (h >> 8) & 255, h & 255);
    }

    String sdPath(int vi) {
        return NativeCaller.sdRoot + "/vi" + vi;
    }

    synchronized JSONObject record(int vi) {
        JSONObject r = st.get("record").optJSONObject("" + vi);
        return r != null ? r : new JSONObject();
    }

    // ---------------------------------------------------------------- state read by the media side

    synchronized boolean isDown() {
        return System.currentTimeMillis() < downUntil;
    }

    synchronized boolean online() {
        return session && System.currentTimeMillis() >= downUntil;
    }

    /** {width, height, fps, venc} of a stream (0 main, 1 sub, 3 record) of an input, or null when the input is off. */
    synchronized int[] stream(int vi, int stream) {
        if (vi < 0 || vi >= channels)
            return null;
        if (funcs.contains("VS")) {
            JSONObject in = byId(st.get("vsCfg").optJSONArray("vi"), "vi", vi);
            if (in == null || !in.optBoolean("alive", true))
                return null;
            JSONArray ench = in.optJSONArray("ench");
            JSONObject e = ench == null ? null : ench.optJSONObject(Math.min(stream, ench.length() - 1));
            if (e == null)
                return null;
            return new int[]{e.optInt("w"), e.optInt("h"), clamp(e.optInt("frate", 15), 1, 30), e.optInt("venc") == SimMedia.VENC_H265 ? SimMedia.VENC_H265 : SimMedia.VENC_H264};
        }
        JSONObject e = st.get("encode").optJSONArray("VideoEncode").optJSONObject(stream == 1 ? 1 : 0);
        return new int[]{e.optInt("Witdh"), e.optInt("Height"), clamp(e.optInt("FrameRate", 15), 1, 30),
                "ENC_H265".equals(e.optString("Encode")) ? SimMedia.VENC_H265 : SimMedia.VENC_H264};
    }

    /** {sample rate, volume 0..100, muted 0/1} of the microphone. */
    synchronized int[] audio() {
        JSONObject ai = st.get("asCfg").optJSONArray("ai").optJSONObject(0);
        if (!funcs.contains("AS/AD") || ai == null)
            return new int[]{8000, st.get("audio").optInt("AiVol", 80), 0};
        return new int[]{ai.optInt("sampleRate", 8000), ai.optInt("vol", 80), ai.optBoolean("mute") ? 1 : 0};
    }

    /** The address the search reports: its access point's own while in AP mode, else its LAN one. */
    synchronized String ip() {
        String ip = conf.optString("ip", "127.0.0.1");
        return st.get("wifi").optBoolean("AP") ? ip : conf.optString("lanIp", ip);
    }

    /** The device's wall clock (its own time setting applied to this machine's clock). */
    synchronized long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    // ---------------------------------------------------------------- session

    void startSession(final String password) {
        synchronized (this) {
            loginPwd = password;
        }
        q.schedule(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                synchronized (SimDevice.this) {
                    if (isDown())
                        return;               // no answer: the app's own timeout shows it offline
                    session = pwd.equals(password);
                    answer = session ? sysInfo() : o("ret", RET_BAD_PASSWORD);
                }
                NativeCaller.callback("JavaCallBackProcessCommand", did, CMD_LOGIN_RESULT, answer.toString());
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    void stopSession() {
        synchronized (this) {
            session = false;
            loginPwd = null;
        }
        media.stopAll();
    }

    private JSONObject sysInfo() {
        JSONArray vin = new JSONArray();
        for (int vi = 0; vi < channels; vi++) {
            int[] m = stream(vi, 0), s = stream(vi, 1);
            JSONArray resl = new JSONArray();
            if (m != null)
                resl.put(o("width", m[0], "height", m[1]));
            if (s != null)
                resl.put(o("width", s[0], "height", s[1]));
            vin.put(o("Vi", vi, "chann_name", "CH" + (vi + 1), "Resl", resl.length() > 0 ? resl : a(o("width", main()[0], "height", main()[1]))));
        }
        JSONArray ain = new JSONArray();
        JSONArray ai = st.get("asCfg").optJSONArray("ai");
        for (int i = 0; i < audioInputs(); i++)
            ain.put(o("AiCh", i, "SampleRate", funcs.contains("AS/AD") ? byId(ai, "ai", i).optInt("sampleRate", 8000) : 8000, "SndMode", 1));
        JSONObject info = o("devType", kind == 1 ? "doorbell" : "IPC", "sys_ver", conf.optString("sysVer"),
                "app_ver", conf.optString("appVer"), "area", st.get("dev").optString("WorkArea"),
                "FuncList", new JSONArray(funcs), "video_input", vin, "audio_input", ain);
        if (conf.optJSONArray("hotKeys") != null)
            put(info, "HotKey", conf.optJSONArray("hotKeys"));
        return o("dev_info", info);
    }

    // ---------------------------------------------------------------- commands

    /** A media request of the session: it arrives in order with the commands, after the same delay. */
    void inOrder(Runnable request) {
        q.schedule(request, 40, TimeUnit.MILLISECONDS);
    }

    void command(final int cmd, final String json) {
        q.schedule(new Runnable() {
            @Override
            public void run() {
                if (!online())
                    return;
                try {
                    handle(cmd, parse(json), json == null ? "" : json);
                } catch (RuntimeException e) {
                    System.err.println("NativeCaller stand-in: " + did + " command " + cmd + ": " + e);
                }
            }
        }, 40, TimeUnit.MILLISECONDS);
    }

    private void reply(int code, JSONObject body) {
        NativeCaller.callback("JavaCallBackProcessCommand", did, code, body.toString());
    }

    private static JSONObject ret(int ret) {
        return o("ret", ret);
    }

    private void handle(int cmd, JSONObject req, String text) {
        JSONObject answer;
        synchronized (this) {
            answer = answer(cmd, req, text);
        }
        if (answer != null)
            reply(cmd + 1, answer);
    }

    /** Applies one command to the state and gives the reply, or null when the reply is not a plain one. */
    private JSONObject answer(int cmd, JSONObject req, String text) {
        switch (cmd) {
            case CMD_SET_USER: {
                Object p = find(req, "Passwd");
                if (!(p instanceof String) || ((String) p).isEmpty())
                    return ret(RET_FAILED);
                pwd = (String) p;
                return ret(RET_OK);
            }
            case CMD_MOBILE_INFO:
                if (!fourG)
                    return ret(RET_FAILED);
                JSONObject m = copy(st.get("mobile"));
                JSONArray net = st.get("comp").optJSONArray("MobileNet");
                if (net != null && net.optJSONObject(0) != null)
                    put(m, "Signal", net.optJSONObject(0).optInt("signal"));
                return m;
            case CMD_GET_ENCODE:
                return funcs.contains("VS") ? ret(RET_FAILED) : copy(st.get("encode"));
            case CMD_SET_ENCODE:
                return funcs.contains("VS") ? ret(RET_FAILED) : ret(setEncode(req));
            case CMD_GET_AUDIO:
                if (!funcs.contains("AS/AD"))
                    return ret(RET_FAILED);
                return text.toLowerCase(Locale.ENGLISH).contains("cfg") ? o("AsCfg", copy(st.get("asCfg"))) : o("AsInfo", audioInfo());
            case CMD_SET_AUDIO:
                if (!funcs.contains("AS/AD"))
                    return ret(RET_FAILED);
                merge(st.get("asCfg"), unwrap(req, "AsCfg", "ai"));
                return ret(RET_OK);
            case CMD_GET_ALARM: {
                String type = text.contains("hmshp") ? "hmshp" : "md";
                if (type.equals("hmshp") && !funcs.contains("HumShpDet"))
                    return ret(RET_FAILED);
                return copy(st.get(type));
            }
            case CMD_SET_ALARM: {
                String type = req.has("Src.hmshp") || "hmshp".equals(req.optString("Type")) ? "hmshp" : "md";
                merge(st.get(type), req);
                JSONObject echo = copy(st.get(type));
                put(echo, "ret", RET_OK);
                return echo;
            }
            case CMD_GET_RECORD: {
                int vi = findInt(req, "Vi", 0);
                JSONObject r = copy(record(vi));
                put(r, "DiskInfo", o("Total", sdMB, "Free", Math.max(0, sdMB - usedMB()), "Path", sdMB > 0 ? sdPath(vi) : ""));
                return r;
            }
            case CMD_SET_RECORD: {
                int vi = findInt(req, "Vi", 0);
                JSONObject body = copy(unwrap(req, null, "Enable"));
                body.remove("DiskInfo");
                body.remove("Vi");
                if (vi < 0 || vi >= channels)
                    return ret(RET_FAILED);
                boolean was = record(vi).optBoolean("Enable");
                merge(record(vi), body);
                boolean now = record(vi).optBoolean("Enable");
                List<long[]> iv = allDay.get(vi);
                if (now && !was)
                    iv.add(new long[]{System.currentTimeMillis(), Long.MAX_VALUE});
                else if (was && !now && !iv.isEmpty())
                    iv.get(iv.size() - 1)[1] = System.currentTimeMillis();
                return ret(RET_OK);
            }
            case CMD_RECORD_INFO:
                sendRecordInfo(req);
                return null;
            case CMD_GET_DEV_INFO:
                return o("Dev.Info", devInfo());
            case CMD_SET_DEV_INFO:
                return ret(setDevInfo(unwrap(req, "Dev.Info", "WorkArea")));
            case CMD_GET_GB28181:
                return funcs.contains("GB28181") ? copy(st.get("gb")) : ret(RET_FAILED);
            case CMD_SET_GB28181: {
                if (!funcs.contains("GB28181"))
                    return ret(RET_FAILED);
                JSONObject body = unwrap(req, null, "SipSerPort");
                int port = body.optInt("SipSerPort", st.get("gb").optInt("SipSerPort"));
                if (port <= 0 || port > 65535)
                    return ret(RET_FAILED);
                merge(st.get("gb"), body);
                return ret(RET_OK);
            }
            case CMD_GET_VIDEO_SYS:
                if (!funcs.contains("VS"))
                    return ret(RET_FAILED);
                return text.toLowerCase(Locale.ENGLISH).contains("cfg") ? o("VsCfg", copy(st.get("vsCfg"))) : o("VsInfo", videoInfo());
            case CMD_SET_VIDEO_SYS: {
                if (!funcs.contains("VS"))
                    return ret(RET_FAILED);
                JSONObject body = unwrap(req, "VsCfg", "vi");
                if (body.optJSONArray("vi") == null && body.has("vi"))
                    body = o("vi", a(body));         // one input's config on its own
                merge(st.get("vsCfg"), body);
                return ret(RET_OK);
            }
            case CMD_SNAPSHOT:
                snapshot(findInt(req, "ViCh", 0));
                return null;
            case CMD_RTMP:        // a request that carries a config sets it; the reply is the config either way
                return !funcs.contains("RTMP") ? ret(RET_FAILED) : req.length() > 0 ? setRtmp(req) : copy(st.get("rtmp"));
            case CMD_ONVIF:
                return !funcs.contains("ONVIF") && !funcs.contains("OnvifServer") ? ret(RET_FAILED) : req.length() > 0 ? setOnvif(req) : onvif();
            case CMD_GET_NET:
                return copy(st.get("net"));
            case CMD_SET_NET: {
                JSONObject net0 = st.get("net");
                String before = net0.optString("WorkMode") + net0.optJSONArray("PrioSeq");
                merge(net0, unwrap(req, null, "PrioSeq"));
                return ret(before.equals(net0.optString("WorkMode") + net0.optJSONArray("PrioSeq")) ? RET_OK : RET_SAVED_RESTART);
            }
            case CMD_COMPONENTS:
                return components(req);
            case CMD_KEYBOARD:
            case CMD_MOUSE:
                // Only a KVM device has a PC behind it; the PC gets the input as it came.
                if (!funcs.contains("KVM") || (find(req, "Key") == null && find(req, "x") == null))
                    return ret(RET_FAILED);
                pcInput.add(req.toString());
                return ret(RET_OK);
            case CMD_CLOUD:
                merge(st.get("cloud"), req);
                return ret(RET_OK);
            case CMD_GET_OSD:
                return o("Osd.cfg", copy(st.get("osd")));
            case CMD_SET_OSD:
                merge(st.get("osd"), unwrap(req, "Osd.cfg", "TimeEnable"));
                return ret(RET_OK);
            case CMD_GET_TRACK:
                return o("CamTrack.cfg", copy(st.get("track")));
            case CMD_SET_TRACK:
                merge(st.get("track"), unwrap(req, "CamTrack.cfg", "Enable"));
                return ret(RET_OK);
            case CMD_GET_AUDIO_OLD:
                return funcs.contains("AS/AD") ? ret(RET_FAILED) : o("Audio.cfg", copy(st.get("audio")));
            case CMD_SET_AUDIO_OLD: {
                JSONObject body = unwrap(req, "Audio.cfg", "AiVol"), cur = st.get("audio");
                int ai = body.optInt("AiVol", cur.optInt("AiVol")), ao = body.optInt("AoVol", cur.optInt("AoVol"));
                if (funcs.contains("AS/AD") || ai < 0 || ai > 100 || ao < 0 || ao > 100)
                    return ret(RET_FAILED);
                merge(cur, body);
                return ret(RET_OK);
            }
            case CMD_GET_ETH:
                return hasEth() ? o("Eth.cfg", addr(st.get("eth"), cabled())) : ret(RET_FAILED);
            case CMD_SET_ETH:
                return ret(hasEth() ? setAddr(st.get("eth"), unwrap(req, "Eth.cfg", "DHCP")) : RET_FAILED);
            case CMD_SCAN_WIFI:
                return hasWifi() ? wifiScan() : ret(RET_FAILED);
            case CMD_SET_WIFI:
                return ret(hasWifi() ? setWifi(unwrap(req, "WiFi.cfg", "Op")) : RET_FAILED);
            case CMD_REBOOT:
                reboot(false);
                return null;
            case CMD_FACTORY_RESET:
                reboot(true);
                return null;
            default:
                return byContent(req);
        }
    }

    /**
     * Commands whose codes nothing in the app fixes (SD file listing, playback control, remote
     * mouse) are also taken by what they carry, whatever code they come with; the reply then goes
     * to that code + 1.
     */
    private JSONObject byContent(JSONObject req) {
        if (find(req, "lp") instanceof JSONObject)
            return listFiles(req);
        if (find(req, "op") instanceof Integer)
            return fileOp(req);
        if (stringUnder(req, NativeCaller.sdRoot) != null)
            return listDir(req);
        Object x = find(req, "x"), y = find(req, "y");
        if (x instanceof Integer && y instanceof Integer) {
            cursor = new int[]{(Integer) x, (Integer) y};
            return ret(RET_OK);
        }
        return ret(RET_FAILED);
    }

    private int setEncode(JSONObject req) {
        Object list = find(req, "VideoEncode");
        if (!(list instanceof JSONArray))
            return RET_FAILED;
        JSONArray in = (JSONArray) list, cur = st.get("encode").optJSONArray("VideoEncode");
        for (int i = 0; i < in.length() && i < cur.length(); i++) {
            JSONObject e = in.optJSONObject(i), c = cur.optJSONObject(i);
            if (e == null)
                continue;
            boolean resOk = false;
            JSONArray opts = c.optJSONArray("VideoResolutionOpt");
            int w = e.optInt("Witdh", c.optInt("Witdh")), h = e.optInt("Height", c.optInt("Height"));
            int frate = 0;
            for (int k = 0; k < opts.length(); k++) {
                JSONObject op = opts.optJSONObject(k);
                if (op.optInt("Witdh") == w && op.optInt("Height") == h) {
                    resOk = true;
                    frate = op.optInt("Frate");
                }
            }
            String enc = e.optString("Encode", c.optString("Encode"));
            int fr = e.optInt("FrameRate", c.optInt("FrameRate")), br = e.optInt("Bitrate", c.optInt("Bitrate"));
            if (!resOk || !c.optJSONArray("OpionEncode").toString().contains("\"" + enc + "\"") || fr < 1 || fr > frate || br < 0 || br > 8192)
                return RET_FAILED;
        }
        for (int i = 0; i < in.length() && i < cur.length(); i++) {
            JSONObject e = in.optJSONObject(i);
            if (e == null)
                continue;
            e = copy(e);
            e.remove("OpionEncode");
            e.remove("VideoResolutionOpt");
            e.remove("VideoResolutionOptNum");
            merge(cur.optJSONObject(i), e);
        }
        return RET_OK;
    }

    private JSONObject setRtmp(JSONObject req) {
        merge(st.get("rtmp"), unwrap(req, null, "Chnl"));
        return copy(st.get("rtmp"));
    }

    private JSONObject setOnvif(JSONObject req) {
        JSONObject body = copy(unwrap(req, null, "RtspPort"));
        JSONArray ch = body.optJSONArray("Chnl");
        for (int i = 0; ch != null && i < ch.length(); i++)
            if (ch.optJSONObject(i) != null)
                ch.optJSONObject(i).remove("Rtsp");   // the addresses follow from the port
        int port = body.optInt("RtspPort", 554);
        if (port <= 0 || port > 65535)
            return ret(RET_FAILED);
        merge(st.get("onvif"), body);
        return onvif();
    }

    private JSONObject onvif() {
        JSONObject r = copy(st.get("onvif"));
        JSONArray ch = r.optJSONArray("Chnl");
        String base = "rtsp://" + ip() + ":" + r.optInt("RtspPort") + "/ch";
        for (int i = 0; ch != null && i < ch.length(); i++)
            put(ch.optJSONObject(i), "Rtsp", a(base + i + "/main", base + i + "/sub"));
        return r;
    }

    // ---------------------------------------------------------------- network interfaces (1034-1043)

    private boolean hasEth() {
        return kind == 0 && !fourG;
    }

    /** A LAN device without Wi-Fi is on the cable. */
    private boolean cabled() {
        return conf.optBoolean("lan") && !hasWifi();
    }

    private boolean hasWifi() {
        return conf.has("wifi") || conf.optBoolean("apMode");
    }

    /** Addresses as reported: the static ones, or with DHCP the lease of the network it is on (this machine's loopback). */
    private JSONObject addr(JSONObject cfg, boolean up) {
        boolean dhcp = cfg.optBoolean("DHCP", true);
        JSONObject r = o("DHCP", dhcp);
        for (String k : ADDR)
            put(r, k, dhcp ? "" : cfg.optString(k));
        if (dhcp && up) {
            put(r, "IP", ip());
            put(r, "Netmask", "255.0.0.0");
            put(r, "Gateway", "127.0.0.1");
            put(r, "DNS1", "127.0.0.1");
        }
        return r;
    }

    /** Takes DHCP and the addresses from body; a static address needs a valid IP and netmask. */
    private static int setAddr(JSONObject cfg, JSONObject body) {
        boolean dhcp = body.optBoolean("DHCP", cfg.optBoolean("DHCP", true));
        if (!dhcp && !(ipv4(body.optString("IP", cfg.optString("IP"))) && ipv4(body.optString("Netmask", cfg.optString("Netmask")))))
            return RET_FAILED;
        put(cfg, "DHCP", dhcp);
        for (String k : ADDR)
            if (body.has(k))
                put(cfg, k, body.optString(k));
        return RET_OK;
    }

    private static boolean ipv4(String s) {
        return s.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    }

    /** The networks of devices.json in range, and the one it is on; the saved ones carry their addresses. */
    private JSONObject wifiScan() {
        JSONObject w = st.get("wifi"), nets = w.optJSONObject("Nets");
        String cur = w.optString("SSID");
        Map<String, JSONObject> seen = new java.util.LinkedHashMap<>();
        for (int i = 0; i < NativeCaller.wifiNetworks.length(); i++)
            seen.put(NativeCaller.wifiNetworks.optJSONObject(i).optString("SSID"), NativeCaller.wifiNetworks.optJSONObject(i));
        if (!cur.isEmpty() && !seen.containsKey(cur))
            seen.put(cur, o("SSID", cur, "Security", "WPA2", "Signal", 60));
        JSONArray wlan = st.get("comp").optJSONArray("WiFi"), list = new JSONArray();
        for (JSONObject n : seen.values()) {
            String ssid = n.optString("SSID");
            JSONObject saved = nets.optJSONObject(ssid), e = addr(saved != null ? saved : new JSONObject(), ssid.equals(cur));
            int signal = ssid.equals(cur) && wlan != null && wlan.optJSONObject(0) != null ? wlan.optJSONObject(0).optInt("signal") : signal(n);
            put(e, "SSID", ssid);
            put(e, "Security", n.optString("Security", "WPA2"));
            put(e, "Signal", signal);
            put(e, "Connected", ssid.equals(cur));
            list.put(e);
        }
        return o("WiFi.scan", o("List", list));
    }

    /** How well this device hears a network: its strength in devices.json, less a little for its own place. */
    private int signal(JSONObject net) {
        return clamp(net.optInt("Signal", 60) - Math.floorMod((did + net.optString("SSID")).hashCode(), 12), 0, 100);
    }

    /** Op Join (SSID, Passwd), Ip (SSID and its addresses) or Delete (forgets SSID; the one it is on drops). */
    private int setWifi(JSONObject body) {
        String op = body.optString("Op"), ssid = body.optString("SSID");
        JSONObject w = st.get("wifi"), nets = w.optJSONObject("Nets"), saved = nets.optJSONObject(ssid);
        if (ssid.isEmpty())
            return RET_FAILED;
        if (op.equals("Join"))
            return join(ssid, body.optString("Passwd"));
        if (op.equals("Ip")) {
            JSONObject cfg = saved != null ? copy(saved) : o("DHCP", true);
            if (setAddr(cfg, body) != RET_OK)
                return RET_FAILED;
            put(nets, ssid, cfg);
            return RET_OK;
        }
        if (op.equals("Delete") && saved != null) {
            nets.remove(ssid);
            if (ssid.equals(w.optString("SSID")))
                put(w, "SSID", "");
            return RET_OK;
        }
        return RET_FAILED;
    }

    /** Joins the network (by P2P, or from the access point, which it leaves). */
    synchronized int join(String ssid, String passwd) {
        if (ssid == null || ssid.isEmpty())
            return RET_FAILED;
        JSONObject w = st.get("wifi"), nets = w.optJSONObject("Nets");
        JSONObject cfg = nets.optJSONObject(ssid) != null ? nets.optJSONObject(ssid) : o("DHCP", true);
        put(cfg, "Passwd", passwd == null ? "" : passwd);
        put(nets, ssid, cfg);
        put(w, "SSID", ssid);
        put(w, "AP", false);
        JSONArray wlan = st.get("comp").optJSONArray("WiFi");
        JSONObject net = o("SSID", ssid);
        for (int i = 0; i < NativeCaller.wifiNetworks.length(); i++)
            if (ssid.equals(NativeCaller.wifiNetworks.optJSONObject(i).optString("SSID")))
                net = NativeCaller.wifiNetworks.optJSONObject(i);
        if (wlan != null && wlan.optJSONObject(0) != null) {
            put(wlan.optJSONObject(0), "ssid", ssid);
            put(wlan.optJSONObject(0), "signal", signal(net));
        }
        return RET_OK;
    }

    synchronized boolean inApMode() {
        return st.get("wifi").optBoolean("AP");
    }

    private JSONObject devInfo() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(clock());
        boolean vs = funcs.contains("VS");
        int[] m = stream(0, 0);
        String storage = sdMB <= 0 ? "No SD card" : String.format(Locale.ENGLISH, "Total:%.1fGB Available:%.1fGB",
                sdMB / 1024.0, Math.max(0, sdMB - usedMB()) / 1024.0);
        return o("Model", conf.optString("model", "SIM-IPC"), "CPU", "SIM-ARMv7 (simulated)",
                "DSP", (m == null ? "" : m[0] + "x" + m[1]) + (vs ? " x" + channels : "") + " H.264/H.265",
                "Sensor", "SIM-SENSOR (" + main()[0] + "x" + main()[1] + "@25fps)",
                "Wifi", conf.optString("wifi", "").isEmpty() ? "none" : "SIM-WLAN (STA)",
                "Eth", kind == 1 || fourG ? "none" : "100Mbps", "Mobile", fourG ? "SIM-LTE (4G)" : "none",
                "Date", o("Year", c.get(Calendar.YEAR), "Mon", c.get(Calendar.MONTH) + 1, "Day", c.get(Calendar.DAY_OF_MONTH)),
                "Time", o("Hour", c.get(Calendar.HOUR_OF_DAY), "Min", c.get(Calendar.MINUTE), "Sec", c.get(Calendar.SECOND)),
                "TimeZone", st.get("dev").optInt("TimeZone"),
                "Onvif", funcs.contains("ONVIF") || funcs.contains("OnvifServer") ? "2.4" : "none",
                "GB28181", funcs.contains("GB28181") ? "2016" : "none", "Mail", "none", "FTP", "none",
                "Storage", storage, "Alarm", funcs.contains("HumShpDet") ? "Motion, human shape" : "Motion",
                "Kern", "Linux-4.9 (simulated)", "OSver", conf.optString("sysVer"), "AppVer", conf.optString("appVer"),
                "SysVer", conf.optString("sysVer"), "WorkArea", st.get("dev").optString("WorkArea"));
    }

    private int setDevInfo(JSONObject body) {
        JSONObject dev = st.get("dev");
        if (body.has("WorkArea"))
            put(dev, "WorkArea", body.optString("WorkArea"));
        if (body.has("TimeZone"))
            put(dev, "TimeZone", body.optInt("TimeZone"));
        JSONObject d = body.optJSONObject("Date"), t = body.optJSONObject("Time");
        if (d != null && t != null) {
            Calendar c = Calendar.getInstance();
            c.set(d.optInt("Year"), d.optInt("Mon") - 1, d.optInt("Day"), t.optInt("Hour"), t.optInt("Min"), t.optInt("Sec"));
            clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
        }
        return RET_OK;
    }

    private JSONObject videoInfo() {
        JSONArray vi = new JSONArray(), vs = new JSONArray();
        for (int i = 0; i < channels; i++) {
            JSONArray vench = new JSONArray();
            for (int s = 0; s < 4; s++) {
                JSONArray resl = new JSONArray();
                for (int[] r : resolutions(s != 1))
                    resl.put(o("w", r[0], "h", r[1], "frate", 25));
                vench.put(o("src", a("vs", "venc"), "enc", a("H264", "H265"), "resl", resl));
            }
            vi.put(o("vsChangable", channels > 1, "vench", vench));
            vs.put(o("type", channels > 1 ? "HDMI" : "MIPI", "sensor", "SIM-SENSOR", "maxNum", 1, "viNum", 1, "optChangable", false,
                    "option", a(o("w", main()[0], "h", main()[1], "frate", 25, "enc", "YUV"))));
        }
        return o("vi", vi, "vs", vs);
    }

    private JSONObject audioInfo() {
        JSONArray ai = new JSONArray(), asp = new JSONArray();
        JSONArray rates = a(o("sampleRate", 8000, "soudMode", 1), o("sampleRate", 16000, "soudMode", 1));
        for (int i = 0; i < audioInputs(); i++) {
            ai.put(o("enc", a(13, 15, 17), "asp", a(i)));
            asp.put(o("type", 0, "option", rates));
        }
        return o("ai", ai, "ao", a(o("enc", a(13, 17))), "asp", asp, "ad", a(o("type", 0, "option", rates)));
    }

    // ---------------------------------------------------------------- device components (1547 / 1548)

    private JSONObject components(JSONObject req) {
        JSONObject comp = st.get("comp");
        String op = req.optString("op");
        if (op.equals("list_all")) {
            JSONArray types = new JSONArray();
            for (String t : componentTypes())
                types.put(t);
            return o("list", types);
        }
        JSONObject out = new JSONObject();
        if (op.equals("set")) {
            if (req.has("IndicaEnable"))
                put(comp, "IndicaEnable", req.optBoolean("IndicaEnable"));
            JSONObject hot = req.optJSONObject("HotKey");
            if (hot != null)
                return o("HotKey", o("Name", hot.optString("Name"), "Value", hot.optInt("Value")));
        }
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String type = it.next();
            if (!componentTypes().contains(type))
                continue;
            if (op.equals("set") && comp.optJSONArray(type) != null) {
                JSONArray in = req.optJSONArray(type);
                for (int i = 0; in != null && i < in.length(); i++) {
                    JSONObject e = in.optJSONObject(i);
                    JSONObject cur = e == null ? null : byName(comp.optJSONArray(type), e.optString("name"));
                    if (cur == null)
                        continue;
                    if (e.has("index"))
                        put(cur, "index", clamp(e.optInt("index"), 0, Math.max(0, cur.optInt("state_num", 1) - 1)));
                    if (e.has("state"))
                        put(cur, "state", e.optInt("state"));
                }
            }
            put(out, type, componentState(type));
        }
        put(out, "IndicaEnable", comp.optBoolean("IndicaEnable", true));
        return out;
    }

    private List<String> componentTypes() {
        List<String> types = new ArrayList<>();
        for (Iterator<String> it = st.get("comp").keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("IndicaEnable"))
                types.add(k);
        }
        if (sdMB > 0) {
            types.add("Disk");
            types.add("RecStatus");
        }
        return types;
    }

    private JSONArray componentState(String type) {
        if (type.equals("Disk"))
            return a(o("name", "sd", "state", 1, "capacity", sdMB, "type", "SD", "remain", Math.max(0, sdMB - usedMB())));
        if (type.equals("RecStatus")) {
            boolean rec = false;
            for (int vi = 0; vi < channels; vi++)
                rec |= record(vi).optBoolean("Enable");
            return a(o("name", "record", "status", rec ? 1 : 0));
        }
        JSONArray arr = st.get("comp").optJSONArray(type);
        return arr == null ? new JSONArray() : arr;
    }

    // ---------------------------------------------------------------- reboot, snapshot, alarms

    /** Down for rebootMs; then the SDK logs in again to a session the app has not stopped and repeats 4003. */
    private void reboot(boolean factory) {
        session = false;
        downUntil = System.currentTimeMillis() + NativeCaller.rebootMs;
        q.schedule(new Runnable() {
            @Override
            public void run() {
                String p;
                synchronized (SimDevice.this) {
                    p = loginPwd;
                }
                if (p != null)
                    startSession(p);
            }
        }, NativeCaller.rebootMs, TimeUnit.MILLISECONDS);
        if (factory) {
            boolean[] was = new boolean[channels];
            for (int vi = 0; vi < channels; vi++)
                was[vi] = record(vi).optBoolean("Enable");
            reset();
            long now = System.currentTimeMillis();
            for (int vi = 0; vi < channels; vi++) {
                boolean on = record(vi).optBoolean("Enable");
                List<long[]> iv = allDay.get(vi);
                if (was[vi] && !on && !iv.isEmpty())
                    iv.get(iv.size() - 1)[1] = now;
                else if (!was[vi] && on)
                    iv.add(new long[]{now, Long.MAX_VALUE});
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                media.stopAll();
            }
        }).start();
    }

    private void snapshot(int vi) {
        final int[] s = stream(vi, 0);
        if (s == null)
            return;
        final long t = clock();
        final byte[] frame = SimMedia.encode(did, s[3], s[0], s[1], t, SimMedia.MARK_SNAPSHOT, vi, null);
        q.schedule(new Runnable() {
            @Override
            public void run() {
                if (online())
                    NativeCaller.callback("CallBack_Snapshot", did, s[3] == SimMedia.VENC_H265 ? 36 : 35, frame, frame.length, t * 1000L);
            }
        }, 120, TimeUnit.MILLISECONDS);
    }

    /** See NativeCaller.simulateAlarm. */
    String raiseAlarm(boolean doorbell) {
        final JSONObject report;
        String pic;
        synchronized (this) {
            if (isDown() || (doorbell && kind != 1))
                return null;
            JSONObject md = st.get("md");
            if (!doorbell && (!md.optBoolean("Enable") || !scheduled(md)))
                return null;
            JSONObject op = md.optJSONObject("Operation");
            JSONObject rec = op == null ? null : op.optJSONObject("RecCfg"), snap = op == null ? null : op.optJSONObject("SnapCfg");
            int[] s = stream(0, 0);
            Event e = new Event(clock(), doorbell ? 3 : 1, 0, s == null ? SimMedia.VENC_H264 : s[3]);
            e.rec = sdMB > 0 && (doorbell || (rec != null && rec.optBoolean("Enable")));
            e.pre = rec == null ? 15 : rec.optInt("PreRecTime", 15);
            e.dur = rec == null ? 60 : rec.optInt("RecTime", 60);
            e.pics = sdMB > 0 && (doorbell || (snap != null && snap.optBoolean("Enable"))) ? clamp(snap == null ? 1 : snap.optInt("PicNum", 1), 1, 5) : 0;
            events.add(e);
            pic = e.pics > 0 ? picturePath(e, 0) : "";
            report = o("AlarmReport.info", o("Type", doorbell ? "DoorbellKey" : "md", "Vi", 0,
                    "Time", format(e.t, "yyyy-MM-dd HH:mm:ss"), "Pic", pic));
            if (!session)
                return pic;
        }
        q.execute(new Runnable() {
            @Override
            public void run() {
                if (online())
                    reply(CMD_ALARM_REPORT, report);
            }
        });
        return pic;
    }

    /** The alarm schedule: Week[i] is day i (0 = Sunday) with periods of packed HHMMSS. */
    private boolean scheduled(JSONObject alarm) {
        JSONArray week = alarm.optJSONArray("Week");
        if (week == null || week.length() == 0)
            return true;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(clock());
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        int hms = c.get(Calendar.HOUR_OF_DAY) * 10000 + c.get(Calendar.MINUTE) * 100 + c.get(Calendar.SECOND);
        JSONObject d = byId(week, "Day", day);
        if (d == null || !d.optBoolean("Enable"))
            return false;
        JSONArray periods = d.optJSONArray("Period");
        for (int i = 0; periods != null && i < periods.length(); i++) {
            JSONObject p = periods.optJSONObject(i);
            if (p != null && hms >= p.optInt("Start") && hms <= p.optInt("End"))
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- SD card contents

    /** One alarm (motion or doorbell) as the device stored it. */
    static final class Event {
        final long t;
        final int type, vi, venc;
        boolean rec;
        int pre = 15, dur = 60, pics;

        Event(long t, int type, int vi, int venc) {
            this.t = t;
            this.type = type;
            this.vi = vi;
            this.venc = venc;
        }
    }

    /** One stretch of recording on the card: type 0 all-day, 1 motion alarm, 3 doorbell. */
    static final class Seg {
        final long start, end;
        final int type;

        Seg(long start, long end, int type) {
            this.start = start;
            this.end = end;
            this.type = type;
        }

        String name() {
            return format(start, "HHmmss") + "_" + format(end, "HHmmss") + "_" + type + ".mp4";
        }
    }

    private long historyStart() {
        return dayStart(simStart) - conf.optInt("sdDays", 1) * DAY;
    }

    /** All alarms: those before this run are drawn from the DID (a few a day), then the live ones. */
    private List<Event> allEvents() {
        List<Event> list = new ArrayList<>();
        int[] s = stream(0, 0);
        for (long d = historyStart(); d < simStart; d += DAY) {
            int n = 2 + (int) Math.floorMod(mix(did.hashCode() * 31L + d), 4L);
            for (int i = 0; i < n; i++) {
                long t = dayStart(d + DAY / 2) + Math.floorMod(mix(mix(did.hashCode() * 31L + d) + i), 86400L) * 1000L;
                if (t >= simStart)
                    continue;
                Event e = new Event(t, kind == 1 ? 3 : 1, i % channels, s == null ? SimMedia.VENC_H264 : s[3]);
                e.rec = true;
                e.pics = 1;
                list.add(e);
            }
        }
        list.addAll(events);
        return list;
    }

    /** A 64-bit hash finaliser, so that neighbouring inputs give unrelated values. */
    private static long mix(long x) {
        x = (x ^ (x >>> 33)) * 0xff51afd7ed558ccdL;
        x = (x ^ (x >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return x ^ (x >>> 33);
    }

    /** The recordings of one input on the day starting at day0, in start order. */
    synchronized List<Seg> segments(int vi, long day0) {
        List<Seg> out = new ArrayList<>();
        if (sdMB <= 0 || vi < 0 || vi >= channels)
            return out;
        long day1 = dayStart(day0 + DAY + DAY / 2), now = System.currentTimeMillis();
        List<long[]> iv = new ArrayList<>();
        if (initialAllDay[vi])
            iv.add(new long[]{historyStart(), simStart});
        iv.addAll(allDay.get(vi));
        for (long[] r : iv) {
            long a = Math.max(Math.max(r[0], day0), historyStart()), b = Math.min(Math.min(r[1], day1), now);
            for (long t = a - Math.floorMod(a - day0, FILE_MS); t < b; t += FILE_MS) {
                long s = Math.max(t, a), e = Math.min(t + FILE_MS, b);
                if (e - s >= 1000)
                    out.add(new Seg(s, e, 0));
            }
        }
        for (Event e : allEvents()) {
            if (!e.rec || e.vi != vi)
                continue;
            long s = Math.max(e.t - e.pre * 1000L, day0), end = Math.min(Math.min(e.t + e.dur * 1000L, day1), now);
            if (end - s >= 1000)
                out.add(new Seg(s, end, e.type));
        }
        java.util.Collections.sort(out, new java.util.Comparator<Seg>() {
            @Override
            public int compare(Seg x, Seg y) {
                return x.start < y.start ? -1 : x.start > y.start ? 1 : x.type - y.type;
            }
        });
        return out;
    }

    /** Bytes of a recording as stored: one picture every SimMedia.FILE_STEP_MS. */
    long fileSize(int vi, Seg s) {
        int[] r = stream(vi, 0);
        int w = r == null ? main()[0] : r[0], h = r == null ? main()[1] : r[1];
        return SimMedia.frames(s.start, s.end) * (long) SimMedia.frameLength(did, w, h);
    }

    private long usedBytes = -1, usedAt;

    synchronized int usedMB() {
        if (usedBytes < 0 || System.currentTimeMillis() - usedAt > 60000) {
            long sum = 0;
            for (int vi = 0; vi < channels; vi++)
                for (long d = historyStart(); d < System.currentTimeMillis(); d = dayStart(d + DAY + DAY / 2))
                    for (Seg s : segments(vi, d))
                        sum += fileSize(vi, s);
            usedBytes = sum;
            usedAt = System.currentTimeMillis();
        }
        return (int) (usedBytes >> 20);
    }

    String picturePath(Event e, int k) {
        return sdPath(e.vi) + "/snap/" + format(e.t, "yyyyMMdd") + "/" + format(e.t, "HHmmss") + "_" + k
                + (e.venc == SimMedia.VENC_H265 ? ".i265" : ".i264");
    }

    private static final Pattern DAY_DIR = Pattern.compile("/vi(\\d+)/(\\d{6})/(\\d{2})/?$");
    private static final Pattern REC_FILE = Pattern.compile("/vi(\\d+)/(\\d{6})/(\\d{2})/([^/]+)$");
    private static final Pattern PIC_FILE = Pattern.compile("/vi(\\d+)/snap/(\\d{8})/(\\d{6})_(\\d+)\\.(i264|i265|\\*)$");

    /** A file of the card: a recording or an alarm picture. */
    static final class FileRef {
        String path;
        int vi, type, venc;
        long start, end;
        boolean picture;
    }

    /** The card's file at path (a picture named with ".*" takes its real extension), or null. */
    synchronized FileRef lookup(String path) {
        if (path == null || !path.startsWith(NativeCaller.sdRoot + "/"))
            return null;
        FileRef f = new FileRef();
        Matcher m = PIC_FILE.matcher(path);
        if (m.find()) {
            f.vi = Integer.parseInt(m.group(1));
            int k = Integer.parseInt(m.group(4));
            for (Event e : allEvents()) {
                if (e.vi == f.vi && e.pics > k && format(e.t, "yyyyMMddHHmmss").equals(m.group(2) + m.group(3))) {
                    f.path = picturePath(e, k);
                    if (!m.group(5).equals("*") && !f.path.endsWith("." + m.group(5)))
                        return null;
                    f.start = f.end = e.t;
                    f.type = e.type;
                    f.venc = e.venc;
                    f.picture = true;
                    return f;
                }
            }
            return null;
        }
        m = REC_FILE.matcher(path);
        if (m.find()) {
            f.vi = Integer.parseInt(m.group(1));
            long day0 = day(m.group(2) + m.group(3));
            int[] r = stream(f.vi, 0);
            for (Seg s : day0 < 0 ? new ArrayList<Seg>() : segments(f.vi, day0)) {
                if (s.name().equals(m.group(4))) {
                    f.path = path;
                    f.start = s.start;
                    f.end = s.end;
                    f.type = s.type;
                    f.venc = r == null ? SimMedia.VENC_H264 : r[3];
                    return f;
                }
            }
        }
        return null;
    }

    /** Day info of one directory <root>/viN/yyyyMM/dd: {"t":total MB,"u":used MB,"n":files}. */
    private JSONObject listDir(JSONObject req) {
        String dir = stringUnder(req, NativeCaller.sdRoot);
        Matcher m = dir == null ? null : DAY_DIR.matcher(dir);
        if (m == null || !m.find() || sdMB <= 0)
            return o("t", sdMB, "u", sdMB > 0 ? usedMB() : 0, "n", 0);
        long day0 = day(m.group(2) + m.group(3));
        int n = day0 < 0 ? 0 : segments(Integer.parseInt(m.group(1)), day0).size();
        return o("t", sdMB, "u", usedMB(), "n", n);
    }

    /** One page of a directory: {"lp":{"c":count,"s":start,"p":dir,"si":vi}} gives {"dir":{"l":[{"n","sl"}]}}. */
    private JSONObject listFiles(JSONObject req) {
        JSONObject lp = (JSONObject) find(req, "lp");
        String dir = lp.optString("p");
        int start = Math.max(0, lp.optInt("s")), count = clamp(lp.optInt("c", 15), 1, 100);
        JSONArray l = new JSONArray();
        Matcher m = DAY_DIR.matcher(dir);
        if (m.find() && dir.startsWith(NativeCaller.sdRoot + "/")) {
            int vi = Integer.parseInt(m.group(1));
            long day0 = day(m.group(2) + m.group(3));
            List<Seg> segs = day0 < 0 ? new ArrayList<Seg>() : segments(vi, day0);
            for (int i = start; i < segs.size() && i < start + count; i++)
                l.put(o("n", segs.get(i).name(), "sl", fileSize(vi, segs.get(i))));
        }
        return o("dir", o("p", dir, "s", start, "l", l));
    }

    /** The day's recording periods for the time ruler, 20 per 1075 reply; a shorter page ends the list. */
    private void sendRecordInfo(JSONObject req) {
        int date = 0, vi = 0;
        List<Object[]> ints = new ArrayList<>();
        ints(req, null, ints);
        for (Object[] kv : ints) {
            int v = (Integer) kv[1];
            if (v >= 19700101 && v <= 29991231)
                date = v;
            else if (kv[0] != null && ((String) kv[0]).toLowerCase(Locale.ENGLISH).matches("vi|ch|si|channel|videoindex"))
                vi = v;
        }
        long day0 = day(String.valueOf(date));
        List<Seg> periods = new ArrayList<>();
        Seg run = null;                                // all-day files that follow each other form one period
        for (Seg s : day0 < 0 ? new ArrayList<Seg>() : segments(vi, day0)) {
            if (s.type != 0) {
                periods.add(s);
            } else if (run != null && s.start <= run.end + 1000) {
                periods.set(periods.indexOf(run), run = new Seg(run.start, Math.max(run.end, s.end), 0));
            } else {
                periods.add(run = s);
            }
        }
        String dateStr = day0 < 0 ? "" : format(day0, "yyyy-MM-dd");
        for (int p = 0; ; p++) {
            JSONArray page = new JSONArray();
            for (int i = p * 20; i < periods.size() && i < p * 20 + 20; i++)
                page.put(o("start", hms(periods.get(i).start), "end", hms(periods.get(i).end - 1000) == 235959 ? 235959 : hms(periods.get(i).end),
                        "type", periods.get(i).type));
            final JSONObject body = o("RecInfo", o("date", dateStr, "vi", vi, "page", p, "period", page));
            q.schedule(new Runnable() {
                @Override
                public void run() {
                    if (online())
                        reply(CMD_RECORD_INFO + 1, body);
                }
            }, 60L * p, TimeUnit.MILLISECONDS);
            if (page.length() < 20)
                break;
        }
    }

    /** Playback control: op 6 pauses the SD playback. */
    private JSONObject fileOp(JSONObject req) {
        Object op = find(req, "op");
        if (op instanceof Integer && (Integer) op == 6) {
            media.pausePlayback();
            return ret(RET_OK);
        }
        return ret(RET_FAILED);
    }

    // ---------------------------------------------------------------- JSON and time helpers

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2)
            put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONArray a(Object... items) {
        JSONArray r = new JSONArray();
        for (Object x : items)
            r.put(x);
        return r;
    }

    static void put(JSONObject j, String k, Object v) {
        try {
            j.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject j) {
        try {
            return new JSONObject(j.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String s) {
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Deep merge; arrays of objects that carry "vi" or "ai" are merged entry by entry, other arrays replaced. */
    static void merge(JSONObject dst, JSONObject src) {
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = src.opt(k), cur = dst.opt(k);
            if (v instanceof JSONObject && cur instanceof JSONObject) {
                merge((JSONObject) cur, (JSONObject) v);
            } else if (v instanceof JSONArray && cur instanceof JSONArray && idKey((JSONArray) v) != null) {
                JSONArray in = (JSONArray) v;
                String id = idKey(in);
                for (int i = 0; i < in.length(); i++) {
                    JSONObject e = in.optJSONObject(i), c = byId((JSONArray) cur, id, e.optInt(id));
                    if (c != null)
                        merge(c, e);
                }
            } else if (v instanceof JSONObject) {
                put(dst, k, copy((JSONObject) v));
            } else {
                put(dst, k, v);
            }
        }
    }

    private static String idKey(JSONArray arr) {
        for (String id : new String[]{"vi", "ai"}) {
            boolean all = arr.length() > 0;
            for (int i = 0; i < arr.length(); i++)
                all &= arr.optJSONObject(i) != null && arr.optJSONObject(i).opt(id) instanceof Integer;
            if (all)
                return id;
        }
        return null;
    }

    static JSONObject byId(JSONArray arr, String key, int id) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e != null && e.has(key) && e.optInt(key) == id)
                return e;
        }
        return null;
    }

    private static JSONObject byName(JSONArray arr, String name) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e != null && name.equals(e.optString("name")))
                return e;
        }
        return null;
    }

    /** The body of a request: under its envelope, or inside the only object it holds, or itself. */
    static JSONObject unwrap(JSONObject req, String envelope, String key) {
        if (envelope != null && req.optJSONObject(envelope) != null)
            return req.optJSONObject(envelope);
        if (!req.has(key) && req.length() == 1) {
            JSONObject inner = req.optJSONObject(req.keys().next());
            if (inner != null)
                return inner;
        }
        return req;
    }

    /** First value under key, searching nested objects. */
    static Object find(Object node, String key) {
        if (node instanceof JSONObject) {
            JSONObject j = (JSONObject) node;
            if (j.has(key))
                return j.opt(key);
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                Object r = find(j.opt(it.next()), key);
                if (r != null)
                    return r;
            }
        }
        return null;
    }

    static int findInt(JSONObject req, String key, int def) {
        Object v = find(req, key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    private static void ints(Object node, String key, List<Object[]> out) {
        if (node instanceof Integer) {
            out.add(new Object[]{key, node});
        } else if (node instanceof String && ((String) node).matches("\\d{1,9}")) {
            out.add(new Object[]{key, Integer.parseInt((String) node)});
        } else if (node instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) node).keys(); it.hasNext(); ) {
                String k = it.next();
                ints(((JSONObject) node).opt(k), k, out);
            }
        }
    }

    private static String stringUnder(Object node, String prefix) {
        if (node instanceof String && ((String) node).startsWith(prefix))
            return (String) node;
        if (node instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) node).keys(); it.hasNext(); ) {
                String r = stringUnder(((JSONObject) node).opt(it.next()), prefix);
                if (r != null)
                    return r;
            }
        }
        return null;
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    static String format(long t, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(t));
    }

    static long dayStart(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Start of the local day yyyyMMdd, or -1. */
    static long day(String yyyymmdd) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            f.setLenient(false);
            return f.parse(yyyymmdd).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    static int hms(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(Calendar.HOUR_OF_DAY) * 10000 + c.get(Calendar.MINUTE) * 100 + c.get(Calendar.SECOND);
    }
}
