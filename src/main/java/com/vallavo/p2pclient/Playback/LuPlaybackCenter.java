/*
 * Runs recorded-video queries and playback control for one camera. Device replies reach a
 * ServiceStub registered with BridgeService in the constructor and removed in onDestroy. The stub
 * reposts them to a Handler on LuCameraHandler's looper, where message 1075 carries a day's
 * records and 1073 the record configuration. searchRecordInfoForDay sends the query and starts a
 * 500 ms timeout tick. handleDayRecord merges pages of periods into videoInfoDictM, sorts them
 * once the last page arrives and reports the date through hivideo_RemoteFileCenterInterface. Set
 * the current date first, since every period is placed relative to curDateBaseTimeInterval.
 */
package com.vallavo.p2pclient.Playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.cloud.LuCloudTimeInfoModel;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.camera.LuCameraHandler;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuPlaybackCenter {

    public static final String TAG = "LuPlaybackCenter";
    
    /**
     * "day" means a day query is awaiting replies; "none" makes handleDayRecord ignore incoming
     * record pages.
     */
    public static final int lianya_WaitRecord_day  = 0;
    public static final int lianya_WaitRecord_none = 1;


    Context   m_context;
    CameraParamsBean mCamModel;

    hivideo_RemoteFileCenterInterface mInterface;
    int       _waitRecord = lianya_WaitRecord_none;

    /**
     * Counts 500 ms ticks against _searchTimeoutMaxCount: 10 ticks (about 5 s) for the first page,
     * 4 once a full page shows more are coming.
     */
    int _searchRecordTimeCount = 0;
    int _searchTimeoutMaxCount;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
    private JSONStructProtocal.IPCNetRecordCfg2_st   mIPCNetRecordCfg_st    = mJSONStructProtocal.new IPCNetRecordCfg2_st();

    public String curDateStr;
    private String curDatetimeStr;
    /**
     * Keyed by the yyyy-MM-dd date taken from the first period of a page; later pages for that
     * date are appended to the same list.
     */
    public Map<String,List<LuCloudTimeInfoModel>> videoInfoDictM = new HashMap<>();
    /**
     * Guards building and merging the lists in handleDayRecord.
     */
    Object            globalLock = new Object();

    /**
     * Seconds, from getTime() divided by 1000, of the current date's base time; period offsets are
     * computed from it.
     */
    public long curDateBaseTimeInterval = 0;
    public int videoIndex;
    public boolean hasSDCard = true;

    public static interface hivideo_RemoteFileCenterInterface {
        public void didLoadRecordInfoForDay( String curDateStr);
        public void updateSDCardState();
    }
    public LuPlaybackCenter(Context context, CameraParamsBean camModel) {
        videoIndex = 0;
        this.m_context = context;
        this.mCamModel = camModel;
        // Needs BridgeService.mSelf to exist; onDestroy must be called to unregister, or the stub
        // keeps receiving messages.
        BridgeService.mSelf.setServiceStub(mServiceStub);
    }

    public void setInterface(hivideo_RemoteFileCenterInterface _interface){
        mInterface = _interface;
    }

    public void onDestroy(){
        BridgeService.mSelf.removeServiceStub(mServiceStub);
    }

    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String uuid, int msg, String content) {
            LuLog.d(TAG, "msg:"+msg);
            Bundle bundle = new Bundle();
            Message message = mHandler.obtainMessage();
            message.what = msg;

            bundle.putString("json", content);
            bundle.putString("uuid", uuid);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    };

    public void setCurDatetimeStr(String datetime){
        // Expects a string starting with the 10-character yyyy-MM-dd part.
        String curDateStr = datetime.substring(0,10);
        setCurDateStr(curDateStr);;
        // setCurDateStr has already fixed the base time at midnight; only the stored string takes
        // the full datetime.
        curDatetimeStr = datetime;
    }

    public void setCurDateStr(String dateStr){
        setCurDateStr(dateStr, "00:00:00");
    }

    public void setCurDateStr(String dateStr, String timeStr){
        curDateStr = dateStr;
        curDatetimeStr = String.format("%s %s", dateStr, timeStr);
        // The string must match this pattern for the parse to succeed.
        curDateBaseTimeInterval = DateUtil.parseStrToDate(curDatetimeStr, "yyyy-MM-dd HH:mm:ss").getTime() / 1000;
    }

    /**
     * 0 cannot clash with the device codes 1073 and 1075 that share this handler.
     */
    static final int g_search_timer_msg = 0;
    Handler mHandler = new Handler(LuCameraHandler.getInstance().getLooper()){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String content;
            JSONObject jsonObject = null;
            switch (msg.what){
                case g_search_timer_msg:
                    // When the tick count reaches the limit, the wait ends and the listener gets
                    // the day with whatever pages arrived; with a limit of 10 that is about 5 s
                    // after the query.
                    if (++_searchRecordTimeCount >= _searchTimeoutMaxCount) {
                        _waitRecord = lianya_WaitRecord_none;
                        if (mInterface != null) {
                            mInterface.didLoadRecordInfoForDay(curDateStr);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(g_search_timer_msg, 500);
                    }
                break;

                // 远程录像信息
                case 1075:
                    content = bundle.getString("json");
                    try {
                        jsonObject = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();;
                    }
                    // A parse failure leaves jsonObject null, so a malformed reply is skipped.
                    if (null != jsonObject) {
                        try {
                            JSONObject RecInfo = jsonObject.getJSONObject("RecInfo");
                            handleDayRecord(RecInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // 录像配置
                case 1073: {
                    content = bundle.getString("json");
                    try {
                        jsonObject = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();;
                    }
                    if (null != jsonObject) {
                        mIPCNetRecordCfg_st.parseJSON(jsonObject);
                        // The SD card counts as present when the reported disk total is above
                        // zero.
                        hasSDCard = mIPCNetRecordCfg_st.DiskInfo.Total > 0;
                        if (mInterface != null) {
                            mInterface.updateSDCardState();
                        }
                    }
                }
                break;
            }
        }
    };

    public void getRecordConfig() {
        // The channel must be set before the struct is serialized into the request.
        mIPCNetRecordGetCfg_st.Vi = videoIndex;
	    Cmds.getAvRecorderConf(mServiceStub, mCamModel.oldProtocal, mCamModel.did, mIPCNetRecordGetCfg_st.toJSONString());
    }

    void searchRecordInfoForDay(String dateStr){
        LuLog.d(TAG, "searchRecordInfoForDay " + dateStr);
        if (null == curDateStr || !curDateStr.equals(dateStr)) {
            curDateStr = dateStr;
        }
        
        // Clearing the old result keeps a repeated query from appending duplicates to that day's
        // list.
        videoInfoDictM.remove(dateStr);

        _waitRecord = lianya_WaitRecord_day;
        _searchRecordTimeCount = 0;
        _searchTimeoutMaxCount = 10;
        // Drops a pending tick from an earlier query so only one timeout chain runs.
        mHandler.removeMessages(g_search_timer_msg);
        mHandler.sendEmptyMessageDelayed(g_search_timer_msg, 500);

        // "yyyy-MM-dd" becomes the integer yyyyMMdd the request takes.
        int time = Integer.parseInt(dateStr.replace("-", ""));
        Cmds.GetRemoteRecordInfo(mServiceStub, mCamModel.did, videoIndex, time);
    }

    public void startPlayback(){

    }

    public void stopPlayback(){
        LuLog.d(TAG, "stopPlayback....." + videoIndex);
        NativeCaller.IPCNetStopPlayback(mCamModel.did);
    }

    public void pausePlayback(int ch){
        // A negative channel means the current videoIndex.
        ch = ch < 0 ? videoIndex : ch;
        Cmds.RemoteFileOp(mServiceStub, mCamModel.did, ch, "null", 6);
    }

    public void seekPlayback(int ch, int sec){
        LuLog.d(TAG, "seekPlayback....." + videoIndex);
        NativeCaller.IPCNetStartPlaybackAtTime(mCamModel.did, videoIndex, ch, sec);
    }

    void handleDayRecord(JSONObject evt) throws JSONException {
        String date = evt.getString("date");
        if( _waitRecord != lianya_WaitRecord_day ) {
            return;
        }

        boolean hasNext = false;
        synchronized (globalLock) {

            JSONArray items = evt.getJSONArray("period");
            List<LuCloudTimeInfoModel> list = new ArrayList<LuCloudTimeInfoModel>();
            for (int i = 0; i < items.length(); ++i) {
                JSONObject detailItem = items.getJSONObject(i);
                LuCloudTimeInfoModel obj = new LuCloudTimeInfoModel();
                // Period times are placed relative to curDateBaseTimeInterval, which must already
                // be set for this day.
                obj.init(detailItem, curDateBaseTimeInterval);
                list.add(obj);
            }

            // 满 20 条时还有后续数据
            hasNext = list.size() >= 20;
            
            // 获取录像的真正日期
            if( list.size() > 0 ) {
                LuCloudTimeInfoModel info = list.get(0);
                // The date from the first period's start time replaces the reply's date, so pages
                // group under the records' real day; an empty page keeps the reply's date.
                date = info.startTimeStr.substring(0, 10);
            }
            
            if( null != date ) {

                List<LuCloudTimeInfoModel> listM = videoInfoDictM.get(date);
                if (null == listM) {
                    videoInfoDictM.put(date, list);
                } else {
                    listM.addAll(list);
                }
            } 

            if( !hasNext ) {
                _waitRecord = lianya_WaitRecord_none;
            } else {
                // More pages are expected. The tick count is not reset here, so the first tick at
                // or past 4 since the query ends the wait.
                _searchTimeoutMaxCount = 4;
            }
        }
        
        if( !hasNext )
        {
            // Stops the timeout so the timer cannot report this day a second time.
            mHandler.removeMessages(g_search_timer_msg);

            // set server date order since whole data is ready here
            List<LuCloudTimeInfoModel> listM = videoInfoDictM.get(date);
            if (null != listM) {
                // Ascending by startSecond, which puts the merged pages in time order.
                Collections.sort(listM, new Comparator<LuCloudTimeInfoModel>() {
                    @Override
                    public int compare(LuCloudTimeInfoModel model, LuCloudTimeInfoModel t1) {
                        return model.startSecond - t1.startSecond;
                    }
                });
            }


            if( null != mInterface ){
                // The reported date comes from the records and can differ from curDateStr.
                mInterface.didLoadRecordInfoForDay(date);
            }

        }
        
    }
    
}
