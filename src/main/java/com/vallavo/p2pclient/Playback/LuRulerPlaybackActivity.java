/*
 * Plays back one day of recordings from a camera's storage card, using a timeline ruler, a status
 * overlay and a single-pane display manager. onCreate finds the camera from the "cameraid" extra
 * and builds a LuPlaybackCenter. If the camera is online it fetches the record config right away;
 * otherwise it waits for a "camera_status_change" broadcast. onStart then starts playback and
 * searches the current day's records. The center reports back through didLoadRecordInfoForDay and
 * updateSDCardState, and ruler scroll callbacks pause the stream and seek it. Video and audio
 * frames arrive from BridgeService and are dropped while isDestroy or isPaused is set.
 */
package com.vallavo.p2pclient.Playback;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lgh.uvccamera.utils.FileUtil;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.DemoApplication;
import com.vallavo.p2pclient.DisplayManager.LuConnectView;
import com.vallavo.p2pclient.DisplayManager.LuDisplayBindingInfo;
import com.vallavo.p2pclient.DisplayManager.LuDisplayManager;
import com.vallavo.p2pclient.DisplayManager.LuDisplayView;
import com.vallavo.p2pclient.DisplayManager.LuPlayBackStatusView;
import com.vallavo.p2pclient.LocalAlbum.LuLinearLayoutButton;
import com.vallavo.p2pclient.LuBasicActivity;
import com.vallavo.p2pclient.R;
import com.vallavo.p2pclient.cloud.LuCloudTimeInfoModel;
import com.vallavo.p2pclient.cloud.LuRecordControlRulerView;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.ConstraintUtil;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.VideoAudioDataCallback;

/**
 * Serves as callback target for the display layout, the ruler, the playback center and
 * BridgeService's media stream, so all of their events land on this one activity.
 */
public class LuRulerPlaybackActivity extends LuBasicActivity implements LuDisplayView.LuDisplayViewCallback, LuDisplayManager.LuDisplayManagerCallback , VideoAudioDataCallback, LuRecordControlRulerView.LuRecordControlRulerViewCallback,LuPlaybackCenter.hivideo_RemoteFileCenterInterface {
    public BridgeService mBridgeService;
    private CameraParamsBean mCamModel;
    /**
     * Message codes for mUIHandler: the hide message reposts itself every second, and the
     * reconnect message is posted 500 ms after a waited-for camera comes online.
     */
    static final int g_hide_tool_msg = 110;
    static final int g_reconnect_video_msg = 111;
    private LuRecordControlRulerView mRulerView = null;
    private LuPlayBackStatusView mStatusView = null;

    ConstraintLayout mConstraintLayout;
    ConstraintUtil constraintUtil;
    LuLinearLayoutButton btn_calendar;
    LuDisplayManager mDispLayout;

    /**
     * Set by doBackAction so that teardown runs only once, frame callbacks stop, and stopping a
     * recording during teardown shows no toast.
     */
    boolean isDestroy = false;
    /**
     * True when the camera was offline at creation; the broadcast receiver acts on status changes
     * only while this is set.
     */
    boolean bWaitOnline = false;

    LuDisplayBindingInfo bindingInfo;

    private ImageButton btn_record;//录像按钮
    private ImageButton btn_listen;//监听

    boolean isRecording = false;

    /**
     * onStart starts playback only while this is set. It is cleared when the camera starts
     * offline, because the reconnect message starts playback instead, and it is set again by
     * showFilesAction so that returning to this screen restarts the stream.
     */
    boolean needAutoStartVideo = true;//第一次自动播放；
    boolean isListen = false;//监听
    /**
     * When true, hideToolView returns before touching the ruler.
     */
    boolean bIgnoreHideTools = false;


    LuPlaybackCenter playbackCenter;
    /**
     * Set by the first successful seek in didEndScrollWithSecond; doStopPlayback stops the center
     * only while it is set.
     */
    boolean didOpenPlayback = false;

    /**
     * While true, setVideoData, setAudioData and callBackH264Data drop incoming frames.
     */
    boolean isPaused = false;

    /**
     * Epoch seconds parsed from the "defaultPlaybackDatetime" extra, or -1.
     * didLoadRecordInfoForDay uses it once to place the ruler cursor and then resets it.
     */
    long willPlaybackTime = -1;
    String defaultPlaybackDatetime;
    String previewPath = null;

    private LuGlobalIntentReceiver mGlobalReceiver = null;
    private boolean isLandscape = false;

    String recordFilepath = null;
    Date recordFileDate = null;
    /**
     * Counts hide-message ticks since the last reset; the fifth tick hides the ruler.
     */
    int hideToolTimerCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoApplication.g_enableNotification=false;
        setContentView(R.layout.activity_ruler_playback);
        applayCustomActionBar(getString(R.string.device_list_playback));
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.str_browse));
        translucentStatusBar(true);

        // Static flags that mark the stream as camera playback rather than cloud playback for the
        // decoder.
        HardwareDecorder.isCloudPlayback = false;
        HardwareDecorder.isCameraPlayback = true;

        mBridgeService = BridgeService.mSelf;
        // Registers this activity so BridgeService delivers stream frames to setVideoData and
        // setAudioData.
        mBridgeService.setMediaStreamReciver(this);
        Intent intent = getIntent();
        String camId = intent.getStringExtra("cameraid");
        // bindingInfo is what setupSubviews binds into the display layout, so it has to be built
        // before setupSubviews runs.
        if (camId != null) {
            mCamModel = BridgeService.mSelf.getCamera(camId);
            bindingInfo = new LuDisplayBindingInfo(mCamModel,0);
        }
        LuConnectView.g_bEnableAddChannel = false;
        setupSubviews();
        // onConfigurationChanged fires only on later rotations, so a launch that is already
        // landscape has to apply the fullscreen layout here.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            checkScreenOrigination(true);
        }

        // Starts the one-second hide tick; handleMessage reposts it until doBackAction removes it.
        mUIHandler.sendEmptyMessageDelayed(g_hide_tool_msg, 1000);

        if (intent.hasExtra("defaultPlaybackDatetime")) {
            defaultPlaybackDatetime = intent.getStringExtra("defaultPlaybackDatetime");
            Date pDate = DateUtil.parseStrToDate(defaultPlaybackDatetime, "yyyy-MM-dd HH:mm:ss");
            // Divides milliseconds by 1000 to get epoch seconds, the same unit as the record
            // entries' startTimeStamp and curDateBaseTimeInterval.
            willPlaybackTime = pDate.getTime() / 1000;
        } else {
            defaultPlaybackDatetime = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");
            willPlaybackTime = -1;
        }
        if (intent.hasExtra("previewPath")) {
            previewPath = intent.getStringExtra("previewPath");
        }


        playbackCenter = new LuPlaybackCenter(m_context, mCamModel);
        playbackCenter.setInterface(this);
        // setCurDatetimeStr fills curDateStr, which later serves as the calendar title and as the
        // key into videoInfoDictM.
        playbackCenter.setCurDatetimeStr(defaultPlaybackDatetime);
        btn_calendar.setTitleText(playbackCenter.curDateStr);

        // When offline, the record config is deferred until the receiver sees the camera come
        // online. needAutoStartVideo is cleared so onStart does not start playback against an
        // offline camera.
        if (mCamModel.isOnline()) {
            bWaitOnline = false;
            playbackCenter.getRecordConfig();
        } else {
            bWaitOnline = true;
            needAutoStartVideo = false;
        }

        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("camera_status_change");
        intentFilter.addAction("g_updateStreamInfoIntent");
        // Registered on m_context; doBackAction unregisters it inside a try, so a second
        // unregister cannot crash teardown.
        m_context.registerReceiver(mGlobalReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passes 0 when the display layout uses hardware decoding and 1 otherwise.
        NativeCaller.SetSoftDecode(mCamModel.did, mDispLayout.isHWDecode() ? 0 : 1);
        // Registers again on every start, so that callbacks come back to this activity when it
        // returns to the front.
        mBridgeService.setPlayBackVideo(this);
        mBridgeService.setMediaStreamReciver(this);
        // True on the first start, and after showFilesAction when the activity comes back from the
        // file list.
        if (needAutoStartVideo) {
            needAutoStartVideo = false;
            playbackCenter.startPlayback();
            if (playbackCenter.curDateStr != null) {
                playbackCenter.searchRecordInfoForDay(playbackCenter.curDateStr);
            }
        }
        if (mIsFirstAppear) {
            mIsFirstAppear = false;

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mConstraintLayout = findViewById(R.id.constraintLayout);
        btn_calendar = findViewById(R.id.btn_calendar);
        mDispLayout = findViewById(R.id.display_layout);
        mDispLayout.initialize(this, 1, 1);
        mDispLayout.setInterface(this);
        List<LuDisplayBindingInfo> bindings = Arrays.asList(bindingInfo);
        mDispLayout.bindingDevices(bindings);
        // Pause is disabled at startup; checkScreenOrigination switches it on for portrait and off
        // for landscape.
        mDispLayout.setSupportPause(false);
        mDispLayout.playWithIdentify(mCamModel.did);

        btn_record = findViewById(R.id.btn_record);
        btn_listen = findViewById(R.id.btn_listen);
        mRulerView = findViewById(R.id.record_rulerview);
        mRulerView.setInterface(this);
        mStatusView = findViewById(R.id.status_view);
        mStatusView.setInterface(this);

        // Cameras with one channel hide the channel picker and lose its click listener, so
        // channelBtnAction cannot be reached from that row.
        if (mCamModel.getChannelNum() <= 1) {
            findViewById(R.id.tv_channel_title).setVisibility(View.GONE);
            findViewById(R.id.tv_channel_value).setVisibility(View.GONE);
            findViewById(R.id.iv_channel_expand).setVisibility(View.GONE);
            findViewById(R.id.ll_select_channel).setOnClickListener(null);
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back first returns to portrait; only a back press in portrait leaves the
        // screen.
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            willReturnBack();
        }
    }

    @Override
    public void willReturnBack() {
        doBackAction();
        super.willReturnBack();
    }

    /**
     * Order matters here. isDestroy is set first so that frames are dropped and the
     * record-finished toast is suppressed. Recording and listening are stopped before the stream
     * is stopped and the display is deinitialized.
     */
    private void doBackAction() {
        isDestroy = true;
        mUIHandler.removeMessages(g_hide_tool_msg);
        try{
            // Any exception, such as unregistering a receiver that is no longer registered, is
            // swallowed so the rest of teardown still runs.
            m_context.unregisterReceiver(mGlobalReceiver);
        }catch (Exception e){

        }
        if (isRecording) {
            doStartRecord(false);
        }
        if (isListen) {
            startListen(false);
        }
        doStopPlayback();
        playbackCenter.onDestroy();
        mDispLayout.deInitialize();
    }

    @Override
    protected void onDestroy() {
        LuLog.d(TAG, "....onDestroy....");
        // Runs teardown here only when the back path has not already run it.
        if (!isDestroy) {
            doBackAction();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkScreenOrigination(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Resets the hide counter so the tools get a full five ticks after a rotation. Portrait shows
     * the action bar, calendar, status, bottom bar and fullscreen button, and allows pause.
     * Landscape goes fullscreen, hides all of those and disables pause. Then the display and ruler
     * constraints are rebuilt.
     */
    public void checkScreenOrigination(boolean isLandscaped) {
        hideToolTimerCount = 0;
        if (!isLandscaped) {
            mDispLayout.setSupportPause(true);
            LuLog.d(TAG, "default is landscape false");
            isLandscape = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            hideActionBar(false);
            findViewById(R.id.navigation_imgview).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_calendar).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_status).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_fullscreen).setVisibility(View.VISIBLE);

        } else {
            mDispLayout.setSupportPause(false);
            LuLog.d(TAG, "default is landscape true");
            isLandscape = true;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideActionBar(true);

            findViewById(R.id.navigation_imgview).setVisibility(View.GONE);
            findViewById(R.id.rl_calendar).setVisibility(View.GONE);
            findViewById(R.id.ll_status).setVisibility(View.GONE);
            findViewById(R.id.ll_bottom).setVisibility(View.GONE);

            findViewById(R.id.btn_fullscreen).setVisibility(View.GONE);

        }
        relayoutDisplayview();
    }


    /**
     * Applies two constraint batches on one builder. The first fills the screen with the display
     * in landscape; in portrait it puts the display under navigation_imgview. The second pins the
     * ruler to the bottom over the video in landscape, or puts it under rl_calendar in portrait,
     * always at full width.
     */
    public void relayoutDisplayview() {
        constraintUtil = new ConstraintUtil(mConstraintLayout);
        ConstraintUtil.ConstraintBegin constraintBegin = constraintUtil.begin();
        constraintBegin.clear(R.id.display_layout);
        constraintBegin.Start_toStartOf(R.id.display_layout, R.id.constraintLayout);
        constraintBegin.End_toEndOf(R.id.display_layout, R.id.constraintLayout);
        if (isLandscape) {
            constraintBegin.Top_toTopOf(R.id.display_layout, R.id.constraintLayout);
            constraintBegin.Bottom_toBottomOf(R.id.display_layout, R.id.constraintLayout);
        } else {//竖屏
            constraintBegin.Top_toBottomOf(R.id.display_layout, R.id.navigation_imgview);
            // Width comes from the start and end constraints and the height is derived from it;
            // for example, 1080 px wide gives 675 px high.
            constraintBegin.setDimensionRatio(R.id.display_layout, "h,16:10");
        }
        constraintBegin.commit();

        constraintBegin.clear(R.id.record_rulerview);
        if (isLandscape) {
            constraintBegin.Bottom_toBottomOf(R.id.record_rulerview, R.id.constraintLayout);
        } else {//竖屏
            constraintBegin.Top_toBottomOf(R.id.record_rulerview, R.id.rl_calendar);
        }
        constraintBegin.Start_toStartOf(R.id.record_rulerview, R.id.constraintLayout);
        constraintBegin.End_toEndOf(R.id.record_rulerview, R.id.constraintLayout);
        // getDimension returns pixels as a float, which is truncated to int for the ruler height.
        float height = m_context.getResources().getDimension(R.dimen.general_margin_100);
        constraintBegin.setHeight(R.id.record_rulerview, (int) height);
        constraintBegin.commit();
    }

    public void channelBtnAction(View view) {
        List<String> datalist = new ArrayList<>();
        // Labels are one-based ("Ch01" to "ChNN"), while the dialog returns a zero-based index
        // used both for the list and for videoIndex. Picking "Ch03" gives index 2.
        for (int i = 1; i <= mCamModel.getChannelNum(); ++i) {
            datalist.add(String.format(Locale.ENGLISH, "Ch%02d", i));
        }
        new LuSheepPopupDialog(m_context, datalist, null, new LuSheepPopupDialog.LuSheepPopupDialogInterface() {
            @Override
            public void didSelectValue(int videoIndex) {
                int oldIndex = playbackCenter.videoIndex;
                playbackCenter.videoIndex = videoIndex;
                TextView textView = findViewById(R.id.tv_channel_value);
                textView.setText(datalist.get(videoIndex));
                // The previous index is passed so that loadRecordInfoByDay pauses the stream of
                // the channel being left.
                loadRecordInfoByDay(oldIndex, playbackCenter.curDateStr);
            }
        });
    }

    public void snapBtnAction(View view) {
        // captureVideoBitmap returning null is reported as a failed save.
        Bitmap bitmap = mDispLayout.curDisplayView.captureVideoBitmap();
        if (bitmap == null) {
            showMessage(m_context, R.string.global_save_failed);
            return;
        }
        //设置快照路径
        Date date = new Date(System.currentTimeMillis());
        // The timestamp and the device id are joined with no separator under the picture
        // directory.
        String fileName = LuUtil.getPicturePath() + DateUtil.parseDateToStr(date, "yyyy-MM-dd_HH_mm_ss_SSS") + mCamModel.did + ".jpg";
        FileUtil.saveBitmap(bitmap, fileName);

        // Registers the file with BridgeService as a "picture" entry, then broadcasts
        // "camera_media_change" with the camera id for receivers of that action.
        mBridgeService.createVideoOrPic(mCamModel.did, "picture", fileName, DateUtil.parseDateToStr(date, "yyyy-MM-dd HH:mm:ss"));
        Intent intent = new Intent("camera_media_change");
        intent.putExtra("cameraid", mCamModel.did);
        sendBroadcast(intent);
        showMessage(m_context, R.string.lianya_liveview_snapshot_ok);
    }


    void snapShotPreviews() {
    }


    public void recordBtnAction(View view) {
        doStartRecord(!isRecording);
    }

    public void listenBtnAction(View view) {
        startListen(!isListen);
    }

    /**
     * Leaving for the file list is refused while recording. Otherwise listening and playback stop,
     * and needAutoStartVideo is set so that onStart restarts playback on return. The device id,
     * current date and channel index are passed as extras.
     */
    void showFilesAction() {
        if (isRecording) {
            showMessage(m_context, R.string.camera_cannot_switch);
        } else {
            if (isListen) {
                startListen(false);
            }
            doStopPlayback();

            needAutoStartVideo = true;
            Bundle bundle = new Bundle();
            bundle.putString("devid", mCamModel.did);
            bundle.putString("date", playbackCenter.curDateStr);
            bundle.putInt("videoIndex", playbackCenter.videoIndex);
            LuUtil.gotoActivity(m_context, LuRemoteFilesActivity.class, bundle);
        }
    }

    public void exitFullscreenAction(View view) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void enterFullscreenAction(View view) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Starting builds an .mp4 path from the start time and device id and starts the native
     * recorder. Stopping passes the same did and 100 to the native stop call, then registers the
     * file as a "video" entry dated at the recording's start.
     */
    void doStartRecord(boolean isRecord) {
        if (isRecord) {//开始
            isRecording = true;
            mDispLayout.setRecordState(true);
            recordFileDate = new Date(System.currentTimeMillis());
            recordFilepath = LuUtil.getVideoPath() + DateUtil.parseDateToStr(recordFileDate, "yyyy-MM-dd_HH_mm_ss_SSS") + mCamModel.did + ".mp4";
            NativeCaller.StartLocalMediaRecorder(mCamModel.did, 100, recordFilepath, 1, 1);
            btn_record.setSelected(true);
        } else {//停止
            isRecording = false;
            NativeCaller.StopLocalMediaRecorder(mCamModel.did, 100);
            mDispLayout.setRecordState(false);
            btn_record.setSelected(false);
            mBridgeService.createVideoOrPic(mCamModel.did, "video", recordFilepath, DateUtil.parseDateToStr(recordFileDate, "yyyy-MM-dd HH:mm:ss"));
            Intent intent = new Intent("camera_media_change");
            intent.putExtra("cameraid", mCamModel.did);
            sendBroadcast(intent);
            // Teardown stops recording with isDestroy already set, so no toast is shown while the
            // screen is closing.
            if (!isDestroy) {
                showMessage(m_context, R.string.lianya_liveview_record_video_finish);
            }
        }
    }

    void startListen(boolean listen) {
        // Returns at once when the requested state matches the current one, so repeated calls do
        // nothing.
        if (isListen == listen) {
            return;
        }
        isListen = listen;
        int SampleRate = 0;
        int SndMode = 1;
        // Audio parameters come from the first audio_input entry; if there is none, they default
        // to rate 0 and mode 1.
        if (mCamModel.mIPCNetSysInfo.audio_input != null) {
            SampleRate = mCamModel.mIPCNetSysInfo.audio_input[0].SampleRate;
            SndMode = mCamModel.mIPCNetSysInfo.audio_input[0].SndMode;
        }
        mDispLayout.openListen(isListen, SampleRate, SndMode);
        if (isListen) {
            btn_listen.setSelected(true);
        } else {
            btn_listen.setSelected(false);
        }
    }

    void doStopPlayback() {
        // Guarded by didOpenPlayback, so the stream is stopped only once, even when
        // showFilesAction and teardown both call this. isPaused is left true so any late frames
        // are dropped.
        if (didOpenPlayback) {
            playbackCenter.stopPlayback();
            mDispLayout.stopWithIdentify(mCamModel.did, 2);
            didOpenPlayback = false;
            isPaused = true;
        }
    }

    @Override
    public void beginScroll() {
        // Pausing at the start of a drag drops frames so the video stops changing while the ruler
        // moves.
        isPaused = true;
        playbackCenter.pausePlayback(-1);
    }

    @Override
    public void updateScrollDirection(boolean isRight) {
        // Status type 1 marks a scroll to the right and type 2 a scroll to the left.
        mStatusView.setPlayBackStatusType(isRight ? 1 : 2);
    }

    @Override
    public void didEndScrollWithSecond(int curLocation) {
        Log.d(TAG, "定位到位置 " + curLocation);
        long willPlayTimestamp = 0;
        boolean bFinded = false;
        List<LuCloudTimeInfoModel> tmpArray = playbackCenter.videoInfoDictM.get(playbackCenter.curDateStr);
        if (tmpArray != null) {
            long lastTimestamp = 0;
            for (int offset = 0; offset <= 2; ++offset) {
                // the offset accumulates on the scrolled position
                curLocation += offset;
                int findPosition = curLocation;
                for (LuCloudTimeInfoModel model : tmpArray) {
                    if (model.startSecond <= findPosition && findPosition <= model.endSecond) {
                        long offsetInModel = 0;

                        offsetInModel = findPosition - model.startSecond;
                        willPlayTimestamp = model.startTimeStamp + offsetInModel;
                        LuLog.d(TAG, model.startTimeStamp + " and " + model.endTimeStamp + " will play " + willPlayTimestamp);
                        bFinded = true;
                        break;
                    }
                }
                for (LuCloudTimeInfoModel model : tmpArray) {
                    if (lastTimestamp < model.endTimeStamp) {
                        lastTimestamp = model.endTimeStamp;
                    }
                }
                if (bFinded) {
                    break;
                }
            }

        } else {
            LuLog.d(TAG, "没有该日期的数据 " + playbackCenter.curDateStr);
        }
        // If no entry covers the position but the day has entries, playback falls back to the
        // start of the last entry in list order.
        if (!bFinded && tmpArray != null && tmpArray.size() > 0) {//寻找最后一个数据
            LuCloudTimeInfoModel model = tmpArray.get(tmpArray.size() - 1);
            willPlayTimestamp = model.startTimeStamp;
            bFinded = true;
        }

        if (bFinded && tmpArray != null && tmpArray.size() > 0) {
            mStatusView.setPlayBackStatusType(0);
            Date date = new Date(willPlayTimestamp * 1000 );
            // Epoch seconds are split into yyyyMMdd and HHmmss, and each is parsed to an int for
            // seekPlayback; a time of 09:05:03 becomes 90503.
            String playDate = DateUtil.parseDateToStr(date, "yyyyMMdd");
            String playTime = DateUtil.parseDateToStr(date, "HHmmss");
            LuLog.i(TAG, "即将播放 " + playDate + " " + playTime);
            mDispLayout.playWithIdentify(mCamModel.did);
            isPaused = false;

            playbackCenter.seekPlayback(Integer.parseInt(playDate), Integer.parseInt(playTime));

            // The first successful seek marks playback as opened, so doStopPlayback will stop it
            // later.
            if(false == didOpenPlayback){
                didOpenPlayback = true;
                if (isListen) {
                    startListen(true);
                }
            }
        } else {
            LuLog.d(TAG, "该位置没有数据。。。。");
            // With nothing to play, the status shows 4 when the device has a storage card and 5
            // when it does not.
            mStatusView.setPlayBackStatusType(playbackCenter.hasSDCard ? 4 : 5);
        }
    }

    @Override
    public void singleTapOnDisplayView(LuDisplayView curDisplayView) {
        // Taps toggle the ruler only in landscape; in portrait the ruler stays visible.
        if (isLandscape) {
            if (mRulerView.getVisibility() == View.VISIBLE) {
                hideToolView(true);
            } else {
                hideToolView(false);
            }
        }
    }

    @Override
    public String getPreviewPath() {
        return previewPath;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case g_hide_tool_msg: {
                // On the fifth tick hideToolView(true) runs, and it resets the counter to 0. So in
                // landscape the ruler hides again five seconds after any reset, and in portrait
                // the call only resets the count.
                hideToolTimerCount += 1;
                if (hideToolTimerCount == 5) {
                    hideToolView(true);
                } else if (hideToolTimerCount > 5) {
                    hideToolTimerCount = 5;
                }
                mUIHandler.sendEmptyMessageDelayed(g_hide_tool_msg, 1000);
            }
            break;
            case g_reconnect_video_msg: {
                // Runs the same start sequence as onStart once a camera that was offline comes
                // online, and also fetches the record config that onCreate skipped.
                playbackCenter.getRecordConfig();
                needAutoStartVideo = false;
                playbackCenter.startPlayback();
                if (playbackCenter.curDateStr != null) {
                    playbackCenter.searchRecordInfoForDay(playbackCenter.curDateStr);
                }
            }
            break;
        }
    }

    void hideToolView(boolean hide) {
        // Resetting here means that showing the ruler, or any call at all, gives a fresh five-tick
        // delay before the next hide.
        hideToolTimerCount = 0;
        if (bIgnoreHideTools) {
            return;
        }
        // In portrait, hide requests are ignored; show requests go through in either orientation.
        if (!isLandscape && hide) {
            return;
        }
        mRulerView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    void loadRecordInfoByDay(int oldIndex, String day) {
        // Pauses the old channel's stream (or -1 for a date change) and resets the status. It
        // drops any pending willPlaybackTime so the cursor follows the default rules, then
        // searches the new day; the results arrive in didLoadRecordInfoForDay.
        isPaused = true;
        playbackCenter.pausePlayback(oldIndex);
        mDispLayout.updateConnectState(2, mCamModel.did);
        //停止原有预览
        mStatusView.setPlayBackStatusType(0);
        playbackCenter.setCurDatetimeStr(day);
        willPlaybackTime = -1;

        btn_calendar.setTitleText(playbackCenter.curDateStr);
        playbackCenter.searchRecordInfoForDay(playbackCenter.curDateStr);
    }

    public void nextDayBtnAction(View view) {
        Date curDate = DateUtil.parseStrToDate(playbackCenter.curDateStr, "yyyy-MM-dd");
        // Moves one day by adding 86,400,000 ms (24 × 3600 × 1000) to the parsed date.
        Date nextDate = new Date(curDate.getTime() + 86400000);
        loadRecordInfoByDay(-1, DateUtil.parseDateToStr(nextDate, "yyyy-MM-dd"));
    }

    public void prevDayBtnAction(View view) {
        Date curDate = DateUtil.parseStrToDate(playbackCenter.curDateStr, "yyyy-MM-dd");
        Date prevDate = new Date(curDate.getTime() - 86400000);
        loadRecordInfoByDay(-1, DateUtil.parseDateToStr(prevDate, "yyyy-MM-dd"));
    }

    public void dateSelectBtnAction(View view) {
        // Reads fixed positions in "yyyy-MM-dd": year from characters 0–4, month from 5–7 and day
        // from 8–10. One is taken from the month because DatePickerDialog months start at 0, and
        // the callback adds it back.
        int year = Integer.valueOf(playbackCenter.curDateStr.substring(0, 4));
        int month = Integer.valueOf(playbackCenter.curDateStr.substring(5, 7)) - 1;
        int date = Integer.valueOf(playbackCenter.curDateStr.substring(8, 10));

        DatePickerDialog datePickerDialog = new DatePickerDialog(m_context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String newDate = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth);
                // Picking the date that is already shown does not reload.
                if (!newDate.equals(playbackCenter.curDateStr)) {
                    loadRecordInfoByDay(-1, newDate);
                }
            }
        }, year, month, date);
        datePickerDialog.show();
    }

    @Override
    public void willEnterEditMode(boolean isAll) {
        // Opens the remote file list through the same guarded path as the browse action.
        showFilesAction();
    }

    @Override
    public boolean enableSelectDisplayView(LuDisplayView curDisplayView) {
        // Returning false keeps the single pane from being selected.
        return false;
    }

    @Override
    public void focusOnDisplayView(LuDisplayView curView) {

    }

    @Override
    public void didEnterExlusive(boolean isExclusive, LuDisplayView curDisplayView) {

    }

    @Override
    public void doubleTapOnDisplayView(LuDisplayView curDisplayView) {

    }

    @Override
    public void addChannelForDisplayView(LuDisplayView curDisplayView, int channel) {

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

    @Override
    public void updateSDCardState() {
        // Only the no-card case changes the status, to type 5. The view update is posted with
        // runOnUiThread because views must be changed on the UI thread.
        if (!playbackCenter.hasSDCard) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatusView.setPlayBackStatusType(5);
                }
            });
        }
    }

    @Override
    public void didLoadRecordInfoForDay(final String day) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads entries by the current curDateStr rather than by the day argument. A
                // missing list is treated as empty, which shows status 4 or 5.
                List<LuCloudTimeInfoModel> tmpArray = playbackCenter.videoInfoDictM.get(playbackCenter.curDateStr);
                if (tmpArray == null) {
                    tmpArray = new ArrayList<>();
                }
                if (tmpArray.size() == 0) {
                    mStatusView.setPlayBackStatusType(playbackCenter.hasSDCard ? 4 : 5);
                }
                LuLog.d(TAG, "didLoadRecordInfoForDay self.willPlaybackTime " + willPlaybackTime);
                if (willPlaybackTime > 0) {
                    // The cursor is the requested time minus the day's base; for example, a
                    // requested 10:00:00 on a day based at midnight gives 36000.
                    mRulerView.setRecordInfoArr(tmpArray, (int) (willPlaybackTime - playbackCenter.curDateBaseTimeInterval));
                    willPlaybackTime = -1;
                } else {
                    // For today, the cursor goes to the start of the last entry in list order. A
                    // start of 0 is taken to mean "no entries", and then curTime keeps the current
                    // second within the day.
                    if (DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd").equals(day)) {
                        long curTime = System.currentTimeMillis() / 1000 - playbackCenter.curDateBaseTimeInterval;

                        LuLog.d(TAG, "1111111 curTime = " + curTime);
                        long lastTimestamp = 0;
                        for(int index = 0; index < tmpArray.size(); index++){
                            lastTimestamp = tmpArray.get(index).startTimeStamp;
                        }
                        if(0 != lastTimestamp){
                            curTime = lastTimestamp - playbackCenter.curDateBaseTimeInterval;
                        }

                        LuLog.d(TAG, "2222222 curTime = " + curTime);
                        mRulerView.setRecordInfoArr(tmpArray, (int) (curTime));
                    } else {
                        LuLog.d(TAG, "非当天 直接定位到最初位置");
                        mRulerView.setRecordInfoArr(tmpArray, -1);
                    }
                }
            }
        });
    }

    @Override
    public void setVideoData(String did, int videoFlag, int eStreamChn, byte[] h264Data, int frameFlag, int len, int width, int height, int type, long timestamp) {
        if (isDestroy || isPaused) {
            return;
        }
        if (mRulerView == null) {
            return;
        }
        LuLog.i(TAG, "" + videoFlag + " setVideoData: h264Data = " + frameFlag + " len = " + len + " width = " + width + " height = " + height + " type = " + type + "timestamp = " + timestamp);

        // Types 11 to 18 pass 0 as the fifth argument, and all other types pass 1.
        if (type < 11 || type >= 19) {
            mDispLayout.setVideoData(mCamModel.did, h264Data, videoFlag, eStreamChn, 1, len, width, height, type, timestamp);
        }else {
            mDispLayout.setVideoData(mCamModel.did, h264Data, videoFlag, eStreamChn, 0, len, width, height, type, timestamp);
        }

        // Status 6 is set only when the user is not dragging, so scroll-direction feedback is not
        // overwritten while frames keep arriving.
        if (!mRulerView.isScrolling) {
            mStatusView.setPlayBackStatusType(6);
        }
    }

    @Override
    public void setAudioData(int videoFlag, byte[] pcmData, int size, int prames) {
        if (isDestroy || isPaused) {
            return;
        }
        // Audio is forwarded only while listening is on, even when playback is running.
        if (!isListen) {
            return;
        }
        mDispLayout.setAudioData(pcmData, size, prames);
    }

    @Override
    public void callBackH264Data(String did, int videoFlag, int eStreamChn, byte[] h264Data, int type, int size, int width, int height, long timestamp) {
        if (isDestroy || isPaused) {
            return;
        }
        LuLog.i(TAG, "callBackH264Data: " + " type = " + type + " size = " + size + " width = " + width + " height = " + height + "timestamp = " + timestamp);
        // Frames are forwarded only when the display uses hardware decoding. They go through
        // setVideoData, which repeats the pause checks and splits types 11 to 18 the same way.
        if (mDispLayout.isHWDecode()) {
            setVideoData(did, videoFlag, eStreamChn, h264Data, (type >= 11 && type < 19) ? 0 : 1, size, width, height, type, timestamp);
        }

    }


    class LuGlobalIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Ignores other cameras, and ignores changes when no wait is pending. Once the
                // camera is online, the wait is cleared and the reconnect message is posted after
                // 500 ms.
                case "camera_status_change": {
                    String cameraid = intent.getStringExtra("devid");
                    LuLog.d(TAG, "CAMERA_INTENT_STATUS_CHANGE " + cameraid);
                    if (!cameraid.equals(mCamModel.did)) {
                        LuLog.d(TAG, "111111 CAMERA_INTENT_STATUS_CHANGE " + cameraid + " " + mCamModel.did);
                        return;
                    }
                    if (!bWaitOnline) {
                        LuLog.d(TAG, "2222222 CAMERA_INTENT_STATUS_CHANGE " + cameraid);
                        return;
                    }
                    LuLog.d(TAG, "3333333 CAMERA_INTENT_STATUS_CHANGE " + cameraid);
                    if (mCamModel.isOnline()) {
                        LuLog.d(TAG, "444444 CAMERA_INTENT_STATUS_CHANGE " + cameraid);
                        bWaitOnline = false;
                        mUIHandler.sendEmptyMessageDelayed(g_reconnect_video_msg, 500);
                    }
                }
                break;
                case "g_updateStreamInfoIntent": {
                    // Moves the ruler to the stream's timestamp (0 if the extra is missing) unless
                    // the user is dragging, so a drag is not overridden.
                    long timestamp = intent.getLongExtra("timestamp",0);
                    if (!mRulerView.isScrolling) {
                        mRulerView.updateCurrentSecond((int) timestamp);
                    }
                }
                break;
            }
        }
    }

}
