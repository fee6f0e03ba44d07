/*
 * Central singleton that links the app's screens, the native camera library, the local camera
 * database and the cloud account/device/wallet HTTP API. It keeps two camera maps keyed by device
 * id: one loaded from the database for logged-out use, and one fetched from the server after
 * login. getUserStatus (the mLogined flag) picks which map getCamera and getCameraList read, and
 * AP mode overrides both with the single apCamera. Each HTTP helper builds a Base64 auth header
 * from getUserAuthStr, calls HttpUtils, and parses the reply, usually through checkServerResult,
 * which also sets the shared errorStr/errorCode. Inbound methods (VideoData, CallBack_Snapshot,
 * JavaCallBackProcessCommand and similar) take device data and hand it to whichever listener or
 * ServiceStub is registered. initBridgeService must run first, because it sets mContext, the
 * database helper and the stub list that most other methods use.
 */
package com.vallavo.p2pclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.vallavo.p2pclient.Login.RegisterActivity;
import com.vallavo.p2pclient.Playback.LuRemoteFilesActivity;
import com.vallavo.p2pclient.fragment.DeviceFragmentPage;
import com.vallavo.push.LuBackgroundService;
import com.vallavo.push.Notifications;

import fenzhi.nativecaller.NativeCaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PhoneFormatCheckUtils;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeService {
    private static String TAG = "BridgeService";
    /**
     * Eager singleton created when the class loads and returned by getInstance and getCameraBean.
     * deInitBridgeService sets it to null, so getInstance returns null from then on.
     */
    public static BridgeService mSelf = new BridgeService();
    /**
     * Static map that deInitBridgeService clears and then nulls when it is non-null.
     */
    public static Map<String, Long> map;
    /**
     * Chosen in initBridgeService from the default locale: 1 for language "zh" with country "CN",
     * 3 for every other locale.
     */
    public static int paytype = 1;
    /**
     * Result codes produced by checkServerResult and returned by most account/device calls. -1009
     * covers both a missing response and a 400/500 message it does not recognise; 200 means
     * success.
     */
    public final static int LuSMServerErrorType_netError = -1009;
    public final static int LuSMServerErrorType_systemError = 1;
    public final static int LuSMServerErrorType_invalid_pwd_or_account = 2;
    public final static int LuSMServerErrorType_need_login = 3;
    public final static int LuSMServerErrorType_get_verify_code_later = 4;
    public final static int LuSMServerErrorType_invalid_email = 5;
    public final static int LuSMServerErrorType_invalid_mobile = 6;
    public final static int LuSMServerErrorType_account_did_regist = 7;
    public final static int LuSMServerErrorType_invalid_verify_code = 8;
    public final static int LuSMServerErrorType_devid_not_exist = 9;
    public final static int LuSMServerErrorType_devid_did_exist = 10;
    public final static int LuSMServerErrorType_active_invalid = 11;
    public final static int LuSMServerErrorType_active_used = 12;
    public final static int LuSMServerErrorType_donot_init_again = 13;
    public final static int LuSMServerErrorType_succeed = 200;

    public final static int LuOrderType_unused = 1;
    public final static int LuOrderType_valid = 2;
    public final static int LuOrderType_invalid = 3;

    public final static int LuCloudServiceRECType_alarm = 1;
    public final static int LuCloudServiceRECType_allday = 2;
    public final static int LuCloudServiceRECType_doorbell_pic = 3;
    public final static int LuCloudServiceRECType_doorbell_pic_audio = 4;

    public static final int UPDATE_UI_IMG = 1;
    public static final int UPDATE_UI_STATUS = 1;
    public static final int UPDATE_UI_ALL = 0;

    private final static String STR_DEVINFO = "devinfo";
    private final static String STR_DID = "did";
    private final static String STR_MSG_PARAM = "msgparam";
    /* menu ID */
    private static final int MENU_ID_ADD = 100;
    private static final int MENU_ID_SEARCH = 101;
    private static final int MENU_ID_ABOUT = 102;
    private static final int MENU_ID_EXIT = 103;
    /**
     * AES in CFB mode without padding, so encrypt and decrypt produce output the same length as
     * their input; no block alignment is needed.
     */
    private final static String CipherMode = "AES/CFB/NoPadding";
    /**
     * Page size passed to the message-list request in loadMessageForDevid.
     */
    public static final int g_max_message_count = 100;
    /**
     * Static stub slot set and read only through setRootStub/getRootStub; it is separate from the
     * mServiceStubList used for command broadcasts.
     */
    private static ServiceStub mRootStub = null;
    private NotificationManager mCustomMgr;//通知栏服务
    private Notification mNotify2;
    private NotificationManager ntfManager;
    private DatabaseUtil camDBbUtil = null;
    private boolean mHWDecode = true;
    private SnapshotCallback mSnapshotCallback = null;
    private String mUserName = null;
    /**
     * Starts as the literal text "null", while logout sets it to a real null. The push-token
     * uploads treat both as "not logged in", and getUserAuthStr sends "" for a real null but the
     * text "null" as is.
     */
    private String mUserLoginToken = "null";
    private int mUserLoginUID = 0;
    /**
     * Login time kept in milliseconds; getUserAuthStr divides it by 1000 before sending it as
     * "ts".
     */
    private long mUserLoginTime = 0;
    private boolean mLogined = false;
    private Context mContext = null;
    /**
     * Cameras read from the local database (getCameraListFromDB) or added while logged out, keyed
     * by did. getCamera uses this map while getUserStatus() is false.
     */
    private Map<String, CameraParamsBean> mLocamCameraMap = new HashMap<String, CameraParamsBean>();
    /**
     * Cameras returned by the server's device list, keyed by did. It is rebuilt by
     * loadServerCameraList, extended by addCamera and emptied on logout.
     */
    private Map<String, CameraParamsBean> mServerCameraMap = new HashMap<String, CameraParamsBean>();
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.MSG_LOGIN_t mMSG_LOGIN_t = mJSONStructProtocal.new MSG_LOGIN_t();
    private JSONStructProtocal.IPCNetAlarmMsgReport_st mIPCNetAlarmMsgReport_st = mJSONStructProtocal.new IPCNetAlarmMsgReport_st();

    /**
     * When true, getCamera returns apCamera for any did and getCameraList returns a one-element
     * list holding apCamera; both maps are ignored.
     */
    public boolean isAPMode = false;
    public CameraParamsBean apCamera = null;

    //设备上次报警的时间
    Map<String, Long> lastAlarmTimeMap = new HashMap<String, Long>();

    /**
     * Plain holders that other screens use to pass configuration objects through the singleton;
     * nothing else in this class reads the three fields behind these accessors.
     */
    public JSONStructProtocal.IPCNetTimerCfg_st[] getCurTimerSetting() {
        return mTimerSetting;
    }

    public void setCurTimerSetting(JSONStructProtocal.IPCNetTimerCfg_st[] mTimerSetting) {
        this.mTimerSetting = mTimerSetting;
    }

    private JSONStructProtocal.IPCNetTimerCfg_st[] mTimerSetting = null;

    public JSONStructProtocal.IPCNetAlarmTriggerOperation_st getCurAlarmTriggerOperation() {
        return mAlarmTriggerOperation;
    }

    public void setAlarmTriggerOperation(JSONStructProtocal.IPCNetAlarmTriggerOperation_st mAlarmTriggerOperation) {
        this.mAlarmTriggerOperation = mAlarmTriggerOperation;
    }

    private JSONStructProtocal.IPCNetAlarmTriggerOperation_st mAlarmTriggerOperation = null;

    public JSONStructProtocal.IPCNetUploadCfg_st getCurIPCNetUploadCfg() {
        return mIPCNetUploadCfg;
    }

    public void setIPCNetUploadCfg(JSONStructProtocal.IPCNetUploadCfg_st mIPCNetUploadCfg) {
        this.mIPCNetUploadCfg = mIPCNetUploadCfg;
    }

    private JSONStructProtocal.IPCNetUploadCfg_st mIPCNetUploadCfg = null;

    /**
     * Written by startSearch/stopSearch and polled by SearchThread every 300 ms; setting it false
     * ends the loop after its current sleep.
     */
    boolean isSearching = false;
    /**
     * Created in initBridgeService, so setServiceStub and JavaCallBackProcessCommand need init to
     * have run. Copy-on-write lets JavaCallBackProcessCommand iterate while stubs are added or
     * removed on other threads without a ConcurrentModificationException.
     */
    private List<ServiceStub> mServiceStubList;
    private SearchResultHandler mSearchResultHandler;
    private MainActivity mMainActivity;
    /**
     * Starts true, is then set by the startin thread and by each connectivity broadcast in
     * MyBroadCast. refreshAllCamera does nothing while it is false.
     */
    private boolean mNetworkConnected = true;//判断网络状态

    /**
     * Media time in milliseconds of the last video frame paced by IPCNetPlayerMediaData. 0 means
     * no frame has been seen yet, so the next frame only sets the baseline.
     */
    private long lastTimeStamp = 0;

    /**
     * Holder for one pending snapshot payload: mUUID stores the device id passed to
     * setReturnBackShotcut, and "o" is an untyped object whose type field tells the reader how to
     * treat it.
     */
    public class ReturnBackShotcut{
        public int type;
        public Object o;
        public int width;
        public int height;
        public String mUUID;
    }
    private ReturnBackShotcut mReturnBackShotcut = null;
    private SnapshotCallback mCallNoticeSnapshot = null;
    private  TransferFileProgressCallbackInterface mTransferFileProgressCallbackInterface;
    /**
     * Untyped object handed between screens through setShareObject/getShareObject.
     */
    private Object mShareObject = null;
    /**
     * errorStr and errorCode hold the outcome of the last checkServerResult or loginServer call.
     * Every server call overwrites them on a shared instance, so read them right after the call
     * they describe.
     */
    public String errorStr = null;
    public int errorCode = 0;
    public static final int _alipay_error_canceled = 6001;
    public static final int _alipay_error_neterror = 6002;
    public static final int _alipay_error_unknow = 6004;
    public static final int _alipay_error_payfailed = 4000;
    public static final int _alipay_error_repeat = 5000;
    public static final int _alipay_error_ok = 9000;
    public static final int _alipay_error_paying = 8000;

    //清空引用，断开连接
    public void unbindSetNull(ServiceStub stub) {

        // Stops JavaCallBackProcessCommand from forwarding messages to this stub; it does the same
        // as removeServiceStub.
        mServiceStubList.remove(stub);

    }
    /**
     * Clears the reference that matches the caller's name. Any string other than the two handled
     * names changes nothing.
     */
    public void unbindSetNull(String activitysrc) {
        if("AddDeviceActivity".equals(activitysrc)) {
            mSearchResultHandler = null;
        } else if("MainActivity".equals(activitysrc)) {
            mMainActivity = null;
        }
    }

    public static BridgeService getInstance() {
        return mSelf;
    }
    /**
     * 初始化一些信息
     */
    public void initBridgeService(Context context) {
        // Payment type is picked from the JVM default locale. Example: zh_CN gives 1, while zh_TW
        // or en_US gives 3.
        Locale locale = Locale.getDefault();
        Log.d(TAG, "langeuage: " + locale.getLanguage() + " country: " + locale.getCountry());
        if (locale.getLanguage().equals("zh") && locale.getCountry().equals("CN"))
            paytype = 1;
        else
            paytype = 3;
        // mContext must be set before the next two calls, because updateServerAddress reads the
        // force-test flag through mContext rather than through its argument.
        mContext = context;
        /**初始化设备状态*/
        LuDeviceStateCenter.getInstance().initDeviceStateCenter(mContext);
        updateServerAddress(mContext);

        // Listener list created here; until this line runs, setServiceStub and the command
        // dispatcher would dereference null.
        mServiceStubList = new CopyOnWriteArrayList<ServiceStub>();
        mCustomMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        //通过上下文初始化camDBbUtil
        camDBbUtil = new DatabaseUtil(context);

        // The native layer receives the context before any session starts; connections are started
        // later by ConnectTo and refreshAllCamera.
        NativeCaller.P2PSetCallbackContext(context);//设置native的回调上下文
        // Needs camDBbUtil, created just above, to fill mLocamCameraMap.
        getCameraListFromDB();//从数据库中获取摄像头列表
        // Hardware decoding is switched on at every init; the "hw_decode" preference written by
        // setDecodeMode is not read back here.
        mHWDecode = true;

        //监听网络是否断开
        myreceiver = new MyBroadCast();
        // The receiver reference is kept in myreceiver so deInitBridgeService can unregister the
        // same instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(myreceiver, filter);

        // Native area setup and the first network check run on a worker thread so init returns
        // without waiting for them.
        startin();

        Intent serviceIntent = new Intent(mContext, LuBackgroundService.class);
        serviceIntent.setAction(LuBackgroundService.class.getName());
        serviceIntent.setPackage(mContext.getPackageName());
        // From API 26 on, Android only allows a background-launched service to start through
        // startForegroundService; older releases use startService.
        if (Build.VERSION.SDK_INT >= 26) {
            mContext.startForegroundService(serviceIntent);
        } else {
            mContext.startService(serviceIntent);
        }
    }

    /**
     * Needs a prior initBridgeService: it unregisters the receiver registered there and uses
     * mContext and mCustomMgr. Afterwards getInstance returns null.
     */
    public void deInitBridgeService() {
        mContext.unregisterReceiver(myreceiver);
        // Cancels the notification whose id is the launcher icon resource id.
        mCustomMgr.cancel(R.mipmap.ic_launcher);
        mSelf = null;

        if(map != null) {
            map.clear();
            map = null;
        }
    }

    /**
     * 初始化线程
     */
    private void startin(){

        // Worker that starts the native library for the saved login region and records the first
        // network state. Any exception ends the thread without a log entry.
        new Thread(new Runnable() {
            @Override
            public void run() {
            try {
                getCameraList();
                Log.i("info", "startin()");

                // A missing saved region falls back to "China", the same default that
                // updateServerAddress and regionForDescription use.
                String region = LuDefaultSetting.getLoginRegion(mContext);
                if (region == null)
                    region = "China";
                NativeCaller.IPCNetInitializeArea(LuUtil.getSsn(), region);

                // The first real network reading; until it arrives mNetworkConnected keeps its
                // default of true.
                mNetworkConnected = isNetworkConnected(mContext);
            } catch (Exception e){

            }
            }
        }).start();
    }

    /**
     * Call after the login region changes, so the native library works against the new area.
     * Unlike startin, this passes the stored value without a default.
     */
    public void updateServerRegion() {
        String region = LuDefaultSetting.getLoginRegion(mContext);
        NativeCaller.IPCNetResetWorkingArea(region);

        Log.d(TAG, "did reset working area " + region);
    }

    /**
     * Persisted flag stored under the preference key "show_p2p_mode"; it defaults to false when
     * never set.
     */
    public boolean showP2PMode() {
        return PrefUtils.getBoolean(mContext, "show_p2p_mode", false);
    }

    public void showP2PMode(boolean p2pMode) {
        PrefUtils.setBoolean(mContext, "show_p2p_mode", p2pMode);
    }

	 /* 连接所有的摄像头*/
    public void refreshAllCamera() {
        // Without a network there is nothing to reconnect, so cameras keep their current states.
        if (!mNetworkConnected) {
            Log.e(TAG, "refreshAllCamera:no networks, return directly");
            return;
        }

        // getCameraList returns a new list, so this loop is not affected when ConnectTo threads or
        // other callers change the maps meanwhile.
        List<CameraParamsBean> cpbs = BridgeService.this.getCameraList();
        Iterator<CameraParamsBean> itr = cpbs.iterator();
        while (itr.hasNext()) {
            CameraParamsBean cpb = itr.next();

            // Status 2 counts as connected; any other value (0, 9 and so on) leads to a fresh
            // connection attempt.
            if (cpb.getStatus() != 2) {//但凡是没有正常连接上的都需要再重新连接一遍
                Log.i(TAG, "will connect to did:" + cpb.did);
                try {
                    // Adds 50 ms before each reconnect. With 10 offline cameras this loop blocks
                    // for about 0.5 s, so call it off the UI thread, as loginServer's caller does.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Resets the device to state 0 before connecting, so observers of
                // LuDeviceStateCenter see the attempt start.
                LuDeviceStateCenter.getInstance().updateState(0, cpb.did);

                // Clears the flag that the 4003 login-response handler sets, so a leftover value
                // from an earlier attempt does not carry over.
                cpb.isLogining = false;
                ConnectTo(cpb);

            } else {
                // A connected camera only gets a fresh snapshot, and only when a MainActivity is
                // attached.
                if (mMainActivity != null)
                    mMainActivity.getSnapshot(cpb.did);
            }
        }
    }

    /**
     * Works on the list for the current mode: the server map when logged in, the local map
     * otherwise, and only apCamera in AP mode.
     */
    public void disconnectAllCamera() {
        List<CameraParamsBean> cpbs = BridgeService.this.getCameraList();
        Iterator<CameraParamsBean> itr = cpbs.iterator();
        while (itr.hasNext()) {
            CameraParamsBean cpb = itr.next();

            NativeCaller.IPCNetStopIPCNetSession(cpb.did);

            LuDeviceStateCenter.getInstance().resetState(cpb.did);
        }

    }

    /**
     * A null did is ignored; otherwise the native session is stopped and the device state is
     * reset.
     */
    public void disConnectCamera(String did) {
        if (did == null)
            return;
        NativeCaller.IPCNetStopIPCNetSession(did);
        LuDeviceStateCenter.getInstance().resetState(did);
    }

    /**
     * Localized region labels in display order. This order is independent of the keys in
     * regionMapInfo, so map a chosen label back with regionForDescription.
     */
    public List<String> regionDescriptionArr(Context context) {
        List<String> description = new ArrayList<String>();
        description.add(context.getString(R.string.global_location_china));
        description.add(context.getString(R.string.global_location_asia));
        description.add(context.getString(R.string.global_location_eastasia));
        description.add(context.getString(R.string.global_location_southeastasia));
        description.add(context.getString(R.string.global_location_southasia));
        description.add(context.getString(R.string.global_location_europe));
        description.add(context.getString(R.string.global_location_africa));
        description.add(context.getString(R.string.global_location_mideast));
        description.add(context.getString(R.string.global_location_australia));
        description.add(context.getString(R.string.global_location_america));
        description.add(context.getString(R.string.global_location_northamerica));
        description.add(context.getString(R.string.global_location_southamerica));
        return description;
    }
    /**
     * Maps each region key, the value saved as the login region and understood by
     * updateServerAddress, to its localized label.
     */
    public Map<String, String> regionMapInfo(Context context) {
    Map<String, String> map = new HashMap<String, String>();
        map.put("China", context.getString(R.string.global_location_china));
        map.put("Asia", context.getString(R.string.global_location_asia));
        map.put("America", context.getString(R.string.global_location_america));
        map.put("Africa", context.getString(R.string.global_location_africa));
        map.put("Australia", context.getString(R.string.global_location_australia));

        map.put("EastAsia", context.getString(R.string.global_location_eastasia));
        map.put("SouthEastAsia", context.getString(R.string.global_location_southeastasia));
        map.put("SouthAsia", context.getString(R.string.global_location_southasia));
        map.put("MidEast", context.getString(R.string.global_location_mideast));

        map.put("Europe", context.getString(R.string.global_location_europe));

        map.put("NorthAmerica", context.getString(R.string.global_location_northamerica));
        map.put("SouthAmerica", context.getString(R.string.global_location_southamerica));

        return map;
    }

    /**
     * Reverse lookup by label. It returns the first region whose label equals the description, in
     * HashMap order. An unknown label returns "China"; for example a label from a removed region
     * maps to "China".
     */
    public String regionForDescription(Context context, String description) {
    Map<String, String> map = regionMapInfo(context);

    Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
        String region = iterator.next();
        if (map.get(region).equals(description)) {
            return region;

        }
    }

        return "China";
    }

    //记录服务器的地址
    public static String g_serverAddress = "http://api.china.superipc.com";
    //更新服务器的地址
    public void updateServerAddress(Context context) {
        // Region key to API base URL; the last two entries are the older, coarser regions still
        // accepted.
        Map<String, String> serverAddresses = new HashMap<String, String>();

        serverAddresses.put("China", "http://api.china.superipc.com");
        serverAddresses.put("EastAsia", "http://api.east-asia.superipc.com");
        serverAddresses.put("SouthEastAsia", "http://api.south-east-asia.superipc.com");
        serverAddresses.put("SouthAsia", "http://api.south-asia.superipc.com");
        serverAddresses.put("MidEast", "http://api.mid-east.superipc.com");
        serverAddresses.put("Europe", "http://api.europe.superipc.com");
        serverAddresses.put("Africa", "http://api.africa.superipc.com");
        serverAddresses.put("Australia", "http://api.australia.superipc.com");
        serverAddresses.put("NorthAmerica", "http://api.north-america.superipc.com");
        serverAddresses.put("SouthAmerica", "http://api.south-america.superipc.com");
        //set the old normal servers
        serverAddresses.put("Asia", "http://api.asia.superipc.com");
        serverAddresses.put("America", "http://api.america.superipc.com");

        // Null region or one missing from the table falls back to "China". Example: "Asia" is
        // kept, while "Oceania" becomes "China".
        String region = LuDefaultSetting.getLoginRegion(context);
        if (region != null) {
            if (serverAddresses.containsKey(region)) {

            } else {
                region = "China";
            }
        } else {
            region = "China";
        }

        // The result is stored in a static field that every request method reads, so changes apply
        // to calls made after this returns.
        g_serverAddress = serverAddresses.get(region);

        // The force-test flag wins over any region.
        if (LuDefaultSetting.isForceTestServer(mContext)) {
            g_serverAddress = "http://push-api-test.superipc.com";
        }
    }

    /**
     * Static slot for one stub; it is not part of the command broadcast list.
     */
    public static void setRootStub(ServiceStub stub) {
        mRootStub = stub;
    }

    public static ServiceStub getRootStub() {
        return mRootStub;
    }

    /**
     * Switches getCamera and getCameraList between the server map (true) and the local map
     * (false).
     */
    public void setUserStatus(boolean islogin) {
        mLogined = islogin;
    }

    public boolean getUserStatus() {
        return mLogined;
    }

    /**获取没有登录时候的摄像头列表*/
    public ArrayList<CameraParamsBean> getLocalCameraList() {
        // Returns a new list each time, so callers may change it without affecting the map.
        return new ArrayList<CameraParamsBean>(mLocamCameraMap.values());
    }

    /**获取登录时候从服务器上获取的摄像头列表*/
    public ArrayList<CameraParamsBean> getServerCameraList() {
        return new ArrayList<CameraParamsBean>(mServerCameraMap.values());
    }

    /**
     * 获取摄像头列表，包括登录和离线时所有的摄像头列表
     * @return
     */
    public ArrayList<CameraParamsBean> getCameraList() {
        // Order of the result: the front, back and UVC local cameras come first, in that order,
        // then every other camera sorted by serverID from high to low.
        ArrayList<CameraParamsBean> camList = new ArrayList<CameraParamsBean>();
        // In AP mode the list holds only apCamera, which may be null if no AP camera was set.
        if(isAPMode) {//AP模式进行的处理方式
            camList.add(apCamera);

            return camList;
        }
        Collection<CameraParamsBean> cpblist= null;//cpblist系列列表
        CameraParamsBean frontCameraCpb = null;
        CameraParamsBean backCameraCpb = null;
        CameraParamsBean uvcCameraCpb = null;
        /**用户是否登录，返回获取所有摄像头列表和连接手机中所有摄像头列表*/
        if (getUserStatus()) {
            Log.i(TAG, "get server camera list");
            // Logged in: use the server map and pick out the three built-in local camera ids.
            cpblist = mServerCameraMap.values();
            //得到前置摄像头，后置摄像头，uvc摄像头
            frontCameraCpb = mServerCameraMap.get("LOCAL_FRONT_CAMERA");
            backCameraCpb = mServerCameraMap.get("LOCAL_BACK_CAMERA");
            uvcCameraCpb = mServerCameraMap.get("LOCAL_UVC_CAMERA");

        } else {
            Log.i(TAG, "get local camera list");
            cpblist = mLocamCameraMap.values();
            //得到前置摄像头，后置摄像头，uvc摄像头
            frontCameraCpb = mLocamCameraMap.get("LOCAL_FRONT_CAMERA");
            backCameraCpb = mLocamCameraMap.get("LOCAL_BACK_CAMERA");
            uvcCameraCpb = mLocamCameraMap.get("LOCAL_UVC_CAMERA");

        }
        // values() on a HashMap is never null, so this check always passes.
        if(cpblist != null) {
            camList.addAll(cpblist);
        }

        //移除这三个摄像头
        if (frontCameraCpb != null) {
            // The three local cameras are taken out so the sort does not move them; they are put
            // back at the front below.
            camList.remove(frontCameraCpb);
        }
        if (backCameraCpb != null) {
            camList.remove(backCameraCpb);
        }
        if (uvcCameraCpb != null) {
            camList.remove(uvcCameraCpb);
        }

        // Sorts by serverID, high to low. Example: ids 5, 9, 7 come out as 9, 7, 5.
        Collections.sort(camList, new Comparator<CameraParamsBean>() {  //按照serverID降序排序
            @Override
            public int compare(CameraParamsBean bean, CameraParamsBean t1) {
                return (int) (t1.serverID - bean.serverID);
            }
        });

        //将UVC摄像头，后置摄像头，前置摄像头插入到camList中
        if (uvcCameraCpb != null) {
            // Each insert goes to index 0, so inserting UVC, then back, then front leaves front,
            // back, UVC at the head, followed by the sorted cameras.
            camList.add(0, uvcCameraCpb);
        }
        if (backCameraCpb != null) {
            camList.add(0, backCameraCpb);
        }
        if (frontCameraCpb != null) {
            camList.add(0, frontCameraCpb);
        }
        return camList;
    }

    /**
     * 从数据库中获取摄像头列表，将数据库中的摄像头列表添加到mLocamCameraMap中
     */
    public void getCameraListFromDB(){

        // Rebuilds the local map from scratch, so entries added in memory but never stored are
        // lost.
        mLocamCameraMap.clear();

        //打开数据库，读取数据库中的摄像头列表
        camDBbUtil.open();
        // A null cursor is taken to mean there are no stored cameras, and the map stays empty.
        Cursor cursor = camDBbUtil.fetchAllCameras();
        if (cursor == null){
            //cursor = null等于没有数据
        } else {
            while (cursor.moveToNext()){
                CameraParamsBean cpb = new CameraParamsBean(BridgeService.this);
                // Columns 1 to 4 hold name, did, user and password; column 0 is not read.
                cpb.setName(cursor.getString(1));
                cpb.setDid(cursor.getString(2));
                cpb.setUser(cursor.getString(3));
                cpb.setPwd(cursor.getString(4));
                // Counts this camera's stored recordings and pictures so the list can show them
                // without another query.
                Cursor videoCursor = camDBbUtil.queryAllVideo(cpb.did);
                cpb.mVideoNum = videoCursor.getCount();   //获取录像数量
                videoCursor.close();
                Cursor picCursor = camDBbUtil.queryAllPicture(cpb.did);
                cpb.mPicNum = picCursor.getCount();   //获取图片数量
                picCursor.close();
                //判断该did是不是本地摄像头
                if (LuCameraShareManager.isLocalCamera(cpb.did)) {
                    // Only the built-in local camera ids get a devType here; getDeviceType returns
                    // 2 for any other did.
                    cpb.devType = getDeviceType(cpb.did);//设置设备类型
                }
                // getCamera looks in the server map when logged in and returns apCamera in AP
                // mode, so in those modes a did found there is skipped. With duplicate rows for
                // one did while logged out, the first row wins.
                if (getCamera(cpb.getDid()) == null) {
                    mLocamCameraMap.put(cpb.did, cpb);
                }
            }
            cursor.close();
        }
        // Each database helper here opens and closes the helper around its own work and does not
        // keep it open.
        camDBbUtil.close();
    }

    /** 通过did获取摄像头信息 */
    public CameraParamsBean getCamera(String did) {
        // Null or empty ids give null. In AP mode any other did returns apCamera.
        if (did == null || did.length() == 0)
            return null;

        if(isAPMode) {
            return apCamera;
        } else {
            if (getUserStatus())
                return mServerCameraMap.get(did);
            return mLocamCameraMap.get(did);
        }
    }

    /**
     * Static shortcut through mSelf; it needs the singleton to still exist.
     */
    public static CameraParamsBean getCameraBean(String did) {
        return mSelf.getCamera(did);
    }

    /**无网络情况下添加摄像头*/
    public void addCameraWithoutServer(String name, String did, String user, String pwd) {
        // The camera goes into memory and starts connecting before it is written to the database.
        // ConnectTo returns at once for the three built-in local ids.
        CameraParamsBean cpb = new CameraParamsBean(this);
        cpb.setName(name);
        cpb.setDid(did);
        cpb.setUser(user);
        cpb.setPwd(pwd);
        mLocamCameraMap.put(cpb.did, cpb);
        cpb.isLogining = false;
        ConnectTo(cpb);
        camDBbUtil.open();
        camDBbUtil.createCamera(name, did, user, pwd);

        camDBbUtil.close();
    }

    /**
     * Returns 200 on success. When logged in, it returns the checkServerResult code from the bind
     * request, or -1 if that reply cannot be parsed; when logged out, it always returns 200.
     */
    public int addCamera(String name, String did, String user, String pwd) {
        int iRet = 0;
        Log.d(TAG, "add " + did + " name:" + name + " user:" + user);

        // Logged in: the device is first bound to the account on the server, then the server list
        // is read again so the new entry has its server-side fields.
        if (getUserStatus()) {//判断是否处于登录状态，如果是，就会进行头绑定设备
				/*绑定设备*/
            JSONObject bindParams = new JSONObject();
            try {
                bindParams.put("did", did);
                bindParams.put("password", pwd);
                bindParams.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonStr = bindParams.toString();
            // The request body carries did, password and name as JSON.
            String page = g_serverAddress + "/device/bind";
            String getPostStr = getUserAuthStr();
            Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
            try {
                // The auth JSON is sent Base64-encoded with NO_WRAP, which avoids the line breaks
                // DEFAULT would add to a header value. Every request method below repeats this
                // step.
                getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            String jsonstr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");
            Log.d(TAG, "/device/bind result: " + jsonstr);

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonstr);

                // checkServerResult turns the server reply into one of the LuSMServerErrorType
                // codes and sets errorStr.
                iRet = checkServerResult(jsonObject);
                Log.d(TAG, "iRet:" + iRet);
                if (iRet == LuSMServerErrorType_succeed) {
                    Log.d(TAG, "Bind success!");
                    //从服务器端，重新获取所有的摄像头列表

                    int pageIndex = 1;
                    // This path reads only page 1, with up to 100 devices, in one request;
                    // loadServerCameraList reads pages of 20 instead.
                    int pageSize = 100;


                    String strUrl = BridgeService.g_serverAddress + "/device/list" +
                            String.format("?page=%d&pageSize=%d", pageIndex, pageSize);

                    // Reuses the auth header already encoded for the bind request.
                    jsonstr = HttpUtils.getData(strUrl, getPostStr, null, "utf-8");

                    Log.d(TAG, "----loadServerCameraList: " + jsonstr);

                    try {
                        JSONObject rootObj = new JSONObject(jsonstr);

                        int resultCode = rootObj.getInt("code");
                        if (resultCode == 200) {
                            JSONArray jadevlist = rootObj.getJSONArray("data");

                            for(int jd = 0;jd<jadevlist.length();jd++) {
                                JSONObject devobj = jadevlist.getJSONObject(jd);
                                String tmpdid = devobj.getString("did");
                                // The new did is always replaced with fresh server data. Other
                                // dids are added only when missing, so existing beans and their
                                // runtime state are kept. Each bean added here starts connecting.
                                if(did.equals(tmpdid) || !mServerCameraMap.containsKey(tmpdid)) {
                                    CameraParamsBean tmpcpb = new CameraParamsBean(devobj);
                                    mServerCameraMap.put(tmpcpb.did, tmpcpb);
                                    tmpcpb.isLogining = false;
                                    ConnectTo(tmpcpb);
                                }

                                }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Fallback when the list request failed or did not contain the new did. A bean
                    // is built from the arguments; built-in local cameras get a devType and no
                    // network session.
                    if(!mServerCameraMap.containsKey(did)) {
                        CameraParamsBean iteamCPB = new CameraParamsBean(name, did, user, pwd);

                        mServerCameraMap.put(did, iteamCPB);
                        iteamCPB.isLogining = false;

                        //判断该did是不是本地摄像头
                        if (LuCameraShareManager.isLocalCamera(did)) {
                            iteamCPB.devType = getDeviceType(did);//设置设备类型
                        } else {
                            ConnectTo(iteamCPB);
                        }

                    }


                }

            } catch (JSONException e) {
                // A bind reply that is not JSON gives -1, which matches none of the result
                // constants.
                e.printStackTrace();
                iRet = -1;
            }

        } else {
            // Offline add is stored locally and always reported as success.
            addCameraWithoutServer(name, did, user, pwd);
            iRet = LuSMServerErrorType_succeed;
        }
        return iRet;
    }

    /**
     * Exact id match: "LOCAL_BACK_CAMERA" gives 5, "LOCAL_FRONT_CAMERA" gives 4,
     * "LOCAL_UVC_CAMERA" gives 6, and any other did gives 2.
     */
    public static int getDeviceType(String did) {
        int devType = 2;

        if (did.contentEquals("LOCAL_BACK_CAMERA")) {
            devType = 5;
        } else if (did.contentEquals("LOCAL_FRONT_CAMERA")) {
            devType = 4;
        } else if (did.contentEquals("LOCAL_UVC_CAMERA")) {
            devType = 6;
        }

        return devType;
    }

    /** 更新摄像头信息 */
    public int updataCamera(String oldDid, String name, String did, String user, String pwd) {
        String log = String.format("oldDID %s, name %s, did %s, user %s", oldDid, name, did, user);
        Log.v(TAG, log);
        // The database row is updated in every mode, including logged in and AP mode.
        camDBbUtil.open();
        camDBbUtil.updateCamera(oldDid, name, did, user, pwd);

        camDBbUtil.close();

        // The local bean keeps its oldDid key; only name, user and password are passed to it.
        CameraParamsBean cpb = mLocamCameraMap.get(oldDid);
        if (cpb != null) {
            cpb.updateCamera(name, user, pwd);
        }

        // In AP mode no server request is made.
        if(isAPMode) {
            return LuSMServerErrorType_succeed;
        }

        int iRet = LuSMServerErrorType_succeed;

        // The server is contacted only when logged in and oldDid is in the server map; otherwise
        // the method returns 200 without any request.
        cpb = mServerCameraMap.get(oldDid);
        if (cpb != null && getUserStatus()) {
            JSONObject params = new JSONObject();
            try {
                params.put("did", oldDid);

                // A null password or name is left out of the request, so the server receives only
                // the fields being changed.
                if (pwd != null) {
                    params.put("password", pwd);
                }

                if (name != null) {
                    params.put("name", name);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonStr = params.toString();
            String page = g_serverAddress + "/device/modify";
            String getPostStr = getUserAuthStr();
            Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
            try {
                getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            String jsonstr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonstr);

                // The raw server code is returned without going through checkServerResult, so
                // errorStr is not updated by this call.
                iRet = jsonObject.getInt("code");
                if (iRet == 200) {
                    // The server-side bean changes only after the server accepts the update.
                    cpb.updateCamera(name, user, pwd);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                iRet = -1;
            }
        }

        return iRet;
    }

    public int updateUserCustomInfo(String did, JSONObject userCustomJson) {

        // Returns the server's raw code, or -1 when not logged in, when the did is not in the
        // server map, or when the reply cannot be parsed.
        Log.v(TAG, "updateUserCustomInfo did = " + did + " userCustomJson = " + userCustomJson);
        CameraParamsBean cpb = mServerCameraMap.get(did);
        if (cpb != null && getUserStatus()) {
            JSONObject params = new JSONObject();
            try {
                params.put("did", did);

                params.put("userCustomJson", userCustomJson);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonStr = params.toString();
            String page = g_serverAddress + "/device/modify";
            String getPostStr = getUserAuthStr();
            Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
            try {
                getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            String jsonstr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonstr);

                // An unparsable reply falls through to the -1 below.
                return jsonObject.getInt("code");


            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        return -1;
    }

    public int registAccount(String user, String passwd, String code) {
        JSONObject regjson = new JSONObject();
        try {

            // An account containing "@" is sent as type 2 (email); anything else is sent as type 3
            // (mobile).
            if (user.contains("@")) {
                regjson.put("passportType", 2);//AppPassportType_email
            } else {
                regjson.put("passportType", 3);//AppPassportType_mobile
            }
            regjson.put("mapValue", user);
            regjson.put("passport", user);
            // The password is hashed with RegisterActivity.md5 before sending, so the server never
            // receives the plain text.
            regjson.put("password", RegisterActivity.md5(passwd));
            regjson.put("code", code);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String jsonStr = regjson.toString();
        String page = g_serverAddress + "/passport/register";

        // The auth header is sent even before login; its token is then the text "null" or "",
        // depending on whether logout has run.
        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String jsonstr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonstr);

            return checkServerResult(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same account-type rule and hashing as registAccount; returns the checkServerResult code, or
     * -1 for an unparsable reply.
     */
    public int resetPassword(String user, String passwd, String code) {
        JSONObject resetjson = new JSONObject();
        try {
            if (user.contains("@")) {
                resetjson.put("passportType", 2);//AppPassportType_email
            } else {
                resetjson.put("passportType", 3);//AppPassportType_mobile
            }

            resetjson.put("mapValue", user);
            resetjson.put("newPassword", RegisterActivity.md5(passwd));
            resetjson.put("code", code);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String jsonStr = resetjson.toString();
        String page = g_serverAddress + "/passport/resetPassword";

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String jsonstr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonstr);

            return checkServerResult(jsonObject);


        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int getVerifyCodeByAccount(String user, boolean isRegist) {
        JSONObject getCodejson = new JSONObject();
        try {
            if (user.contains("@")) {
                getCodejson.put("passportType", 2);//AppPassportType_email
            } else {
                getCodejson.put("passportType", 3);//AppPassportType_mobile
            }

            getCodejson.put("mapValue", user);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String jsonStr = getCodejson.toString();
        // isRegist picks the registration code endpoint; otherwise the password-reset code
        // endpoint is used.
        String api = "/passport/resetCode";
        if (isRegist) {
            api = "/passport/registerCode";
        }
        String page = g_serverAddress + api;

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String jsonstr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonstr);

            return checkServerResult(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Number of pictures stored for the did; the database is opened and closed for each call.
     */
    public int getPicCnt(String did){
        int cnt = 0;
        camDBbUtil.open();
        Cursor cursor = camDBbUtil.queryAllPicture(did);
        cnt = cursor.getCount();
        cursor.close();
        camDBbUtil.close();
        return cnt;
    }
    /**
     * Returns the stored cover picture for the did, or null when the did is null, no row exists or
     * the file cannot be decoded.
     */
    public Bitmap getFristPic(String did){
        Log.d(TAG, "getFristPic:" + did);
        Bitmap bm = null;
        if(did == null){
            return null;
        }
        camDBbUtil.open();
        Cursor cursor = camDBbUtil.queryFirstpic(did);
        cursor.getCount();
        if (cursor.moveToNext()){

            // getColumnIndex returns -1 for a missing column; clamping to 0 reads column 0 instead
            // of throwing.
            int imageid = Math.max(cursor.getColumnIndex("filepath"), 0);
            String picturePath = cursor.getString(imageid);
            // BitmapFactory.decodeFile returns null for a missing or unreadable file, which
            // becomes the result.
            bm = BitmapFactory.decodeFile(picturePath);
        }
        cursor.close();
        camDBbUtil.close();
        return bm;
    }
    public int getVideoCnt(String did) {
        int cnt = 0;
        camDBbUtil.open();
        Cursor cursor = camDBbUtil.queryAllVideo(did);
        cnt = cursor.getCount();
        cursor.close();
        camDBbUtil.close();
        return cnt;
    }
    /** 创建录像或截图文件 */
		public void createVideoOrPic(String did, String type, String filePath, String filename){
				// Any null argument skips both the database row and the counters.
				if (did == null || type == null || filePath == null || filename == null) {
						return;
				}

				camDBbUtil.open();
				camDBbUtil.createVideoOrPic(did, filePath, type, filename);
				camDBbUtil.close();
				// Keeps the in-memory counters in step with the new row; only a type of exactly
				// "picture" or "video" changes a counter.
				CameraParamsBean cpb = getCamera(did);
				if (type.contentEquals("picture")) {
						cpb.mPicNum++;
				} else if (type.contentEquals("video")) {
						cpb.mVideoNum++;
				}
		}

		/**
		 * Removes the row, stops the native session and drops the local bean. The return value
		 * reports only the database deletion.
		 */
		private boolean delCameraFromdb(String did){
				boolean flag = false;
				camDBbUtil.open();
				flag = camDBbUtil.deleteCamera(did);
				camDBbUtil.close();
				NativeCaller.IPCNetStopIPCNetSession(did);
				mLocamCameraMap.remove(did);
				return flag;
		}

		/**
		 * Logged in: returns the server's raw unbind code, or -1 for an unparsable reply. Logged
		 * out: deletes locally and returns 200 whatever the database reports.
		 */
		public int deleteCamera(String did) {
				if (getUserStatus()) {
						int iRet = 0;
						// Body built by string concatenation; for did "ABC" it is {"did":"ABC"}.
						String jsonstr = "{\"did\":\"" + did + "\"}";
						String page = BridgeService.g_serverAddress + "/device/unbind";
						String getPostStr = getUserAuthStr();
						Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonstr);

						try {
								getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
						} catch (Exception e1) {
								e1.printStackTrace();
						}
						String result = HttpUtils.submitPostData(page, getPostStr, jsonstr, "utf-8");

						try {
								JSONObject jsonobj = new JSONObject(result);

								iRet = jsonobj.getInt("code");
								// Local state, native session and server bean are cleared only
								// after the server confirms the unbind.
								if (iRet == 200) {
										LuDeviceStateCenter.getInstance().resetState(did);
										NativeCaller.IPCNetStopIPCNetSession(did);
										mServerCameraMap.remove(did);
								}
						} catch (JSONException e) {
								e.printStackTrace();
								iRet = -1;
						}

						return iRet;
				} else {
						delCameraFromdb(did);
				}
				return LuSMServerErrorType_succeed;
		}


    /**设置用户登录token值*/
    public void setUserLoginToken(String user, String token, int uid, long time) {

        // getUserAuthStr sends time / 1000 as "ts", so the stored time is treated as milliseconds.
        mUserName = user;
        mUserLoginToken = token;
        mUserLoginUID = uid;
        mUserLoginTime = time;

    }

    /**
     * The order matters: disconnectAllCamera runs while getUserStatus() is still true, so it stops
     * the sessions of the server cameras before that map is cleared.
     */
    public void logout() {
        Log.i(TAG, "logout...");

        mUserName = null;
        mUserLoginToken = null;
        mUserLoginUID = 0;
        mUserLoginTime = 0;

        disconnectAllCamera();

        // Server cameras are dropped; the local map is kept for logged-out use.
        mServerCameraMap.clear();

        setUserStatus(false);
        // Leaving the account also leaves AP mode, so getCameraList goes back to the local map.
        isAPMode = false;

        LuDefaultSetting.setLoginState(mContext, 0);
    }

    public String getUsername() {

        return mUserName;
    }

    /**
     * Builds the auth JSON sent with every cloud request: app id, platform 2, token, login time in
     * seconds, uid, app version and package name. The app and packageName strings depend on
     * LuUtil.g_current_oem. Example: a login time of 1,700,000,000,123 ms is sent as ts
     * 1,700,000,000.
     */
    public String getUserAuthStr() {
        JSONObject objAuth = new JSONObject();

        try {
            if(LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
                objAuth.put("app", "sx-link");
            } else {
                objAuth.put("app", "KingfisherPro");
            }


            objAuth.put("platform", 2);//AppPlatformType_ANDROID
            // A real null token is sent as "", while the initial text "null" is sent unchanged.
            objAuth.put("token", (mUserLoginToken == null) ? "" : mUserLoginToken);
            objAuth.put("ts", mUserLoginTime / 1000);
            objAuth.put("uid", mUserLoginUID);
            objAuth.put("version", LuUtil.getAppVersionName(mContext));
            if(LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
                objAuth.put("packageName", "com.vallavo.p2pclient");
            } else {
                objAuth.put("packageName", "com.fisherpro.p2pclient");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return objAuth.toString();
    }

    /**
     * Fire-and-forget POST on an AsyncTask; the reply is handled on the main thread by
     * NewsPostAsyncTask.onPostExecute and passed to processPushServerResult.
     */
    public void pushServerPost(String page, String jsonstr) {
        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonstr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        NewsPostAsyncTask postTask = new NewsPostAsyncTask(page);
        postTask.execute(getPostStr, jsonstr);
    }

    /**
     * Same as the two-argument version, but arg0 travels with the task and reaches
     * processPushServerResult unchanged.
     */
    public void pushServerPost(String page, String jsonstr, String arg0) {
        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonstr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        NewsPostAsyncTask postTask = new NewsPostAsyncTask(page, arg0);
        postTask.execute(getPostStr, jsonstr);
    }

    /**
     * Asynchronous GET; arg0 is passed to HttpUtils.getData as the extra argument that the
     * one-argument version leaves null.
     */
    public void pushServerGet(String page, String arg0) {
        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        NewsGetAsyncTask getTask = new NewsGetAsyncTask(page);
        getTask.execute(getPostStr, arg0);
    }

    /**
     * Asynchronous GET with only the auth header.
     */
    public void pushServerGet(String page) {
        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        NewsGetAsyncTask getTask = new NewsGetAsyncTask(page);
        getTask.execute(getPostStr);
    }

    /**
     *将Bitmap数据写入到文件，以后进入后可以读取图片生成bitmap
     * @param dirName
     * @param image
     * @return
     */
    public boolean saveBmpToSDcard(String dirName, Bitmap image) {

        // Saves a cover picture as "<dirName>.jpg" in the app's external ipcam/pic folder, then
        // records its path in the first-picture table keyed by dirName.
        File alarmPic = mContext.getExternalFilesDir("/ipcam/pic");
        if(!alarmPic.exists()) {
            alarmPic.mkdirs();
        }

        FileOutputStream out =null;
        try {
            File outFile = new File(alarmPic, dirName + ".jpg");
            out = new FileOutputStream(outFile);

            // JPEG quality 80. The database row is written only when compression succeeds.
            if (image.compress(Bitmap.CompressFormat.JPEG, 80, out)) //将图片压缩到文件中
            {
                out.flush();
                camDBbUtil.open();
                Log.i("saveBmpToSDcard", "beforequery");
                Cursor cursor = camDBbUtil.queryFirstpic(dirName);
                // Inserts the first row for this key, or updates the existing one, so each key has
                // at most one cover picture row.
                if(cursor.getCount() <= 0) {
                    String imgpath = outFile.getAbsolutePath();
                    camDBbUtil.addFirstpic(dirName, imgpath);
                    Log.i("saveBmpToSDcard", "insert");
                } else {
                    String imgpath = outFile.getAbsolutePath();
                    camDBbUtil.updateFirstpic(dirName, imgpath);
                    Log.i("saveBmpToSDcard", "update");
                }
                cursor.close();
                camDBbUtil.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returns false only when an exception is thrown; in every other case the method
            // returns true.
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i("saveBmpToSDcard", "done");
        return true;
    }

    public boolean getDecodeMode() {
        return mHWDecode;
    }

    /**
     * Always reports storage as present.
     */
    public boolean existSdcard() {
        return true;
    }

    /**
     * The preference is written only on a real change, and commit() writes it synchronously.
     */
    public void setDecodeMode(boolean mode) {
        if (mode != mHWDecode) {
            SharedPreferences.Editor shareditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            shareditor.putBoolean("hw_decode", mode);
            shareditor.commit();
            mHWDecode = mode;
        }
    }

    /** 为每个did启动实时视频流 */
    public int startMultiLivestream(VideoAudioDataCallback lisenter, ArrayList<String> dids, int streamId, int channelNum) {
        // One listener receives every stream started here, and the method returns 1 before any
        // native start call has run.
        mVideoAudioDataCallback = lisenter;

        for (int i = 0; i < dids.size(); i++) {
            // Final copies let each anonymous thread capture its own did and the stream numbers.
            final String mess = dids.get(i);
            final int streamid = streamId;
            final int substreamid = channelNum;
            new Thread(new Runnable(){

                @Override
                public void run() {
                    Log.d(TAG,"StartPPPPLivestream:" + mess + " streamid:" + streamid + " substreamid:" + substreamid);
                    NativeCaller.IPCNetStartVideo(mess, streamid, substreamid);
                }
            }).start();
        }
        return 1;
    }

    public void setMediaStreamReciver(VideoAudioDataCallback listen) {
        mVideoAudioDataCallback = listen;
    }

    public VideoAudioDataCallback getMediaStreamReciver() {
        return mVideoAudioDataCallback;
    }

    /**
     * The handler is set before the search thread starts, so results from its first search call
     * have a receiver.
     */
    public void startSearch(SearchResultHandler handler) {
        Log.d(TAG, "startSearch()");
        mSearchResultHandler = handler;
        isSearching = true;
        new Thread(new SearchThread()).start();
    }

    /**
     * Clears the loop flag and the handler. A search call already running in SearchThread can
     * still finish, and results it produces after this find no handler.
     */
    public void stopSearch() {
        isSearching = false;
        NativeCaller.IPCNetStopSearchDevice();
        mSearchResultHandler = null;
    }
		//判断是否在AP模式下
		public static boolean isAPModeIPAddress() {

				// Reports AP mode purely by whether the phone's local IP starts with the fixed
				// subnet prefix checked below; a null address gives false.
				String ipa = LuUtil.getLocalIPAddress(BridgeService.getInstance().mContext);

				Log.d(TAG, "ip address is " + ipa);

				return ipa != null && ipa.startsWith("192.168.10.");
		}

		/**
		 * 将MainActivity的本地引用传入，方便从BridgeService和MainActivity交互
		 * @param Activity
		 */
    public void MainActivityInitNativeCaller(MainActivity Activity) {
        // Stores the main screen used by refreshAllCamera for snapshots and by the AsyncTasks as
        // the owner of error dialogs; unbindSetNull("MainActivity") clears it.
        mMainActivity = Activity;
    }

    /**
     * 获取当前在栈顶的MainActivity
     * @return
     */
    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    /**
     * Receiver for playback video and audio, separate from the live listener
     * mVideoAudioDataCallback.
     */
    private VideoAudioDataCallback playBackActivity;
    public void setPlayBackVideo(VideoAudioDataCallback activity){
        playBackActivity=activity;
    }

    /**
     * Receives downloaded file data from CallBack_DownloadFileData.
     */
    private LuRemoteFilesActivity remoteVideoListActivity;
    public void setRemoteVideoListActivity(LuRemoteFilesActivity activity){
        remoteVideoListActivity=activity;
    }

    /**
     * Single live-stream listener shared by every did. Setting a new one replaces the old one for
     * all running streams.
     */
    private VideoAudioDataCallback mVideoAudioDataCallback;//当前活动的策略模式的接口
    /**
     * Forwards a frame with timestamp size * 1000 + ts, so size is read as seconds and ts as
     * milliseconds. Example: size 12 and ts 345 give 12345.
     */
    public void VideoData(String did, byte[] videobuf, int type, int len, int width, int height, int size, short ts, int ts0, int ts1, int ts2) {
        Log.d(TAG, "BridgeService Call VideoData...type: " + type + " len: " + len + " videobuf len: " + len + "width: " + width
                + "height: " + height + "--time:" + size + "--videobuf"
                + videobuf);
        if (mVideoAudioDataCallback != null) {
            mVideoAudioDataCallback.setVideoData(did, 0,0,  videobuf, type, len, width, height, 0, size*1000L+ts);//通知服务回调
        }
    }

    /**
     * Passes 20 in the slot that AudioData2 fills with its ts argument.
     */
    public void AudioData(byte[] buf, int len) {
        if (mVideoAudioDataCallback != null) {
            mVideoAudioDataCallback.setAudioData(0, buf, len, 20);
        }
    }

    public void AudioData2(byte[] buf, int size, int ts) {
        if (mVideoAudioDataCallback != null) {
            mVideoAudioDataCallback.setAudioData(0, buf, size, ts);
        }
    }


    /**
     * Starts a session with the bean's id and password on a new thread. synchronized covers only
     * starting the thread, not the native call. Null beans and built-in local cameras are ignored.
     */
    public synchronized void ConnectTo(final CameraParamsBean cpb){

        // The three built-in local cameras have no network session.
        if(cpb == null || LuCameraShareManager.isLocalCamera(cpb.did)) {
            return ;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                LuDeviceStateCenter.getInstance().updateState(0, cpb.did);

                NativeCaller.IPCNetStartIPCNetSession(cpb.did, cpb.pwd);
            }
        }).start();
    }

    /**
     * Unlike the bean version, this does not reset the device state to 0 and does not skip local
     * camera ids. An unknown did does nothing.
     */
    public synchronized void ConnectTo(final String did) {
        final CameraParamsBean  cpb = getCamera(did);

        if(cpb != null) {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    NativeCaller.IPCNetStartIPCNetSession(cpb.did, cpb.pwd);
                }
            }).start();
        }
    }

    /**
     * Connects with the given id and password without looking up or changing any bean or state.
     */
    public synchronized void ConnectTo(final String did, final String cameraName, final String pwd) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                NativeCaller.IPCNetStartIPCNetSession(did, pwd);
            }
        }).start();

    }

    /**
     * Sends the cloud-storage settings from the server's device info to a connected camera. It
     * runs only when the state is 2, serverDevInfo has a "cloudStorage" object and its "expire"
     * flag is false.
     */
    public void setCloudSecret2Device(String did){
        CameraParamsBean mppcp=getCameraBean(did);

        int status = LuDeviceStateCenter.getInstance().stateForDevID(did);

        // JavaCallBackProcessCommand calls this after setting state 2; called earlier, it sends
        // nothing.
        if(status != 2) return;

        if(mppcp.serverDevInfo != null && !mppcp.serverDevInfo.isNull("cloudStorage")) {
            try {
                JSONObject jobj = mppcp.serverDevInfo.getJSONObject("cloudStorage");
                if(!jobj.getBoolean("expire")) {
                    JSONObject cloudInfoObj = new JSONObject();
                    // Enable is true only when the server status is 1. Example: status 1 and type
                    // 2 give Enable true and Mode 2, together with the device secret.
                    cloudInfoObj.put("Enable", (jobj.getInt("status") == 1));
                    cloudInfoObj.put("DevScrt", mppcp.serverDevInfo.getString("secret"));
                    cloudInfoObj.put("Mode", jobj.getInt("type"));

                    JSONObject updataInfoObj = new JSONObject();
                    updataInfoObj.put("CloudStorage.info", cloudInfoObj);

                    Log.i(TAG, "set cloud storage info: " + updataInfoObj);

                    // Sent under command id 1549, wrapped in a "CloudStorage.info" object.
                    NativeCaller.IPCNetSendJsonCmd(did, 1549, updataInfoObj.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Results with an empty device id are dropped; others reach the handler only while a search
     * handler is set.
     */
    public void SearchResult(int cameraType, String strMac, String strName, String strDeviceID, String strIpAddr, int port, int videoChannel) {
        if (strDeviceID.length() == 0) {
            return;
        }
        if (mSearchResultHandler != null) {
            mSearchResultHandler.setSearchResultData(cameraType, strMac, strName, strDeviceID, strIpAddr, port, videoChannel);
        }
    }

    /**
     * 读取assets中的json文件，并转化成String类型
     * @param fileName json文件名称
     * @return 转化完成之后的字符串类型
     */
    public String getJson(String fileName) {
        //将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();
        // Lines are joined without separators, which is harmless for JSON. If opening or reading
        // fails, the text read so far is returned, or "" when the asset cannot be opened.
        try {
            //获取assets资源管理器
            AssetManager assetManager = mContext.getAssets();

            //通过管理器打开文件并读取
            BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName)));
            try {
                String line;
                while ((line = bf.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } finally {
                // The finally closes the reader even when readLine throws.
                bf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public void setSnapshotCallback(SnapshotCallback callback){
        mSnapshotCallback = callback;
    }

    /**
     * Decodes one H264 (type 35) or H265 (type 36) key frame into an RGB565 bitmap; any other type
     * gives null. synchronized makes concurrent snapshot threads decode one at a time.
     */
    public synchronized Bitmap decodeH26xIFrame(String did, int type, byte[] data, int len) {
        if (type != 35 && type != 36)
            return null;

        // The output buffer is sized from at least 1920x1080, or larger if the camera's first
        // reported resolution is larger in width or height.
        int default_width = 1920;
        int default_height = 1080;
        CameraParamsBean cpb = getCamera(did);
        if (cpb != null) {
            if (cpb.mIPCNetSysInfo != null) {
                if (cpb.mIPCNetSysInfo.video_input != null) {
                    if (cpb.mIPCNetSysInfo.video_input[0] != null) {
                        if (cpb.mIPCNetSysInfo.video_input[0].Resl != null) {

                            if (cpb.mIPCNetSysInfo.video_input[0].Resl[0] != null) {
                                int w = cpb.mIPCNetSysInfo.video_input[0].Resl[0].width;
                                int h = cpb.mIPCNetSysInfo.video_input[0].Resl[0].height;
                                if (w >= default_width)
                                    default_width = w;

                                if (h >= default_height)
                                    default_height = h;
                            }

                        }
                    }
                }
            }

        }

        // The native decoder gets data.length rather than len and writes the decoded width and
        // height into width[0] and width[1].
        int[] width = new int[2];
        // Two bytes per pixel of the chosen size. Example: 1920x1080 gives 4,147,200 bytes, and a
        // reported 2560x1440 gives 7,372,800 bytes.
        byte[] yuv = new byte[default_width * default_height * 2];

        // 36为H265，35为H264
        if (type == 36)
            NativeCaller.DecodeH265Frame(data, 1, yuv, data.length, width);
        else
            NativeCaller.DecodeH264Frame(data, 1, yuv, data.length, width);

        int w = width[0];
        int h = width[1];

        Log.e(TAG, "w:" + w + " h:" + h);

        // A zero width or height means the decoder produced no frame.
        if (w == 0 || h == 0) {

            return null;
        }
        // RGB565 uses 2 bytes per pixel, matching the Bitmap.Config passed to createBitmap below.
        byte[] rgb = new byte[w * h * 2];
        NativeCaller.YUV4202RGB565(yuv, rgb, w, h);
        ByteBuffer buffer = ByteBuffer.wrap(rgb);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bm.copyPixelsFromBuffer(buffer);

        return bm;
    }


    /**
     * Handles an incoming snapshot on a new thread: decode, save to disk, update the device page,
     * then pass the raw bytes to mSnapshotCallback.
     */
    public void CallBack_Snapshot(String did, int type, byte[] data, int len, long timestamp) {
        Log.d(TAG, "CallBack_Snapshot did:" + did + " type:" + type + " len:" + len + " timestamp:" + timestamp + "data:" + data);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                // Video key frames go through the native decoder; any other type is handed to
                // BitmapFactory as an encoded image.
                if (type == 36 || type == 35) {
                    Bitmap bm = decodeH26xIFrame(did, type, data, len);
                    savePicToSDcardAndUpDateSnapShot(bm, did, timestamp);
                    if (deviceFragmentPage != null)
                        deviceFragmentPage.updatesnapshot(did, bm);
                } else {
                    // BitmapFactory returns null for bytes it cannot decode, and that null is what
                    // gets saved and shown.
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, len);
                    savePicToSDcardAndUpDateSnapShot(bm, did, timestamp);
                    if (deviceFragmentPage != null)
                        deviceFragmentPage.updatesnapshot(did, bm);
                }
                // The raw callback gets the original bytes whether or not decoding succeeded.
                if (mSnapshotCallback != null)
                    mSnapshotCallback.OnSnapshot(did, type, data, len);
            }
        });
        t.start();
    }

    /**
     * Device list page that receives decoded snapshots; null means no page is attached.
     */
    private DeviceFragmentPage deviceFragmentPage;
    public void setDeviceFragmentPage(DeviceFragmentPage page){
        deviceFragmentPage=page;
    }
    //将截图保存到alarmpic目录，文件名为did加上时间
    private synchronized void savePicToSDcardAndUpDateSnapShot(Bitmap mbmp, String did, long timestamp) {
        // Writes the snapshot to ipcam/alarmpic as "<did>_<yyyyMMddHHmmss>.jpg". synchronized lets
        // snapshot threads write one at a time.
        FileOutputStream out = null;
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyyMMddHHmmss");
        // GMT makes the file name independent of the phone's time zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));

        CameraParamsBean cpb = getCamera(did);
        // Snapshots for a did with no bean in the current map are not saved.
        if (cpb == null)
            return;
        // DateFormat.format(Object) reads a Number as epoch milliseconds, so timestamp / 1000 is
        // treated as milliseconds, which means timestamp is taken to be in microseconds.
        String dir = formatter.format(timestamp / 1000);
        mContext.getResources().getString(R.string.alarm_motion_alarm);

        try {
            File alarmPic = mContext.getExternalFilesDir("/ipcam/alarmpic");
            if(!alarmPic.exists()) {
                alarmPic.mkdirs();
            }

            File outFile = new File(alarmPic, String.format("%s_%s.jpg", did, dir));

            out = new FileOutputStream(outFile);
            // Quality 100 here, while saveBmpToSDcard uses 80. A null bitmap throws inside the
            // try, and the catch below logs it.
            mbmp.compress(Bitmap.CompressFormat.JPEG, 100, out); //将图片压缩到文件中
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }

        }
        return;
    }

    //云回放视频的数据，播放传送
    public void CallBack_PlaybackVideoData(String did, byte[] videobuf, int type, int len, int width, int height, int size, int ts) {
        if (playBackActivity != null) {
            playBackActivity.setVideoData(did, 0,0, videobuf, type, len, width, height, type, size);
        }
    }

    /**
     * Forwards playback H264 data with channel and frame type fixed at 0 and frameno as the last
     * value.
     */
    public void CallBack_PalybackH264Data(String did, byte[] h264Data, int codec, int datasize, int frameno, short framecount,int videoWidth, int videoHeight){
        Log.i(TAG, "CallBack_PlaybackH264Data----type:" + codec + " width:" + videoWidth + " height:" + videoHeight);
        if (playBackActivity != null) {
                    playBackActivity.callBackH264Data(did, 0, 0, h264Data, codec, datasize, videoWidth, videoHeight, frameno);
        }
    }

    //对应--IPCNET_FILE_DOWNLOAD_DATA回调函数
    public void CallBack_DownloadFileData(String did, byte[] buffer, int size) {
        if (remoteVideoListActivity!= null) {
            remoteVideoListActivity.DownloadFileData(did, buffer, size);
        }
    }

    public void setTransferFileProgressCallback(TransferFileProgressCallbackInterface mTransferFileProgressCallbackInterface) {
        this. mTransferFileProgressCallbackInterface = mTransferFileProgressCallbackInterface;
    }

    /**
     * Progress is forwarded only while a progress listener is set.
     */
    public void TransferFileProgressCallback(final String did, int filetype, final int fileHandle, String fileName, int recv_len, int file_len) {
        if (mTransferFileProgressCallbackInterface != null)
            mTransferFileProgressCallbackInterface.TransferFileProgressCallback(did, filetype, fileHandle, fileName, recv_len, file_len);
    }

    /**
     * Live frame timestamp is frameNo * 1000 + frameCount. Example: frameNo 7 and frameCount 3
     * give 7003.
     */
    public void CallBack_H264Data(final String did, int channel, int codecId, byte[] h264Data, int nType, int dataLen, int frameNo, short frameCount, int videoWidth, int videoHeight) {

        if (mVideoAudioDataCallback != null) {
            mVideoAudioDataCallback.callBackH264Data(did, channel, codecId, h264Data, nType, dataLen, videoWidth, videoHeight, frameNo*1000+frameCount);
        }


        // The share manager receives every frame, even when no live listener is set.
        LuCameraShareManager.shareInstance().CallBack_H264Data(did, channel, codecId, h264Data, nType, dataLen, frameNo, frameCount, videoWidth, videoHeight);

    }

    /**
     * Paces video frames by sleeping for the media-time gap between frames on the caller's thread;
     * audio and other types are only logged.
     */
    public void IPCNetPlayerMediaData(int sess, int mediaType, int codecType, int frameType, byte[] data, int len, int sec, int usec){

        if(mediaType == 0){
            Log.d(TAG, "sess:" + sess + " video codec_type:" + codecType + " frame_type:" + frameType + " len:" + len + " sec:" +  sec + " usec:" + usec);

            long currTimeStamp = 0;
            // The first video frame only sets the baseline. Example: sec 10 and usec 40,000 give
            // 10,040 ms.
            if(lastTimeStamp == 0){
                currTimeStamp = sec*1000L + usec/1000;
                lastTimeStamp = currTimeStamp;
                return ;
            }else{
                currTimeStamp = sec*1000L + usec/1000;
            }

            // A later frame at 10,073 ms after one at 10,040 ms sleeps 33 ms.
            if(currTimeStamp > lastTimeStamp){
                try {
                    Thread.sleep(currTimeStamp-lastTimeStamp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else{
                // A timestamp that did not increase gets a fixed 33 ms sleep instead.
                Log.e(TAG, "timestamp is invalid!");
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The baseline moves on every video frame, including those with a bad timestamp.
            lastTimeStamp = currTimeStamp;
        }else if(mediaType == 1){
            Log.d(TAG, "audio codec_type:" + codecType + " frame_type:" + frameType + " len:" + len + " sec:" +  sec + " usec:" + usec);
        }else{
            Log.e(TAG, "unknown data!");
        }
    }

    public void clearReturnBackShotcut(){
        mReturnBackShotcut = null;
    }

    /**
     * Replaces any earlier pending entry; clearReturnBackShotcut sets it back to null.
     */
    public void setReturnBackShotcut(String did, int type, Object o, int width, int height){
        mReturnBackShotcut = new ReturnBackShotcut();

        mReturnBackShotcut.mUUID = did;
        mReturnBackShotcut.type = type;
        mReturnBackShotcut.o = o;
        mReturnBackShotcut.width = width;
        mReturnBackShotcut.height = height;
    }

    public ReturnBackShotcut getReturnBackShotcut(){
        return mReturnBackShotcut;
    }

    //播放录像的音频数据
    public void CallBack_PlaybackAudioData(String did, byte[] pcmdata, int nBits, int nChannel, int nSampleRate) {
        if (playBackActivity != null) {
            playBackActivity.setAudioData(0, pcmdata, nBits, nChannel);
        }
    }

    /**
     * Dispatcher for JSON command replies from a device, keyed by command id; cpb may be null for
     * an unknown did. After the switch, every registered stub gets the raw message, but branches
     * that return early (login challenge, login failure, missing dev_info, and unknown did in
     * 1069, 1073, 1502 and 1047) skip that broadcast.
     */
    public void JavaCallBackProcessCommand(final String did, int cmd, String cmdData) {
        Log.i(TAG, "JavaCallBackProcessCommand uuid:" + did + " MSG:" + cmd + "  datastr:" + cmdData);
        CameraParamsBean cpb = getCamera(did);

        JSONObject jsonObject = null;
        switch (cmd) {
                // A 4003 reply has one of three shapes: "Login.info" (a challenge), "ret"
                // (failure), or device info (success).
                case 4003://登录响应
                    try {
                        jsonObject = new JSONObject(cmdData);
                        Log.d(TAG,  "REMOTE_MSG_RESP_LOGIN: " + jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

                    // Challenge: the bean is only marked as logging in, and the method returns
                    // without broadcasting to stubs.
                    if (jsonObject.has("Login.info")) {
                        try {
                            JSONObject jsonLogin = jsonObject.getJSONObject("Login.info");

                            int tick = jsonLogin.getInt("Tick");

                            if (cpb != null) {
                                String userName = cpb.getUser();
                                String pwdMd5 = cpb.getPwd();
                                Log.d(TAG, "LoginToIPC now...");
                                if(cpb != null) {
                                    cpb.isLogining = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (jsonObject.has("ret")) {
                        try {
                            // Failure: ret 106 resets the bean's retry counter, then the device
                            // goes to state 9 and the session is closed.
                            int ret = jsonObject.getInt("ret");
                            if (cpb != null){
                                if (ret == 106)
                                    cpb.mLoginTryTimes = 0;

                                cpb.isLogining = false;
                            }

                            //值越大，状态越低
                            LuDeviceStateCenter.getInstance().updateState(9, did);
                            NativeCaller.IPCNetStopIPCNetSession(did);//断开当前连接
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    // A reply with neither key must carry dev_info; without it the method returns.
                    JSONObject dev_info = null;
                    try {
                        dev_info = jsonObject.getJSONObject("dev_info");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    if (cpb != null) {
                        // System info is parsed from the whole reply, not just dev_info, and the
                        // bean's device type follows the parsed devType.
                        cpb.mIPCNetSysInfo = new JSONStructProtocal.IPCNetSysInfo_st();
                        cpb.mIPCNetSysInfo.parseJSON(jsonObject);
                        cpb.updateDevtype(cpb.mIPCNetSysInfo.devType);

                        if (cpb != null) {
                            try {

                                // Merges the reported hot keys by Name. A known name only has its
                                // Value updated, keeping its earlier Max/Min; an unknown name is
                                // appended. Example: an existing "Volume" with a new Val of 5
                                // changes only Value to 5.
                                JSONArray hotKeyList = dev_info.getJSONArray("HotKey");
                                for (int num = 0; num < hotKeyList.length(); num++) {
                                    CameraParamsBean.AppHotKey hotKey = cpb.new AppHotKey();

                                    JSONObject hotKeyObj = hotKeyList.getJSONObject(num);
                                    hotKey.Name = hotKeyObj.getString("Name");
                                    hotKey.Max = hotKeyObj.getInt("Max");
                                    hotKey.Min = hotKeyObj.getInt("Min");
                                    hotKey.Value = hotKeyObj.getInt("Val");
                                    Log.d(TAG, "HotKey" + num + ":" + hotKey.Name);
                                    boolean handled = false;
                                    for (CameraParamsBean.AppHotKey iterator : cpb.HotKeyList) {

                                        if (iterator.Name.contentEquals(hotKey.Name)) {
                                            iterator.Value = hotKey.Value;
                                            handled = true;
                                            break;
                                        }
                                    }
                                    // The handled flag keeps the list free of two entries with the
                                    // same Name.
                                    if (!handled)
                                        cpb.HotKeyList.add(hotKey);
                                }

                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }

                        cpb.isLogining = false;
                    }
                    // Command 1046 with body "null" is sent only when logged into the account.
                    if (getUserStatus()) {
                        NativeCaller.IPCNetSendJsonCmd(did, 1046, "null");
                    }

                    // Follow-up queries after login: 1068 with Type "md", whose reply is handled
                    // in case 1069; 1072 with a record-config request, whose reply is handled in
                    // case 1073; and a 1474 snapshot request when the device supports capture.
                    NativeCaller.IPCNetSendJsonCmd(did, 1068, "{\"Type\":\"md\"}");

                    NativeCaller.IPCNetSendJsonCmd(did, 1072, mJSONStructProtocal.new IPCNetRecordGetCfg_st().toJSONString());
                    //设备支持抓拍时请求一张截图
                    if(cpb != null && cpb.supportCapture()) {
                        NativeCaller.IPCNetSendJsonCmd(did, 1474, "{\"SnapShoot.info\":{\"ViCh\":0}}");
                    }

                    //这种情况是从未知状态切换到云摄像机状态
                    LuDeviceStateCenter.getInstance().updateState(2, did);

                    if (cpb != null) {
                        // Sent after the state is set to 2 just above.
                        NativeCaller.IPCNetSendJsonCmd(cpb.did, 1547, "{\"op\":\"list_all\"}");

                        String app_region = LuDefaultSetting.getLoginRegion(mContext);
                        Log.d(TAG, cpb.did + " app_ver " + cpb.mIPCNetSysInfo.sys_ver + " device area " + cpb.mIPCNetSysInfo.area + " app region " + app_region);

                        // The first dotted part of sys_ver is compared as text with a fixed build
                        // string. Both are digit strings of equal length, so text order matches
                        // numeric order. Example: "2111112001.3" counts as old and "2201010001.1"
                        // does not.
                        if (cpb.mIPCNetSysInfo.sys_ver != null) {
                            String vers[] = cpb.mIPCNetSysInfo.sys_ver.split("\\.");
                            // For old firmware the newer fine-grained regions are folded back to
                            // the coarse ones: EastAsia, SouthEastAsia and SouthAsia become
                            // "Asia", North/SouthAmerica become "America", and MidEast becomes
                            // "Europe".
                            if (vers.length > 0 && vers[0].compareTo("2111112001") <= 0) {
                                Log.d(TAG, cpb.did + " is old version, conver region");
                                if ("EastAsia".equals(app_region) || "SouthEastAsia".equals(app_region) || "SouthAsia".equals(app_region)) {
                                    app_region = "Asia";
                                } else if ("NorthAmerica".equals(app_region)||"SouthAmerica".equals(app_region)) {
                                    app_region = "America";
                                } else if ("MidEast".equals(app_region)) {
                                    app_region = "Europe";
                                }
                            }
                        }

                        // The work area is sent with command 1096 only when it differs from the
                        // app's region, and the bean is updated first so later replies compare
                        // against the new value.
                        if(!cpb.mIPCNetSysInfo.area.equals(app_region) ) {
                            cpb.mIPCNetSysInfo.area = app_region;
                                Log.d(TAG, "......will set region " + cpb.mIPCNetSysInfo.area );
                                NativeCaller.IPCNetSendJsonCmd(cpb.did, 1096, "{\"Dev.Info\":{\"WorkArea\":\"" + cpb.mIPCNetSysInfo.area + "\"}}");
                        }

                        // Must come after state 2 is set, because setCloudSecret2Device sends
                        // nothing for any other state.
                        setCloudSecret2Device(cpb.getDid());
                    }
                    break;
                // Reconnects through ConnectTo(did) when the reply's ret is 0; that call does not
                // reset the device state.
                case 1023://ret为0时重新连接
                    try {
                        jsonObject = new JSONObject(cmdData);
                        int ret = jsonObject.getInt("ret");
                        if (ret == 0) {
                            ConnectTo(did);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                // Stores the motion-alarm configuration on the bean, then calls updateState with
                // the bean's unchanged status.
                case 1069://移动侦测报警配置
                    try {
                        if (cpb == null)
                            return;

                        jsonObject = new JSONObject(cmdData);
                        if(cpb != null) {
                            cpb.mMotionAlarmJson = jsonObject;
                            LuDeviceStateCenter.getInstance().updateState(cpb.getStatus(), cpb.did);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                    break;
                // The raw record configuration JSON is kept on the bean for the settings screens.
                case 1073://录像配置
                    if (cpb == null)
                        return;

                    Log.d(TAG, cpb.did + "ContentCommon.IPC_AV_RECO_CONF_GET_RESP: " + cmdData);

                    try {
                        cpb.mRecordCfgJson = new JSONObject(cmdData);//给摄像机连接对象的录像属性赋值

                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                    break;
                    //更新电池状态
                    case 1548:
                        // Component state is merged first; the battery block is then read from the
                        // same reply.
                        if (cpb != null) {
                            Log.e(TAG, cpb.did + "---------- IPCNET_DEV_STATUS_REPORT:" + cmdData);
                            cpb.addOrUpdateDevComponentState(cmdData);
                        }

                        try {
                            jsonObject = new JSONObject(cmdData);

                            // Only the first battery entry is kept; for devType 1 the unchanged
                            // status is passed to updateState again.
                            if (jsonObject.has("Battery")) {
                                if (cpb != null) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("Battery");
                                    if (jsonArray.length() > 0) {
                                        cpb.batteryInfo = jsonArray.getJSONObject(0);
                                        if(cpb.devType == 1)
                                            LuDeviceStateCenter.getInstance().updateState(cpb.getStatus(), cpb.did);

                                    }
                                }
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    break;
                    // Device alarm: a doorbell key press is broadcast so an incoming-call screen
                    // can open, and other alarms become a throttled notification.
                    case 1502://设备报警上报
                    {
                        if (cpb == null)
                            return;

                        // Doorbell broadcasts need a logged-in account and notifications enabled
                        // in DemoApplication.
                        if (cmdData.contains("DoorbellKey") && getUserStatus() && DemoApplication.g_enableNotification) {
                            Intent intent = new Intent();
                            intent.setAction("g_doorbell_calling_intent");
                            intent.putExtra("cameraid", did);
                            mContext.sendBroadcast(intent);

                        } else {
                            // Alarm notifications are skipped while LuUtil reports the no-login
                            // flag.
                            if (!LuUtil.getNoLoginFlag()) {
                                long interval = 0;//存放上次报警的时间
                                if(lastAlarmTimeMap.containsKey(did)) {
                                    interval = lastAlarmTimeMap.get(did);
                                }
                                long timeNow = System.currentTimeMillis()/1000L;
                                // At most one alarm notification per did per 60 s. The first alarm
                                // always passes because the stored value defaults to 0. Example: a
                                // pass at 1000 s blocks 1050 s (gap 50) but allows 1061 s (gap
                                // 61).
                                if(timeNow - interval > 60) {//当前报警时间与上次报警时间
                                    try {
                                        JSONObject reportObj = new JSONObject(cmdData);
                                        JSONObject alarmReporObj = reportObj.getJSONObject("AlarmReport.info");
                                        String reportType = alarmReporObj.getString("Type");
                                        //XXXX摄像头检测到异常情况
                                        String string_type = mContext.getString(R.string.rec_type_motion_detect);
                                        // Only motion-detection reports ("md") produce a
                                        // notification.
                                        if (reportType.equals("md")) {
                                            JSONObject jsonObj = new JSONObject();
                                            jsonObj.put("did", did);

                                            // A camera with an empty name is shown by its did.
                                            String cameraName = cpb.name.length() > 0 ? cpb.name : cpb.did;
                                            Notifications.getInstance(mContext).sendNotification(DemoApplication.mSelf, cameraName, string_type, jsonObj);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The throttle time is renewed after any alarm that passed the
                                    // 60 s check, even when it was not "md" or its JSON failed to
                                    // parse.
                                    lastAlarmTimeMap.put(did, System.currentTimeMillis()/1000L);
                                }
                            }
                        }

                    }
                        break;
                // Reads the mobile network info. When logged in and the ICCID is new or changed,
                // the bean is updated and the custom info is uploaded on a worker thread, because
                // updateUserCustomInfo makes a blocking HTTP call.
                case 1047://移动网络信息
                    if (cpb == null)
                        return;

                    Log.i(TAG, cpb.did + " mobile info is " + cmdData);

                    try {
                        jsonObject = new JSONObject(cmdData);
                        JSONStructProtocal.IPCNetMobileNetworkInfo_st info = mJSONStructProtocal.new IPCNetMobileNetworkInfo_st();
                        info.parseJSON(jsonObject);
                        Log.i(TAG, cpb.did + " iccid is " + info.ICCID);
                        // A null ICCID or a logged-out user leaves the bean and server untouched.
                        if (info.ICCID != null && getUserStatus()) {
                            if (cpb.getCustomICCID() == null || !cpb.getCustomICCID().equals(info.ICCID)) {
                                cpb.updateCustomICCID(info.ICCID);
                                // cpb is assigned once above, so the anonymous thread can capture
                                // it.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUserCustomInfo(cpb.did, cpb.userCustomJson);
                                    }
                                }).start();
                            }
                        }
                    } catch (JSONException e) {
                    }
                    break;
                default:
                    break;
        }
        // Null entries are skipped, and copy-on-write iteration tolerates stubs being added or
        // removed during the loop.
        for(ServiceStub stub:mServiceStubList){
            if (stub != null)
                stub.setRecievedMessage(did, cmd, cmdData);
        }
    }

    /**
     * Device-service results go straight to the share manager.
     */
    public void onDevServCmdResult(String sess,int cmdMsg,String cmdParam){
        LuCameraShareManager.shareInstance().onDevServCmdResult(sess, cmdMsg, cmdParam);
    }

    public void setCallNoticeSnapshot(SnapshotCallback callback){
        mCallNoticeSnapshot = callback;
    }

    /**
     * Probes two fixed mount points by appending "test" to fb.test and takes the first that
     * accepts the write. If neither does, it uses the app's external files folder. Each successful
     * probe makes fb.test 4 bytes longer.
     */
    public String getRecordPath() {
        String recordPath = "";
        String testPath = "/mnt/external_sd/";
        String sFileName = "fb.test";
        String sContent = "test";
        boolean sdveriable = false;

        try {
            // First candidate; any exception, such as a missing mount, moves on to the second.
            String sFilePath = testPath + sFileName;
            File file = new File(sFilePath);
            // 如果文件不存在，则创建新的文件
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + sFilePath);
                file.createNewFile();
            }

            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(sContent.getBytes());
            raf.close();
            sdveriable = true;
            recordPath = "/mnt/external_sd/";
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }

        // The second mount is tried only when the first probe failed.
        if (sdveriable == false) {
            testPath = "/mnt/usb_storage/";
            sFileName = "fb.test";
            sContent = "test";

            try {
                String sFilePath = testPath + sFileName;
                File file = new File(sFilePath);
                // 如果文件不存在，则创建新的文件
                if (!file.exists()) {
                    Log.d("TestFile", "Create the file:" + sFilePath);
                    file.createNewFile();
                }

                RandomAccessFile raf = new RandomAccessFile(file, "rwd");
                raf.seek(file.length());
                raf.write(sContent.getBytes());
                raf.close();
                sdveriable = true;
                recordPath = "/mnt/usb_storage/";
            } catch (Exception e) {
                Log.e("TestFile", "Error on write File:" + e);
            }
        }

        // Fallback path with no trailing separator, unlike the two mount paths above.
        if (!sdveriable) {
            recordPath = mContext.getExternalFilesDir(".").getAbsolutePath();
        }

        return recordPath;
    }

    /**
     * Compares by reference, so registering the same stub twice adds it once.
     */
    public void setServiceStub(ServiceStub noticeSnapshot) {
        for (ServiceStub stub : mServiceStubList) {
            if(stub == noticeSnapshot)
                return;
        }

        // Appended at the end; stubs receive commands in registration order.
        mServiceStubList.add(noticeSnapshot);
    }

    public void removeServiceStub(ServiceStub noticeSnapshot) {
        mServiceStubList.remove(noticeSnapshot);
    }

    //搜索摄像头的线程
    class SearchThread implements Runnable {
        @Override
        public void run() {
            // Repeats a native search every 300 ms while isSearching stays true.
            while (isSearching) {
                NativeCaller.IPCNetStartSearchDevice();

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created and registered in initBridgeService and unregistered in deInitBridgeService.
     */
    private MyBroadCast myreceiver;
    /**
     * Updates mNetworkConnected on every connectivity broadcast using isAvailable(), while the
     * static isNetworkConnected uses isConnected().
     */
    private class MyBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // CONNECTIVITY_ACTION is the same action string registered in initBridgeService.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService
                        (Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // No active network, or an unavailable one, marks the network as down, and
                // refreshAllCamera then does nothing.
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    mNetworkConnected = true;
                } else {
                    mNetworkConnected = false;
                    Log.e(TAG, "网络连接断开");
                }
            }
        }

    }

    /**
     * 判断手机当前网络（3G、2G、WIFI）是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        // Null context or no active network gives false.
        if(context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * True only when the active network is Wi-Fi; a Wi-Fi link that is not active gives false.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (mWiFiNetworkInfo != null && mWiFiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断手机GPRS网络是否已连接
     */
    public static boolean isMobileConnected(Context context) {
        // True only when the active network is mobile data.
        if(context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = connectivityManager.getActiveNetworkInfo();

            if (mMobileNetworkInfo != null && mMobileNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
            else
                return false;
        }
        return false;
    }
    //异步AsyncTask对服务器的POST请求操作
    private class NewsPostAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Endpoint URL; its last path segment names the operation passed to
         * processPushServerResult.
         */
        private String mUrl;
        private String mArg0;

        public NewsPostAsyncTask(String url) {
            mUrl = url;
        }

        public NewsPostAsyncTask(String url, String arg0) {
            mUrl = url;
            mArg0 = arg0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {	// 后台任务，执行向服务器请求数据
            Log.d(TAG, "mUrl:" +  mUrl);
            String paramsStr = params[0];
            Log.d(TAG, "params[" + "0" + "]=" +  paramsStr);

            // params[0] is the encoded auth header and params[1] the JSON body, as passed by
            // pushServerPost.
            return HttpUtils.submitPostData(mUrl, params[0], params[1], "utf-8");
        }

        @Override
        protected void onPostExecute(String resultP) {		// 相当于Handler处理UI的方式，在这里面可以使用在doInBackground得到的结果处理操作UI。

            super.onPostExecute(resultP);

            // A null or empty reply shows a busy dialog on mMainActivity instead of being
            // processed.
            if (resultP == null || resultP.equals("")) {
                String alertStr = "服务器繁忙,请重试";
                MessageDialog.showCustomMessageOKNoTitle(mMainActivity, alertStr);
            } else {
                // The operation name is the text after the last "/". Example: a URL ending in
                // "/passport/deviceToken" gives "deviceToken".
                int lastindex = mUrl.lastIndexOf('/');
                String operateStr = mUrl.substring(lastindex + 1);
                Log.e(TAG, "operateStr:" + operateStr + " jsonstr:" + resultP);
                try {
                    JSONObject jsonObject = new JSONObject(resultP);
                    int errorcode = jsonObject.getInt("code");

                    processPushServerResult(operateStr, errorcode , resultP, mArg0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    private void processPushServerResult(String operateStr, int returnCode, String jsonStr, String arg0) {
    }

    /**   异步AsyncTask对服务器的get请求操作，一对多的方式
     */

    private class NewsGetAsyncTask extends AsyncTask<String, Void, String> {
        private String mUrl;

        public NewsGetAsyncTask(String url) {
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {	// 后台任务，执行向服务器请求数据
            Log.d(TAG, "mUrl:" +  mUrl);
            String paramsStr = params[0];
            Log.d(TAG, "params[" + "0" + "]=" +  paramsStr);
            // A second parameter, when given, is passed to getData as its extra argument.
            if(params.length > 1) {
                Log.d(TAG, "params[" + "1" + "]=" + params[1]);
                return HttpUtils.getData(mUrl, params[0], params[1], "utf-8");
            } else {
                return HttpUtils.getData(mUrl, params[0], null, "utf-8");
            }
        }

        @Override
        protected void onPostExecute(String resultP) {		// 相当于Handler处理UI的方式，在这里面可以使用在doInBackground得到的结果处理操作UI。

            super.onPostExecute(resultP);

            if (resultP == null || resultP.equals("")) {
                String alertStr = "服务器繁忙,请重试";
                MessageDialog.showCustomMessageOKNoTitle(mMainActivity, alertStr);
            } else {

                // Takes the last path segment as the operation and the segment before it as the
                // parent. A parent of "report" with an operation starting with "list" becomes
                // "report_list".
                int lastindex = mUrl.lastIndexOf('/');
                String operateStr =  mUrl.substring(lastindex + 1);

                int secondindex = -1;
                String masterOperateStr = "null";
                if(lastindex > 0){
                    // Searching back from two characters before the last slash finds the previous
                    // slash. Example: ".../report/list?page=1" gives the parent "report" and the
                    // operation "list?page=1", so the operation becomes "report_list".
                    secondindex = mUrl.lastIndexOf('/', lastindex - 2);
                    masterOperateStr = mUrl.substring(secondindex + 1, lastindex);
                    // Other URLs keep the raw last segment, query string included.
                    if (masterOperateStr.contentEquals("report") && operateStr.startsWith("list")) {
                        operateStr = "report_list";
                    }
                }

                Log.e(TAG, "operateStr:" + operateStr + " jsonstr:" + resultP + " masterOperateStr:" + masterOperateStr);
                try {
                    JSONObject jsonObject = new JSONObject(resultP);
                    int errorcode = jsonObject.getInt("code");

                    processPushServerResult(operateStr, errorcode , resultP, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Returns Base64 text, or null on any failure; a key that is not 16, 24 or 32 bytes makes init
     * throw, which is caught here.
     */
    public static String encrypt(String sKey, String sSrc){
        try {
            /*
             * ECB id PKCS#5 padding
             * CFB No padding
             * */
            Cipher cipher = Cipher.getInstance(CipherMode);
            int blockSize = cipher.getBlockSize();
            byte[] dataBytes = sSrc.getBytes();
            // 初始化加密
            SecretKeySpec skeySpec = new SecretKeySpec(sKey.getBytes(), "AES");
            // The IV is one block of zero bytes (16 for AES), so decrypt can rebuild it without
            // being sent it.
            IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] results = cipher.doFinal(dataBytes);
            // Base64.DEFAULT inserts line breaks and a trailing newline; decrypt's DEFAULT decode
            // accepts them.
            String base64 = Base64.encodeToString(results, Base64.DEFAULT);
            return base64;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //解密，原material str
    public static String decrypt(String key, String sSrc) {
        // Mirrors encrypt: same key bytes, zero IV and mode. Returns UTF-8 text, or null on any
        // failure.
        try {
            byte[] raw = key.getBytes();

            // sSrc must be Base64 text as produced by encrypt.
            byte[] encrypted1 = Base64.decode(sSrc.getBytes(), Base64.DEFAULT);
            // CFB mode
            Cipher cipher = Cipher.getInstance(CipherMode);

            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(encrypted1);

            return new String(original, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void setShareObject(Object object) {
        mShareObject = object;
    }

    public Object getShareObject() {
        return mShareObject;
    }

    /**
     * Preference key for a device's last push id; "ABC" gives "ABC_push_id".
     */
    private String getDevMsgIdKey(String did) {
        return did + "_push_id";
    }

    /**
     * True while the current time is at or before the fixed target time parsed below.
     */
    public boolean isTestTime() {
        Date targetTime = DateUtil.parseStrToDate("2022-06-16 12:00:00", "yyyy-MM-dd HH:mm:ss");
        Date currTime = new Date(System.currentTimeMillis());

        Log.d(TAG, "date is " +  targetTime + " curdate is " + currTime + " compare result " + targetTime.compareTo(currTime));
        if(targetTime.compareTo(currTime) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 用户登录
     *
     * @param passport
     * @param password
     */
    public int loginServer(String passport, String password) {
        // Logs in, then on success loads the server camera list and reconnects cameras on the
        // calling thread, so call it off the UI thread. Returns the checkServerResult code, or -1
        // with errorStr set when the reply is missing or unparsable.
        String loginUrl = g_serverAddress + "/passport/login";
        // Account type: 2 when the passport looks like an email, 3 when it is a valid phone
        // number, 1 otherwise.
        int type = 1;   //account type
        if (PhoneFormatCheckUtils.checkEmail(passport))
            type = 2;
        else if (PhoneFormatCheckUtils.isPhoneLegal(passport))
            type = 3;

        String appVersion = LuUtil.getAppVersionCode(mContext);
        String appName = mContext.getResources().getString(R.string.my_app_name);

        //网络请求，由于登录界面在子线程（非UI主线程再执行网络请求）
        JSONObject json = new JSONObject();
        try {
            json.put("passport", passport);
            json.put("password", RegisterActivity.md5(password));
            json.put("type", type);
            json.put("ver", appVersion);
            json.put("appname", appName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonstr = json.toString();
        // Login is the one request sent without an auth header, since no token exists yet.
        String result = HttpUtils.submitPostData(loginUrl, null, jsonstr, "utf-8");
        // A null or empty reply is treated as no network.
        if (result == null || result.equals("")) {
            errorStr = mContext.getString(R.string.no_network_hint);
            return -1;
        } else {
            Log.e(TAG, "jsonstr:" + result);

            try {
                JSONObject jobj = new JSONObject(result);
                int errorCode = checkServerResult(jobj);
                if (errorCode == LuSMServerErrorType_succeed) {
                    JSONObject jdata = jobj.getJSONObject("data");
                    setUserLoginToken(passport, jdata.getString("token"),
                            jdata.getInt("uid"),
                            jdata.getLong("issueTime"));
                    // Must come before loadServerCameraList and refreshAllCamera, because
                    // getCameraList only reads the server map while the status is true.
                    setUserStatus(true);

                    // Blocking paged fetch; refreshAllCamera then connects each camera that is not
                    // yet in state 2.
                    loadServerCameraList();

                    refreshAllCamera();

                    // Push tokens are uploaded on their own thread so login returns without
                    // waiting for them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "登录成功，将主动上报推送token");
                            mSelf.uploadFCMToken();
                            mSelf.uploadUMengToken();
                        }
                    }).start();
                }

                return errorCode;
            } catch (JSONException e) {
                e.printStackTrace();
                errorStr = mContext.getString(R.string.no_network_hint);
            }
        }

        return -1;
    }

    public void loadServerCameraList(){
        // Rebuilds the server map from pages of 20 devices. The map is cleared first, so during
        // the fetch and after a failed fetch it holds fewer cameras or none.
        String strUrl = BridgeService.g_serverAddress + "/device/list";

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Cleared before any request, so a failed fetch leaves the map empty.
        mServerCameraMap.clear();

        //循环读取服务器中的缓存的服务器的设备列表
        int pageIndex = 1;
        // Keeps requesting while a page comes back full. Example: 45 devices take pages 1, 2 and 3
        // (20, 20, 5); exactly 40 devices need a third, empty request to stop.
        boolean morePage = true;
        List<CameraParamsBean> cpbList = new ArrayList<CameraParamsBean>();
        while (morePage) {
            String tmpUrl = strUrl + String.format("?page=%d&pageSize=%d", pageIndex, 20);
            String result =  HttpUtils.getData(tmpUrl , getPostStr, null, "utf-8");

            Log.d(TAG, "----loadServerCameraList: " + result);

            try {
                JSONObject rootObj = new JSONObject(result);

                int resultCode = rootObj.getInt("code");
                // Any non-200 code or parse failure ends the loop with the pages read so far.
                morePage = false;
                if (resultCode == 200) {
                    JSONArray jadevlist = rootObj.getJSONArray("data");

                    Log.d(TAG, "jadevlist num:" + jadevlist.length());

                    if(jadevlist.length() == 20)
                        morePage = true;

                    if (jadevlist.length() == 0) {

                    } else {

                        for(int jd = 0;jd<jadevlist.length();jd++)
                        {
                            JSONObject devobj=jadevlist.getJSONObject(jd);

                            CameraParamsBean iteamCPB = new CameraParamsBean(devobj);
                            cpbList.add(iteamCPB);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                morePage = false;
            }

            pageIndex++;
        }

        Log.i(TAG, "devlist size is " + cpbList.size());//cpbList摄像机的对象集

        // Beans are added in server order; a did repeated across pages keeps the last bean seen.
        if (cpbList.size() > 0) {
            Iterator<CameraParamsBean> iterator = cpbList.iterator();//设备对象的集合存储到服务器列表中
            while (iterator.hasNext()) {
                CameraParamsBean iteamCPB = iterator.next();

                mServerCameraMap.put(iteamCPB.did, iteamCPB);
            }
        }

    }

    //判断用户是否允许开启推送功能
    public boolean checkPushState() {
        // Asks the server whether push is on. A reply with code 200 returns whether status equals
        // 1; any other code or a parse failure returns true.
        String strUrl = BridgeService.g_serverAddress + "/push/status";
        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String result =  HttpUtils.getData(strUrl , getPostStr, null, "utf-8");

        try {
            JSONObject rootObj = new JSONObject(result);

            int resultCode = rootObj.getInt("code");
            if (resultCode == 200) {
                JSONObject resultData = rootObj.getJSONObject("data");
                int status = resultData.getInt("status");

                if (status == 1)
                    return true;
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Defaults to enabled when the server does not answer clearly.
        return true;
    }

    public int setPushState(boolean state) {
        JSONObject jo = new JSONObject();
        try {
            // Sends 1 to enable push and 0 to disable it; returns the raw server code, or -1 for
            // an unparsable reply.
            jo.put("status", (state ? 1 : 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String page = g_serverAddress + "/push/switch";

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String resStr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");

        try {
            JSONObject json = new JSONObject(resStr);
            int errorcode = json.getInt("code");

            return errorcode;
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void uploadFCMToken() {
        // Sends the token from LuUtil.mFCMPushToken only when it exists and a real login token is
        // held, since neither null nor the text "null" counts.
        if(LuUtil.mFCMPushToken != null && mUserLoginToken != null && !mUserLoginToken.equals("null")) {
            String region = LuDefaultSetting.getLoginRegion(mContext);
            // Used only for regions other than "China"; uploadUMengToken covers "China", so for a
            // known region at most one of the two uploads runs, and a null region runs neither.
            if(region != null && !region.equals("China")) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("deviceToken", LuUtil.mFCMPushToken);
                    jo.put("type", 5);
                    jo.put("packageName", mContext.getPackageName());
                    Locale locale = Locale.getDefault();
                    String lang = locale.getLanguage();
                    jo.put("lang", lang);
                    if(LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
                        jo.put("miActivity", "com.vallavo.p2pclient.PushActivity");
                    } else {
                        jo.put("miActivity", "com.fisherpro.p2pclient.PushActivity");
                    }
                    String jsonstr = jo.toString();
                    pushServerPost(g_serverAddress + "/passport/deviceToken", jsonstr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "uploadFCMToken with error region: " + region);
            }

        }
    }

    public void uploadUMengToken() {
        if(LuUtil.mUMengPushToken != null && mUserLoginToken != null && !mUserLoginToken.equals("null")) {
            String region = LuDefaultSetting.getLoginRegion(mContext);
            // Region "China" only, with token type 1.
            if(region != null && region.equals("China")) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("deviceToken", LuUtil.mUMengPushToken);
                    jo.put("type", 1);//uemng
                    jo.put("packageName", mContext.getPackageName());
                    Locale locale = Locale.getDefault();
                    String lang = locale.getLanguage();
                    jo.put("lang", lang);
                    if(LuUtil.g_current_oem == LuUtil.g_oem_sxlink) {
                        jo.put("miActivity", "com.vallavo.p2pclient.PushActivity");
                    } else {
                        jo.put("miActivity", "com.fisherpro.p2pclient.PushActivity");
                    }
                    String jsonstr = jo.toString();
                    pushServerPost(g_serverAddress + "/passport/deviceToken", jsonstr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "uploadUMengToken with error region: " + region);
            }

        }
    }

    public void testPushNotification(){
        if(mUserLoginToken != null && !mUserLoginToken.equals("null")) {
            // Fires a GET to the push endpoint with a fixed title, content and extra parameter; it
            // runs only while a real login token is held.
            String strUrl = BridgeService.g_serverAddress + "/passport/push?title=看&content=多美&extra=%7b%22devid%22%3a%22S680000000ZESZC%22%7d";
            pushServerGet(strUrl);
        }
    }

    //修改账号密码
    public int modifyUserPwd(String source_md5, String target_md5) {
        // Both arguments go through RegisterActivity.md5 here, so whatever the caller passes is
        // hashed once more before sending. Returns the raw server code, or -1.
        JSONObject jo = new JSONObject();
        try {
            jo.put("oldPassword", RegisterActivity.md5(source_md5));
            jo.put("newPassword", RegisterActivity.md5(target_md5));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String page = g_serverAddress + "/passport/updatePassword";

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String resStr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");

        try {
            JSONObject json = new JSONObject(resStr);
            int errorcode = json.getInt("code");

            return errorcode;
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    //注销账号
    public int deleteAccount(String password_md5) {
        // The password argument is hashed with RegisterActivity.md5 before sending; returns the
        // raw server code, or -1.
        JSONObject jo = new JSONObject();
        try {
            jo.put("password", RegisterActivity.md5(password_md5));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String page = g_serverAddress + "/passport/logoff";

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String resStr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");

        try {
            JSONObject json = new JSONObject(resStr);
            int errorcode = json.getInt("code");

            return errorcode;
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public JSONArray loadLatestMessageForDevid(String did) {

        // -1 tells loadMessageForDevid to leave out the id parameter.
        return loadMessageForDevid(did, -1);
    }

    public JSONArray loadMessageForDevid(String did, long pushId) {
        String strUrl = BridgeService.g_serverAddress + "/device/report/descList";
        strUrl += String.format("?did=%s&pageSize=%d", did, g_max_message_count);
        // An id of 0 or more is sent as "id"; a negative value omits it.
        if (pushId >= 0)
            strUrl += String.format("&id=%d", pushId);

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String result = HttpUtils.getData(strUrl, getPostStr, null, "utf-8");
        try {
            JSONObject resultObj = new JSONObject(result);
            int code = checkServerResult(resultObj);//对返回数据进行检验
            Log.d(TAG, "loadMessageForDevid ret: " + code);
            if (code == LuSMServerErrorType_succeed) {
                JSONArray dataArr = resultObj.getJSONArray("data");
                Log.d(TAG, "loadMessageForDevid dataArr: " + dataArr.length());

                // Messages are stored in the local database before being returned. Null is
                // returned when the code is not 200 or the reply cannot be parsed.
                camDBbUtil.open();
                camDBbUtil.addMessages(dataArr, did);
                camDBbUtil.close();

                return dataArr;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the whole reply JSON, with errorStr/errorCode set by checkServerResult, or null when
     * the reply is not JSON.
     */
    public JSONObject createOrder(String did, int goodID, String currency, String payChannel, String payChannel2) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("did", did);
            jo.put("goodId", goodID);
            jo.put("currency", currency);
            jo.put("payChannel", payChannel);
            jo.put("payChannel2", payChannel2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String page = g_serverAddress + "/wallet/order";

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String resStr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");

        try {
            JSONObject json = new JSONObject(resStr);
            checkServerResult(json);
            // Callers must check the reply's own code; this returns the JSON whatever
            // checkServerResult decided.
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject checkPayPalOrder(String did, int goodID, String currency, String payChannel, String payChannel2, String appOrderId, String paypalOrder) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("did", did);
            jo.put("goodId", goodID);
            jo.put("currency", currency);
            jo.put("payChannel", payChannel);
            jo.put("payChannel2", payChannel2);
            JSONObject jpo = new JSONObject();
            jpo.put("orderId", paypalOrder);
            // The nested PaypalOrder object carries the external order id with mode set to
            // "sandbox".
            jpo.put("mode", "sandbox");

            jo.put("PaypalOrder", jpo);

            jo.put("appOrderId", appOrderId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String page = g_serverAddress + "/wallet/order";

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Uses the overload with an extra 6000 argument, which the other requests here do not
        // pass.
        String resStr = HttpUtils.submitPostData(page,getPostStr,jsonStr,"utf-8", 6000);

        try {
            JSONObject json = new JSONObject(resStr);
            checkServerResult(json);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject queryOrderInfo(String appOrderId) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("appOrderId", appOrderId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        // Looks up an order by app order id; the reply JSON is returned as is, or null when it is
        // not JSON.
        String page = g_serverAddress + "/wallet/order/acquire";

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String resStr = HttpUtils.submitPostData(page,getPostStr,jsonStr,"utf-8", 6000);

        try {
            JSONObject json = new JSONObject(resStr);
            checkServerResult(json);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject enableCloudUpload(String did, boolean enable) {
        String page = g_serverAddress + "/device/modify";

        JSONObject params = new JSONObject();
        try {
            params.put("did", did);
            int status = 0;
            if (enable)
                status = 1;
            // cloudStorageStatus is 1 to enable and 0 to disable; the reply JSON is returned, or
            // null when it is not JSON.
            params.put("cloudStorageStatus", status);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonStr = params.toString();


        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String resStr = HttpUtils.submitPostData(page, getPostStr, jsonStr, "utf-8");

        try {
            JSONObject json = new JSONObject(resStr);
            checkServerResult(json);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //按照日期获取门铃云文件
    public JSONObject loadDoorbellFileForDatetime(String did, String currDate, String tz) {
        // Asks for videos (fileType 0) with label 4 for the given time.
        int fileType = 0;//视频
        int label = 4;//门铃

        String strUrl = BridgeService.g_serverAddress + "/device/media/list";

        SimpleDateFormat dataStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date text is parsed as UTC so the tz offset below can be subtracted from it.
        dataStr.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date inputDataTime;
        Date currDataTime;
        try {
            inputDataTime = dataStr.parse(currDate);
            // Both bounds come from the same currDate string, so startTime equals endTime in the
            // request.
            currDataTime = dataStr.parse(currDate);
        } catch (ParseException e1) {
            e1.printStackTrace();
            return null;
        }

        // tz is hours east of UTC as text; "8" gives 28,800 s and "5.5" gives 19,800 s.
        int fixOffset = (int) (Float.parseFloat(tz) * 60 * 60);

        long beginTime = inputDataTime.getTime() / 1000;
        beginTime -= fixOffset;
        // Subtracting the offset turns the local wall time into UTC epoch seconds.
        long endTime = currDataTime.getTime() / 1000 - fixOffset;

        String tmpUrl = strUrl + String.format("?did=%s&startTime=%d&endTime=%d&fileType=%d&label=%d",
                did, beginTime, endTime, fileType, label);
        String result;
        String getPostStr = getUserAuthStr();
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        result = HttpUtils.getData(tmpUrl, getPostStr, null, "utf-8");

        JSONObject json = null;
        try {
            json = new JSONObject(result);
            checkServerResult(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json;

    }

    //按天获取云文件列表
    public JSONObject loadCloudRecordInfoForDate(String did, String currDate) {
        // Lists cloud images (fileType 1, label 0) for one whole day; currDate is expected as
        // "yyyy-MM-dd".
        int fileType = 1;   //image
        int label = 0;

        //设备ID,开始时间，结束时间，文件类型，文件标签（0=普通图片/视频，1=预录视频，2=普通视频，3=报警视频,4=门铃图片）
        String strUrl = BridgeService.g_serverAddress + "/device/media/list";

        // "yyyy-MM-dd" becomes "yyyy-MM-dd 00:00:00", the start of the day.
        currDate = currDate + " " + "00:00:00";
        Date inputDataTime = DateUtil.parseStrToDate(currDate, "yyyy-MM-dd HH:mm:ss");
        // The last 8 characters (the time) are swapped for "23:59:59" to make the end of the same
        // day; both are parsed by DateUtil.
        currDate = currDate.substring(0, currDate.length() - 8) + "23:59:59";
        Date currtDataTime = DateUtil.parseStrToDate(currDate, "yyyy-MM-dd HH:mm:ss");

        long beginTime = inputDataTime.getTime() / 1000;

        long endTime = currtDataTime.getTime() / 1000;

        String tmpUrl = strUrl + String.format("?did=%s&startTime=%d&endTime=%d&fileType=%d&label=%d",
                did, beginTime, endTime, fileType, label);
        String result;

        String getPostStr = getUserAuthStr();
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        result = HttpUtils.getData(tmpUrl , getPostStr, null, "utf-8");

        JSONObject json = null;
        try {
            json = new JSONObject(result);
            checkServerResult(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json;
    }

    //删除设备在指定时间段内的云文件，包括图片（普通图片、门铃图片）和视频（预录视频、普通视频、报警视频），该功能不删除云录像世界轴功能产生的云文件。
    public int deleteCloudFiles(String did, String startTime, String endTime) {
        // fileType 0 and label 0 are sent for the whole time range; the text dates are parsed with
        // DateUtil into epoch seconds.
        int fileType = 0;   //video
        int label = 0;

        String strUrl = BridgeService.g_serverAddress + "/device/media/remove";
        //设备ID,开始时间，结束时间，文件类型，文件标签（0=普通图片/视频，1=预录视频，2=普通视频，3=报警视频,4=门铃图片）

        Date inputDataTime = DateUtil.parseStrToDate(startTime, "yyyy-MM-dd HH:mm:ss");
        Date currDataTime = DateUtil.parseStrToDate(endTime, "yyyy-MM-dd HH:mm:ss");

        JSONObject jo = new JSONObject();

        try {
            jo.put("did", did);
            jo.put("fileType", fileType);
            jo.put("label", label);
            // Times go to the server as epoch seconds.
            jo.put("startTime", inputDataTime.getTime() / 1000);
            jo.put("endTime", currDataTime.getTime() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonStr = jo.toString();

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String resStr = HttpUtils.submitPostData(strUrl, getPostStr, jsonStr, "utf-8");
        try {
            JSONObject json = new JSONObject(resStr);
            int errorcode = checkServerResult(json);

            return errorcode;
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return -1;
    }

    public int deleteAllCloudFiles(String did) {
        String strUrl = BridgeService.g_serverAddress + "/device/media/remove";
        //设备ID,开始时间，结束时间，文件类型，文件标签（0=普通图片/视频，1=预录视频，2=普通视频，3=报警视频,4=门铃图片）

        Date currDataTime = new Date(System.currentTimeMillis());
        // 31 days back: 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms. The 31L keeps the product a
        // long, since it is larger than the int maximum of 2,147,483,647.
        Date inputDataTime = new Date(currDataTime.getTime() - 31L * 24 * 60 * 60 * 1000);

        JSONObject jo = new JSONObject();

        try {
            jo.put("did", did);
            jo.put("fileType", 0);
            jo.put("label", 0);
            jo.put("startTime", inputDataTime.getTime() / 1000);
            jo.put("endTime", currDataTime.getTime() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonStr = jo.toString();

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String resStr = HttpUtils.submitPostData(strUrl, getPostStr, jsonStr, "utf-8");

        try {
            JSONObject json = new JSONObject(resStr);
            int errorcode = checkServerResult(json);

            return errorcode;
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return -1;
    }

    public JSONObject checkValidForActiveID(String cardID) {
        String strUrl = BridgeService.g_serverAddress + "/wallet/card/check";
        // Checks whether a card id is valid; the reply JSON is returned after checkServerResult,
        // or null when it is not JSON.
        strUrl += String.format("?cardId=%s", cardID);

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String result = HttpUtils.getData(strUrl, getPostStr, null, "utf-8");


        try {
            JSONObject resultObj = new JSONObject(result);

            checkServerResult(resultObj);

            return resultObj;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int activeCloudService(String did, String cardID) {
        // Activates cloud service for a device with a card; returns the checkServerResult code
        // (for example 11, 12 or 13 for card problems), or -1.
        String strURL = BridgeService.g_serverAddress + "/wallet/card/active";

        JSONObject params = new JSONObject();
        try {
            params.put("did", did);
            params.put("cardId", cardID);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String jsonstr = params.toString();


        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr + " jsonStr:" + jsonstr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        String result = HttpUtils.submitPostData(strURL, getPostStr, jsonstr, "utf-8");
        try {
            JSONObject json = new JSONObject(result);
            int errorcode = checkServerResult(json);

            return errorcode;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    public JSONObject checkDeviceInfo(String did) {
        // Fetches the server's device info for one did; the reply JSON is returned, or null when
        // it is not JSON.
        String strUrl = BridgeService.g_serverAddress + "/device/info";
        strUrl += String.format("?did=%s", did);

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String result = HttpUtils.getData(strUrl, getPostStr, null, "utf-8");


        try {
            JSONObject resultObj = new JSONObject(result);

            checkServerResult(resultObj);

            return resultObj;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public JSONObject loadCloudGoodlist(int type) {
        String strUrl = BridgeService.g_serverAddress + "/wallet/good/cloudStorage/goodList";


        // Lists cloud-storage goods of the given type; the reply JSON is returned, or null when it
        // is not JSON.
        strUrl += String.format("?type=%d", type);

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String result = HttpUtils.getData(strUrl, getPostStr, null, "utf-8");


        try {
            JSONObject resultObj = new JSONObject(result);

            checkServerResult(resultObj);

            return resultObj;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //我的订单接口
    public JSONObject loadOrderList(String did) {
        String strUrl = BridgeService.g_serverAddress + "/wallet/order/cloudStorage/detailList";


        // Only page 1 with up to 100 orders is requested.
        strUrl += String.format("?did=%s&page=1&pageSize=100", did);

        String getPostStr = getUserAuthStr();
        Log.d(TAG, "getUserAuthStr:" + getPostStr);
        try {
            getPostStr = Base64.encodeToString(getPostStr.getBytes(), Base64.NO_WRAP);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String result = HttpUtils.getData(strUrl, getPostStr, null, "utf-8");


        try {
            JSONObject resultObj = new JSONObject(result);

            checkServerResult(resultObj);

            return resultObj;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int checkServerResult(JSONObject jsonObject) throws JSONException {
        //{"code":200,"message":null,"data":null}
        //{"code":400,"message":"passport.is.empty","data":null}

        if(jsonObject == null) {
            errorStr = mContext.getString(R.string.no_network_hint);
            errorCode = BridgeService.LuSMServerErrorType_netError;
            return errorCode;
        }

        // A reply without "code" throws JSONException, which the callers catch as a parse failure.
        int resultCode = jsonObject.getInt("code");
        if (resultCode == 200) {
            errorStr = null;
            errorCode = BridgeService.LuSMServerErrorType_succeed;
        } else if (resultCode == 400 || resultCode == 500) {
            String messageStr = jsonObject.getString("message");
            if (messageStr.equals("incorrect.username.or.password") || messageStr.equals("passport.is.empty")) {
                errorStr = mContext.getString(R.string.account_login_error_pwd);
                errorCode = LuSMServerErrorType_invalid_pwd_or_account;
            } else if (messageStr.equals("please.get.the.verification.code.later")) {
                errorStr = mContext.getString(R.string.account_login_get_verifycode_later);
                errorCode = LuSMServerErrorType_get_verify_code_later;
            } else if (messageStr.equals("invalid.email")) {
                errorStr = mContext.getString(R.string.account_login_error_email_invalid);
                errorCode = LuSMServerErrorType_invalid_email;
            } else if (messageStr.equals("invalid.account")) {
                errorStr = mContext.getString(R.string.account_login_mobile_error);
                errorCode = LuSMServerErrorType_invalid_mobile;
            } else if (messageStr.equals("account.has.been.registered")) {
                errorStr = mContext.getString(R.string.account_login_account_exist);
                errorCode = LuSMServerErrorType_account_did_regist;
            } else if (messageStr.equals("email.has.been.registered")) {
                errorStr = mContext.getString(R.string.account_login_email_account_exist);
                errorCode = LuSMServerErrorType_account_did_regist;
            } else if (messageStr.equals("please.get.the.verification.code.first") || messageStr.equals("verification.code.error")) {
                errorStr = mContext.getString(R.string.account_login_identify_error);
                errorCode = LuSMServerErrorType_invalid_verify_code;
            } else if (messageStr.equals("unbind.repeat")) {
                // A repeated unbind reports the device as not existing, with the "deleted" text as
                // errorStr.
                errorStr = mContext.getString(R.string.delete_camera_succeed);
                errorCode = LuSMServerErrorType_devid_not_exist;
            } else if (messageStr.equals("bind.repeat")) {
                errorStr = mContext.getString(R.string.device_exist);
                errorCode = LuSMServerErrorType_devid_did_exist;
            } else if (messageStr.equals("card.is.not.exist")) {
                errorStr = mContext.getString(R.string.cloud_doorbell_active_invalid);
                errorCode = LuSMServerErrorType_active_invalid;
            } else if (messageStr.equals("card.has.been.activated")) {
                errorStr = mContext.getString(R.string.cloud_doorbell_active_used);
                errorCode = LuSMServerErrorType_active_used;
            } else if (messageStr.equals("device.has.draw.reward")) {
                errorStr = mContext.getString(R.string.cloud_doorbell_active_donot_init_again);
                errorCode = LuSMServerErrorType_donot_init_again;
            } else if(messageStr.equals("account.has.not.been.registered")){
                errorStr = mContext.getString(R.string.login_account_not_register);
                errorCode = LuSMServerErrorType_invalid_pwd_or_account;
            } else {
                // An unrecognised message is shown as is, with the network-error code.
                errorStr = messageStr;
                errorCode = BridgeService.LuSMServerErrorType_netError;
            }
        } else if (resultCode == 401) {
            // 401 means the session is no longer valid and the user must log in again.
            errorStr = mContext.getString(R.string.global_logined_by_other);
            errorCode = BridgeService.LuSMServerErrorType_need_login;
        } else {
            // Any other code, such as 404, is reported as a network error.
            errorStr = mContext.getString(R.string.no_network_hint);
            errorCode = BridgeService.LuSMServerErrorType_netError;
        }

        return errorCode;
    }
}
