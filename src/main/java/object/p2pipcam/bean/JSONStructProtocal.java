package object.p2pipcam.bean;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON structs of the device protocol. Each public field travels under its own name (unless
 * key() maps it), nested structs as objects and arrays or lists as JSON arrays. parseJSON only
 * touches the keys present, so a reply can be parsed over a live config; transient fields are
 * worked out locally and never sent.
 */
public class JSONStructProtocal {
    /** Channel slots of the RTMP and ONVIF configs; slots the device did not fill stay null. */
    private static final int MAX_CHANNEL = 16;
    private static final JSONStructProtocal OUTER = new JSONStructProtocal();

    public JSONStructProtocal() {
    }

    abstract static class Struct {
        /** Key the device wraps this struct in, null for none. */
        String envelope() {
            return null;
        }

        String key(String field) {
            return field;
        }

        /** Restores the defaults callers rely on after a parse. */
        void fixup() {
        }

        /**
         * False when the JSON does not hold the struct (neither its envelope key nor any of its
         * fields, e.g. a bare {"ret":-1}) or does not fit it; the keys read before that stay set.
         */
        public boolean parseJSON(JSONObject json) {
            try {
                String env = envelope();
                boolean wrapped = env != null && json.has(env);
                JSONObject body = wrapped ? json.getJSONObject(env) : json;
                fill(this, body);
                for (Field f : getClass().getFields())
                    if (!skip(f) && body.has(key(f.getName())))
                        return true;
                return wrapped;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        public String toJSONString() {
            try {
                JSONObject obj = dump(this);
                return envelope() == null ? obj.toString() : new JSONObject().put(envelope(), obj).toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private static boolean skip(Field f) {
        int m = f.getModifiers();
        return Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic();
    }

    static void fill(Object obj, JSONObject json) throws Exception {
        for (Field f : obj.getClass().getFields()) {
            String key = obj instanceof Struct ? ((Struct) obj).key(f.getName()) : f.getName();
            if (skip(f) || !json.has(key))
                continue;
            f.set(obj, read(f.getType(), f.getGenericType(), json.get(key), f.get(obj)));
        }
        if (obj instanceof Struct)
            ((Struct) obj).fixup();
    }

    private static Object read(Class<?> type, Type generic, Object val, Object cur) throws Exception {
        if (val == JSONObject.NULL)
            return type.isPrimitive() ? cur : null;
        if (type == int.class || type == Integer.class)
            return val instanceof Number ? ((Number) val).intValue() : Integer.parseInt(val.toString().trim());
        if (type == long.class || type == Long.class)
            return val instanceof Number ? ((Number) val).longValue() : Long.parseLong(val.toString().trim());
        if (type == boolean.class || type == Boolean.class)
            return val instanceof Number ? ((Number) val).intValue() != 0 : Boolean.parseBoolean(val.toString());
        if (type == String.class)
            return val.toString();
        if (type.isArray()) {
            JSONArray arr = (JSONArray) val;
            Object out = Array.newInstance(type.getComponentType(), arr.length());
            for (int i = 0; i < arr.length(); i++)
                Array.set(out, i, read(type.getComponentType(), type.getComponentType(), arr.get(i), null));
            return out;
        }
        if (List.class.isAssignableFrom(type)) {
            Type t = ((ParameterizedType) generic).getActualTypeArguments()[0];
            JSONArray arr = (JSONArray) val;
            ArrayList<Object> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++)
                out.add(read((Class<?>) t, t, arr.get(i), null));
            return out;
        }
        // a nested struct is parsed over the one in place, so absent keys keep their values
        Object obj = cur != null ? cur : create(type);
        fill(obj, (JSONObject) val);
        return obj;
    }

    private static Object create(Class<?> type) throws Exception {
        if (type.getEnclosingClass() == JSONStructProtocal.class && !Modifier.isStatic(type.getModifiers()))
            return type.getDeclaredConstructor(JSONStructProtocal.class).newInstance(OUTER);
        return type.getDeclaredConstructor().newInstance();
    }

    static JSONObject dump(Object obj) throws Exception {
        JSONObject json = new JSONObject();
        for (Field f : obj.getClass().getFields()) {
            Object val = f.get(obj);
            if (skip(f) || val == null)
                continue;
            json.put(obj instanceof Struct ? ((Struct) obj).key(f.getName()) : f.getName(), write(val));
        }
        return json;
    }

    private static Object write(Object val) throws Exception {
        if (val instanceof Number || val instanceof Boolean || val instanceof String)
            return val;
        if (val.getClass().isArray() || val instanceof List) {
            JSONArray arr = new JSONArray();
            int n = val instanceof List ? ((List<?>) val).size() : Array.getLength(val);
            for (int i = 0; i < n; i++) {
                Object item = val instanceof List ? ((List<?>) val).get(i) : Array.get(val, i);
                if (item != null)
                    arr.put(write(item));
            }
            return arr;
        }
        return dump(val);
    }

    /** Week is always 7 days long, day i at index i. */
    static IPCNetTimerCfg_st[] week(IPCNetTimerCfg_st[] week) {
        IPCNetTimerCfg_st[] out = Arrays.copyOf(week, Math.max(7, week.length));
        for (int i = 0; i < out.length; i++) {
            if (out[i] == null) {
                out[i] = OUTER.new IPCNetTimerCfg_st();
                out[i].Day = i;
            }
        }
        return out;
    }

    // ---- login and system info (4003, dev_info) ----

    public class MSG_LOGIN_t extends Struct {
    }

    public static class IPCNetSysInfo_st extends Struct {
        public String devType = "";
        public String sys_ver;
        public String app_ver;
        public String area = "";
        public ArrayList<String> FuncList = new ArrayList<>();
        public IPCNetVideoInfo_st[] video_input = {new IPCNetVideoInfo_st()};
        public IPCNetAudioInfo_st[] audio_input;

        String envelope() {
            return "dev_info";
        }

        void fixup() {
            if (video_input == null || video_input.length == 0)
                video_input = new IPCNetVideoInfo_st[]{new IPCNetVideoInfo_st()};
            if (audio_input != null && audio_input.length == 0)
                audio_input = null;
        }
    }

    public static class IPCNetVideoInfo_st extends Struct {
        public int Vi;
        public String chann_name = "";
        public IPCNetVideoReslInfo_st[] Resl;

        void fixup() {
            if (Resl != null && Resl.length == 0)
                Resl = null;
        }
    }

    public static class IPCNetVideoReslInfo_st extends Struct {
        public int width;
        public int height;
    }

    public static class IPCNetAudioInfo_st extends Struct {
        public int AiCh;
        public int SampleRate;
        public int SndMode;
    }

    public class IPCNetAlarmMsgReport_st extends Struct {
    }

    public class IPCNetMobileNetworkInfo_st extends Struct {
        public String ICCID;
    }

    public class IPCNetSnapShoot_st extends Struct {
        public int ViCh;

        String envelope() {
            return "SnapShoot.info";
        }
    }

    public class IPCNetUserInfo_st extends Struct {
        public String Op;
        public String Passwd;
    }

    // ---- alarm (get 1068/1069, set 1066/1067) ----

    public class IPCNetMdAlarmCfg_st extends Struct {
        public boolean Enable;
        public String Type = "md";
        public IPCNetMdCfg_st md = new IPCNetMdCfg_st();
        public IPCNetTimerCfg_st[] Week = week(new IPCNetTimerCfg_st[0]);
        public IPCNetAlarmTriggerOperation_st Operation = new IPCNetAlarmTriggerOperation_st();

        String key(String field) {
            return field.equals("md") ? "Src.md" : field;
        }

        void fixup() {
            Week = week(Week);
        }
    }

    public class IPCNetHumDetAlarmCfg_st extends Struct {
        public boolean Enable;
        public String Type = "hmshp";
        public IPCNetHmshpCfg_st hmshp = new IPCNetHmshpCfg_st();
        public IPCNetTimerCfg_st[] Week = week(new IPCNetTimerCfg_st[0]);
        public IPCNetAlarmTriggerOperation_st Operation = new IPCNetAlarmTriggerOperation_st();

        String key(String field) {
            return field.equals("hmshp") ? "Src.hmshp" : field;
        }

        void fixup() {
            Week = week(Week);
        }
    }

    public class IPCNetMdCfg_st extends Struct {
        public int Vi;
        public int Sensitive;
        public IPCNetAlarmArea_st Area = new IPCNetAlarmArea_st();
    }

    public class IPCNetHmshpCfg_st extends Struct {
        public int Vi;
        public int MatchRate;
        public IPCNetAlarmArea_st Area = new IPCNetAlarmArea_st();
    }

    /** 6 words of 32 cells; callers index the first 6 words unchecked. */
    public class IPCNetAlarmArea_st extends Struct {
        public int[] BitMask = new int[6];

        void fixup() {
            if (BitMask.length < 6)
                BitMask = Arrays.copyOf(BitMask, 6);
        }
    }

    public class IPCNetTimerCfg_st extends Struct {
        public int Day;
        public boolean Enable;
        public ArrayList<IPCNetPeriod_st> Period = new ArrayList<>();
    }

    public class IPCNetAlarmTriggerOperation_st extends Struct {
        public IPCNetAlarmRecCfg_st RecCfg = new IPCNetAlarmRecCfg_st();
        public IPCNetAlarmSnapCfg_st SnapCfg = new IPCNetAlarmSnapCfg_st();
    }

    public class IPCNetAlarmRecCfg_st extends Struct {
        public boolean Enable;
        public int RecTime;
        public int PreRecTime;
        public IPCNetUploadCfg_st UploadCfg = new IPCNetUploadCfg_st();
    }

    public class IPCNetAlarmSnapCfg_st extends Struct {
        public boolean Enable;
        public int PicNum;
        public int Interval;
        public IPCNetUploadCfg_st UploadCfg = new IPCNetUploadCfg_st();
    }

    public class IPCNetUploadCfg_st extends Struct {
        public boolean Local;
        public boolean P2P;
    }

    public class IPCNETPrePointList_st extends Struct {
    }

    // ---- recorder (get 1072/1073, set 1070/1071) ----

    public class IPCNetRecordGetCfg_st extends Struct {
        public int Vi = 0;
    }

    public class IPCNetRecordCfg2_st extends Struct {
        public boolean Enable;
        public IPCNetDiskInfo_st DiskInfo = new IPCNetDiskInfo_st();
    }

    public class IPCNetDiskInfo_st extends Struct {
        public long Total;
        public String Path = "";
    }

    // ---- video system (VsInfo/VsCfg, 1205/1207) ----

    public class IPCNetVideoSysInfo_st extends Struct {
        public ArrayList<IPCNetVideoInputInfo_st> vi = new ArrayList<>();
        public ArrayList<IPCNetVideoSourceInfo_st> vs = new ArrayList<>();

        String envelope() {
            return "VsInfo";
        }

        /** Each source covers maxNum * viNum indices in a row, starting at its videoSourceOffset. */
        void fixup() {
            int offset = 0;
            for (IPCNetVideoSourceInfo_st item : vs) {
                item.videoSourceOffset = offset;
                offset += item.maxNum * item.viNum;
            }
        }

        public int getVideoSourceNum() {
            int num = 0;
            for (IPCNetVideoSourceInfo_st item : vs)
                num += item.maxNum * item.viNum;
            return num;
        }

        /** The source that owns flat index idx, null when idx is out of range. */
        public IPCNetVideoSourceInfo_st getVideoSourceInfo(int idx) {
            for (IPCNetVideoSourceInfo_st item : vs) {
                if (idx >= item.videoSourceOffset && idx < item.videoSourceOffset + item.maxNum * item.viNum)
                    return item;
            }
            return null;
        }
    }

    public class IPCNetVideoInputInfo_st extends Struct {
        public boolean vsChangable;
        public ArrayList<IPCNetVideoInputChInfo_st> vench = new ArrayList<>();
    }

    public class IPCNetVideoInputChInfo_st extends Struct {
        public ArrayList<String> src = new ArrayList<>();
        public ArrayList<String> enc = new ArrayList<>();
        public ArrayList<IPCNetResl_st> resl = new ArrayList<>();
    }

    public class IPCNetResl_st extends Struct {
        public int w;
        public int h;
        public int frate;
    }

    public class IPCNetVideoSourceInfo_st extends Struct {
        public String type = "";
        public String sensor = "";
        public int maxNum;
        public int viNum;
        public transient int videoSourceOffset;
        public boolean optChangable;
        public ArrayList<VideoSourceFmt_st> option = new ArrayList<>();
    }

    public class VideoSourceFmt_st extends Struct {
        public int w;
        public int h;
        public int frate;
        public String enc = "";
    }

    public class IPCNetVideoSysCfg_st extends Struct {
        public ArrayList<IPCNetVideoInputCfg_st> vi = new ArrayList<>();

        String envelope() {
            return "VsCfg";
        }
    }

    public class IPCNetVideoInputCfg_st extends Struct {
        public int vi;
        public boolean alive;
        public String name = "";
        public int ai;
        public IPCNetVideoInputVsCfg_st vs = new IPCNetVideoInputVsCfg_st();
        public ArrayList<IPCNetVideoInputEncChnlCfg_st> ench = new ArrayList<>();

        /** One input goes out as a video system config holding just this input. */
        public String toJSONString() {
            try {
                return new JSONObject().put("VsCfg", new JSONObject().put("vi", new JSONArray().put(dump(this)))).toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public class IPCNetVideoInputVsCfg_st extends Struct {
        public int idx;
        public int option;
    }

    public class IPCNetVideoInputEncChnlCfg_st extends Struct {
        public int src;
        public int venc;
        public int brCtrl;
        public int w;
        public int h;
        public int br;
        public int frate;
    }

    // ---- video encoding, old protocol (1057/1055) ----

    public class IPCNetVideoEncodeCfg_st extends Struct {
        public IPCNetVideoEncode_st[] VideoEncode = new IPCNetVideoEncode_st[0];
    }

    public class IPCNetVideoEncode_st extends Struct {
        public String Encode = "";
        public String[] OpionEncode = new String[0];
        public int RateCtrl;
        public int Witdh;
        public int Height;
        public int Bitrate;
        public int FrameRate;
        public int VideoResolutionOptNum;
        public IPCNetVideoResolutionOpt_st[] VideoResolutionOpt = new IPCNetVideoResolutionOpt_st[0];

        void fixup() {
            VideoResolutionOptNum = VideoResolutionOpt.length;
        }
    }

    public class IPCNetVideoResolutionOpt_st extends Struct {
        public int Witdh;
        public int Height;
        public int Frate;
    }

    // ---- audio system (AsInfo/AsCfg, 1061/1059) ----

    public class IPCNetAudioSysInfo_st extends Struct {
        public ArrayList<IPCNetAudioInputInfo_st> ai = new ArrayList<>();
        public ArrayList<IPCNetAudioOutputInfo_st> ao = new ArrayList<>();
        public ArrayList<IPCNetAudioSrcPara_st> asp = new ArrayList<>();
        public ArrayList<IPCNetAudioDestInfo_st> ad = new ArrayList<>();

        String envelope() {
            return "AsInfo";
        }
    }

    public class IPCNetAudioInputInfo_st extends Struct {
        public int[] enc = new int[0];
        public int[] asp = new int[0];
    }

    public class IPCNetAudioOutputInfo_st extends Struct {
        public int[] enc = new int[0];
    }

    public class IPCNetAudioSrcPara_st extends Struct {
        public int type;
        public ArrayList<IPCNetAudioFmt_st> option = new ArrayList<>();
    }

    public class IPCNetAudioDestInfo_st extends Struct {
        public int type;
        public ArrayList<IPCNetAudioFmt_st> option = new ArrayList<>();
    }

    public class IPCNetAudioFmt_st extends Struct {
        public int sampleRate;
        public int soudMode;
    }

    public class IPCNetAudioSysCfg_st extends Struct {
        public ArrayList<IPCNetAudioInputCfg_st> ai = new ArrayList<>();
        public ArrayList<IPCNetAudioOutputCfg_st> ao = new ArrayList<>();

        String envelope() {
            return "AsCfg";
        }
    }

    public class IPCNetAudioInputCfg_st extends Struct {
        public int ai;
        public boolean alive;
        public boolean mute;
        public boolean aec;
        public int vol;
        public int aenc;
        public int br;
        public int sampleRate;
        public IPCNetAudioInputSrcCfg_st as = new IPCNetAudioInputSrcCfg_st();
    }

    public class IPCNetAudioInputSrcCfg_st extends Struct {
        public int asp;
        public int option;
    }

    public class IPCNetAudioOutputCfg_st extends Struct {
        public boolean mute;
        public int vol;
        public int adec;
        public int sampleRate;
        public IPCNetAudioOutputDestCfg_st ad = new IPCNetAudioOutputDestCfg_st();
    }

    public class IPCNetAudioOutputDestCfg_st extends Struct {
        public int adi;
        public int option;
    }

    // ---- RTMP, ONVIF server, GB28181, network strategy ----

    public class IPCNetRtmpCfg_st extends Struct {
        public IPCNetRtmpChnlCfg_st[] Chnl = new IPCNetRtmpChnlCfg_st[MAX_CHANNEL];

        void fixup() {
            Chnl = Arrays.copyOf(Chnl, Math.max(MAX_CHANNEL, Chnl.length));
        }
    }

    public class IPCNetRtmpChnlCfg_st extends Struct {
        public boolean Enable;
        public int Ch;
        public String Url = "";
        public String Usr = "";
        public String Pwd = "";
        public boolean PushVideo;
        public boolean PushAudio;
    }

    public class IPCNetOnvifServerCfg_st extends Struct {
        public String Usr = "";
        public String Pwd = "";
        public int RtspPort;
        public boolean NeedAuth;
        public boolean Discoverable;
        public IPCNetOnvifServerChnlCfg_st[] Chnl = new IPCNetOnvifServerChnlCfg_st[MAX_CHANNEL];

        void fixup() {
            Chnl = Arrays.copyOf(Chnl, Math.max(MAX_CHANNEL, Chnl.length));
        }
    }

    /** Rtsp[0] is the main stream URL, Rtsp[1] the sub stream URL. */
    public class IPCNetOnvifServerChnlCfg_st extends Struct {
        public boolean Enable;
        public String[] Rtsp = {"", ""};

        void fixup() {
            if (Rtsp.length < 2)
                Rtsp = Arrays.copyOf(Rtsp, 2);
        }
    }

    public class IPCNetGb28181Cfg_st extends Struct {
        public boolean Enable;
        public int Protocol;
        public String SipID = "";
        public String SipDomain = "";
        public String SipSerAddr = "";
        public int SipSerPort = 5060;
        public String UserName = "";
        public String UserPwd = "";
        public int Expire;
        public int HeartBeat;
        public String DevID = "";
        public String videoid = "";
        public String alarmid = "";
        public int[] BindChnl = new int[0];
    }

    public class IPCNetNetworkStrategy_st extends Struct {
        public String WorkMode;
        public String CurNetwork = "";
        public String[] PrioSeq = new String[3];
        public boolean NotNetworkAP;
        public IPCNetWiFiNetworkStrategy_st WiFiNetworkStrategy = new IPCNetWiFiNetworkStrategy_st();
        public IPCNetWiredNetworkStrategy_st WiredNetworkStrategy = new IPCNetWiredNetworkStrategy_st();
        public IPCNetMobileNetworkStrategy_st MobileNetworkStrategy = new IPCNetMobileNetworkStrategy_st();

        void fixup() {
            if (CurNetwork == null)
                CurNetwork = "";
            if (PrioSeq.length < 3)
                PrioSeq = Arrays.copyOf(PrioSeq, 3);
        }
    }

    public class IPCNetWiFiNetworkStrategy_st extends Struct {
        public boolean RouteToWiredNetwork;
        public boolean ForceToAP;
    }

    public class IPCNetWiredNetworkStrategy_st extends Struct {
        public boolean RouteToAP;
        public boolean ForceRouterMode;
    }

    public class IPCNetMobileNetworkStrategy_st extends Struct {
        public boolean RouteToWiredNetwork;
        public boolean RouteToAP;
    }
}
