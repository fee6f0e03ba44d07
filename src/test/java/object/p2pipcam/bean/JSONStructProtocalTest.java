package object.p2pipcam.bean;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parse and write rules the settings screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class JSONStructProtocalTest {
    private final JSONStructProtocal p = new JSONStructProtocal();

    private static final String MD = "{\"Enable\":true,\"Type\":\"md\",\"Src.md\":{\"Vi\":0,\"Sensitive\":5,"
            + "\"Area\":{\"BitMask\":[-1,0,4294967295,7,0,1]}},\"Week\":[" + days() + "],"
            + "\"Operation\":{\"RecCfg\":{\"Enable\":true,\"RecTime\":60,\"PreRecTime\":15,\"UploadCfg\":{\"Local\":true,\"P2P\":false}},"
            + "\"SnapCfg\":{\"Enable\":false,\"PicNum\":1,\"Interval\":50,\"UploadCfg\":{\"Local\":true,\"P2P\":true}}}}";

    private static String days() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++)
            sb.append(i > 0 ? "," : "").append("{\"Day\":").append(i).append(",\"Enable\":").append(i == 2)
                    .append(",\"Period\":[{\"Start\":80000,\"End\":").append(170000 + i).append("}]}");
        return sb.toString();
    }

    /** JSON text with sorted keys, to compare by content. */
    private static String canon(Object o) throws Exception {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            TreeSet<String> keys = new TreeSet<>();
            for (Iterator<String> it = j.keys(); it.hasNext(); )
                keys.add(it.next());
            StringBuilder sb = new StringBuilder("{");
            for (String k : keys)
                sb.append(k).append(':').append(canon(j.get(k))).append(',');
            return sb.append('}').toString();
        }
        if (o instanceof JSONArray) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < ((JSONArray) o).length(); i++)
                sb.append(canon(((JSONArray) o).get(i))).append(',');
            return sb.append(']').toString();
        }
        return o instanceof Number ? "" + ((Number) o).longValue() : String.valueOf(o);
    }

    private static void assertSameJson(String expected, String actual) throws Exception {
        assertEquals(canon(new JSONObject(expected)), canon(new JSONObject(actual)));
    }

    @Test
    public void alarmConfigRoundTripsAndSetAckKeepsIt() throws Exception {
        JSONStructProtocal.IPCNetMdAlarmCfg_st md = p.new IPCNetMdAlarmCfg_st();
        assertTrue(md.parseJSON(new JSONObject(MD)));
        assertEquals(5, md.md.Sensitive);
        assertEquals(170003, md.Week[3].Period.get(0).End);
        String out = md.toJSONString();
        assertTrue(out.contains("\"Src.md\""));
        // what the device sent comes back unchanged (4294967295 is the same word as -1)
        assertSameJson(MD.replace("4294967295", "-1"), out);

        // the set-ack does not hold the struct and changes nothing
        assertFalse(md.parseJSON(new JSONObject("{\"ret\":0}")));
        assertSameJson(out, md.toJSONString());
        // a present key is replaced, the others stay
        md.parseJSON(new JSONObject("{\"Enable\":false,\"Src.md\":{\"Sensitive\":9}}"));
        assertFalse(md.Enable);
        assertEquals(9, md.md.Sensitive);
        assertEquals(6, md.md.Area.BitMask.length);
        assertEquals(1, md.Week[6].Period.size());

        JSONStructProtocal.IPCNetHumDetAlarmCfg_st hd = p.new IPCNetHumDetAlarmCfg_st();
        hd.parseJSON(new JSONObject("{\"Src.hmshp\":{\"MatchRate\":70,\"Area\":{\"BitMask\":[3]}}}"));
        assertEquals(70, hd.hmshp.MatchRate);
        assertEquals(6, hd.hmshp.Area.BitMask.length);
        assertTrue(hd.toJSONString().contains("\"Src.hmshp\""));
    }

    @Test
    public void videoSystemIndexesAndShapes() throws Exception {
        JSONStructProtocal.IPCNetVideoSysInfo_st info = p.new IPCNetVideoSysInfo_st();
        assertTrue(info.parseJSON(new JSONObject("{\"VsInfo\":{\"vi\":[{\"vsChangable\":true,\"vench\":[{\"src\":[\"venc\"],"
                + "\"enc\":[\"H264\"],\"resl\":[{\"w\":1280,\"h\":720,\"frate\":25}]}]}],\"vs\":["
                + "{\"type\":\"MIPI\",\"sensor\":\"s0\",\"maxNum\":2,\"viNum\":1,\"optChangable\":true,\"option\":[{\"w\":1920,\"h\":1080,\"frate\":30,\"enc\":\"YUV\"}]},"
                + "{\"type\":\"USB\",\"sensor\":\"s1\",\"maxNum\":1,\"viNum\":1,\"option\":[]}]}}")));
        assertEquals(3, info.getVideoSourceNum());
        assertEquals("s1", info.getVideoSourceInfo(2).sensor);
        assertNull(info.getVideoSourceInfo(3));

        String cfgJson = "{\"VsCfg\":{\"vi\":[{\"vi\":0,\"alive\":true,\"name\":\"cam\",\"ai\":0,\"vs\":{\"idx\":1,\"option\":0},"
                + "\"ench\":[{\"src\":1,\"venc\":0,\"brCtrl\":1,\"w\":1280,\"h\":720,\"br\":2048,\"frate\":25}]}]}}";
        JSONStructProtocal.IPCNetVideoSysCfg_st cfg = p.new IPCNetVideoSysCfg_st();
        assertTrue(cfg.parseJSON(new JSONObject(cfgJson)));
        assertSameJson(cfgJson, cfg.toJSONString());
        // one input is sent as a config holding just that input
        assertSameJson(cfgJson, cfg.vi.get(0).toJSONString());

        JSONStructProtocal.IPCNetVideoEncodeCfg_st enc = p.new IPCNetVideoEncodeCfg_st();
        assertTrue(enc.parseJSON(new JSONObject("{\"VideoEncode\":[{\"Encode\":\"ENC_H264\",\"OpionEncode\":[\"ENC_H264\",\"ENC_MJPEG\"],"
                + "\"Witdh\":1280,\"VideoResolutionOptNum\":4,\"VideoResolutionOpt\":[{\"Witdh\":1280,\"Height\":720,\"Frate\":25}]}]}")));
        assertEquals(1, enc.VideoEncode[0].VideoResolutionOptNum);
        assertEquals("ENC_MJPEG", enc.VideoEncode[0].OpionEncode[1]);
    }

    @Test
    public void channelArraysKeepTheirSlots() throws Exception {
        JSONStructProtocal.IPCNetRtmpCfg_st rtmp = p.new IPCNetRtmpCfg_st();
        assertNull(rtmp.Chnl[0]);
        String json = "{\"Chnl\":[{\"Enable\":true,\"Ch\":1,\"Url\":\"u\",\"Usr\":\"\",\"Pwd\":\"\",\"PushVideo\":true,\"PushAudio\":false}]}";
        assertTrue(rtmp.parseJSON(new JSONObject(json)));
        assertEquals(1, rtmp.Chnl[0].Ch);
        assertNull(rtmp.Chnl[1]);
        assertSameJson(json, rtmp.toJSONString());

    }
}
