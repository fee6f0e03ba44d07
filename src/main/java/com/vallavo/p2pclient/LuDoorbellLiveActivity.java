/*
 * Runs the live screen for one doorbell camera, opened either as a ringing incoming-call screen or
 * straight into video. Camera messages arrive through the ServiceStub callback and are re-posted
 * to P2PMsgHandler, which forwards battery reports to mUIHandler; mUIHandler also hides the
 * connecting overlay and reloads the preview image. setLiveState picks which controls are visible
 * and restarts the one-second call timer. startVideo, startListen and startSpeak pair native
 * stream start and stop calls with local decoder, player or recorder state. Their flags
 * (isStartVideo, isListening, isSpeaking) gate the incoming media and recorder callbacks. The back
 * key and the hang-up button both leave through backAction, which stops ringing, the timer, audio
 * and video before finishing.
 */
package com.vallavo.p2pclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.noober.background.drawable.DrawableCreator;
import com.vallavo.p2pclient.LocalAlbum.LuLinearLayoutButton;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.MyUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class LuDoorbellLiveActivity extends BaseActivity implements View.OnClickListener, CustomAudioRecorder.AudioRecordResult, VideoAudioDataCallback, View.OnTouchListener, SnapshotCallback {
    private static final String TAG = "doorbellLiveActivity";
    /**
     * Written as the start code of every audio buffer head that setAudioData queues.
     */
    private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;

    /**
     * What-codes for mUIHandler: hide the connecting overlay, apply a battery report, reload the
     * preview image.
     */
    private static final int g_playing_msg = 110;
    private static final int g_update_battery_msg = 111;
    private static final int g_update_preview_msg = 112;

    /**
     * Screen states for setLiveState: ringing and waiting for an answer, audio-only call, video
     * call.
     */
    private static final int LuDoorbellLiveState_wait_accept = 0;
    private static final int LuDoorbellLiveState_accept_audio = 1;
    private static final int LuDoorbellLiveState_accept_video = 2;

    int liveState = LuDoorbellLiveState_wait_accept;
    /**
     * Becomes true on the first video frame after startVideo(true) and false in startVideo(false);
     * backAction saves a preview bitmap only while it is true.
     */
    boolean isPlaying = false;
    /**
     * Gates setVideoData, so frames arriving after startVideo(false) are dropped.
     */
    boolean isStartVideo = false;
    /**
     * Makes startListen a no-op when already in the requested state, and gates setAudioData.
     */
    boolean isListening = false;
    /**
     * While true, incoming audio is discarded and recorded audio is sent to the camera.
     */
    boolean isSpeaking = false;
    boolean isCallingMode;

    LiveStreamVideoView mDispMan;
    RelativeLayout connectingLayout, speakLayout;
    ConstraintLayout callingLayout;
    LinearLayout bottomTopLayout, bottomMiddleLayout;
    LuLinearLayoutButton rejectBtn, acceptAudioBtn, acceptVideoBtn, closeVideoBtn, listenBtn, listenBtn1, changeVoiceBtn, speakBtn;
    ImageView previewImgView;
    TextView timeTextView;

    private CameraParamsBean mCamModel;
    /**
     * Shared queue: setAudioData adds decoded-audio packets and audioPlayer, built around it in
     * setupSubviews, drains them.
     */
    private CustomBuffer AudioBuffer = null;
    private AudioPlayer audioPlayer = null;
    private CustomAudioRecorder customAudioRecorder = null;
    AnimationDrawable speakAnimation = null;

    /**
     * Packs each command's JSON and device id into a Bundle and posts it to P2PMsgHandler, so
     * parsing happens on that handler's thread rather than the caller's.
     */
    private ServiceStub mServiceStub = new ServiceStub(){
        @Override
        public void onMessageRecieve(String uuid, int cmd, String result) {
            Log.d("doorbellLiveActivity", "msg:"+cmd);
            Bundle params = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = cmd;
            params.putString("json", result);
            params.putString("uuid", uuid);
            msg.setData(params);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    /**
     * Both fields are guarded by the activity's monitor because the ringing thread and the UI
     * thread both touch them.
     */
    Ringtone mRingtone = null;
    boolean ringtoneStopped = false;

    /**
     * Stops the ringtone, and keeps one that the ringing thread has not started yet from playing.
     */
    synchronized void stopRingtone() {
        ringtoneStopped = true;
        if (mRingtone != null){
            mRingtone.stop();
            // Clearing the reference makes a second stopRingtone call do nothing beyond setting
            // the flag again.
            mRingtone = null;
        }
    }

    /**
     * Runs on the thread that created the activity; a payload that does not parse as a JSON object
     * is dropped before the switch.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int cmd = msg.what;
            String json = data.getString("json");
            data.getString("uuid");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null)
                return;
            // Only the status report is handled; every other command is ignored.
            switch (cmd) {
                case 1548: // IPCNET_DEV_STATUS_REPORT
                    Log.d(TAG, "IPCNET_DEV_STATUS_REPORT: " + jsonObject);
                    if (jsonObject.has("Battery")) {
                        try {
                            JSONArray array = jsonObject.getJSONArray("Battery");
                            // Only the first entry of the Battery array is used. For
                            // {"Battery":[{"remain":3,"capacity":4}]} the object
                            // {"remain":3,"capacity":4} is handed to mUIHandler.
                            if (array.length() > 0) {
                                JSONObject item = array.getJSONObject(0);
                                Message msg1 = new Message();
                                msg1.what = g_update_battery_msg;
                                msg1.obj = item;
                                mUIHandler.sendMessage(msg1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Seconds shown on the call timer. It is not reset when setLiveState restarts the timer, so
     * the count carries across state changes.
     */
    private int timerCount = 0;
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Example: timerCount 3725 gives hour 1, minute (3725 - 3600) / 60 = 2, second 3725 %
            // 60 = 5, shown as "01:02:05".
            timerCount++;
            int hour = timerCount/3600;
            int minute = (timerCount - hour*3600)/60;
            int second = timerCount%60;
            timeTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
            // Reschedules itself every second until removeMessages(0) in backAction or
            // setLiveState.
            mTimerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_doorbell_live);
        String did = getIntent().getStringExtra("devid");
        isCallingMode = getIntent().getBooleanExtra("isCallingMode",false);
        // The camera must already be registered with BridgeService under this id, because
        // setupSubviews dereferences mCamModel immediately.
        mCamModel = BridgeService.mSelf.getCamera(did);
        // Must come before setLiveState, which uses the views assigned here.
        setupSubviews();

        HardwareDecorder.isCloudPlayback = false;
        DemoApplication.g_enableNotification = false;
        // Routes commands, snapshots and media frames for this screen to this activity; onDestroy
        // clears the snapshot callback and unbinds the stub.
        BridgeService.mSelf.setServiceStub(mServiceStub);
        BridgeService.mSelf.setSnapshotCallback(this);
        BridgeService.mSelf.setMediaStreamReciver(this);
        if (isCallingMode) { // 来电模式
            setLiveState(LuDoorbellLiveState_wait_accept);
            playCallingSound(m_context);
        }else { // 直接进入视频模式
            setLiveState(LuDoorbellLiveState_accept_video);
            startVideo(true);
            startListen(true);
        }

        // Sends command 1474 with a snapshot payload for channel 0. When BridgeService reports a
        // snapshot for this device, OnSnapshot reloads the preview image.
        mServiceStub.sendMessage(mCamModel.did,1474,"{\"SnapShoot.info\":{\"ViCh\":0}}");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        backAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BridgeService.mSelf.setSnapshotCallback(null);
        BridgeService.mSelf.unbindSetNull(mServiceStub);
    }

    void backAction(){
        // The key frame is saved as the device preview only if video actually rendered; otherwise
        // the existing preview file is left alone.
        if(isPlaying) {
            Bitmap bitmap = mDispMan.getBitmapFromKeyFrame(false);
            if (bitmap != null)
                BridgeService.mSelf.saveBmpToSDcard(mCamModel.getDid(), bitmap);
        }
        // Teardown order: silence the ring, stop the timer, then audio and video.
        // startListen(false) does nothing if audio was never started.
        stopRingtone();
        mTimerHandler.removeMessages(0);
        startListen(false);
        startVideo(false);
        finish();
    }
    void setupSubviews(){
        mDispMan = (LiveStreamVideoView)findViewById(R.id.display_manager);
        mDispMan.setUUID(mCamModel.getDid());
        // Channel 0, matching the channel used by startVideo and the preview path.
        mDispMan.mViIndex = 0;
        mDispMan.setDecodeMode(true);
        mDispMan.setActivity(this);
        mDispMan.setViewTreeObserver();

        //声音播放缓存区
        AudioBuffer = new CustomBuffer();
        //播放声音
        audioPlayer = new AudioPlayer(AudioBuffer);

        connectingLayout = (RelativeLayout)findViewById(R.id.connect_layout);
        callingLayout = (ConstraintLayout)findViewById(R.id.calling_layout);
        previewImgView = (ImageView)findViewById(R.id.preview_imageview);
        // Lets the round background set in the layout listener clip the preview image to a circle.
        previewImgView.setClipToOutline(true);
        // Shows the last saved preview for channel 0 if one exists, until a new snapshot arrives.
        String pathString = mCamModel.previewPath(m_context, 0);
        if(new File(pathString).exists()) {
            previewImgView.setImageBitmap(BitmapFactory.decodeFile(pathString));
        }
        bottomTopLayout = findViewById(R.id.bottom_top_layout);
        bottomMiddleLayout = findViewById(R.id.bottom_middle_layout);
        rejectBtn = findViewById(R.id.hangup_btn);
        acceptVideoBtn = findViewById(R.id.accept_video_btn);
        acceptAudioBtn = findViewById(R.id.accept_audio_btn);
        closeVideoBtn = findViewById(R.id.close_video_btn);
        listenBtn = findViewById(R.id.listen_btn);
        listenBtn1 = findViewById(R.id.listen_btn1);
        changeVoiceBtn = findViewById(R.id.change_voice_btn);
        speakBtn = findViewById(R.id.speak_btn);
        timeTextView = findViewById(R.id.time_textview);
        speakLayout = findViewById(R.id.speak_layout);
        ImageView speakImageView = findViewById(R.id.speak_imgview);
        // The speak image's drawable must be an AnimationDrawable or this cast throws; startSpeak
        // starts and stops it.
        speakAnimation = (AnimationDrawable) speakImageView.getDrawable();

        findViewById(R.id.hangup_btn).setOnClickListener(this);
        findViewById(R.id.accept_audio_btn).setOnClickListener(this);
        findViewById(R.id.accept_video_btn).setOnClickListener(this);
        findViewById(R.id.close_video_btn).setOnClickListener(this);
        findViewById(R.id.listen_btn1).setOnClickListener(this);
        findViewById(R.id.listen_btn).setOnClickListener(this);
        findViewById(R.id.change_voice_btn).setOnClickListener(this);
        findViewById(R.id.speak_btn).setOnClickListener(this);
        // onTouch consumes every event, so press and release on this button start and stop talking
        // rather than producing a click.
        speakBtn.setOnTouchListener(this);

        // The listener is never removed, so it runs after each layout pass. Half the current width
        // becomes the corner radius, which makes the border and preview circular; a 200 px wide
        // view gets radius 100.
        callingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout callingBorderLayout = findViewById(R.id.calling_border_layout);
                Drawable dw = new DrawableCreator.Builder()
                        .setCornersRadius(callingBorderLayout.getWidth() / 2)
                        .setStrokeColor(Color.parseColor("#1921CD98"))
                        .setStrokeWidth(MyUtil.dip2px(m_context, 1.0F))
                        .build();
                callingBorderLayout.setBackground(dw);
                Drawable dw1 = new DrawableCreator.Builder()
                        .setCornersRadius(previewImgView.getWidth() / 2)
                        .build();
                previewImgView.setBackground(dw1);
            }
        });
    }

    // 铃声
    public void playCallingSound(final Context context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds an android.resource URI from the package name and a raw resource id.
                    Uri uri = Uri.parse("android.resource://"+ context.getPackageName() +"/raw/2131689473");
                    Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
                    setRingtoneRepeat(ringtone);
                    synchronized (LuDoorbellLiveActivity.this) {
                        // If the user answered or hung up before the ringtone was ready,
                        // ringtoneStopped is already set and nothing plays.
                        if (ringtoneStopped)
                            return;
                        mRingtone = ringtone;
                        if(!mRingtone.isPlaying()) {
                            mRingtone.play();
                        }
                    }
                }catch(Exception e) {
                    // Any failure, including a missing ringtone, is logged and the screen stays
                    // silent.
                    Log.i("CustomService", e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Turns on looping through the private MediaPlayer field mLocalPlayer so the ring repeats
     * until stopRingtone. If the field is missing or not accessible, the exception is printed and
     * the ringtone plays once.
     */
    private void setRingtoneRepeat(Ringtone ringtone) {
        Field mLocalPlayerField;
        try {
            mLocalPlayerField = Ringtone.class.getDeclaredField("mLocalPlayer");
            mLocalPlayerField.setAccessible(true);
            MediaPlayer localPlayer = (MediaPlayer) mLocalPlayerField.get(ringtone);
            localPlayer.setLooping(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Both listen buttons toggle the same audio state; only one is visible per call state.
        switch (view.getId()){
            case R.id.hangup_btn: // 挂机
                backAction();
                break;
            case R.id.accept_audio_btn: // 接通语音
                acceptAudioBtnAction();
                break;
            case R.id.accept_video_btn: // 接通视频
                acceptVideoBtnAction();
                break;
            case R.id.close_video_btn: // 关闭视频
                closeVideoBtnAction();
                break;
            case R.id.listen_btn1:
            case R.id.listen_btn: {
                startListen(!isListening);
            }break;
        }
    }

    /**
     * Each field is read in its own try, so a missing key keeps its default without affecting the
     * others. Called with a null info from setLiveState when no report has arrived, which leaves
     * every default and hides the label.
     */
    private void updateBatteryInfo(JSONObject info){
        int remain = -1;
        int level = -1;
        int capacity = 1;
        boolean isCharging = false;
        try {
            if (info != null)
                remain = info.getInt("remain");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (info != null)
                level = info.getInt("level");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (info != null)
                capacity = info.getInt("capacity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (info != null)
                isCharging = info.getInt("charging") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "remain = "+remain+" level = "+level + " capacity = "+capacity+" charging = "+isCharging);
        TextView textView = findViewById(R.id.battery_textview);
        // remain takes priority and is shown as a percentage of capacity, with capacity 0 treated
        // as 1. Example: remain 3, capacity 4 gives 300 / 4 = 75. With capacity missing, its
        // default of 1 turns remain 1 into 100.
        if (remain >= 0) { // 用百分比来展示
            textView.setText(""+(remain*100)/((capacity == 0)?1:capacity)); // (电池容量) 电池电量
            textView.setBackgroundResource(R.drawable.dian_00);
            textView.setVisibility(View.VISIBLE);
        } else if (level >= 0) { // 用电池图片来展示
            if (level == 0)
                textView.setBackgroundResource(R.drawable.dian_00);
            else {
                List<Integer> batteryImgResArray = Arrays.asList(R.drawable.dian_1, R.drawable.dian_2, R.drawable.dian_3, R.drawable.dian_4, R.drawable.dian_5);
                if (level > 5)
                    level = 5;
                int bgResId = batteryImgResArray.get(level - 1);
                textView.setBackgroundResource(bgResId);
            }
            textView.setText("");
            textView.setVisibility(View.VISIBLE);
        } else {
            // Neither remain nor level was a non-negative number, so the battery label is hidden.
            textView.setVisibility(View.GONE);
        }
        // The charging icon shows only when charging equals 1.
        findViewById(R.id.charging_imgview).setVisibility(isCharging ? View.VISIBLE : View.GONE);
    }

    void acceptVideoBtnAction() {
        // The ring is stopped, or kept from starting, before call audio begins.
        stopRingtone();
        setLiveState(LuDoorbellLiveState_accept_video);
        startVideo(true);
        startListen(true);
        mServiceStub.sendMessage(mCamModel.did,1547,"{\"op\":\"list_all\"}");
    }
    void acceptAudioBtnAction() {
        stopRingtone();
        setLiveState(LuDoorbellLiveState_accept_audio);
        startListen(true);
        mServiceStub.sendMessage(mCamModel.did,1547,"{\"op\":\"list_all\"}");
    }
    void closeVideoBtnAction() {
        // Drops to audio-only; listening keeps running because only video is stopped.
        setLiveState(LuDoorbellLiveState_accept_audio);
        startVideo(false);
    }

    void setLiveState(int state){
        liveState = state;
        // Visibility table per state. Example: in the audio state the video view and closeVideoBtn
        // are hidden, the calling layout with the preview stays visible, listenBtn shows and
        // listenBtn1 hides. bottomMiddleLayout is hidden only in the audio state.
        mDispMan.setVisibility(state == LuDoorbellLiveState_accept_video ? View.VISIBLE : View.GONE);
        bottomTopLayout.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.GONE : View.VISIBLE);
        bottomMiddleLayout.setVisibility(state == LuDoorbellLiveState_accept_audio ? View.GONE : View.VISIBLE);
        callingLayout.setVisibility(state == LuDoorbellLiveState_accept_video ? View.GONE : View.VISIBLE);
        acceptVideoBtn.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.VISIBLE : View.GONE);
        acceptAudioBtn.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.VISIBLE : View.GONE);
        listenBtn1.setVisibility(state == LuDoorbellLiveState_accept_video ? View.VISIBLE : View.GONE);
        listenBtn.setVisibility(state == LuDoorbellLiveState_accept_audio ? View.VISIBLE : View.GONE);
        speakBtn.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.GONE : View.VISIBLE);
        changeVoiceBtn.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.GONE : View.VISIBLE);
        closeVideoBtn.setVisibility(state == LuDoorbellLiveState_accept_video ? View.VISIBLE : View.GONE);
        timeTextView.setVisibility(state == LuDoorbellLiveState_wait_accept ? View.GONE : View.VISIBLE);
        // The reject button becomes a hang-up button once a call is accepted; while ringing, the
        // title shows the camera name.
        if (state != LuDoorbellLiveState_wait_accept) {
            rejectBtn.setTitleText(R.string.doorbell_hangup);
            ((TextView)findViewById(R.id.title_textview)).setText(state == LuDoorbellLiveState_accept_video?R.string.doorbell_accept_video_title:R.string.doorbell_accept_audio_title);
        }else
            ((TextView)findViewById(R.id.title_textview)).setText(mCamModel.getName());

        if (state != LuDoorbellLiveState_wait_accept) {
            updateBatteryInfo(mCamModel.batteryInfo);
            // Removing any pending tick first keeps a single timer chain, so repeated state
            // changes do not make the clock advance faster.
            mTimerHandler.removeMessages(0);
            mTimerHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    void startVideo(boolean isStart){
        // The decoder starts before the stream is requested so the first frames have a running
        // decoder. On stop, the stream is stopped before the decoder. There is no guard, so every
        // call repeats the native request.
        if (isStart) {
            isStartVideo = true;
            mDispMan.startDecode();
            NativeCaller.IPCNetStartVideo(mCamModel.did,0,0);
        } else {
            isStartVideo = false;
            NativeCaller.IPCNetStopVideo(mCamModel.did, 0);
            mDispMan.stopDecoder();
            // Reset so the next frame after a restart is treated as the first one again.
            isPlaying = false;
        }
    }

    void startListen(boolean isStart) {
        // Repeated requests for the current state return early, so toggles and teardown can call
        // this freely.
        if (isListening == isStart) {
            return;
        }
        if (isStart) {
            AudioBuffer.ClearAll();
            // Uses the sample rate and sound mode of the device's first audio input when one was
            // reported; otherwise the player's defaults.
            if (mCamModel != null && mCamModel.mIPCNetSysInfo.audio_input != null){
                audioPlayer.AudioPlayStart(mCamModel.mIPCNetSysInfo.audio_input[0].SampleRate,mCamModel.mIPCNetSysInfo.audio_input[0].SndMode);
            } else{
                audioPlayer.AudioPlayStart();
            }
            NativeCaller.IPCNetStartAudio(mCamModel.getDid(),0);
            isListening = true;

            listenBtn1.setSelected(true);
            listenBtn1.setTitleText(R.string.doorbell_listen_open);
            listenBtn.setSelected(true);
            listenBtn.setTitleText(R.string.doorbell_listen_open);
        } else {
            isListening = false;
            audioPlayer.AudioPlayStop();
            // The buffer is cleared on both start and stop, so audio queued before a stop is never
            // played after a restart.
            AudioBuffer.ClearAll();
            NativeCaller.IPCNetStopAudio(mCamModel.getDid(),0);

            listenBtn1.setSelected(false);
            listenBtn1.setTitleText(R.string.doorbell_listen_close);
            listenBtn.setSelected(false);
            listenBtn.setTitleText(R.string.doorbell_listen_close);
        }
    }

    void startSpeak(boolean isStart) {
        if (isSpeaking == isStart)
            return;
        if (isStart) {
            // Without microphone permission it only asks through the generated dispatcher and
            // returns; isSpeaking stays false, so the user must press again after granting.
            if(LuUtil.lacksPermission(m_context,Manifest.permission.RECORD_AUDIO)){
                LuDoorbellLiveActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
                return;
            }
            isSpeaking = true;
            // The recorder is created once and reused for every later press.
            if (customAudioRecorder == null) {
               customAudioRecorder = new CustomAudioRecorder(this);
            }
            if (customAudioRecorder != null) {
                Log.i(TAG, "startTalk");
                customAudioRecorder.StartRecord();
                // Talk is opened on the camera after recording starts; AudioRecordData then
                // forwards chunks while isSpeaking is true.
                NativeCaller.IPCNetStartTalk(mCamModel.getDid(), 0);
            }
            speakLayout.setVisibility(View.VISIBLE);
            speakAnimation.start();
        }else {
            isSpeaking = false;
            speakLayout.setVisibility(View.GONE);
            speakAnimation.stop();
            if (customAudioRecorder != null) {
                Log.i(TAG, "stopTalk");
                customAudioRecorder.StopRecord();
                NativeCaller.IPCNetStopTalk(mCamModel.getDid());
            }
        }
    }

    /**
     * 播放视频
     */
    @Override
    public void setVideoData(String did, int channel, int type, byte[] data, int len, int isKeyFrame, int Width, int Height, int fps, long timestamp) {
        // Frames for another device, or frames arriving while video is stopped, are dropped.
        if (isStartVideo && mCamModel != null && mCamModel.getDid().contentEquals(did)) {
            mDispMan.setVideoData(did, channel, type, data, len, isKeyFrame, Width, Height, fps);
            // The first rendered frame posts to mUIHandler to hide the connecting overlay, using
            // arg1 as the visibility value, instead of touching the view from this callback.
            if (!isPlaying) {
                isPlaying = true;
                Message msg = new Message();
                msg.what = g_playing_msg;
                msg.arg1 = View.GONE;
                mUIHandler.sendMessage(msg);
            }
        }
    }
    /**
     * AudioBuffer.addData(data)
     * 播放音频
     */
    @Override
    public void setAudioData(int channel, byte[] data, int len, int timestamp) {
        // Incoming audio is discarded unless listening and not talking, so the camera's sound is
        // never queued during push-to-talk.
        if (!isListening || isSpeaking)
            return;
        Log.d(TAG, "setAudioData AudioData: len :+ " + len);
        // Packets are queued only while the player is running; otherwise they would pile up
        // unplayed.
        if (!audioPlayer.isAudioPlaying())
            return;
        CustomBufferHead Head = new CustomBufferHead();
        CustomBufferData Data = new CustomBufferData();
        Head.length = len;
        Head.startcode = AUDIO_BUFFER_START_CODE;
        Data.head = Head;
        // The timestamp is carried in the type field of the buffered packet.
        Data.type = timestamp;
        Data.data = data;
        AudioBuffer.addData(Data);
    }

    @Override
    public void callBackH264Data(String did, int channel, int type, byte[] data, int len, int Width, int Height, int fps, long timestamp) {
        setVideoData(did, channel, type, data,(len >= 11 && len < 19)?0:1, Width, Height, fps, len, timestamp);
    }

    //    语音录制结果回调
    @Override
    public void AudioRecordData(byte[] data, int len) {
        // Recorded chunks are sent only while talking; empty chunks and a missing camera are
        // skipped.
        if (!isSpeaking || (len <= 0) || mCamModel == null)
            return;
        Log.i(TAG, "AudioRecordData:" + len);
        NativeCaller.IPCNetPutTalkData(mCamModel.getDid(), data, len);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_CANCEL also ends talking, so talk stops if the gesture is taken away from the
        // button.
        switch (event.getAction()){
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

    @NeedsPermission({Manifest.permission.RECORD_AUDIO})
    public void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets the generated dispatcher call the annotated
        // permission methods.
        LuDoorbellLiveActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnShowRationale({Manifest.permission.RECORD_AUDIO})
    public void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");
        // Proceeds to the system permission prompt at once without showing any explanation.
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
     * Created with the activity, so its messages run on the thread that created the activity,
     * where the views may be changed.
     */
    private Handler mUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case g_playing_msg:{
                    connectingLayout.setVisibility(msg.arg1);
                }break;
                case g_update_battery_msg: {
                    updateBatteryInfo((JSONObject)msg.obj);
                }break;
                case g_update_preview_msg: {
                    // Reloads the preview from the saved file for channel 0; if no file exists,
                    // the current image stays.
                    String pathString = mCamModel.previewPath(m_context, 0);
                    if(new File(pathString).exists()) {
                        previewImgView.setImageBitmap(BitmapFactory.decodeFile(pathString));
                    }
                }break;
            }
        }
    };

    @Override
    public void OnSnapshot(String did, int channel, byte[] bmp, int len) {
        Log.i(TAG,"OnSnapshot....");
        // Snapshots for other devices are ignored. The image bytes are not used here; the preview
        // is reloaded from its file 100 ms later through mUIHandler.
        if (!did.equals(mCamModel.getDid())) {
            return;
        }
        mUIHandler.sendEmptyMessageDelayed(g_update_preview_msg, 100);
    }
}
