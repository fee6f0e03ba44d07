package object.p2pipcam.camera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.DemoApplication;
import com.vallavo.p2pclient.LuRequestStreamActivity;
import com.vallavo.p2pclient.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.bean.CameraParamsBean;

/**
 * The phone as a P2P device: under the share UID and password it serves its own cameras (front,
 * back, USB) and the devices chosen for sharing to remote viewers. The device's video inputs are
 * the shared devices in list order. A viewer's stream request comes through
 * BridgeService.onDevServCmdResult; local cameras are encoded by LuCameraEncoder, other devices'
 * frames are relayed from BridgeService.CallBack_H264Data.
 */
public class LuCameraShareManager {
    private static final String TAG = "CameraShareManager";

    private static final String g_pref_name = "lu_camera_share";
    private static final String g_key_uid = "share_uid";
    private static final String g_key_pwd = "share_pwd";
    private static final String g_key_list = "share_list";
    private static final String g_key_notice = "request_stream_notice";

    // 设备服务端上报的命令 (onDevServCmdResult)
    /** A viewer opens a stream: {"vi":input,"ch":0 main/1 sub,"stream_id":id,"stream_type":type}. */
    private static final int g_dev_serv_open_stream = 1;
    /** A viewer closes a stream: {"stream_id":id}. */
    private static final int g_dev_serv_close_stream = 2;
    /** A viewer's session ended; its streams are closed. */
    private static final int g_dev_serv_session_closed = 3;
    /** The viewer name of this phone's own live view (CameraViewerActivity) of a local camera. */
    public static final String g_local_viewer = "local_viewer";

    private static LuCameraShareManager mInstance = null;

    private Context mContext = null;
    private boolean didLoadSetting = false;
    /** Set by loadShareList: the device server runs only after it. */
    private boolean isShareEnabled = false;
    private boolean isServerStarted = false;

    private String mShareUID = null;
    private String mSharePwd = null;
    private final List<String> mShareList = new ArrayList<>();
    private boolean mRequestStreamNotice = true;

    private final List<LuStreamStateModel> mStreamList = new ArrayList<>();
    private final Map<String, LuCameraEncoder> mEncoderMap = new HashMap<>();
    private final Map<String, TextureView> mPreviewViewMap = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * One viewer's stream: usr is the viewer's session, uid the shared device, vi its video input
     * and ch its stream (0 main, 1 sub).
     */
    public static class LuStreamStateModel {
        String usr;
        String uid;
        String streamId;
        int vi;
        int ch;
        /** Frames go out only from a key frame on. */
        boolean didSendKeyFrame = false;
    }

    public static synchronized LuCameraShareManager shareInstance() {
        if (mInstance == null) {
            mInstance = new LuCameraShareManager();
        }
        return mInstance;
    }

    public static boolean isLocalCamera(String did) {
        return "LOCAL_FRONT_CAMERA".equals(did) || "LOCAL_BACK_CAMERA".equals(did) || "LOCAL_UVC_CAMERA".equals(did);
    }

    // ---------------------------------------------------------------- 共享设置

    private Context getContext() {
        if (mContext == null && DemoApplication.mSelf != null) {
            mContext = DemoApplication.mSelf.getApplicationContext();
        }
        return mContext;
    }

    private SharedPreferences getPreferences() {
        Context context = getContext();
        return context == null ? null : context.getSharedPreferences(g_pref_name, Context.MODE_PRIVATE);
    }

    private synchronized void loadSetting() {
        if (didLoadSetting)
            return;
        SharedPreferences sp = getPreferences();
        if (sp == null)
            return;
        didLoadSetting = true;
        String uid = sp.getString(g_key_uid, null);
        mShareUID = (uid == null || uid.isEmpty()) ? null : uid;
        mSharePwd = sp.getString(g_key_pwd, null);
        mRequestStreamNotice = sp.getBoolean(g_key_notice, true);
        mShareList.clear();
        try {
            JSONArray array = new JSONArray(sp.getString(g_key_list, "[]"));
            for (int i = 0; i < array.length(); i++) {
                mShareList.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the saved share settings and starts serving under the share UID.
     */
    public void loadShareList(Context context) {
        synchronized (this) {
            if (context != null)
                mContext = context.getApplicationContext();
            loadSetting();
            isShareEnabled = true;
        }
        startDevServer();
    }

    public synchronized String getShareUID() {
        loadSetting();
        return mShareUID;
    }

    public synchronized String getSharePassword() {
        loadSetting();
        return mSharePwd;
    }

    /**
     * Saves the UID and password and restarts the device server under them; open streams end.
     */
    public void updateShareInfo(String uid, String pwd) {
        synchronized (this) {
            loadSetting();
            mShareUID = (uid == null || uid.isEmpty()) ? null : uid;
            mSharePwd = pwd;
            SharedPreferences sp = getPreferences();
            if (sp != null)
                sp.edit().putString(g_key_uid, uid).putString(g_key_pwd, pwd).commit();
        }
        stopDevServer();
        startDevServer();
    }

    /**
     * A copy: the caller may change it freely.
     */
    public synchronized List<String> getShareDeviceList() {
        loadSetting();
        return new ArrayList<>(mShareList);
    }

    /**
     * Saves the shared devices; streams of devices no longer shared end.
     */
    public void setShareDeviceList(List<String> dids) {
        synchronized (this) {
            loadSetting();
            mShareList.clear();
            JSONArray array = new JSONArray();
            for (String did : dids) {
                if (!mShareList.contains(did)) {
                    mShareList.add(did);
                    array.put(did);
                }
            }
            SharedPreferences sp = getPreferences();
            if (sp != null)
                sp.edit().putString(g_key_list, array.toString()).commit();
        }
        List<String> shared = getShareDeviceList();
        for (LuStreamStateModel model : copyStreamList()) {
            if (!shared.contains(model.uid))
                doCloseCamera(model);
        }
        updateDevServInfo();
    }

    public synchronized boolean getRequestStreamNotice() {
        loadSetting();
        return mRequestStreamNotice;
    }

    public synchronized void setRequestStreamNotice(boolean notice) {
        loadSetting();
        mRequestStreamNotice = notice;
        SharedPreferences sp = getPreferences();
        if (sp != null)
            sp.edit().putBoolean(g_key_notice, notice).commit();
    }

    // ---------------------------------------------------------------- 设备服务端

    private void startDevServer() {
        String uid, pwd;
        synchronized (this) {
            if (!isShareEnabled || isServerStarted || mShareUID == null)
                return;
            uid = mShareUID;
            pwd = mSharePwd == null ? "" : mSharePwd;
            isServerStarted = true;
        }
        Log.d(TAG, "start device server as " + uid);
        NativeCaller.IPCNetDevServStart(uid, pwd);
        updateDevServInfo();
    }

    private void stopDevServer() {
        for (LuStreamStateModel model : copyStreamList()) {
            doCloseCamera(model);
        }
        synchronized (this) {
            if (!isServerStarted)
                return;
            isServerStarted = false;
        }
        NativeCaller.IPCNetDevServStop();
    }

    /**
     * Tells the device server its video inputs: the shared devices in list order.
     */
    private void updateDevServInfo() {
        List<String> list;
        synchronized (this) {
            if (!isServerStarted)
                return;
            list = new ArrayList<>(mShareList);
        }
        JSONObject info = new JSONObject();
        try {
            JSONArray inputs = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                String did = list.get(i);
                CameraParamsBean cpb = BridgeService.mSelf == null ? null : BridgeService.mSelf.getCamera(did);
                JSONObject input = new JSONObject();
                input.put("Vi", i);
                input.put("chann_name", (cpb != null && cpb.getName() != null) ? cpb.getName() : did);
                inputs.put(input);
            }
            info.put("video_input", inputs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NativeCaller.IPCNetDevServSetInfo(info.toString());
    }

    /**
     * Commands of remote viewers, from the device server.
     */
    public void onDevServCmdResult(String sess, int cmdMsg, String cmdParam) {
        Log.d(TAG, "onDevServCmdResult sess:" + sess + " cmd:" + cmdMsg + " param:" + cmdParam);
        JSONObject param;
        try {
            param = new JSONObject(cmdParam == null || cmdParam.isEmpty() ? "{}" : cmdParam);
        } catch (JSONException e) {
            Log.e(TAG, "invalid param: " + cmdParam);
            return;
        }
        switch (cmdMsg) {
            case g_dev_serv_open_stream: {
                int vi = param.optInt("vi", 0);
                List<String> list = getShareDeviceList();
                if (vi < 0 || vi >= list.size()) {
                    Log.w(TAG, "no shared device at input " + vi);
                    return;
                }
                doOpenCamera(sess, list.get(vi), param.optString("stream_id"), 0,
                        param.optInt("ch", 1), param.optInt("stream_type", 1), false);
            }
            break;
            case g_dev_serv_close_stream: {
                String streamId = param.optString("stream_id");
                for (LuStreamStateModel model : copyStreamList()) {
                    if (model.usr.equals(sess) && model.streamId.equals(streamId))
                        closeStream(model, false);
                }
            }
            break;
            case g_dev_serv_session_closed: {
                for (LuStreamStateModel model : copyStreamList()) {
                    if (model.usr.equals(sess))
                        closeStream(model, false);
                }
            }
            break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- 视频流

    private List<LuStreamStateModel> copyStreamList() {
        synchronized (mStreamList) {
            return new ArrayList<>(mStreamList);
        }
    }

    /**
     * Opens stream streamId of device uid (video input vi, stream ch) for viewer usr. Unless
     * confirmed, and while the notice is on, the user is asked first (LuRequestStreamActivity,
     * which calls back here confirmed). Returns the opened stream, or null.
     */
    public LuStreamStateModel doOpenCamera(String usr, String uid, String streamId, int vi, int ch, int streamType, boolean confirmed) {
        if (usr == null || uid == null)
            return null;
        if (!confirmed && getRequestStreamNotice()) {
            showRequestStreamNotice(usr, uid, streamId, ch, streamType);
            return null;
        }
        LuStreamStateModel model = new LuStreamStateModel();
        model.usr = usr;
        model.uid = uid;
        model.streamId = streamId == null ? "" : streamId;
        model.vi = vi;
        model.ch = ch;
        synchronized (mStreamList) {
            for (int i = mStreamList.size() - 1; i >= 0; i--) {
                LuStreamStateModel old = mStreamList.get(i);
                if (old.usr.equals(model.usr) && old.streamId.equals(model.streamId))
                    mStreamList.remove(i);
            }
            mStreamList.add(model);
        }
        Log.d(TAG, "open stream " + model.streamId + " of " + uid + " ch:" + ch + " for " + usr);
        if (isLocalCamera(uid)) {
            openLocalCamera(uid);
        } else {
            // Frames are relayed encoded, whatever decoding a player of this device last asked for.
            NativeCaller.SetSoftDecode(uid, 0);
            NativeCaller.IPCNetStartVideo(uid, ch, vi);
        }
        return model;
    }

    private void showRequestStreamNotice(String usr, String uid, String streamId, int ch, int streamType) {
        if (MainActivity.g_didInitMainActivity && MainActivity.mSelf != null) {
            MainActivity.mSelf.showRequestCameraStreamNotice(true, usr, uid, streamId, ch, streamType);
            return;
        }
        Context context = getContext();
        if (context == null || LuRequestStreamActivity.didShowRequest)
            return;
        LuRequestStreamActivity.didShowRequest = true;
        Intent intent = new Intent(context, LuRequestStreamActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("uid", uid);
        intent.putExtra("usr", usr);
        intent.putExtra("stream_id", streamId);
        intent.putExtra("stream_type", streamType);
        intent.putExtra("ch", ch);
        context.startActivity(intent);
    }

    /**
     * The stream another viewer holds on a local camera other than did, or null.
     */
    public LuStreamStateModel isPreviewingLocalCameraExceptUID(String did) {
        synchronized (mStreamList) {
            for (LuStreamStateModel model : mStreamList) {
                if (isLocalCamera(model.uid) && !model.uid.equals(did))
                    return model;
            }
        }
        return null;
    }

    /**
     * Ends the stream for its viewer; the camera or device stream stops when no viewer is left.
     */
    public void doCloseCamera(LuStreamStateModel model) {
        closeStream(model, true);
    }

    private void closeStream(LuStreamStateModel model, boolean notifyViewer) {
        if (model == null)
            return;
        boolean sourceInUse = false;
        synchronized (mStreamList) {
            if (!mStreamList.remove(model))
                return;
            for (LuStreamStateModel other : mStreamList) {
                if (other.uid.equals(model.uid) && (isLocalCamera(model.uid) || other.vi == model.vi)) {
                    sourceInUse = true;
                    break;
                }
            }
        }
        Log.d(TAG, "close stream " + model.streamId + " of " + model.uid + " for " + model.usr);
        if (notifyViewer && !g_local_viewer.equals(model.usr))
            NativeCaller.IPCNetDevServCloseStream(model.usr, model.streamId);
        if (sourceInUse)
            return;
        if (isLocalCamera(model.uid)) {
            closeLocalCamera(model.uid);
        } else {
            NativeCaller.IPCNetStopVideo(model.uid, model.vi);
        }
    }

    /**
     * The camera previews into a 1x1 view over other apps, so it runs with the app in the
     * background (hence the overlay permission).
     */
    private void openLocalCamera(final String did) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEncoderMap.containsKey(did))
                    return;
                Context context = getContext();
                if (context == null)
                    return;
                TextureView textureView = new TextureView(context);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(1, 1, type,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.TOP | Gravity.START;
                try {
                    wm.addView(textureView, lp);
                } catch (Exception e) {
                    Log.e(TAG, "cannot show the camera preview: " + e);
                    return;
                }
                LuCameraEncoder encoder = new LuCameraEncoder(context, BridgeService.getDeviceType(did), textureView);
                mEncoderMap.put(did, encoder);
                mPreviewViewMap.put(did, textureView);
                encoder.openCamera();
            }
        });
    }

    private void closeLocalCamera(final String did) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                LuCameraEncoder encoder = mEncoderMap.remove(did);
                if (encoder != null)
                    encoder.stopCameraEncoder();
                TextureView textureView = mPreviewViewMap.remove(did);
                Context context = getContext();
                if (textureView != null && context != null) {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    try {
                        wm.removeView(textureView);
                    } catch (Exception e) {
                        Log.e(TAG, "remove preview: " + e);
                    }
                }
            }
        });
    }

    /** Records channel ch of the open local camera uid to an MP4 file. */
    public void startRecordVideo(String uid, String fileName, int ch) {
        LuCameraEncoder encoder = mEncoderMap.get(uid);
        if (encoder != null && encoder.isEncoding(ch))
            encoder.startRecordVideo(fileName, ch);
    }

    public void stopRecordVideo(String uid, int ch) {
        LuCameraEncoder encoder = mEncoderMap.get(uid);
        if (encoder != null && encoder.isEncoding(ch))
            encoder.stopRecordVideo(ch);
    }

    /**
     * An encoded frame of a local camera's channel (LuAvcEncoder), to the viewers of that channel.
     * This phone's own live view gets it as a device's frame (type 0, H.264), whose decoder waits
     * for a key frame itself.
     */
    void onEncodedVideo(String uid, int ch, byte[] data, boolean keyFrame, int width, int height) {
        for (LuStreamStateModel model : copyStreamList()) {
            if (!model.uid.equals(uid) || model.ch != ch)
                continue;
            if (g_local_viewer.equals(model.usr)) {
                long t = System.currentTimeMillis();
                if (BridgeService.mSelf != null)
                    BridgeService.mSelf.CallBack_H264Data(uid, model.vi, 0, data, 0, data.length, (int) (t / 1000 % 86400), (short) (t % 1000), width, height);
                continue;
            }
            if (!model.didSendKeyFrame) {
                if (!keyFrame)
                    continue;
                model.didSendKeyFrame = true;
            }
            NativeCaller.IPCNetDevServSendH264(model.usr, model.streamId, data, data.length, keyFrame ? 1 : 0, width, height);
        }
    }

    /**
     * A frame of a device this phone is connected to, relayed as it came to the viewers of that
     * device's input.
     */
    public void CallBack_H264Data(String did, int channel, int codecId, byte[] data, int nType, int len, int frameNo, short frameCount, int width, int height) {
        for (LuStreamStateModel model : copyStreamList()) {
            if (isLocalCamera(model.uid) || !model.uid.equals(did) || model.vi != channel)
                continue;
            NativeCaller.IPCNetDevServRelayVideo(model.usr, model.streamId, codecId, data, nType, len, frameNo, frameCount, width, height);
        }
    }
}
