/*
 * Plays a camera's cloud recordings one day at a time. It fetches the day's clip list through
 * BridgeService, caches it per date string and hands it to the ruler view, whose scroll callbacks
 * choose a second of that day. Starting playback maps that second to a clip in playModelArr and
 * gives the clip to LuDownloadManager. Downloaded bytes return through handleFileData into
 * cloudFileParser, whose frame callbacks feed the LiveStreamVideoView decoder. Progress broadcasts
 * move the ruler and queue the next clip near the end of the current one, while isPlaying gates
 * capture, recording and progress handling.
 */
package com.vallavo.p2pclient.cloud;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云录像播放界面
 */
public class LuCloudPlaybackActivity extends BaseActivity implements
        LuRecordControlRulerView.LuRecordControlRulerViewCallback,
        LuPlayBackStatusView.LuPlayBackStatusViewCallback,
        LuCloudTimeInfoModel.LuDownloadInterface, LuCloudFileParser.LuCloudFileParserInterface {

    private final static String TAG = "LuCloudPlaybackActivity";

    //================================================
    //---------------    页面变量    ---------------
    //================================================
    //------- 全局基础 -------
    private CameraParamsBean mCamModel = null;
    /**
     * Shows the day's clips and reports scroll start, scroll direction and the chosen second
     * through the ruler callbacks below; didDisplayTimestamp moves it forward during playback.
     */
    private LuRecordControlRulerView mRulerView = null;
    /**
     * Takes numeric states: 0 on start, 1 or 2 for scroll direction, 4 for a day without clips, 5
     * once timestamps arrive, and 6 after stopping or after a scroll ends. It calls back into
     * reconnectPlayback.
     */
    private LuPlayBackStatusView mStatusView = null;
    /**
     * Receives frames from setVideoData and setAudioData, and serves the record, stop-record and
     * snapshot calls.
     */
    private LiveStreamVideoView mDispMan = null;
    //UI相关
    private RelativeLayout mBottomLayout = null;
    private RelativeLayout mDateLayout = null;
    private TextView mtimeTextView;
    /**
     * There are two copies of the record and listen buttons, and every state change sets both so
     * the two button bars stay in step.
     */
    private ImageButton mRecordBtn, mListenBtn, mRecordBtn1, mListenBtn1;

    /**
     * 记录字典[日期字符串:记录数组]
     * 当天的记录每次重新加载
     */
    private Map <String,List<LuCloudTimeInfoModel>> videoInfoDictM = new HashMap<String,List<LuCloudTimeInfoModel>>();
    //关于播放列表
    private List<LuCloudTimeInfoModel> playModelArr = new ArrayList<LuCloudTimeInfoModel>();
    /**
     * Index into playModelArr of the clip being downloaded; reconnectPlayback sets it and the
     * auto-load check in didDisplayTimestamp advances it.
     */
    private int playModelIndex = 0;
    /**
     * One parser handles all downloaded clip bytes; its isPlaying and basicTime fields are kept
     * equal to this activity's fields of the same name.
     */
    private LuCloudFileParser cloudFileParser = new LuCloudFileParser();
    /**
     * States for autoLoadState: none allows the next-clip check, loading blocks it while a check
     * runs, and nomore means the index has run past the day's last clip.
     */
    private static final int LuAutoLoadState_none = 0;
    private static final int LuAutoLoadState_loading = 1;
    private static final int LuAutoLoadState_nomore = 2;
    int autoLoadState;

    //功能相关
    boolean isDestroyed = false;
    /**
     * True between doStartRecord(true) and doStartRecord(false); stopPlayback ends a running
     * recording before it stops the decoder.
     */
    boolean isRecording = false;                    //录像标记
    /**
     * Absolute path of the running recording; it is read again on stop so the file can be
     * registered in the database.
     */
    String mRecordPath = null;

    /**
     * Mirrored into the global HardwareDecorder.isOpenedListen, which onCreate resets to false to
     * match this initial value.
     */
    boolean isListen = false; //监听状态
    /**
     * Kept equal to cloudFileParser.isPlaying; it gates capture, starting a recording and
     * timestamp handling.
     */
    boolean isPlaying = false; //当前状态
    private boolean bWaitKeyframe = true;//播放标记
    private long mLastFrameNum = 0;

    //================================================
    //-------------- 页面事件处理 -------------
    //================================================
    private String curDateStr;
    /**
     * Today's yyyy-MM-dd string, set once in onCreate; the cached list for this date is always
     * fetched again because new clips may still appear.
     */
    private String todayStr;
    /**
     * Local midnight of curDateStr in whole seconds since the epoch; clip models and the parser
     * are based on it.
     */
    private long basicTime;

    /**
     * Needs the devid extra to name a camera known to BridgeService.mSelf, because setupSubviews
     * reads mCamModel.getDid(). The parser interface and the views are set up before
     * loadRecordInfoByDay(todayStr) uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_cloud_playback);

        LuUtil.translucentStatusBar(this,true);
        //获取参数
        Intent intent = getIntent();
        String did = intent.getStringExtra("devid");
        mCamModel = BridgeService.mSelf.getCamera(did);

        // Registers this activity for parsed frames, which setVideoData and setAudioData forward
        // to the decoder.
        cloudFileParser.setInterface(this);

        //今天
        todayStr = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd");

        //修改全局变量
        HardwareDecorder.isCloudPlayback = true;
        HardwareDecorder.isOpenedListen = false;

        //---------------------
        // 界面基础配置
        //---------------------
        setupSubviews();

        //--------------------- 请求视频片段记录 ---------------------
        loadRecordInfoByDay(todayStr);

        //通知回调
        mGlobalBroadcast = new LuGlobalBroadCast();
        // The receiver sends stream progress to didDisplayTimestamp; both backAction and onDestroy
        // unregister it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("g_updateStreamInfoIntent");
        registerReceiver(mGlobalBroadcast, filter);

    }

    /**
     * 设置子控件
     */
    private void setupSubviews(){
        TextView tv = (TextView)findViewById(R.id.tv_camera_setting);
        tv.setText(R.string.cloud_cell_playback);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction(v);
            }
        });
        
        mDispMan = (LiveStreamVideoView)findViewById(R.id.display_manager);
        // The decoder is tied to this camera's id, the same id that setVideoData and setAudioData
        // pass with every frame.
        mDispMan.setUUID(mCamModel.getDid());
        mDispMan.mViIndex = 0;
        mDispMan.setDecodeMode(true);
        mDispMan.setActivity(this);
        mDispMan.setViewTreeObserver();
        mDispMan.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                //全屏点击 切换时间轴和顶栏的显示
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && isLandscape) {
                    if(mRulerView.getVisibility() == View.VISIBLE){
                        mRulerView.setVisibility(View.GONE);
                        findViewById(R.id.land_top_layout).setVisibility(View.GONE);
                    }else{
                        mRulerView.setVisibility(View.VISIBLE);
                        findViewById(R.id.land_top_layout).setVisibility(View.VISIBLE);
                    }
                }
                // Returning false leaves the touch unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
        mtimeTextView = (TextView)findViewById(R.id.datetime_tv);
        mRulerView = (LuRecordControlRulerView)findViewById(R.id.record_rulerview);
        mRulerView.setInterface(this);
        
        mStatusView = (LuPlayBackStatusView)findViewById(R.id.status_view);
        mStatusView.setInterface(this);
        mRecordBtn = (ImageButton)findViewById(R.id.record_btn);
        mListenBtn = (ImageButton)findViewById(R.id.listen_btn);
        mRecordBtn1 = (ImageButton)findViewById(R.id.record_btn1);
        mListenBtn1 = (ImageButton)findViewById(R.id.listen_btn1);
        mBottomLayout = (RelativeLayout)findViewById(R.id.bottom_layout);
        mDateLayout = (RelativeLayout)findViewById(R.id.date_layout);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Leaving the screen stops playback, which also ends a recording, cancels downloads and stops
     * the decoder; onResume does not restart playback.
     */
    @Override protected void onPause(){
        super.onPause();
        // 暂停播放
        stopPlayback();
    }

    /**
     * backAction may already have unregistered the receiver, and unregistering twice throws
     * IllegalArgumentException, so the exception is swallowed here.
     */
    @Override
    protected void onDestroy(){
        try {
            unregisterReceiver(mGlobalBroadcast);
        }catch(Exception ex){

        }
        HardwareDecorder.isCloudPlayback = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The back key runs the same teardown as the on-screen back button.
        backAction(null);
    }

    //====================================
    //------------ 控件事件响应 ------------
    //====================================
    //---------------------------------------------------------
    //------------------------ 左上返回 ------------------------
    //---------------------------------------------------------
    public void backAction(View v){
        // Unregisters, stops playback and clears the global flag before finish; onDestroy repeats
        // the unregister and the flag reset, and the try block makes the second unregister
        // harmless.
        try {
            unregisterReceiver(mGlobalBroadcast);
        }catch(Exception ex){

        }
        stopPlayback();
        HardwareDecorder.isCloudPlayback = false;
        finish();
    }

    //------------------ 屏幕监听回调 ------------------
    private boolean isLandscape;

    /**
     * Runs only when the activity handles orientation changes itself. isLandscape is set only
     * here, and the touch listener reads it to decide whether a tap toggles the ruler.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isLandscape) {
            //取消栏目
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //隐藏底部视图
            mDateLayout.setVisibility(View.GONE);
            findViewById(R.id.land_top_layout).setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.GONE);
            findViewById(R.id.title_layout).setVisibility(View.GONE);
            findViewById(R.id.fullscreen_btn).setVisibility(View.GONE);
            findViewById(R.id.tip_layout).setVisibility(View.GONE);

            // In landscape the ruler is pinned to the parent's bottom at the general_margin_120
            // height, on top of the full-screen video.
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.general_margin_120));
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            mRulerView.setLayoutParams(params3);

            //全屏，没有固定比例
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            findViewById(R.id.display_layout).setLayoutParams(params2);

        } else {
            //添加栏目
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mDateLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.land_top_layout).setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.fullscreen_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.tip_layout).setVisibility(View.VISIBLE);
            mRulerView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.general_margin_120));
            // In portrait the ruler sits below the date bar instead.
            params3.addRule(RelativeLayout.BELOW, R.id.date_layout);
            mRulerView.setLayoutParams(params3);

            //普通，固定比例
            int width = ScreenUtils.getScreenWidth(m_context);
            // Portrait video keeps a 16:10 box: a screen 1080 pixels wide gives 1080*10/16 = 675
            // pixels high.
            int height = width*10/16;
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
            findViewById(R.id.display_layout).setLayoutParams(params2);
        }
    }

    /**
     * Download callback: each chunk of clip bytes goes straight to cloudFileParser, and the
     * parser's boolean goes back to the downloader unchanged.
     */
    @Override
    public boolean handleFileData(byte[] fileData, int dataLength, boolean isComplete) {
        return cloudFileParser.handleFileData(fileData, dataLength, isComplete);
    }

    //-----------------------------------------------------------------
    //-------------------------- 切换播放日期 --------------------------
    //-----------------------------------------------------------------
    private void loadRecordInfoByDay(final String date){

        // Switches the shown day: it stops playback, rebases time on that day's midnight and fills
        // the ruler from the cache or from a background request. Choosing the day already shown
        // returns at once and leaves playback and the ruler untouched.
        if(curDateStr!=null && curDateStr.equals(date)){
            return;
        }

        mtimeTextView.setText(date);

        //每次切换，都应将录像、监听等暂停
        stopPlayback();

        // The request reads the date argument, so a late reply is cached under its own day and
        // only updates the ruler while that day is still shown.
        curDateStr = date;

        //当天零点的秒数
        Date aDate = DateUtil.parseStrToDate(date+" 00:00:00", "yyyy-MM-dd HH:mm:ss");
        // getTime is in milliseconds, so dividing by 1000 gives whole seconds; the parser receives
        // the same value.
        basicTime = aDate.getTime()/1000;
        cloudFileParser.basicTime = basicTime;

        //判断是否今日  因为今天会有新增
        if(curDateStr.equals(todayStr)){
            //移除这个日期的数据
            videoInfoDictM.remove(curDateStr);
        }

        //有记录，则直接使用
        if(videoInfoDictM.containsKey(curDateStr)){
            // A cached day is shown without a request; today never reaches this branch because its
            // entry was just removed.
            didLoadRecordInfo(videoInfoDictM.get(curDateStr));
        }else{
            new AsyncTask<Void, Void, JSONObject>() {
                // Captures this day's midnight at creation, so clips are built against the
                // requested day even if basicTime changes before the reply arrives.
                private final long dayBasicTime = basicTime;

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    LuDialog.getInstance().showLoading(m_context, null);
                }

                @Override
                protected JSONObject doInBackground(Void... params) {
                    // Runs off the UI thread; the outcome code is read afterwards from
                    // BridgeService.mSelf.errorCode, not from the result.
                    return BridgeService.mSelf.loadCloudRecordInfoForDate(mCamModel.getDid(), date);
                }

                @Override
                protected void onPostExecute(JSONObject result)
                {
                    super.onPostExecute(result);
                    // A null result is shown as a network failure and leaves the ruler and the
                    // cache as they were.
                    if (result == null)
                    {
                        LuDialog.getInstance().close();
                        LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.no_network_hint), null);
                        return;
                    }
                    int errorCode = BridgeService.mSelf.errorCode;
                    if (errorCode != 200)
                    {
                        LuDialog.getInstance().close();
                        // Code 3 shows the login prompt; any other code except 200 shows the
                        // server's errorStr.
                        if (errorCode == 3)
                        {
                            showNeedLoginAlert();
                        } else
                        {
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), BridgeService.mSelf.errorStr, null);
                        }
                        return;
                    }
                    try
                    {
                        // Expects data.list inside the result, and a missing key throws
                        // JSONException into the catch below. An empty list is still cached, and
                        // didLoadRecordInfo then shows status 4.
                        JSONArray tempArray = result.getJSONObject("data").getJSONArray("list");
                        List<LuCloudTimeInfoModel> timeArr = new ArrayList<LuCloudTimeInfoModel>();
                        for(int i = 0;i<tempArray.length();i++){
                            JSONObject obj = tempArray.getJSONObject(i);
                            LuCloudTimeInfoModel infoModel = new LuCloudTimeInfoModel();
                            infoModel.init(obj, mCamModel.getDid(), dayBasicTime);

                            timeArr.add(infoModel);
                        }

                        //保存记录
                        videoInfoDictM.put(date, timeArr);
                        if(date.equals(curDateStr)) didLoadRecordInfo(timeArr);
                        LuDialog.getInstance().close();
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        LuDialog.getInstance().close();
                        // After a parse failure nothing is cached, so the day is fetched again
                        // next time; the ruler is cleared only if that day is still shown.
                        if(date.equals(curDateStr)) didLoadRecordInfo(new ArrayList<LuCloudTimeInfoModel>());
                        showToast(R.string.cloud_no_record_data);
                    }
                }
            }.execute();
        }

    }

    /**
     * Shows or hides the bottom bar and the landscape top bar together; true hides both.
     */
    private void doHideToolView(boolean doHide){
        if(!doHide){
            mBottomLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.land_top_layout).setVisibility(View.VISIBLE);
        }else{
            mBottomLayout.setVisibility(View.GONE);
            findViewById(R.id.land_top_layout).setVisibility(View.GONE);
        }
    }

    //时间轴定位到的时间
    private String curDateTime;

    //==========================================
    //--------------- 界面功能 ---------------
    //==========================================

    public void captureBtnAction(View v){
        // Snapshots only while playing, using the decoder's getBitmapFromKeyFrame; a null bitmap
        // shows the failure toast.
        if(!isPlaying)return;

        Bitmap image = mDispMan.getBitmapFromKeyFrame(true);
        if(image != null){
            savePicToSDcard(image);
        }else {
            showToast(R.string.ptz_takepic_fail);
        }

    }
    /**
     * Saves a JPEG named timestamp, underscore, serial and device id in the app's external
     * ipcam/takepic folder. The serial is one more than the database's picture count for this
     * camera and second, so two shots in one second get 1 and 2 instead of clashing. The method is
     * synchronized so that saves run one at a time.
     */
    private synchronized void savePicToSDcard(final Bitmap bitmap) {
        FileOutputStream outputStream = null;
        String dateStr = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd_HH_mm_ss");
        // 查询数据库
        DatabaseUtil db = new DatabaseUtil(this);
        db.open();
        Cursor cursor = db.queryVideoOrPictureByDate(mCamModel.getDid(), dateStr, "picture");
        int count = cursor.getCount()+1;
        String strDate = dateStr;
        Log.d(TAG, "takepicture cursor.size:" + cursor.getCount());
        Log.d(TAG, "takepicture seri:" + count);
        Log.d(TAG, "takepicture strDate:" + strDate);
        cursor.close();
        // The cursor and the database are closed before the file work starts, so a write failure
        // below cannot leave them open.
        db.close();
        try {
            File incomingFileDirectory = this.getExternalFilesDir("ipcam" + File.separator + "takepic");
            if (!incomingFileDirectory.exists()) {
                incomingFileDirectory.mkdirs();
            }
            File saveFile = new File(incomingFileDirectory, strDate+"_"+count+mCamModel.getDid() + ".jpg");
            outputStream = new FileOutputStream(saveFile);
            // Quality 100 is the highest JPEG setting. Only a successful compress registers the
            // file and broadcasts camera_media_change with the camera id.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, // 质量
                    outputStream)) {
                outputStream.flush();
                Log.d(TAG,"takepicture success");
                // 写入数据库
                BridgeService.mSelf.createVideoOrPic(mCamModel.getDid(), "picture", saveFile.getAbsolutePath(), strDate);
                // 通知更新
                Intent updatePictureIntent = new Intent("camera_media_change");
                updatePictureIntent.putExtra("cameraid", mCamModel.getDid());
                this.sendBroadcast(updatePictureIntent);

                showToast(R.string.ptz_takepic_ok);
            }
        } catch (Exception e) {
            showToast(R.string.ptz_takepic_fail);
            Log.d(TAG,"exception:"+e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    // Closed in finally on both success and failure; an error while closing is
                    // only logged.
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stopping works even after playback has stopped, but a new recording starts only during
     * playback.
     */
    public void recordBtnAction(View v){
        if(!isRecording && !isPlaying)return;

        doStartRecord(!isRecording);
    }

    /**
     * Starting builds ipcam/video/yyyy-MM-dd_HH_mm_ss_deviceid.mp4 under the app's external files
     * and hands that path to the decoder. Stopping registers the path and broadcasts
     * camera_media_change. The first 19 characters of the file name (10 for the date, 1
     * underscore, 8 for the time) are stored as the record's date.
     */
    void doStartRecord(boolean start){
        if (start) {
            // 启动录像
            File incomingFileDirectory = this.getExternalFilesDir("ipcam" + File.separator + "video");
            if (!incomingFileDirectory.exists()) {
                incomingFileDirectory.mkdirs();
            }
            String strDate = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd_HH_mm_ss");
            String fn = strDate + "_" + mCamModel.getDid() + ".mp4";

            mRecordPath = new File(incomingFileDirectory, fn).getAbsolutePath();
            Log.d(TAG, "start record video  fileName:" + mRecordPath);
            mDispMan.startRecord(mRecordPath);
            isRecording = true;
            mRecordBtn.setSelected(true);
            mRecordBtn1.setSelected(isRecording);
            showToast(R.string.ptz_takevideo_begin);
        } else {
            // 停止录像
            mDispMan.stopRecord();
            // 文件名以录像开始时间开头
            BridgeService.mSelf.createVideoOrPic(mCamModel.getDid(), "video", mRecordPath, new File(mRecordPath).getName().substring(0, 19));
            // 通知更新
            Intent updatePictureIntent = new Intent("camera_media_change");
            updatePictureIntent.putExtra("cameraid", mCamModel.getDid());
            sendBroadcast(updatePictureIntent);

            isRecording = false;
            mRecordBtn.setSelected(false);
            mRecordBtn1.setSelected(isRecording);
            showToast(R.string.ptz_takevideo_end);
        }
    }

    /**
     * Toggles listening without checking playback; the state goes into the global
     * HardwareDecorder.isOpenedListen, and both button copies follow it.
     */
    public void listenBtnAction(View v){
        isListen = !isListen;
        HardwareDecorder.isOpenedListen = isListen;
        mListenBtn.setSelected(isListen);
        mListenBtn1.setSelected(isListen);
    }

    //========================================
    //------------ 播放文件控制 -------------
    //========================================
    private void stopPlayback(){
        // Does nothing unless playing. Otherwise it ends any recording first, then clears both
        // playing flags, cancels every download in LuDownloadManager and stops decoding.
        if (!isPlaying) {
            return;
        }
        if(isRecording)doStartRecord(false);
        isPlaying = false;
        cloudFileParser.isPlaying = false;
        //停止所有文件下载
        LuDownloadManager.getInstance(m_context).cancelAllDownload();
        //关闭解码
        mDispMan.stopDecoder();
        mStatusView.setStatus(6);
    }
    /**
     * Plays from playModelIndex, which must point into playModelArr; reconnectPlayback returns
     * early on an empty list, so get() finds an element. It resets the auto-load gate, starts the
     * decoder before the download so frames have a running receiver, and downloads one clip;
     * didDisplayTimestamp queues the later clips.
     */
    private void startPlayback(){

        if(isPlaying){
            return;
        }
        mLastFrameNum = 1;
        autoLoadState = LuAutoLoadState_none;
        isPlaying = true;
        cloudFileParser.isPlaying = true;

        //------------------ 播放数据 ------------------
        //轮流下载播放列表中的文件
        mStatusView.setStatus(0);
        mDispMan.startDecode();
        LuCloudTimeInfoModel model = playModelArr.get(playModelIndex); //遵循播放原则，一个个播放
        // The model reports its downloaded bytes to this activity through handleFileData.
        model.mInterface = this;
        LuDownloadManager.getInstance(m_context).download(model);
    }

    /**
     * Status 4 marks a day with no clips; the ruler is refilled in either case, with -1 as its
     * second argument.
     */
    private void didLoadRecordInfo(List <LuCloudTimeInfoModel> recordArr){

        //没有记录
        if(recordArr.size()==0){
            mStatusView.setStatus(4);
        }
        mRulerView.setRecordInfoArr(recordArr, -1);

    }

    /**
     * Only portrait is requested here; onConfigurationChanged applies the layout changes.
     */
    public void exitFullscreenAction(View v){
        // 退出全屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }
    /**
     * Sensor landscape allows either landscape side.
     */
    public void enterFullscreenAction(View v){
        // 进入全屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    //-----------------------------------------------
    //--------------- 日历选择事件处理 ---------------
    //-----------------------------------------------
    public void nextDayBtnAction(View v){
        // Steps forward one day by adding 24*3600*1000 milliseconds to midnight of the shown day,
        // reformats the result, and lets loadRecordInfoByDay do the rest.
        Date aDate = DateUtil.parseStrToDate(curDateStr, "yyyy-MM-dd");
        loadRecordInfoByDay(DateUtil.parseDateToStr(new Date(aDate.getTime()+24*3600*1000), "yyyy-MM-dd"));
    }
    public void prevDayBtnAction(View v){
        Date aDate = DateUtil.parseStrToDate(curDateStr, "yyyy-MM-dd");
        loadRecordInfoByDay(DateUtil.parseDateToStr(new Date(aDate.getTime()-24*3600*1000), "yyyy-MM-dd"));
    }
    public void dateSelectBtnAction(View v){
        // Reads the year, month and day from fixed positions in the yyyy-MM-dd string;
        // DatePickerDialog counts months from 0, so month 03 becomes 2.
        int year = Integer.valueOf(curDateStr.substring(0, 4));
        int month = Integer.valueOf(curDateStr.substring(5, 7)) - 1;
        int day = Integer.valueOf(curDateStr.substring(8, 10));

        DatePickerDialog dialog = new DatePickerDialog(m_context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Makes the month 1-based again and zero-pads it, so monthOfYear 0 becomes 01,
                // matching curDateStr's format; a day equal to the current one is ignored.
                String str = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                if(!str.equals(curDateStr)) {
                    loadRecordInfoByDay(str);
                }
            }
        }, year, month, day);
        dialog.show();
    }

    //-----------------------------------------------------------------
    //------------------------ 时间轴回调（刷新状态） ------------------------
    //-----------------------------------------------------------------
    @Override
    public void beginScroll() {
        // Touching the ruler stops playback; nothing plays again until reconnectPlayback runs.
        stopPlayback();
    }

    @Override
    public void updateScrollDirection(boolean direction) {
        //更新方向
        mStatusView.setStatus(direction ? 1:2);
    }

    @Override
    public void didEndScrollWithSecond(int second) {

        Log.d(TAG, "定位到位置 "+second);
        // Turns the ruler's second of the day into curDateTime. For 3725, hour is 1, minute is 2
        // and the seconds are 3725 - 3600 - 120 = 5, giving curDateStr followed by 01:02:05.
        int hour = second / 3600;
        int min = second % 3600 / 60;
        curDateTime = String.format("%s %02d:%02d:%02d", curDateStr, hour, min, second - hour * 3600 - min * 60);
        Log.i(TAG, "self.curDateTime " + curDateTime);

        // stopPlayback sets the same status 6, so the view shows the stopped state until
        // reconnectPlayback.
        mStatusView.setStatus(6);
    }

    /**
     * Reloads the shown day's list from the cache and picks the first clip whose start and end
     * strings enclose curDateTime. The comparison is on strings, which orders correctly only when
     * the clip strings use the same zero-padded layout. If no clip encloses the time, the index
     * stays 0 and playback starts at the day's first clip.
     */
    @Override
    public void reconnectPlayback() {
        //找到包含定位时间的记录
        playModelArr = videoInfoDictM.get(curDateStr);
        if(playModelArr == null) playModelArr = new ArrayList<LuCloudTimeInfoModel>();
        playModelIndex = 0;
        for(int i=0;i<playModelArr.size();i++){
            if(curDateTime.compareTo(playModelArr.get(i).startTimeStr) >= 0 
                    && curDateTime.compareTo(playModelArr.get(i).endTimeStr) <= 0){
                playModelIndex = i;
                break;
            }
        }
        Log.d(TAG, "self.playModelIndex = " + playModelIndex);
        // A day that is empty or not cached shows a toast, and playback does not start.
        if(playModelArr.size()==0){
            Log.d(TAG, "播放失败，没有文件信息");
            showToast(R.string.cloud_no_record_data);
            return;
        }
        
        startPlayback();
    }

    //========================================
    //--------------- 自动加载 ---------------
    //========================================
    // 以当前播放文件的结束时间为基准，如果与当前播放时间相差小于10秒，就下载下一个文件。
    private LuGlobalBroadCast mGlobalBroadcast = null;
    /**
     * Reads count and timestamp extras, both 0 when missing; the timestamp is treated as
     * milliseconds downstream.
     */
    private class LuGlobalBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("g_updateStreamInfoIntent"))
            {
                int videoLength = intent.getIntExtra("count", 0);
                long timeSeconds = intent.getLongExtra("timestamp", 0);
                didDisplayTimestamp(timeSeconds, videoLength);
            }
        }
    }

    /**
     * Ignored when not playing. Otherwise it switches the status view to 5 on the UI thread, may
     * queue the next clip, and then moves the ruler.
     */
    public void didDisplayTimestamp(final long timestamp, int videoLength) {

        if(!isPlaying){
            return;
        }
        if(mStatusView.getStatus() != 5){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatusView.setStatus(5);
                }
            });
        }

        // Dividing by 1000 gives seconds, the unit compared with endSecond and passed to the
        // ruler.
        int currentTimestamp = (int)(timestamp/1000);

        // The next-clip check runs only while the count extra is below 500.
        if (videoLength < 500) {
            //防护
            if (playModelIndex >= 0 && playModelIndex < playModelArr.size()) {
                // The state gate keeps repeated timestamp broadcasts from advancing playModelIndex
                // more than once per check. It moves to loading here and goes back to none either
                // in the else branch below or once the download thread starts. Once it is nomore,
                // this block is skipped until startPlayback resets it.
                if(autoLoadState == LuAutoLoadState_none){
                    autoLoadState = LuAutoLoadState_loading;
                    //距当前文件结束的秒数
                    int localSurplus = playModelArr.get(playModelIndex).endSecond - currentTimestamp;
                    Log.e(TAG, String.format("------------当前相差 %d 秒",localSurplus));

                    if(localSurplus > 0 && localSurplus < 10){
                        Log.i(TAG, playModelIndex + " 数据不够了，赶紧加载下一个文件");
                        playModelIndex++ ;
                        if(playModelIndex < 0 || playModelIndex >= playModelArr.size()){
                            Log.i(TAG, "本地没有可用的文件，需要加载更多，但我本来就是一天的数据直接全加载完的，不可能还有其他数据。。。");
                            autoLoadState = LuAutoLoadState_nomore;
                        }else {
                            Log.i(TAG, "本地还有可用的文件，直接下载");
                            // The download starts on a new thread, which reads playModelIndex when
                            // it runs, not when it is created.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    autoLoadState = LuAutoLoadState_none;
                                    LuCloudTimeInfoModel model = playModelArr.get(playModelIndex); //遵循播放原则，一个个播放
                                    model.mInterface = LuCloudPlaybackActivity.this;
                                    LuDownloadManager.getInstance(m_context).download(model);
                                }
                            }).start();
                        }
                    }else {
                        // Outside the window the gate reopens at once, so the next update checks
                        // again.
                        autoLoadState = LuAutoLoadState_none;
                    }
                }
            }
        }

        //拖动时间轴时不刷新
        if (mRulerView.isScrolling)return;
        // Skipped while the user drags the ruler, so progress does not fight the scroll.
        mRulerView.updateCurrentSecond(currentTimestamp);
    }

    /**
     * Parser callback: each parsed video frame goes to the display with this camera's id and fixed
     * arguments 0, 0.
     */
    @Override
    public void setVideoData(byte[] pVideoFrameData, int videoOffset,
            int frameDataSize, int frameSize1, int frameSize2,
            int frameInfoSize, long frameNumber) {
        mDispMan.setVideoData(mCamModel.getDid(), 0, 0, pVideoFrameData, videoOffset, frameDataSize, frameSize1, frameSize2, frameInfoSize, frameNumber);
    }

    /**
     * Parser callback for audio frames, forwarded to the display with the camera id.
     */
    @Override
    public void setAudioData(byte[] pAudioFrameData, int FrameSize,
            int frameDataSize) {
        mDispMan.setAudioData(mCamModel.getDid(), pAudioFrameData, FrameSize, frameDataSize);
    }
}
