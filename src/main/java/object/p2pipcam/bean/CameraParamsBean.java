/*
 * Holds one camera or doorbell's login credentials, capabilities and cached counts, built either
 * from four strings or from a server JSON device record. Live connection state is not stored here:
 * getStatus and isOnline look it up by did in the LuDeviceStateCenter singleton, and media counts
 * come from BridgeService.mSelf, so both services must be ready before those calls. Capability
 * checks read mIPCNetSysInfo, cloud and ICCID queries read the stored server and custom JSON, and
 * incoming component JSON goes either to HotKeyList or to mDevComponentStateContainer.
 */
package object.p2pipcam.bean;

import android.content.Context;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.LuDeviceStateCenter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraParamsBean implements Serializable {
    /**
     * Values for devType; the JSON constructor and updateDevtype are where the shown code picks
     * between them.
     */
    public static final int LuDeviceType_camera = 0;
    public static final int LuDeviceType_doorbell = 1;
    public long serverID = 0;
    public String did;
    public String user;
    public String pwd;
    public String name;
    public int MsgIdOnServer = 0;
    public int p2p_mode;
    public int power = 0;
    public boolean oldProtocal = false;
    public int devType;
    public int showViIndex;
    public JSONStructProtocal.IPCNetSysInfo_st mIPCNetSysInfo = new JSONStructProtocal.IPCNetSysInfo_st();
    public DevComponentStateContainer mDevComponentStateContainer = new DevComponentStateContainer(this);
    public List<AppHotKey> HotKeyList = new ArrayList<>();
    public int pixel_type = 0;
    public boolean isLogining = false;
    public boolean isUpdateing = false;
    public int mLoginTryTimes = 0;
    public String mDevModel = "";
    public String mStorageRootDir = "/mnt/s0/media/vi0";
    public JSONObject mMotionAlarmJson = null;
    public JSONObject mHumanShapeAlarmJson = null;
    public JSONObject mRecordCfgJson = null;
    public JSONObject customJson = null;
    public JSONObject userCustomJson = null;
    /**
     * Raw record kept from the JSON constructor; supportCloud and doorbellServiceActived read
     * their answers from it, so it stays null for beans built the other ways.
     */
    public JSONObject serverDevInfo = null;
    public JSONObject batteryInfo = null;
    private ArrayList<Map<String, Object>> mSensorList = null;
    private ArrayList<HwResBean> mHwList = new ArrayList<HwResBean>();
    public int mVideoNum = 0;
    public int mPicNum = 0;
    public int mAlarmNum = 0;

    public CameraParamsBean(BridgeService luService) {
    }

    public CameraParamsBean(String name, String did, String user, String pwd) {
        this.name = name;
        this.did = did;
        this.user = user;
        this.pwd = pwd;
    }

    /**
     * Each key is read in its own try block, so a missing or mistyped key only leaves that one
     * field at its default and the remaining keys are still parsed.
     */
    public CameraParamsBean(JSONObject devInfo) {
        serverDevInfo = devInfo;
        try {
            serverID = devInfo.getLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            did = devInfo.getString("did");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            name = devInfo.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            pwd = devInfo.getString("password");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            customJson = devInfo.getJSONObject("customJson");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            userCustomJson = devInfo.getJSONObject("userCustomJson");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "ipc" is the fallback when devType is absent or JSON null; only the exact lowercase
        // "doorbell" selects the doorbell type here.
        String devType = "ipc";
        try {
            if (!devInfo.isNull("devType")) {
                devType = devInfo.getString("devType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (devType.equals("doorbell")) {
            this.devType = LuDeviceType_doorbell;
        } else {
            this.devType = LuDeviceType_camera;
        }
        // The server record carries no user name, so the login user is always set to "admin".
        user = "admin";
    }

    public void updateCameraInfo(boolean flushAll) {
        // Counts are refetched only when negative or when flushAll is set; with the declared
        // default of 0, the first fetch needs flushAll true.
        if (mVideoNum < 0 || flushAll)
            mVideoNum = BridgeService.mSelf.getVideoCnt(did);
        if (mPicNum < 0 || flushAll)
            mPicNum = BridgeService.mSelf.getPicCnt(did);
    }

    public void updateCamera(String username, String nickname, String password) {
        // A null username makes the did the display name, and a null nickname resets user to
        // "admin", but a null password keeps the old pwd.
        if (username != null) {
            this.name = username;
        } else {
            this.name = did;
        }
        if (nickname != null) {
            this.user = nickname;
        } else {
            this.user = "admin";
        }
        if (password != null) {
            this.pwd = password;
        }
    }

    public String previewPath(Context context, int videoIndex) {
        return previewPathForDevid(context, this.did, videoIndex);
    }

    /**
     * For dev_id "X1" and videoIndex 2 the path is the app's external "ipcam/pic" directory plus
     * "/X1_2.jpg", one snapshot file per device and channel.
     */
    public static String previewPathForDevid(Context context, String dev_id, int videoIndex) {
        return context.getExternalFilesDir("ipcam/pic").getAbsolutePath() + "/" + dev_id + "_" + videoIndex + ".jpg";
    }

    public void updateDevtype(String devType) {
        // Unlike the JSON constructor, this also accepts "Doorbell"; any other text, including
        // other casings, falls back to camera.
        if (devType.equals("doorbell") || devType.equals("Doorbell")) {
            this.devType = LuDeviceType_doorbell;
        } else {
            this.devType = LuDeviceType_camera;
        }
    }

    public int getPixel_type() {
        return pixel_type;
    }

    public void setPixel_type(int pixel_type) {
        this.pixel_type = pixel_type;
    }

    public ArrayList<Map<String, Object>> getSensorList() {
        return mSensorList;
    }

    public void setSensorList(ArrayList<Map<String, Object>> list) {
        mSensorList = list;
    }

    public int getP2PMode() {
        return p2p_mode;
    }

    public void setP2PMode(int p2p_mode) {
        this.p2p_mode = p2p_mode;
    }

    /**
     * State lives in the shared state center keyed by did, so changing did changes what this and
     * isOnline report.
     */
    public int getStatus() {
        return LuDeviceStateCenter.getInstance().stateForDevID(did);
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        return "CameraParamsBean [did=" + did
                + ", user=" + user + ", pwd=" + pwd
                + ", name=" + name + "]";
    }

    /**
     * Matches on each entry's index field and returns the first hit, or null when none matches.
     */
    public HwResBean getHwRes(int resId) {
        for (HwResBean hwRes : mHwList) {
            if (hwRes.index == resId) {
                return hwRes;
            }
        }
        return null;
    }

    /**
     * Looks up by list position rather than by the index field; a position at or past the list
     * size gives null.
     */
    public HwResBean getHwResByOrder(int resId) {
        if (resId >= mHwList.size()) {
            return null;
        }
        return mHwList.get(resId);
    }

    public boolean support4GCharge() {
        // True only when FuncList holds an element equal to "4G", the same kind of test
        // isSupportThisFunc does for any name.
        return mIPCNetSysInfo.FuncList.contains("4G");
    }

    public boolean isSupportThisFunc(String func) {
        for (String item : mIPCNetSysInfo.FuncList) {
            if (item.contentEquals(func)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOnline() {
        return LuDeviceStateCenter.getInstance().isOnlineForDevID(did);
    }

    /**
     * False when customJson is absent or its "bind" value is missing or not boolean.
     */
    public boolean isBindedICCID() {
        if (customJson == null) {
            return false;
        }

        try {
            return customJson.getBoolean("bind");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null when customJson is absent or has no usable "iccid"; getCustomICCID does the same with
     * userCustomJson.
     */
    public String getBindedICCID() {
        if (customJson == null) {
            return null;
        }
        try {
            return customJson.getString("iccid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCustomICCID() {
        if (userCustomJson == null) {
            return null;
        }
        try {
            return userCustomJson.getString("iccid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates userCustomJson on first use, so later getCustomICCID calls see the stored value.
     */
    public void updateCustomICCID(String iccid) {
        if (userCustomJson == null) {
            userCustomJson = new JSONObject();
        }

        try {
            userCustomJson.put("iccid", iccid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the server record has a "cloudStorage" object; a missing or non-object value
     * throws inside and ends as false.
     */
    public boolean doorbellServiceActived() {
        try {
            JSONObject subJsonObj = serverDevInfo.getJSONObject("cloudStorage");
            if (subJsonObj != null) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False when there is no server record or its "supportCloud" entry is missing or not boolean.
     */
    public boolean supportCloud() {
        if (serverDevInfo == null) {
            return false;
        }
        try {
            return serverDevInfo.getBoolean("supportCloud");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean supportCapture() {
        // Plain String comparison with "220401": a version must sort strictly after it, so
        // "220402" passes while "220401" itself and a null version do not.
        if (mIPCNetSysInfo != null && mIPCNetSysInfo.app_ver != null && mIPCNetSysInfo.app_ver.compareTo("220401") > 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取设备支持的通道数量
     *
     * @return 通道数
     */
    public int getChannelNum() {
        // A null or one-element video_input array both count as one channel; only two or more
        // inputs report their real count.
        if (mIPCNetSysInfo != null && mIPCNetSysInfo.video_input != null && mIPCNetSysInfo.video_input.length > 1) {
            return mIPCNetSysInfo.video_input.length;
        }
        return 1;
    }

    public void addOrUpdateDevComponentState(String propertyJSON) {
        try {
            // The payload is treated as a hot key first; the first HotKeyList entry whose Name
            // matches gets the new Value, and a name with no match changes nothing.
            JSONObject jsonObject = new JSONObject(propertyJSON).getJSONObject("HotKey");
            String HotkeyName = jsonObject.getString("Name");
            for (AppHotKey hotD : HotKeyList) {
                if (hotD.Name.contentEquals(HotkeyName)) {
                    hotD.Value = jsonObject.getInt("Value");
                    break;
                }
            }
        } catch (JSONException e) {
            // Any JSON error, such as no "HotKey" object, no "Name", or text that is not JSON at
            // all, hands the whole payload to the component container instead.
            mDevComponentStateContainer.addOrUpdateDevComponentState(did, propertyJSON);
        }
    }

    public void updateDevComponentStateUI() {
        mDevComponentStateContainer.updateUI();
    }

    public int getRecStatus() {
        // -1 means the container has no "RecStatus" component yet.
        DevComponentStateContainer.RecStatus rec = (DevComponentStateContainer.RecStatus) mDevComponentStateContainer.getDevComponentBase("RecStatus");
        if (rec != null) {
            return rec.status;
        } else {
            return -1;
        }
    }

    public class VideoInputInfo {
        public ResolutionInfo[] mResInfo;
    }

    public class ResolutionInfo {
        public int width;
        public int height;
    }

    public class AppHotKey {
        public String Name;
        public int Value;
        public int Max;
        public int Min;
        public CameraParamsBean perant;
        public Object uiObject;

        /**
         * Steps the value up by one, wrapping to Min past Max: with Min 0, Max 3, Value 1 gives 2
         * and Value 3 gives 0; Value itself is not changed.
         */
        public int getAddOneValue() {
            if ((Value + 1) > Max)
                return Min;
            else
                return Value + 1;
        }

    }
}
