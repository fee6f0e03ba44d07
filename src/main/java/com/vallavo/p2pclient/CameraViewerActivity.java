package com.vallavo.p2pclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixsavo.control.LuRemoteControlActivity;
import com.lgh.uvccamera.utils.FileUtil;
import com.vallavo.p2pclient.DisplayManager.LuConnectView;
import com.vallavo.p2pclient.DisplayManager.LuDisplayBindingInfo;
import com.vallavo.p2pclient.DisplayManager.LuDisplayManager;
import com.vallavo.p2pclient.DisplayManager.LuDisplayView;
import com.vallavo.p2pclient.Setting.SettingActivity;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import object.p2pipcam.adapter.AddDevToMultiVideoViewCamListAdapter;
import object.p2pipcam.adapter.AhdMuxListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DevComponentBase;
import object.p2pipcam.bean.DevComponentStateContainer;
import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Live view of one device's video inputs ("didlist" with one id), or of several devices (the
 * multi-screen), in a grid of 1, 4 or 9 panes for "playmode" 1, 4 or 8. A tap chooses the current
 * pane; listen, talk, snapshot, recording, the channel (MUX) switch, hot keys, settings and the
 * state overlays act on its device. An empty pane offers to add another online camera. Returns 2
 * to the device list (the previews may have changed), or 110 when a settings screen asks for a new
 * log-in.
 */
@RuntimePermissions
public class CameraViewerActivity extends LuBasicActivity implements LuDisplayManager.LuDisplayManagerCallback, VideoAudioDataCallback, CustomAudioRecorder.AudioRecordResult, View.OnClickListener, View.OnTouchListener {
    static final int g_result_refresh = 2;
    static final int g_result_login = 110;
    static final int g_request_setting = 110;
    static final int g_request_remote = 111;
    static final int g_update_components_msg = 120;

    private BridgeService mBridgeService;
    private LuDisplayManager mDispLayout;
    private int mCols = 1;
    /**
     * One entry per pane, null for an empty pane.
     */
    private final List<LuDisplayBindingInfo> mBindings = new ArrayList<>();
    /**
     * Streams asked of the devices, as "did:vi".
     */
    private final Set<String> mStartedStreams = new HashSet<>();
    /**
     * The phone's own cameras shown here, opened through LuCameraShareManager.
     */
    private final List<LuCameraShareManager.LuStreamStateModel> mLocalStreams = new ArrayList<>();
    private int mStreamId = 0;//0 主码流，1 子码流

    boolean isDestroy = false;
    boolean isListening = false;
    boolean isSpeaking = false;
    boolean isRecording = false;
    private String mListenDid = null;
    private String mTalkDid = null;
    private CustomAudioRecorder customAudioRecorder = null;
    private LuDisplayBindingInfo mRecordBinding = null;
    private int mRecordStreamId = 0;
    private String recordFilepath = null;
    private Date recordFileDate = null;

    private Button listenBtn, talkBtn, recordBtn, streamBtn, muxBtn;
    private TextView muxStateTv;
    private LinearLayout devComponentLayout, hotKeyLayout;
    /**
     * The device whose state overlays are shown: the current pane's.
     */
    private CameraParamsBean mOverlayCam = null;
    private DevComponentStateContainer.MUXInfo mMuxInfo = null;
    private BroadcastReceiver mStatusReceiver = null;

    /**
     * Component reports (1548) of the overlay device refresh its overlays; replies come off the
     * main thread.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String uuid, int cmd, String result) {
            CameraParamsBean cam = mOverlayCam;
            if (cmd == 1548 && cam != null && cam.did.equals(uuid)) {
                mUIHandler.removeMessages(g_update_components_msg);
                mUIHandler.sendEmptyMessage(g_update_components_msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoApplication.g_enableNotification = false;
        HardwareDecorder.isCloudPlayback = false;
        HardwareDecorder.isCameraPlayback = false;
        setContentView(R.layout.activity_camera_viewer);
        applayCustomActionBar("");
        ((LuActionBar) mActionBar).setNormalRightBtnText(getString(R.string.mine_setting));
        mBridgeService = BridgeService.mSelf;

        Intent intent = getIntent();
        ArrayList<String> didList = intent.getStringArrayListExtra("didlist");
        ArrayList<Integer> viList = intent.getIntegerArrayListExtra("vilist");
        int playmode = intent.getIntExtra("playmode", 1);
        mCols = playmode <= 1 ? 1 : (playmode <= 4 ? 2 : 3);
        int paneCount = mCols * mCols;
        if (didList != null && didList.size() == 1 && paneCount > 1) {
            // One device with several inputs: its inputs side by side.
            CameraParamsBean cam = mBridgeService.getCamera(didList.get(0));
            for (int vi = 0; cam != null && vi < cam.getChannelNum() && vi < paneCount; vi++) {
                mBindings.add(new LuDisplayBindingInfo(cam, vi));
            }
        } else if (didList != null) {
            for (int i = 0; i < didList.size() && mBindings.size() < paneCount; i++) {
                CameraParamsBean cam = mBridgeService.getCamera(didList.get(i));
                if (cam != null) {
                    int vi = (viList != null && i < viList.size()) ? viList.get(i) : 0;
                    mBindings.add(new LuDisplayBindingInfo(cam, vi));
                }
            }
        }
        if (mBindings.isEmpty()) {
            finish();
            return;
        }
        while (mBindings.size() < paneCount) {
            mBindings.add(null);
        }

        setupSubviews();
        mBridgeService.setServiceStub(mServiceStub);
        mBridgeService.setMediaStreamReciver(this);

        mStatusReceiver = new LuStatusReceiver();
        IntentFilter filter = new IntentFilter("camera_status_change");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mStatusReceiver, filter);
        }
        startStreams();
        updateCurrentDevice();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mDispLayout = findViewById(R.id.display_layout);
        LuConnectView.g_bEnableAddChannel = true;
        mDispLayout.initialize(this, mCols, mCols);
        mDispLayout.setInterface(this);
        mDispLayout.bindingDevices(mBindings);

        listenBtn = findViewById(R.id.listen_btn);
        talkBtn = findViewById(R.id.talk_btn);
        recordBtn = findViewById(R.id.record_btn);
        streamBtn = findViewById(R.id.stream_btn);
        muxBtn = findViewById(R.id.mux_btn);
        muxStateTv = findViewById(R.id.mux_state_tv);
        devComponentLayout = findViewById(R.id.dev_component_layout);
        hotKeyLayout = findViewById(R.id.hotkey_layout);
        listenBtn.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        streamBtn.setOnClickListener(this);
        muxBtn.setOnClickListener(this);
        findViewById(R.id.snap_btn).setOnClickListener(this);
        findViewById(R.id.remote_ctrl_btn).setOnClickListener(this);
        // Talking lasts as long as the button is held.
        talkBtn.setOnTouchListener(this);
    }

    @Override
    public void onBackPressed() {
        willReturnBack();
    }

    @Override
    public void willReturnBack() {
        setResult(g_result_refresh);
        super.willReturnBack();
    }

    /**
     * The title bar's right button: settings of the current pane's device.
     */
    @Override
    public void willEnterEditMode(boolean isEdit) {
        LuDisplayBindingInfo info = currentBinding();
        if (info == null) {
            return;
        }
        Intent intent = new Intent(m_context, SettingActivity.class);
        intent.putExtra("cameraid", info.camModel.did);
        startActivityForResult(intent, g_request_setting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == g_request_remote) {
            mBridgeService.setMediaStreamReciver(this);
            startStreams();
        }
        if (requestCode == g_request_setting && resultCode == g_result_login) {
            setResult(g_result_login);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (!mBindings.isEmpty() && !isDestroy) {
            doDestroyAction();
        }
        super.onDestroy();
    }

    /**
     * Keeps each pane's last picture as its device preview, then stops recording, talk, sound and
     * video.
     */
    private void doDestroyAction() {
        isDestroy = true;
        if (isRecording) {
            doStartRecord(false);
        }
        startSpeak(false);
        startListen(false);
        for (int r = 0; r < mDispLayout.getChildCount(); r++) {
            View row = mDispLayout.getChildAt(r);
            for (int c = 0; row instanceof ViewGroup && c < ((ViewGroup) row).getChildCount(); c++) {
                View child = ((ViewGroup) row).getChildAt(c);
                if (child instanceof LuDisplayView && ((LuDisplayView) child).getBindingInfo() != null) {
                    LuDisplayBindingInfo info = ((LuDisplayView) child).getBindingInfo();
                    Bitmap bitmap = ((LuDisplayView) child).captureVideoBitmap();
                    if (bitmap != null) {
                        FileUtil.saveBitmap(bitmap, info.camModel.previewPath(m_context, info.videoIndex));
                    }
                }
            }
        }
        stopStreams();
        try {
            unregisterReceiver(mStatusReceiver);
        } catch (Exception e) {
        }
        mDispLayout.deInitialize();
        if (mOverlayCam != null) {
            mOverlayCam.mDevComponentStateContainer.setContext(null);
        }
        mBridgeService.unbindSetNull(mServiceStub);
        if (mBridgeService.getMediaStreamReciver() == this) {
            mBridgeService.setMediaStreamReciver(null);
        }
    }

    private LuDisplayBindingInfo currentBinding() {
        LuDisplayView view = mDispLayout.curDisplayView;
        return view == null ? null : view.getBindingInfo();
    }

    private static String streamKey(String did, int vi) {
        return did + ":" + vi;
    }

    /**
     * Asks each online bound device for the video of its panes' inputs, the devices of one input
     * together, and plays their panes. Streams already asked for are left as they are. The
     * phone's own cameras are never connected: they open through LuCameraShareManager, whose
     * encoded frames come back as a device's.
     */
    void startStreams() {
        Map<Integer, ArrayList<String>> didsByVi = new HashMap<>();
        Set<String> newDids = new LinkedHashSet<>();
        for (LuDisplayBindingInfo info : mBindings) {
            if (info == null) {
                continue;
            }
            String did = info.camModel.did;
            boolean local = LuCameraShareManager.isLocalCamera(did);
            if (!(local || info.camModel.isOnline()) || !mStartedStreams.add(streamKey(did, info.videoIndex))) {
                continue;
            }
            if (local) {
                mDispLayout.playWithIdentify(did);
                mLocalStreams.add(LuCameraShareManager.shareInstance().doOpenCamera(LuCameraShareManager.g_local_viewer, did, did, info.videoIndex, mStreamId, 0, true));
                continue;
            }
            ArrayList<String> dids = didsByVi.get(info.videoIndex);
            if (dids == null) {
                dids = new ArrayList<>();
                didsByVi.put(info.videoIndex, dids);
            }
            dids.add(did);
            newDids.add(did);
        }
        for (String did : newDids) {
            // Encoded frames name their video input; the device's decoded ones (VideoData) do
            // not, so the panes of a device with several inputs decode in software themselves.
            NativeCaller.SetSoftDecode(did, 0);
            mDispLayout.playWithIdentify(did);
            // The device's components report their state again, for the overlays.
            mServiceStub.sendMessage(did, 1547, "{\"op\":\"list_all\"}");
        }
        for (Map.Entry<Integer, ArrayList<String>> entry : didsByVi.entrySet()) {
            mBridgeService.startMultiLivestream(this, entry.getValue(), mStreamId, entry.getKey());
        }
    }

    void stopStreams() {
        for (String key : mStartedStreams) {
            int split = key.lastIndexOf(':');
            String did = key.substring(0, split);
            if (!LuCameraShareManager.isLocalCamera(did)) {
                NativeCaller.IPCNetStopVideo(did, Integer.parseInt(key.substring(split + 1)));
            }
        }
        for (LuCameraShareManager.LuStreamStateModel model : mLocalStreams) {
            LuCameraShareManager.shareInstance().doCloseCamera(model);
        }
        mLocalStreams.clear();
        mStartedStreams.clear();
    }

    /**
     * Main and sub stream for every pane at once.
     */
    void switchStream() {
        stopStreams();
        mStreamId = (mStreamId == 0) ? 1 : 0;
        streamBtn.setText(mStreamId == 0 ? R.string.str_main_stream : R.string.str_sub_stream);
        startStreams();
    }

    /**
     * The title, sound and overlays follow the current pane.
     */
    void updateCurrentDevice() {
        LuDisplayBindingInfo info = currentBinding();
        ((LuActionBar) mActionBar).setNormalTitle(info == null ? "" : info.camModel.getName());
        if (isListening && (info == null || !info.camModel.did.equals(mListenDid))) {
            startListen(false);
            startListen(true);
        }
        updateComponentViews();
    }

    /**
     * Rebuilds the state overlays of the current pane's device from its components: battery,
     * signal and the like bind to this screen's views or bring their own, lights and indicators
     * get a switch, a MUX gets the channel row; then one button per hot key.
     */
    void updateComponentViews() {
        LuDisplayBindingInfo info = currentBinding();
        final CameraParamsBean cam = info == null ? null : info.camModel;
        if (mOverlayCam != null && mOverlayCam != cam) {
            mOverlayCam.mDevComponentStateContainer.setContext(null);
        }
        mOverlayCam = cam;
        mMuxInfo = null;
        devComponentLayout.removeAllViews();
        hotKeyLayout.removeAllViews();
        findViewById(R.id.bat_cap_tv).setVisibility(View.GONE);
        findViewById(R.id.charging_iv).setVisibility(View.GONE);
        findViewById(R.id.wifi_signal_iv).setVisibility(View.GONE);
        findViewById(R.id.mobile_signal_iv).setVisibility(View.GONE);
        findViewById(R.id.mux_layout).setVisibility(View.GONE);
        findViewById(R.id.rec_status_tv).setVisibility(View.GONE);
        findViewById(R.id.remote_ctrl_btn).setVisibility(cam != null && cam.isSupportThisFunc("KVM") ? View.VISIBLE : View.GONE);
        if (cam == null) {
            return;
        }
        DevComponentStateContainer container = cam.mDevComponentStateContainer;
        container.setContext(this);
        List<DevComponentBase> components;
        synchronized (container.mDevComponentList) {
            components = new ArrayList<>(container.mDevComponentList);
        }
        int btnSize = container.dip2px(m_context, 32);
        for (DevComponentBase component : components) {
            if (component instanceof DevComponentStateContainer.LightInfo) {
                final DevComponentStateContainer.LightInfo light = (DevComponentStateContainer.LightInfo) component;
                Button lightBtn = new Button(m_context);
                light.setLightbtn(lightBtn);
                lightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        light.operate(light.onoff == 0);
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(btnSize, btnSize);
                params.setMargins(8, 0, 8, 0);
                devComponentLayout.addView(lightBtn, params);
                light.updateUI();
            } else if (component instanceof DevComponentStateContainer.MUXInfo) {
                mMuxInfo = (DevComponentStateContainer.MUXInfo) component;
                mMuxInfo.initUI(this);
                mMuxInfo.setCtrlUI(muxBtn, muxStateTv);
                mMuxInfo.updateUI();
                findViewById(R.id.mux_layout).setVisibility(View.VISIBLE);
            } else {
                View view = component.initUI(this);
                if (view != null) {
                    devComponentLayout.addView(view);
                }
            }
        }
        findViewById(R.id.rec_status_tv).setVisibility(cam.getRecStatus() == 1 ? View.VISIBLE : View.GONE);

        for (final CameraParamsBean.AppHotKey hotKey : cam.HotKeyList) {
            Button hotKeyBtn = new Button(m_context);
            hotKeyBtn.setText(hotKey.Name + ": " + hotKey.Value);
            hotKeyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendHotKey(cam, hotKey);
                }
            });
            hotKey.uiObject = hotKeyBtn;
            hotKeyLayout.addView(hotKeyBtn);
        }
    }

    /**
     * Sets a hot key to its next value; the device's report (1548 "HotKey") brings the new value.
     */
    void sendHotKey(CameraParamsBean cam, CameraParamsBean.AppHotKey hotKey) {
        try {
            JSONObject key = new JSONObject();
            key.put("Name", hotKey.Name);
            key.put("Value", hotKey.getAddOneValue());
            JSONObject cmd = new JSONObject();
            cmd.put("op", "set");
            cmd.put("HotKey", key);
            mServiceStub.sendMessage(cam.did, 1547, cmd.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The device's video switch (MUX): one row per position, "Channel n".
     */
    void showMuxList() {
        final DevComponentStateContainer.MUXInfo mux = mMuxInfo;
        if (mux == null || mOverlayCam == null || mux.state_num <= 0) {
            return;
        }
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < mux.state_num; i++) {
            positions.add(i);
        }
        AhdMuxListAdapter adapter = new AhdMuxListAdapter(this, mOverlayCam.did, positions);
        new AlertDialog.Builder(this)
                .setTitle(R.string.setting_channel)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mux.operate(which);
                    }
                })
                .show();
    }

    void startListen(boolean listen) {
        if (isListening == listen) {
            return;
        }
        if (listen) {
            LuDisplayBindingInfo info = currentBinding();
            if (info == null) {
                return;
            }
            CameraParamsBean cam = info.camModel;
            int SampleRate = 0;
            int SndMode = 1;
            if (cam.mIPCNetSysInfo.audio_input != null) {
                SampleRate = cam.mIPCNetSysInfo.audio_input[0].SampleRate;
                SndMode = cam.mIPCNetSysInfo.audio_input[0].SndMode;
            }
            mListenDid = cam.did;
            mDispLayout.openListen(true, SampleRate, SndMode);
            NativeCaller.IPCNetStartAudio(mListenDid, 0);
            isListening = true;
        } else {
            // Cleared first so setAudioData stops queueing before the player stops.
            isListening = false;
            NativeCaller.IPCNetStopAudio(mListenDid, 0);
            mDispLayout.openListen(false, 0, 0);
            mListenDid = null;
        }
        listenBtn.setSelected(isListening);
        listenBtn.setText(isListening ? R.string.doorbell_listen_open : R.string.lay_listen);
    }

    /**
     * Without RECORD_AUDIO this only asks for the permission; talking begins on the next press.
     */
    void startSpeak(boolean isStart) {
        if (isSpeaking == isStart) {
            return;
        }
        if (isStart) {
            LuDisplayBindingInfo info = currentBinding();
            if (info == null || !info.camModel.isOnline()) {
                return;
            }
            if (LuUtil.lacksPermission(m_context, Manifest.permission.RECORD_AUDIO)) {
                CameraViewerActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
                return;
            }
            mTalkDid = info.camModel.did;
            isSpeaking = true;
            if (customAudioRecorder == null) {
                customAudioRecorder = new CustomAudioRecorder(this);
            }
            customAudioRecorder.StartRecord();
            NativeCaller.IPCNetStartTalk(mTalkDid, 0);
        } else {
            isSpeaking = false;
            customAudioRecorder.StopRecord();
            NativeCaller.IPCNetStopTalk(mTalkDid);
            mTalkDid = null;
        }
        talkBtn.setSelected(isSpeaking);
        talkBtn.setText(isSpeaking ? R.string.live_talking : R.string.lay_hold_to_talk);
    }

    void snapshot() {
        LuDisplayBindingInfo info = currentBinding();
        Bitmap bitmap = info == null ? null : mDispLayout.curDisplayView.captureVideoBitmap();
        if (bitmap == null) {
            showMessage(m_context, R.string.global_save_failed);
            return;
        }
        String did = info.camModel.did;
        Date date = new Date(System.currentTimeMillis());
        String fileName = LuUtil.getPicturePath() + DateUtil.parseDateToStr(date, "yyyy-MM-dd_HH_mm_ss_SSS") + did + ".jpg";
        FileUtil.saveBitmap(bitmap, fileName);
        mBridgeService.createVideoOrPic(did, "picture", fileName, DateUtil.parseDateToStr(date, "yyyy-MM-dd HH:mm:ss"));
        sendMediaChange(did);
        showMessage(m_context, R.string.lianya_liveview_snapshot_ok);
    }

    /**
     * Records the current pane's input to the phone; the pane cannot change meanwhile.
     */
    void doStartRecord(boolean isRecord) {
        if (isRecord) {
            LuDisplayBindingInfo info = currentBinding();
            if (info == null || !mStartedStreams.contains(streamKey(info.camModel.did, info.videoIndex))) {
                return;
            }
            mRecordBinding = info;
            mRecordStreamId = mStreamId;
            recordFileDate = new Date(System.currentTimeMillis());
            recordFilepath = LuUtil.getVideoPath() + DateUtil.parseDateToStr(recordFileDate, "yyyy-MM-dd_HH_mm_ss_SSS") + info.camModel.did + ".mp4";
            if (LuCameraShareManager.isLocalCamera(info.camModel.did)) {
                LuCameraShareManager.shareInstance().startRecordVideo(info.camModel.did, recordFilepath, mStreamId);
            } else {
                NativeCaller.StartLocalMediaRecorder(info.camModel.did, info.videoIndex, recordFilepath, 1, 1);
            }
            isRecording = true;
            mDispLayout.setRecordState(true);
            showMessage(m_context, R.string.ptz_takevideo_begin);
        } else {
            isRecording = false;
            String did = mRecordBinding.camModel.did;
            if (LuCameraShareManager.isLocalCamera(did)) {
                LuCameraShareManager.shareInstance().stopRecordVideo(did, mRecordStreamId);
            } else {
                NativeCaller.StopLocalMediaRecorder(did, mRecordBinding.videoIndex);
            }
            mDispLayout.setRecordState(false);
            mBridgeService.createVideoOrPic(did, "video", recordFilepath, DateUtil.parseDateToStr(recordFileDate, "yyyy-MM-dd HH:mm:ss"));
            sendMediaChange(did);
            if (!isDestroy) {
                showMessage(m_context, R.string.lianya_liveview_record_video_finish);
            }
        }
        recordBtn.setSelected(isRecording);
        recordBtn.setText(isRecording ? R.string.live_stop_record : R.string.lay_record);
    }

    /**
     * Tells the album a new file of the device is there.
     */
    void sendMediaChange(String did) {
        Intent intent = new Intent("camera_media_change");
        intent.putExtra("cameraid", did);
        sendBroadcast(intent);
    }

    /**
     * Offers the online cameras not shown yet; the chosen ones fill the empty panes from the
     * tapped one on.
     */
    void showAddCameraDialog(final int channel) {
        List<CameraParamsBean> cams = new ArrayList<>();
        for (CameraParamsBean cam : mBridgeService.getCameraList()) {
            if (cam.getStatus() == 2 && !isBound(cam.did)) {
                cams.add(cam);
            }
        }
        if (cams.isEmpty()) {
            showMessage(m_context, R.string.live_no_camera_to_add);
            return;
        }
        final AddDevToMultiVideoViewCamListAdapter adapter = new AddDevToMultiVideoViewCamListAdapter(m_context, cams);
        ListView listView = new ListView(m_context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
            }
        });
        new AlertDialog.Builder(this)
                .setTitle(R.string.live_add_camera)
                .setView(listView)
                .setNegativeButton(R.string.str_cancel, null)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addCameras(adapter.getSelectedList(), channel);
                    }
                })
                .show();
    }

    boolean isBound(String did) {
        for (LuDisplayBindingInfo info : mBindings) {
            if (info != null && info.camModel.did.equals(did)) {
                return true;
            }
        }
        return false;
    }

    void addCameras(List<CameraParamsBean> cams, int channel) {
        if (cams == null) {
            return;
        }
        int paneCount = mBindings.size();
        for (CameraParamsBean cam : cams) {
            int pane = -1;
            for (int i = 0; i < paneCount && pane < 0; i++) {
                if (mBindings.get((channel + i) % paneCount) == null) {
                    pane = (channel + i) % paneCount;
                }
            }
            if (pane < 0) {
                break;
            }
            mBindings.set(pane, new LuDisplayBindingInfo(cam, 0));
        }
        // Binding again stops every pane; the devices already streaming play on.
        mDispLayout.bindingDevices(mBindings);
        Set<String> playingDids = new HashSet<>();
        for (String key : mStartedStreams) {
            playingDids.add(key.substring(0, key.lastIndexOf(':')));
        }
        for (String did : playingDids) {
            mDispLayout.playWithIdentify(did);
        }
        startStreams();
        updateCurrentDevice();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.listen_btn) {
            startListen(!isListening);
        } else if (id == R.id.snap_btn) {
            snapshot();
        } else if (id == R.id.record_btn) {
            doStartRecord(!isRecording);
        } else if (id == R.id.stream_btn) {
            switchStream();
        } else if (id == R.id.mux_btn) {
            showMuxList();
        } else if (id == R.id.remote_ctrl_btn) {
            // The remote control screen plays the device's video itself until it returns.
            stopStreams();
            Intent intent = new Intent(m_context, LuRemoteControlActivity.class);
            intent.putExtra("devid", mOverlayCam.did);
            startActivityForResult(intent, g_request_remote);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startSpeak(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startSpeak(false);
                break;
        }
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_update_components_msg && !isDestroy) {
            updateComponentViews();
        }
    }

    //------------------ LuDisplayManagerCallback ------------------

    @Override
    public boolean enableSelectDisplayView(LuDisplayView curDisplayView) {
        // Only a pane with a device can be chosen, and the current pane stays while recording or
        // talking.
        return curDisplayView.getBindingInfo() != null && !isRecording && !isSpeaking;
    }

    @Override
    public void focusOnDisplayView(LuDisplayView curView) {
        updateCurrentDevice();
    }

    @Override
    public void addChannelForDisplayView(LuDisplayView curDisplayView, int channel) {
        showAddCameraDialog(channel);
    }

    @Override
    public String getPreviewPath() {
        return null;
    }

    @Override
    public void singleTapOnDisplayView(LuDisplayView curDisplayView) {
    }

    @Override
    public void doubleTapOnDisplayView(LuDisplayView curDisplayView) {
    }

    @Override
    public void didEnterExlusive(boolean isExclusive, LuDisplayView curDisplayView) {
    }

    @Override
    public void digitZoomValueChanged(float scale) {
    }

    @Override
    public void willShowNextDisplayGroup(boolean toNext) {
    }

    @Override
    public void willChange2LayoutType(int newType) {
    }

    //------------------ VideoAudioDataCallback ------------------

    @Override
    public void setVideoData(String did, int videoFlag, int eStreamChn, byte[] h264Data, int frameFlag, int len, int width, int height, int type, long timestamp) {
        if (isDestroy) {
            return;
        }
        // Types 11 through 18 get frame flag 0 and all others 1, as callBackH264Data decides.
        mDispLayout.setVideoData(did, h264Data, videoFlag, eStreamChn, (type >= 11 && type < 19) ? 0 : 1, len, width, height, type, timestamp);
    }

    @Override
    public void setAudioData(int videoFlag, byte[] pcmData, int size, int prames) {
        // The device's sound is not played while the user talks to it.
        if (isDestroy || !isListening || isSpeaking) {
            return;
        }
        mDispLayout.setAudioData(pcmData, size, prames);
    }

    @Override
    public void callBackH264Data(String did, int videoFlag, int eStreamChn, byte[] h264Data, int type, int size, int width, int height, long timestamp) {
        if (isDestroy) {
            return;
        }
        setVideoData(did, videoFlag, eStreamChn, h264Data, (type >= 11 && type < 19) ? 0 : 1, size, width, height, type, timestamp);
    }

    //    语音录制结果回调
    @Override
    public void AudioRecordData(byte[] data, int len) {
        String did = mTalkDid;
        if (!isSpeaking || len <= 0 || did == null) {
            return;
        }
        NativeCaller.IPCNetPutTalkData(did, data, len);
    }

    //------------------ RECORD_AUDIO ------------------

    @NeedsPermission({Manifest.permission.RECORD_AUDIO})
    public void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraViewerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({Manifest.permission.RECORD_AUDIO})
    public void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.RECORD_AUDIO})
    public void permissionDenied() {
        Log.d(TAG, "permissionDenied");
    }

    @OnNeverAskAgain({Manifest.permission.RECORD_AUDIO})
    public void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
    }

    /**
     * A bound device that comes online starts streaming; one that goes away stops its panes.
     */
    class LuStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String did = intent.getStringExtra("devid");
            if (did == null || isDestroy || !isBound(did)) {
                return;
            }
            CameraParamsBean cam = mBridgeService.getCamera(did);
            if (cam == null) {
                return;
            }
            if (cam.isOnline()) {
                mDispLayout.updateConnectState(cam.getStatus(), did);
                startStreams();
            } else {
                for (LuDisplayBindingInfo info : mBindings) {
                    if (info != null && info.camModel.did.equals(did)) {
                        mStartedStreams.remove(streamKey(did, info.videoIndex));
                    }
                }
                mDispLayout.stopWithIdentify(did, cam.getStatus());
                if (did.equals(mListenDid)) {
                    startListen(false);
                }
            }
        }
    }
}
