package object.p2pipcam.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device commands. Each one sends its JSON to the device through the stub; the device answers
 * with the request code + 1, which reaches the stub's onMessageRecieve.
 * Codes the app's reply handlers fix: 1022 user, 1054/1056 video encode, 1058/1060 audio system,
 * 1066/1068 alarm, 1070/1072 recorder, 1074 record info, 1094 device info, 1114/1116 GB28181,
 * 1204/1206 video system, 1529 RTMP, 1531 ONVIF, 1533/1535 network strategy, 1474 snapshot.
 * RTMP and ONVIF are set with their get codes: their screens handle only that reply (1530/1532).
 */
public class Cmds {
    private static final String NULL_PARAM = "null";

    private static void send(ServiceStub stub, String did, int cmd, String json) {
        stub.sendMessage(did, cmd, json == null ? NULL_PARAM : json);
    }

    private static JSONObject inner(Object... kv) {
        JSONObject jso = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                jso.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jso;
    }

    private static String obj(Object... kv) {
        return inner(kv).toString();
    }

    // ---------------------------------------------------------------- device and user

    /** json: IPCNetSnapShoot_st; the picture comes by CallBack_Snapshot. */
    public static void IPCNetSnapshot(ServiceStub stub, String did, String json) {
        send(stub, did, 1474, json);
    }

    /** json: IPCNetUserInfo_st; reply 1023 {"ret"}. */
    public static void setSetUserInfo(ServiceStub stub, String did, String json) {
        send(stub, did, 1022, json);
    }

    /** reply 1095 {"Dev.Info":{...}} */
    public static void getDevInfo(ServiceStub stub, String did) {
        send(stub, did, 1094, NULL_PARAM);
    }

    public static void IPCNetRebootDevice(ServiceStub stub, String did) {
        send(stub, did, 1090, obj("Sys.ctrl", inner("Op", "Reboot")));
    }

    public static void IPCNetRestoreToFactorySetting(ServiceStub stub, String did) {
        send(stub, did, 1092, obj("Sys.ctrl", inner("Op", "RestoreFactory")));
    }

    // ---------------------------------------------------------------- video and audio

    /** reply 1057: IPCNetVideoEncodeCfg_st */
    public static void IPCNetGetVideoEncodeSetting(ServiceStub stub, String did) {
        send(stub, did, 1056, NULL_PARAM);
    }

    /** json: IPCNetVideoEncodeCfg_st; reply 1055 {"ret"}. */
    public static void IPCNetSetVideoEncodeSetting(ServiceStub stub, String did, String json) {
        send(stub, did, 1054, json);
    }

    /** reply 1205 {"VsInfo":{...}} */
    public static void IPCNetMsgGetVideoSysInfo(ServiceStub stub, String did) {
        send(stub, did, 1204, obj("Get", "VsInfo"));
    }

    /** reply 1205 {"VsCfg":{...}} */
    public static void IPCNetMsgGetVideoSysCfg(ServiceStub stub, String did) {
        send(stub, did, 1204, obj("Get", "VsCfg"));
    }

    /** json: IPCNetVideoSysCfg_st or one IPCNetVideoInputCfg_st; reply 1207 {"ret"}. */
    public static void IPCNetMsgSetVideoSysCfg(ServiceStub stub, String did, String json) {
        send(stub, did, 1206, json);
    }

    /** reply 1061 {"AsInfo":{...}} */
    public static void IPCNetGetAudioInfoNew(ServiceStub stub, String did) {
        send(stub, did, 1060, obj("Get", "AsInfo"));
    }

    /** reply 1061 {"AsCfg":{...}} */
    public static void IPCNetGetAudioCfgNew(ServiceStub stub, String did) {
        send(stub, did, 1060, obj("Get", "AsCfg"));
    }

    /** json: IPCNetAudioSysCfg_st; reply 1059 {"ret"}. */
    public static void IPCNetSetAudioCfgNew(ServiceStub stub, String did, String json) {
        send(stub, did, 1058, json);
    }

    /** reply 1063 {"Audio.cfg":{...}} */
    public static void IPCNetGetAudioCfg(ServiceStub stub, String did) {
        send(stub, did, 1062, NULL_PARAM);
    }

    /** reply 1065 {"ret"} */
    public static void IPCNetSetAudioCfg(ServiceStub stub, String did, String json) {
        send(stub, did, 1064, json);
    }

    /** reply 1051 {"Osd.cfg":{...}} */
    public static void IPCNetGetOsdCfg(ServiceStub stub, String did) {
        send(stub, did, 1050, NULL_PARAM);
    }

    /** reply 1053 {"ret"} */
    public static void IPCNetSetOsdCfg(ServiceStub stub, String did, String json) {
        send(stub, did, 1052, json);
    }

    /** reply 1101 {"CamTrack.cfg":{...}} */
    public static void IPCNetGetCamTrackCfg(ServiceStub stub, String did) {
        send(stub, did, 1100, NULL_PARAM);
    }

    /** reply 1103 {"ret"} */
    public static void IPCNetSetCamTrackCfg(ServiceStub stub, String did, String json) {
        send(stub, did, 1102, json);
    }

    // ---------------------------------------------------------------- alarm and recording

    /** type "md" (motion) or "hmshp" (human shape); reply 1069 with "Src.md" or "Src.hmshp". */
    public static void IPCNetGetAlarm(ServiceStub stub, String did, int ch, String type) {
        send(stub, did, 1068, obj("Type", type, "Vi", ch));
    }

    /** json: IPCNetMdAlarmCfg_st or IPCNetHumDetAlarmCfg_st; reply 1067. */
    public static void IPCNetSetAlarm(ServiceStub stub, String did, String json) {
        send(stub, did, 1066, json);
    }

    /** json: IPCNetRecordCfg2_st; reply 1071. */
    public static void setAvRecorderConf(ServiceStub stub, String did, String json) {
        send(stub, did, 1070, json);
    }

    /**
     * json: IPCNetRecordGetCfg_st; reply 1073 IPCNetRecordCfg2_st. Devices of the old protocol
     * are asked the same way.
     */
    public static void getAvRecorderConf(ServiceStub stub, boolean oldProtocal, String did, String json) {
        send(stub, did, 1072, json);
    }

    /** date as yyyyMMdd; replies 1075 {"RecInfo":{"date","period":[...]}}, 20 periods a page. */
    public static void GetRemoteRecordInfo(ServiceStub stub, String did, int videoIndex, int date) {
        send(stub, did, 1074, obj("RecInfo", inner("vi", videoIndex, "date", date)));
    }

    /** op 6 pauses the SD card playback. */
    public static void RemoteFileOp(ServiceStub stub, String did, int ch, String fileName, int op) {
        send(stub, did, 1076, obj("ch", ch, "name", fileName, "op", op));
    }

    /**
     * One day's folder on the SD card (<mount>/yyyyMM/dd) between two times of day (HHmmss);
     * reply 1079 {"t":total,"u":used,"n":files}.
     */
    public static void ListRemoteDirInfo(ServiceStub stub, String did, String dir, int videoIndex, int flag, int start, int end) {
        send(stub, did, 1078, obj("ld", inner("p", dir, "si", videoIndex, "f", flag, "s", start, "e", end)));
    }

    /** json {"lp":{"c","s","p","si"}}; reply 1081 {"dir":{"l":[{"n","sl"}]}}. */
    public static void ListRemotePageFile(ServiceStub stub, String did, String json) {
        send(stub, did, 1080, json);
    }

    // ---------------------------------------------------------------- services and network

    /** reply 1115: IPCNetGb28181Cfg_st */
    public static void getDevGb28181Cfg(ServiceStub stub, String did) {
        send(stub, did, 1114, NULL_PARAM);
    }

    /** reply 1117 {"ret"} */
    public static void setDevGb28181Cfg(ServiceStub stub, String did, String json) {
        send(stub, did, 1116, json);
    }

    /** reply 1530: IPCNetRtmpCfg_st */
    public static void IPCNetGetRtmpCfg(ServiceStub stub, String did) {
        send(stub, did, 1529, NULL_PARAM);
    }

    /** json: IPCNetRtmpCfg_st; reply 1530: the config as the device keeps it, or {"ret"}. */
    public static void IPCNetSetRtmpCfg(ServiceStub stub, String did, String json) {
        send(stub, did, 1529, json);
    }

    /** reply 1532: IPCNetOnvifServerCfg_st */
    public static void IPCNetGetOnvifServerInfo(ServiceStub stub, String did) {
        send(stub, did, 1531, NULL_PARAM);
    }

    /** json: IPCNetOnvifServerCfg_st; reply 1532: the config as the device keeps it, or {"ret"}. */
    public static void IPCNetSetOnvifServerCfg(ServiceStub stub, String did, String json) {
        send(stub, did, 1531, json);
    }

    /** reply 1534: IPCNetNetworkStrategy_st */
    public static void IPCNetGetNetworkStrategy(ServiceStub stub, String did) {
        send(stub, did, 1533, NULL_PARAM);
    }

    /** reply 1536 {"ret"}, 602 = saved, takes effect after a restart */
    public static void IPCNetSetNetworkStrategy(ServiceStub stub, String did, String json) {
        send(stub, did, 1535, json);
    }

    /** reply 1035 {"WiFi.scan":{"List":[...]}} */
    public static void IPCNetScanWifi(ServiceStub stub, String did) {
        send(stub, did, 1034, NULL_PARAM);
    }

    /** reply 1037 {"ret"} */
    public static void IPCNetSetWifi(ServiceStub stub, String did, String json) {
        send(stub, did, 1036, json);
    }

    /** reply 1041 {"Eth.cfg":{...}} */
    public static void IPCNetGetEthCfg(ServiceStub stub, String did) {
        send(stub, did, 1040, NULL_PARAM);
    }

    /** reply 1043 {"ret"} */
    public static void IPCNetSetEthCfg(ServiceStub stub, String did, String json) {
        send(stub, did, 1042, json);
    }

    // ---------------------------------------------------------------- remote control

    /** The keys held down (null = none); all null releases them. */
    public static void IPCNetSetKeyboardData(ServiceStub stub, String did, String key0, String key1, String key2, String key3, String key4, String key5) {
        JSONArray keys = new JSONArray();
        for (String key : new String[]{key0, key1, key2, key3, key4, key5}) {
            if (key != null) {
                keys.put(key);
            }
        }
        send(stub, did, 1541, obj("Keyboard", inner("Key", keys)));
    }

    /** Buttons: 1 = down, 0 = up. */
    public static void IPCNetSetMouseData(ServiceStub stub, String did, int x, int y, int wheel, int left, int right, int middle) {
        send(stub, did, 1543, obj("Mouse", inner("x", x, "y", y, "wheel", wheel, "left", left, "right", right, "middle", middle)));
    }
}
