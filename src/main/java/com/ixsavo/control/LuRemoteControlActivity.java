package com.ixsavo.control;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;
import com.wang.avi.AVLoadingIndicatorView;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CamViewCustomVideoRecord;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen remote control of one device: shows its video stream, plays its audio and sends
 * mouse and keyboard input back through Cmds.
 */
public class LuRemoteControlActivity extends AppCompatActivity implements VideoAudioDataCallback, LuRemoteControlView.yjRemoteControlInterface, YjDragTextureView.OnPointerMoveListener {
    private static final String TAG = "RemoteControl";

    private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;
    private static final int g_playing_msg = 110;
    private static final int g_setNetwork_msg = 111;

    YjLiveStreamVideoView mDispMan;
    LuRemoteControlView remote_view;
    CamViewCustomVideoRecord myvideoRecorder;
    AVLoadingIndicatorView loading_view;
    RelativeLayout rl_load;
    private DatabaseUtil dbUtil;
    private YjHelpRelativeLayout rl_help;
    Context m_context;
    boolean isPlaying = false;
    boolean isStartVideo = false;
    boolean isRecording;
    boolean isListening = false;
    private CameraParamsBean mCamModel;
    private CustomBuffer AudioBuffer = null;
    private AudioPlayer audioPlayer = null;

    int g_h264Data = 1;

    /**
     * Called from the bridge service; it forwards the device id and JSON payload to P2PMsgHandler
     * under the keys "uuid" and "json".
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgID, String param) {
            Log.d(TAG, "msg:"+msgID);

            Bundle bd = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgID;
            bd.putString("json", param);
            bd.putString("uuid", did);
            msg.setData(bd);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    private boolean isDispMove = false;
    private boolean isDispRightKey = false;
    private float dispDownX=0,dispDownY=0;

    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            String param = bd.getString("json");
            try {
                new JSONObject(param);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Handler mUIHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
                // Only sent for the first frame after a start. At that point the loader is hidden
                // and the pointer area is fitted to the video view's laid-out bounds.
                case g_playing_msg://正在播放视频
                    startAnimal(false);
                    Log.e(TAG,"横竖屏："+mDispMan.getBottom());
                    remote_view.setMouseMove(mDispMan.getLeft(), mDispMan.getTop(),mDispMan.getWidth(), mDispMan.getHeight());
                    break;
                // Reschedules itself every 1000 ms. The bytes counted since the last tick become
                // kb/s, e.g. 262144 bytes shows "256.00 kb/s". The lock is shared with
                // setVideoData, so a count is never lost between the read and the reset.
                case g_setNetwork_msg:
                    synchronized(LuRemoteControlActivity.this){
                        float useage = totalStreamLength/1024.0f;
                        totalStreamLength = 0;
                        String strUseage = String.format("%.2f kb/s", useage);

                        remote_view.setNetworkInfo(strUseage);
                        mUIHandler.sendEmptyMessageDelayed(g_setNetwork_msg, 1000);
                    }
                    break;

            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_remote_control);

        Intent intent = getIntent();
        String uuid = intent.getStringExtra("devid");
        mCamModel = BridgeService.mSelf.getCamera(uuid);

        // Views must exist before the service callbacks below are registered, because setVideoData
        // touches remote_view and mDispMan.
        setupSubviews();

        HardwareDecorder.isCloudPlayback = false;
        BridgeService.mSelf.setServiceStub(mServiceStub);
        BridgeService.mSelf.setMediaStreamReciver(this);
        startVideo(true);
        mUIHandler.sendEmptyMessage(g_setNetwork_msg);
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
        mUIHandler.removeMessages(g_setNetwork_msg);
        startListen(false);
        if(isStartVideo){
            startVideo(false);
        }
        if (BridgeService.mSelf.getMediaStreamReciver() == this) {
            BridgeService.mSelf.setMediaStreamReciver(null);
        }
        BridgeService.mSelf.setSnapshotCallback(null);
        BridgeService.mSelf.unbindSetNull(mServiceStub);
    }

    /**
     * Order matters. The thumbnail is taken while isPlaying is still true, and recording is
     * stopped before audio and video, because startVideo(false) clears isPlaying and stops the
     * decoder.
     */
    void backAction() {
        mUIHandler.removeMessages(g_setNetwork_msg);
        if(isPlaying){
            Bitmap bmpSave = mDispMan.getBitmapFromKeyFrame(false);
            if(bmpSave != null){
                BridgeService.mSelf.saveBmpToSDcard(mCamModel.getDid(), bmpSave);
            }
        }
        if(isRecording){
            willStartRecord(false);
        }
        startListen(false);
        startVideo(false);
        finish();
    }

    void setupSubviews(){
        mDispMan = (YjLiveStreamVideoView)findViewById(R.id.display_manager);
        mDispMan.setUUID(mCamModel.getDid());
        mDispMan.mViIndex = 0;
        mDispMan.setDecodeMode(true);
        mDispMan.setActivity(this);
        mDispMan.setViewTreeObserver();
        mDispMan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                remote_view.setMouseMove(mDispMan.getLeft(), mDispMan.getTop(),mDispMan.getWidth(), mDispMan.getHeight());
                Log.e(TAG, "视频窗口相对于图onTouch");
                return false;
            }
        });
        mDispMan.setOnPointerMoveListener(this);

        remote_view = (LuRemoteControlView)findViewById(R.id.remote_view);
        remote_view.setInterface(this);
        remote_view.mActivity = this;

        rl_help = (YjHelpRelativeLayout) findViewById(R.id.rl_help);
        rl_help.setFragmentManager(getSupportFragmentManager());

        AudioBuffer = new CustomBuffer();
        audioPlayer = new AudioPlayer(AudioBuffer);

        rl_load = (RelativeLayout) findViewById(R.id.rl_load);
        loading_view = (AVLoadingIndicatorView) findViewById(R.id.loading_view);

        // The static colours are set before setIndicator, which names the indicator class instead
        // of passing an instance.
        LuFourBallIndicator.ball1Color = ContextCompat.getColor(m_context,R.color.ball1_color);
        LuFourBallIndicator.ball2Color = ContextCompat.getColor(m_context,R.color.ball2_color);
        LuFourBallIndicator.ball3Color = ContextCompat.getColor(m_context,R.color.ball3_color);
        LuFourBallIndicator.ball4Color = ContextCompat.getColor(m_context,R.color.ball4_color);
        loading_view.setIndicator("com.ixsavo.control.LuFourBallIndicator");
        loading_view.setIndicatorColor(ContextCompat.getColor(m_context,R.color.theamHighlightColor));
        startAnimal(true);

        // Needs mDispMan and remote_view assigned above.
        int ori = getResources().getConfiguration().orientation;
        setScreenState(ori);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setScreenState(newConfig.orientation);
    }

    /**
     * Fits the video view to 16:10 and gives remote_view the screen area the pointer may use. In
     * portrait, a 1080 px width gives a 675 px high view; on a 2340 px screen that leaves 832 px
     * above it.
     */
    private void setScreenState(int mOri){
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels, height = outMetrics.heightPixels;
        Log.e(TAG,"移动范围11："+width+","+height);
        int statusBarHeight = getNavigationBarHeight();
        ViewGroup.LayoutParams displayManParams = mDispMan.getLayoutParams();
        int marginX = 0;
        int marginY = 0,movewidth = 0,moveheight = 0;
        if ( mOri == Configuration.ORIENTATION_PORTRAIT) {
            int tmpHeight = width* 10 / 16;
            displayManParams.height = tmpHeight;
            displayManParams.width = width;
            Log.e(TAG,"屏幕宽："+width+",屏幕高："+tmpHeight);
            marginY = (height - tmpHeight) / 2;
            remote_view.setPointerScope(width,height);
            remote_view.setMoveScope(0,0,false);
            remote_view.setScreenOrientation(true);

        } else if (mOri == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the pointer scope and the size limits below add the navigation bar
            // height to the reported screen height.
            remote_view.setPointerScope(width,height + statusBarHeight);
            remote_view.setMoveScope(0,0,true);
            if (width * 10 <= (height + statusBarHeight) * 16) {
                int tmpHeight = width* 10 / 16;
                displayManParams.height = tmpHeight;
                displayManParams.width = width;
                marginY = (height - tmpHeight) / 2;
                movewidth = width;
                moveheight = tmpHeight;
            }
            else {
                // The full height sets the width, e.g. 1080 px gives 1728 px. On a 2340 px wide
                // screen that leaves a 306 px margin on each side.
                int tmpWidth = (height + statusBarHeight) * 16 / 10;
                displayManParams.height = (height + statusBarHeight) ;
                displayManParams.width = tmpWidth;
                marginX = (width - tmpWidth) / 2;
                movewidth = tmpWidth;
                moveheight = height + statusBarHeight;
            }
            remote_view.setScreenOrientation(false);
        }
        mDispMan.setLayoutParams(displayManParams);
        Log.e(TAG, "移动范围："+width+","+height);
        remote_view.setMouseMove(marginX, marginY,movewidth, moveheight);
        mDispMan.setMaxWH(width, height + statusBarHeight);
        mDispMan.resetStart_Top();
    }

    /**
     * Only the presence of the config_showNavigationBar resource is tested, not its value. Returns
     * 0 when the platform has no such resource.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        if (m_context.getResources().getIdentifier("config_showNavigationBar", "bool", "android") != 0) {
            int resourceId = m_context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            result = m_context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void startAnimal(boolean start) {
        if (start) {
            loading_view.show();
            rl_load.setVisibility(View.VISIBLE);
            remote_view.setVisibility(View.GONE);
        } else {
            loading_view.hide();
            rl_load.setVisibility(View.GONE);
            remote_view.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void willSnapshot() {
        // Decoding differs between H.264 and other streams, so the flag set in callBackH264Data is
        // passed on.
        Bitmap bmpSave = mDispMan.getBitmapFromKeyFrame(g_h264Data == 1 ? true : false);
        String videoName = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd_HH_mm_ss");
        if (dbUtil == null) {
            dbUtil = new DatabaseUtil(this);
        }
        dbUtil.open();
        // The file suffix is one more than the pictures stored under this second-resolution name,
        // so snapshots within the same second get different files.
        Cursor cursor = dbUtil.queryVideoOrPictureByDate(mCamModel.did, videoName, "picture");

        int mediaCount = cursor.getCount();
        cursor.close();
        mediaCount = mediaCount + 1;

        FileOutputStream out = null;
        try {
            String sdDir = getExternalFilesDir("/ipcam").getAbsolutePath();
            File dir = new File(sdDir, "takepic");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File saveFile = new File(dir, videoName + "_" + mediaCount + mCamModel.did + ".jpg");
            out = new FileOutputStream(saveFile);
            // If compress returns false, no record, broadcast or toast follows. A null bitmap
            // throws here and ends in the failure toast. The stream is closed in finally on every
            // path.
            if (bmpSave.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                Log.d(TAG, "takepicture success");
                BridgeService.mSelf.createVideoOrPic(mCamModel.did, "picture", saveFile.getAbsolutePath(), videoName);
                Intent intent = new Intent("camera_media_change");
                intent.putExtra("cameraid", mCamModel.did);
                sendBroadcast(intent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(m_context, getResources().getString(R.string.ptz_takepic_ok), Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(m_context, getResources().getString(R.string.ptz_takepic_fail), Toast.LENGTH_SHORT).show();
                }
            });
            Log.d(TAG, "exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void willStartRecord(boolean begin) {
        if(begin){
            myvideoRecorder = new CamViewCustomVideoRecord(this, mCamModel.did);

            isRecording = true;
            Toast.makeText(m_context, R.string.ptz_takevideo_begin, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "start recording");
            remote_view.setSelectRecordState(true);
            // Audio already running for listening is not restarted. Likewise, it is not stopped
            // when recording ends, so listening continues.
            if(!audioPlayer.isAudioPlaying()){
                NativeCaller.IPCNetStartAudio(mCamModel.did, 0);
            }
            // Recorder mode 1 is used for H.264 data and mode 2 for anything else.
            if(g_h264Data==1)
                myvideoRecorder.startRecordVideo(1);
            else
                myvideoRecorder.startRecordVideo(2);
        }else{
            Log.d(TAG, "stop recording");
            if(!audioPlayer.isAudioPlaying()){
                NativeCaller.IPCNetStopAudio(mCamModel.did, 0);
            }

            isRecording = false;
            remote_view.setSelectRecordState(false);
            myvideoRecorder.stopRecordVideo();
            myvideoRecorder = null;
            Toast.makeText(m_context, R.string.ptz_takevideo_end, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setKeyboard(String key0, String key1, String key2, String key3, String key4, String key5) {
        Log.e(TAG, "setKeyboard:key0 = " + key0 + ", key1 = " + key1 + ", key2 = " + key2 + ", key3 = " + key3 + ", key4 = " + key4 + ", key5 = " + key5);
        // Every call sends two frames: the given keys, then one with every key null. The null
        // frame must come second.
        Cmds.IPCNetSetKeyboardData(mServiceStub, mCamModel.did, key0, key1, key2, key3, key4, key5);
        Cmds.IPCNetSetKeyboardData(mServiceStub, mCamModel.did, null, null, null, null, null, null);
    }

    @Override
    public void setMouseData(int x, int y, int wheel, boolean lButton, boolean rButton) {
        Log.e(TAG, "setMouseData:x = " + x + ",y = " + y + " ,wheel = " + wheel);
        // The wheel is scaled by integer division, which truncates toward zero: 120 sends 2, and
        // -49 sends 0.
        Cmds.IPCNetSetMouseData(mServiceStub, mCamModel.did, x, y, wheel/50, lButton? 1:0, rButton? 1:0, 0);
    }

    @Override
    public void exitRemoteControl() {
        backAction();
    }

    @Override
    public void showHelpInfo() {
        rl_help.setVisibility(View.VISIBLE);
    }


    @Override
    public void willPointerBtnAction(boolean isClick) {
        // Pointer mode is on while the button is not clicked.
        mDispMan.setIsPinter(!isClick);
    }

    void startVideo(boolean start){
        if(start){
            isStartVideo = true;

            mDispMan.startDecode();
            NativeCaller.IPCNetStartVideo(mCamModel.did, 0, 0);
        }else{
            isStartVideo = false;

            NativeCaller.IPCNetStopVideo(mCamModel.did, 0);
            mDispMan.stopDecoder();

            isPlaying = false;
        }
    }

    void startListen(boolean start){
        // Repeated calls with the same state do nothing, so stop is safe on the exit path even if
        // listening never started.
        if(isListening == start){
            return;
        }
        if(start){
            AudioBuffer.ClearAll();
            // Uses the first reported audio input's sample rate and mode when the device gave any.
            // Otherwise the player's defaults apply.
            if(mCamModel != null && mCamModel.mIPCNetSysInfo.audio_input != null){
                audioPlayer.AudioPlayStart(
                        mCamModel.mIPCNetSysInfo.audio_input[0].SampleRate,
                        mCamModel.mIPCNetSysInfo.audio_input[0].SndMode);

            }else{
                audioPlayer.AudioPlayStart();
            }
            NativeCaller.IPCNetStartAudio(mCamModel.getDid(), 0);
            isListening = true;
        }else{
            isListening = false;
            audioPlayer.AudioPlayStop();
            // The buffer is cleared on both start and stop, so old PCM is never played after a
            // restart.
            AudioBuffer.ClearAll();
            NativeCaller.IPCNetStopAudio(mCamModel.getDid(), 0);
        }

    }

    private int totalStreamLength=0;
    @Override
    public void setVideoData(final String uuid, final int index, final int camIndex,
                             final byte[] videoBuffer, final int h264Data, final int len, final int width,
                             final int height,int timestampSec, long timestampUsec) {
        synchronized (this){
            // Counted before the filters below, so the rate shown also includes frames from other
            // devices and frames arriving before start.
            totalStreamLength += len;
        }
        remote_view.setVideoSize(width,height);
        if(!isStartVideo
                || mCamModel == null
                || !mCamModel.getDid().contentEquals(uuid)){
            return;
        }

        mDispMan.setVideoData(uuid,
                videoBuffer, h264Data, len, width, height, timestampSec);

        // This runs off the UI thread, so the loader is hidden through mUIHandler.
        if(!isPlaying){
            isPlaying = true;
            Message msg = new Message();
            msg.what = g_playing_msg;
            mUIHandler.sendMessage(msg);
        }
    }

    @Override
    public void setAudioData(int index, final byte[] pcm, final int len, final int numchannel) {
        if(!isListening){
            return;
        }

        Log.d(TAG, "setAudioData AudioData: len :+ " + len);
        if(!audioPlayer.isAudioPlaying()){
            return;
        }
        CustomBufferHead head = new CustomBufferHead();
        CustomBufferData buf = new CustomBufferData();
        head.length = len;
        head.startcode = AUDIO_BUFFER_START_CODE;
        buf.head = head;
        buf.type = numchannel;
        buf.data = pcm;
        AudioBuffer.addData(buf);
    }


    @Override
    public void callBackH264Data(String uuid, int index, int camIndex, byte[] h264Data, int avChannel, int len, int width, int height,long timestamp) {

        // Channels 11 to 18 mark the data as not H.264; every other channel is treated as H.264.
        int h264 = 1;
        if(avChannel >= 11 && avChannel < 19){
            h264 = 0;
        }
        g_h264Data = h264;
        setVideoData(uuid, index, camIndex, h264Data, h264, len, width, height,avChannel, timestamp);
    }

    // Pointer gestures on the video view: one finger moves/left-clicks, a second finger right-clicks.
    @Override
    public void onPointerMoveListener(MotionEvent event) {
        // Offsets are the raw-coordinate distance from ACTION_DOWN. A second finger blocks
        // movement and the left click for the rest of the gesture.
        switch(event.getAction()&MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                isDispRightKey = false;
                dispDownX = event.getRawX();
                dispDownY = event.getRawY();
                Log.e(TAG,"视频窗口单指左键");
                break;
            case MotionEvent.ACTION_MOVE:
                if(!isDispRightKey)
                {
                    float difX = event.getRawX() - dispDownX;
                    float difY = event.getRawY() - dispDownY;
                    remote_view.offsetXY(Math.round(difX), Math.round(difY));
                    remote_view.getFinalX();
                    remote_view.getFinalY();

                    remote_view.isValidXY(mDispMan.getLeft(), mDispMan.getTop(), mDispMan.getRight(), mDispMan.getBottom());
                }
                isDispMove = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isDispRightKey = true;
                Log.e(TAG,"视频窗口单指右键");
                break;
            // Lifting after a move commits the offset. Lifting without a move is a left click at
            // the current pointer, sent only if it lies inside the video view.
            case MotionEvent.ACTION_UP:
                if(isDispMove && !isDispRightKey){
                    float difX = event.getRawX() - dispDownX;
                    float difY = event.getRawY() - dispDownY;
                    remote_view.setFinalXY(Math.round(difX), Math.round(difY));
                    isDispMove = false;
                }else if (!isDispRightKey){
                    int xx = remote_view.getFinalX();
                    int yy = remote_view.getFinalY();
                    isDispRightKey = false;
                    if(remote_view.isValidXY(mDispMan.getLeft(), mDispMan.getTop(), mDispMan.getRight(), mDispMan.getBottom())){
                        setMouseData(xx, yy, 0, true,false);
                        Log.e(TAG,"视屏窗口左键：最终相对于图片的横坐标:" + xx + "  ;最终相对于图片的纵坐标:" + yy);
                    }
                }
                break;
            // A right click is sent only without a prior move, and only if the point falls within
            // the video view's width and height.
            case MotionEvent.ACTION_POINTER_UP:
                if(!isDispMove)
                {
                    int xx = remote_view.getFinalX();
                    int yy = remote_view.getFinalY();
                    if(xx >= 0 && yy >= 0 && xx <= mDispMan.getWidth() && yy <= mDispMan.getHeight()){
                        setMouseData(xx, yy, 0, false,true);
                        Log.e(TAG,"视屏窗口右键:最终相对于图片的横坐标:" + xx + "  ;最终相对于图片的纵坐标:" + yy);
                    }
                }
                isDispMove = false;
                break;
        }
    }

    private float downX,downY;
    private Boolean isMove = false;
    private Boolean isRightKey=false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!remote_view.isPointer){
            return false;
        }
        switch(event.getAction()&MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                isRightKey = false;
                isMove = false;
                Log.e(TAG,"视频窗口区域外单指左键");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e(TAG,"视频窗口区域外指针移动:");
                if(!isRightKey)
                {
                    float upX = event.getRawX();
                    float upY = event.getRawY();
                    float difX = upX - downX;
                    float difY = upY - downY;
                    int x = (int) Math.round(difX);
                    int y = (int) Math.round(difY);
                    remote_view.offsetXY(x, y);
                    remote_view.getFinalX();
                    remote_view.getFinalY();

                    remote_view.isValidXY(mDispMan.getLeft(), mDispMan.getTop(), mDispMan.getRight(), mDispMan.getBottom());
                }
                isMove = true;
                break;
            // The down position is zeroed here, so a later move in this gesture is not measured
            // from it.
            case MotionEvent.ACTION_POINTER_DOWN:
                isRightKey = true;
                downX = 0;
                downY = 0;
                Log.e(TAG,"视频窗口区域外单指右键");
                break;
            case MotionEvent.ACTION_UP:
                if(isMove && !isRightKey){
                    float upX = event.getRawX();
                    float upY = event.getRawY();
                    float difX = upX - downX;
                    float difY = upY - downY;
                    int x = (int) Math.round(difX);
                    int y = (int) Math.round(difY);
                    remote_view.setFinalXY(x, y);
                    isMove = false;
                }else if (!isRightKey){
                    int xx = remote_view.getFinalX();
                    int yy = remote_view.getFinalY();
                    isRightKey = false;
                    if(remote_view.isValidXY(mDispMan.getLeft(), mDispMan.getTop(), mDispMan.getRight(), mDispMan.getBottom())){
                        setMouseData(xx, yy, 0, true,false);
                        Log.e(TAG,"视频窗口区域外左键：最终相对于图片的横坐标:" + xx + "  ;最终相对于图片的纵坐标:" + yy);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if(!isMove)
                {
                    int xx = remote_view.getFinalX();
                    int yy = remote_view.getFinalY();
                    if(remote_view.isValidXY(mDispMan.getLeft(), mDispMan.getTop(), mDispMan.getRight(), mDispMan.getBottom())){
                        setMouseData(xx, yy, 0, false,true);
                        Log.e(TAG,"视频窗口区域外右键：最终相对于图片的横坐标:" + xx + "  ;最终相对于图片的纵坐标:" + yy);
                    }
                }
                break;
        }
        return false;
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
    @Override
    public void changeScreen() {

    }

}
