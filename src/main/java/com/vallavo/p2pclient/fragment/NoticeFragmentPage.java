/*
 * Shows the selected camera's alarm or doorbell messages in a list, with pull-to-refresh,
 * load-more paging and filters for device and date. Worker threads ask BridgeService to sync
 * messages from the server, then read pages of up to 100 rows from the local database into
 * allDataArr. They post to mUIHandler, which rebuilds the date-filtered dataArr on the main thread
 * and hands it to the adapter. Tapping an item either fetches its alarm picture from the device,
 * where TransferFileProgressCallback decodes it and reports progress, or downloads a doorbell
 * cloud file whose frames and audio are written to disk. Deletions made in the details screen
 * arrive through the static didDeleteList and are applied in onResume.
 */
package com.vallavo.p2pclient.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.vallavo.p2pclient.AlarmLogDetailsActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.LocalAlbum.LuAlbumActionBar;
import com.vallavo.p2pclient.LocalAlbum.LuAlbumToolView;
import com.vallavo.p2pclient.MainActivity;
import com.vallavo.p2pclient.R;
import com.vallavo.p2pclient.cloud.LuCloudFileParser;
import com.vallavo.p2pclient.cloud.LuCloudTimeInfoModel;
import com.vallavo.p2pclient.cloud.LuDownloadManager;
import com.xujiaji.happybubble.BubbleDialog;

import fenzhi.nativecaller.NativeCaller;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.AlarmLogAdapter;
import object.p2pipcam.adapter.ListViewItems.LuCenterTextItemViewHolde;
import object.p2pipcam.adapter.ListViewItems.LuGeneralItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;
import object.p2pipcam.bean.AlarmLogBean;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.LuDoorbellHistoryDialog;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.FzFragment;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for several components: device file-transfer progress, the album action bar
 * and tool view, and the cloud file parser and downloader used for doorbell playback.
 */
public class NoticeFragmentPage extends FzFragment implements TransferFileProgressCallbackInterface, LuAlbumActionBar.LuAlbumActionBarCallback, LuAlbumToolView.LuAlbumToolViewCallback, LuCloudFileParser.LuCloudFileParserInterface, LuCloudTimeInfoModel.LuDownloadInterface {
    private final String TAG = "NoticeFragmentPage";
    private Context m_context;
    private View mView;
    private ListView listView;
    private ProgressDialog progressDialog;
    private AlarmLogAdapter logAdapter;
    private DatabaseUtil dbUtil = null;
    private TextView tvNoLog;
    /**
     * Captured from the static BridgeService instance when the fragment object is built, so it
     * refers to whichever service instance existed at that moment.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    /*Albm interface*/
    private LuAlbumActionBar mAlbumActionBar =null;
    private LuAlbumToolView  mToolview = null;
    private TextView alarm_pic_download_progress_tv;
    /*Table data*/
    public List<String> mDateList = new ArrayList<String>();
    /**
     * Every message loaded so far for the current device, in page order. The last element is
     * treated as the oldest, and its msgid is the cursor for the next page.
     */
    private ArrayList<AlarmLogBean> allDataArr = new ArrayList<AlarmLogBean>();
    /**
     * The subset of allDataArr that matches mFilterDate. This is what the adapter shows and what
     * the details screen receives, so positions in the list index into it.
     */
    private ArrayList<AlarmLogBean> dataArr = new ArrayList();
    /**
     * Static so the details screen can report removed items. onResume drops them from both lists
     * and clears it, and it is also cleared right before the details screen opens.
     */
    public static ArrayList<AlarmLogBean> didDeleteList = new ArrayList<>();
    /**
     * A null value means no date filter; otherwise only items whose dateStr equals it are kept in
     * dataArr.
     */
    public String mFilterDate = null;
    /**
     * Set when the last batch held 100 or more messages, taken to mean more remain; it decides
     * whether load-more contacts the server.
     */
    private boolean hasOldOnServer = false;
    private RefreshLayout mRefreshLayout = null;
    /**
     * In activity mode the filter bar is hidden, the back button is shown while not editing, and
     * back finishes the hosting activity.
     */
    private boolean isActivityMode = false;
    /**
     * The value "db" switches titles and the empty-list text to the doorbell strings; it is also
     * passed to every database query.
     */
    private String msgType = null;

    /*Doorbell*/
    private AlarmLogBean showingMsgModel = null;
    /**
     * Created on the first doorbell download and reused for later ones.
     */
    LuCloudFileParser cloudFileParser = null;
    BufferedOutputStream g_audioStream = null;

    /*Connect device filter*/
    private CameraParamsBean mDevice;

    /**
     * A public no-argument constructor lets the framework recreate the fragment; this leaves
     * isActivityMode false and msgType null.
     */
    public NoticeFragmentPage() {

    }

    public NoticeFragmentPage(boolean isActivityMode, String msgType) {
        super();
        this.isActivityMode = isActivityMode;
        this.msgType = msgType;
    }

    /* Updates the download state of the matching list item */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Download finished: clear the downloading flag on the item whose alarm time
                // matches; if the list no longer holds that item the message is ignored.
                case 1: {
                    String alarmTime = msg.getData().getString("alarmTime");
                    AlarmLogBean alarmLogBean = logAdapter.getAlarmLogBean(alarmTime);
                    if (alarmLogBean != null) {
                        alarmLogBean.isDownloading = false;
                        logAdapter.notifyDataSetChanged();
                    }
                }
                break;
                // Progress update: mark the matching item as downloading and store its percentage
                // for the adapter to draw.
                case 2: {
                    Bundle b = msg.getData();
                    String alarmTime = b.getString("alarmTime");
                    int progress = b.getInt("progress");
                    AlarmLogBean alarmLogBean = logAdapter.getAlarmLogBean(alarmTime);
                    if (alarmLogBean != null) {
                        alarmLogBean.isDownloading = true;
                        alarmLogBean.mDownloadProgress = progress;
                        logAdapter.notifyDataSetChanged();
                    }
                }
                break;

                default:
                    break;
            }
        }
    };
    /**
     * Only transfers whose file name contains this segment belong to this page; the text after it,
     * up to the first underscore, is used as the alarm-time key.
     */
    String alarmpicSign = "alarmpic/";

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
         // The hosting activity serves as the context for dialogs, the database and toasts for the
         // fragment's lifetime.
         m_context = getActivity();
    }

    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {

        // The view is inflated and wired only once and cached in mView; later calls return the
        // same view but still reselect the device and reload below.
        if (this.mView == null) {
            View localView = paramLayoutInflater.inflate(R.layout.msg_notice_fragment_page, paramViewGroup, false);
            this.mView = localView;


            // One spinner is shared by refresh, load-more and post-delete reloads;
            // refreshMessageData dismisses it.
            progressDialog = new ProgressDialog(m_context);
            // Set ProgressDialog Style to SPINNER
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.remote_loading));

            this.findView(this.mView);
            dbUtil = new DatabaseUtil(m_context);
            logAdapter = new AlarmLogAdapter(m_context);
            listView.setAdapter(logAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // While editing, taps only change selection, so nothing is opened or
                    // downloaded.
                    if(logAdapter.isEditing){
                        return;
                    }

                    AlarmLogBean alarmLogBean = logAdapter.getItem(position);

                    // For cameras with devType 1 the item is a doorbell event and plays from the
                    // cloud instead of using a device picture.
                    if (mDevice != null && mDevice.devType == 1) {
                        playDoorbellFile(alarmLogBean);
                        return;
                    }
                    // The picture is not on the phone yet, so it is requested from the device and
                    // the tap ends there; completion comes back through
                    // TransferFileProgressCallback.
                    if (!new File(alarmLogBean.picLocalPath).exists()) {
                        Log.d(TAG, "alarmLogBean.picLocalPath: " + alarmLogBean.picLocalPath);
                        Toast.makeText(m_context, "报警时间:" + alarmLogBean.datetimeStr + " 下载图片", Toast.LENGTH_LONG).show();

                        String picRes = alarmLogBean.picRes;
                        // The device-side extension is replaced with a wildcard, for example
                        // "a.i264" becomes "a.*", and the local target is the path prefix plus
                        // "*", so the device may send whichever format it has.
                        if (picRes.endsWith(".i264"))
                            picRes = picRes.replace(".i264", ".*");
                        else if (picRes.endsWith(".i265"))
                            picRes = picRes.replace(".i265", ".*");
                        else if (picRes.endsWith(".jpg"))
                            picRes = picRes.replace(".jpg", ".*");
                        String picLocalPath = alarmLogBean.picLocalPathPrefix + "*";
                        Log.d(TAG, "file on device:" + picRes);
                        Log.d(TAG, "file on phone:" + picLocalPath);
                        NativeCaller.IPCNetGetFileFromDevice(mDevice.getDid(), picRes, picLocalPath);
                        return;
                    }

                    // Cleared before the details screen opens, so onResume only sees deletions
                    // recorded after this launch.
                    didDeleteList.clear();

                    Intent intent = new Intent(m_context, AlarmLogDetailsActivity.class);
                    intent.putExtra("mUUID", mDevice.getDid());
                    // The details screen receives the filtered list through the bridge service's
                    // shared object, together with the tapped index into it.
                    mBridgeService.setShareObject(dataArr);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 1);
                }
            });

            // Registers for device file-transfer progress; onDestroy unregisters.
            mBridgeService.setTransferFileProgressCallback(this);

        }


        Log.d(TAG, "onCreateView");
        // Runs on every view creation: it restores the last used device, or falls back to the
        // first camera, and starts a reload.
        selectDevice(LuDefaultSetting.getLastDevFileOperateDevid(m_context));
        return this.mView;
    }


    /**
     * If doorbellImagePathArr is already set, an earlier download finished and the stored media is
     * shown without a network call. Otherwise a worker fetches the file list for the item's time
     * and zone, and the first entry is downloaded. Its data then flows through handleFileData to
     * the parser, and the last chunk triggers the finish message handled in mUIHandler.
     */
    void playDoorbellFile(AlarmLogBean alarmLogBean) {


        if (alarmLogBean.doorbellImagePathArr != null) {

            // An empty list means an earlier download produced no frames, so the user gets the
            // no-file toast instead of an empty dialog.
            if (alarmLogBean.doorbellImagePathArr.size() == 0) {
                Toast.makeText(m_context, getString(R.string.doorbell_history_no_file), Toast.LENGTH_SHORT).show();
            } else {
                new LuDoorbellHistoryDialog.Builder(m_context, alarmLogBean).create().show();
            }
            return;
        }

        // The loading dialog stays up during the download and is closed either on an error below
        // or when the finish message is handled.
        LuDialog.getInstance().showLoading(m_context, null);
        AsyncTask<Void, Void, JSONObject> updateDeviceInfoTask = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {

                JSONObject ret = BridgeService.mSelf.loadDoorbellFileForDatetime(mDevice.getDid(), alarmLogBean.datetimeStr, alarmLogBean.zoneStr);

                return ret;
            }

            @Override
            protected void onPostExecute(JSONObject ret) {

                try {
                    // Code 200 means success; code 3 leads to the alert shown by
                    // showNeedLoginAlert; any other code shows BridgeService's errorStr.
                    int code = ret.getInt("code");
                    if (code == 200) {
                        JSONObject data = ret.getJSONObject("data");
                        JSONArray playList = data.getJSONArray("list");
                        if (playList.length() > 0) {
                            showingMsgModel = alarmLogBean;

                            if (cloudFileParser == null) {
                                cloudFileParser = new LuCloudFileParser();
                                cloudFileParser.setInterface(NoticeFragmentPage.this);
                            }
                            // The parser is marked as playing before the download starts, so it is
                            // ready when the first chunks arrive.
                            cloudFileParser.isPlaying = true;

                            LuCloudTimeInfoModel model = new LuCloudTimeInfoModel();
                            // Only the first entry of the returned list is downloaded.
                            model.init(playList.getJSONObject(0), mDevice.getDid(), 0L);
                            model.mInterface = NoticeFragmentPage.this;
                            LuDownloadManager.getInstance(m_context).download(model);

                        } else {
                            LuDialog.getInstance().close();
                            Toast.makeText(m_context, getString(R.string.doorbell_history_no_file), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        LuDialog.getInstance().close();
                        if (code == 3) {
                            showNeedLoginAlert();
                        } else {
                            Toast.makeText(m_context, BridgeService.mSelf.errorStr, Toast.LENGTH_SHORT).show();
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    LuDialog.getInstance().close();
                    Toast.makeText(m_context, getString(R.string.no_network_hint), Toast.LENGTH_SHORT).show();
                }

            }
        };
        updateDeviceInfoTask.execute();
    }

    /**
     * Confirming the alert logs the user out through MainActivity.
     */
    void showNeedLoginAlert() {
        LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.global_logined_by_other), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {

                MainActivity.mSelf.doLogout();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Applies deletions made on the details screen. If fewer than 20 items remain, more are
        // loaded to fill the page; for example, 25 shown minus 8 deleted leaves 17, which triggers
        // loadDataWhenDelete.
        if (didDeleteList.size() > 0) {
            allDataArr.removeAll(didDeleteList);
            dataArr.removeAll(didDeleteList);
            didDeleteList.clear();
            if (dataArr.size() < 20) {
                loadDataWhenDelete();
            } else {
                refreshMessageData();
            }
        }
    }

     /**
      * Binds the views and installs the refresh, load-more and filter listeners; it runs once,
      * from the first onCreateView.
      */
     private void findView(View view) {

        mAlbumActionBar = view.findViewById(R.id.navigation_view);
        mAlbumActionBar.setInterface(this);
        mAlbumActionBar.showBackBtn(isActivityMode);
        if (msgType != null && msgType.equals("db")) {
            mAlbumActionBar.setNormalTitle(getString(R.string.device_list_doorbell_msg));
        } else {
            mAlbumActionBar.setNormalTitle(getString(R.string.alarm_record_list));
        }
        mToolview = view.findViewById(R.id.toolview);
        mToolview.setVisibility(View.GONE);
        mToolview.setInterface(this);
        mToolview.setToolViewType(LuAlbumToolView.LuToolViewType_message);

         filterLayout = (LinearLayout) view.findViewById(R.id.filter_layout);

        if (isActivityMode) {
            filterLayout.setVisibility(View.GONE);
        }

        mDevidTextview = (TextView) view.findViewById(R.id.filter_devid_tv);
        mAlarmTypeTextview = (TextView) view.findViewById(R.id.filter_type_tv);
        mDateTextview = (TextView) view.findViewById(R.id.filter_date_tv);

        listView = (ListView) view.findViewById(R.id.listView1);
        tvNoLog = (TextView) view.findViewById(R.id.no_log);
        if (msgType != null && msgType.equals("db")) {
            tvNoLog.setText(R.string.doorbell_history_no_data);
        }

        alarm_pic_download_progress_tv = (TextView)view.findViewById(R.id.alarm_pic_download_progress_tv);
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
         // Load-more runs only on an explicit pull-up, never by scrolling to the end.
         mRefreshLayout.setEnableAutoLoadMore(false);//关闭自动加载更多

        ClassicsHeader refrshHeader = new ClassicsHeader(m_context);
        refrshHeader.setEnableLastTime(false);
        refrshHeader.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(refrshHeader);
        // These texts are class-level fields of the refresh library, so they apply to every
        // ClassicsHeader and ClassicsFooter in the app, not only this page's.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);


        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.global_refresh_pull_up);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.global_refresh_loading_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.global_refresh_loading);
        ClassicsFooter refrshFooter = new ClassicsFooter(m_context);
        refrshFooter.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(refrshFooter);





        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshAction();
            }
        });

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadMoreMessageAction();
            }
        });

        view.findViewById(R.id.filter_devid_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is shown only if it could be built; with no cameras the builder
                // returns false and nothing opens.
                if (initBubbleDialog(view) == true) {
                    mBubbleDialog.show();
                }
            }
        });

        view.findViewById(R.id.filter_date_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no message dates the date dialog is not built, and the tap does nothing.
                if (initFilteDateBubbleDialog(view) == true) {
                    mBubbleDialog.show();
                }
            }
        });

    }

    /**
     * Resolves the id to a camera, falls back to the first camera, and persists the choice, or
     * null when there is none. For example, with a null id and two cameras, the first camera is
     * selected and saved. Every call ends with a full reload.
     */
    private void selectDevice(String did) {

        if (did != null)
            mDevice = BridgeService.mSelf.getCamera(did);
        if (mDevice == null) {
            if (BridgeService.mSelf.getCameraList().size() > 0) {
                mDevice = BridgeService.mSelf.getCameraList().get(0);
            }
        }
        if (mDevice == null) {
            LuDefaultSetting.setLastDevFileOperateDevid(m_context, null);
            mDevidTextview.setText(getString(R.string.lu_album_filter_all));
        } else {
            LuDefaultSetting.setLastDevFileOperateDevid(m_context, mDevice.getDid());
            mDevidTextview.setText(mDevice.getName());
        }
        refreshAction();
    }

    private void refreshAction() {
		// The pull animation is stopped at once; the shared spinner shows progress instead.
		mRefreshLayout.finishRefresh();
 
        // In AP mode there is no reload, only a toast, and the current list stays as it is.
        if(BridgeService.mSelf.isAPMode){
            Toast.makeText(m_context, getString(R.string.no_network_hint), Toast.LENGTH_SHORT).show();
            return;
        }
 
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadLatestMessage();
            }
        }).start();
    }

    /**
     * The spinner is shown only when more messages remain on the server, because only then does
     * loadMoreOldMessage make a network request; a page read only from the database gets no
     * spinner.
     */
    private void loadMoreMessageAction() {
        mRefreshLayout.finishLoadMore();

        if (hasOldOnServer) {
            progressDialog.show();
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMoreOldMessage(true);
            }
        }).start();
    }

    /**
     * Runs on a worker thread. It syncs the newest messages from the server, then replaces
     * allDataArr with the newest 100 database rows for the device, message type and date filter.
     */
    private void loadLatestMessage() {

        // The field is read once into a local, so the later calls use the same instance even if
        // onDestroy clears the field meanwhile.
        final DatabaseUtil dbUtil = this.dbUtil;
        if (mDevice != null && dbUtil != null) {
            BridgeService.mSelf.loadLatestMessageForDevid(mDevice.getDid());

            dbUtil.open();
            ArrayList<AlarmLogBean> listAlarmLog = dbUtil.queryMessageForDevid(mDevice.getDid(), 100, msgType, mFilterDate);
            dbUtil.close();
            if (listAlarmLog == null) {
                int code = BridgeService.mSelf.errorCode;
            }

            allDataArr.clear();
            if (listAlarmLog != null && listAlarmLog.size() > 0) {
                allDataArr.addAll(listAlarmLog);
            }
            // A full page is taken to mean more may exist: 100 rows sets the flag, 37 rows clears
            // it.
            hasOldOnServer = listAlarmLog != null && listAlarmLog.size() >= 100 ? true : false;
        }
        // Posted even when no device is selected, so the main thread still rebuilds the list and
        // dismisses the spinner.
        mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
    }

    /**
     * @param isApponNotice if YES ,trigger method of  refreshMessageData
     */
    private void loadMoreOldMessage(boolean isApponNotice) {

        final DatabaseUtil dbUtil = this.dbUtil;
        if (mDevice != null && dbUtil != null) {

            long olderThanMsgid = -1;
            if(allDataArr.size() > 0){
                olderThanMsgid = allDataArr.get(allDataArr.size() - 1).msgid;
            }

            if (hasOldOnServer) {
                dbUtil.open();
                long msgid = dbUtil.lastMessageForDevid(mDevice.getDid());
                dbUtil.close();
                JSONArray loadedCount = BridgeService.mSelf.loadMessageForDevid(mDevice.getDid(), msgid);

                if (loadedCount == null) {
                    int code = BridgeService.mSelf.errorCode;
                }
                if (loadedCount != null) {
                    hasOldOnServer = loadedCount.length() >= 100 ? true : false;
                }
            }

            dbUtil.open();
            ArrayList<AlarmLogBean> listAlarmLog = olderThanMsgid < 0 ?
                    dbUtil.queryMessageForDevid(mDevice.getDid(), 100, msgType, mFilterDate) :
                    dbUtil.queryMessageForDevid(mDevice.getDid(), 100, msgType, mFilterDate, olderThanMsgid);

            int beforeMoreDataCount = listAlarmLog.size();

            if (beforeMoreDataCount > 0) {
                allDataArr.addAll(listAlarmLog);
            }
            dbUtil.close();
        }
        // loadDataWhenDelete passes false because it rebuilds dataArr and posts the refresh
        // itself.
        if (isApponNotice) {
            mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
        }
    }

    /**
     * After a deletion, appends the next older page and rebuilds the filtered list on a worker
     * thread. If fewer than 20 items still match, it reloads the newest page instead; otherwise it
     * posts a UI refresh.
     */
    public void loadDataWhenDelete() {
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadMoreOldMessage(false);

                dataArr.clear();
                for (AlarmLogBean aldle : allDataArr) {
                    Log.d(TAG, "mfilterdate = " + mFilterDate + " albdate = " + aldle.dateStr);
                    if (mFilterDate != null && !aldle.dateStr.equals(mFilterDate)) continue;
                    dataArr.add(aldle);
                }

                if (dataArr.size() < 20) {
                    loadLatestMessage();
                } else {
                    mUIHandler.sendEmptyMessage(g_msg_refresh_message_data);
                }

            }
        }).start();
    }


    /**
     * Runs on the main thread, either from mUIHandler or directly after a deletion. It rebuilds
     * dataArr from allDataArr using the date filter, reloads the available dates, updates the
     * footer and the empty-state views, and hands the result to the adapter.
     */
    public void refreshMessageData() {

        dataArr.clear();
        for (AlarmLogBean aldle : allDataArr) {
            Log.d(TAG, "mfilterdate = " + mFilterDate + " albdate = " + aldle.dateStr);
            // With mFilterDate null every item is kept; otherwise only items whose dateStr matches
            // it exactly are kept.
            if (mFilterDate != null && !aldle.dateStr.equals(mFilterDate)) continue;
            dataArr.add(aldle);
        }
        if (mDevice != null && dbUtil != null) {
            dbUtil.open();
            mDateList = dbUtil.allValidMessageDate(mDevice.getDid());
            dbUtil.close();
        } else {
            mDateList.clear();
        }

        Log.d(TAG, "all count = " + allDataArr.size() + " data count = " + dataArr.size());


        if (mRefreshLayout != null) {
            mRefreshLayout.finishRefresh();
            mRefreshLayout.finishLoadMore();
        }
        initTableRefreshFooter();

        if(dataArr.size() > 0){
            listView.setVisibility(View.VISIBLE);
            tvNoLog.setVisibility(View.GONE);
        }else{
            listView.setVisibility(View.GONE);
            tvNoLog.setVisibility(View.VISIBLE);
        }

        // Edit mode is left when the list becomes empty, because there is nothing left to select.
        if (dataArr.size() == 0) {
            mAlbumActionBar.setEdit(false);
            logAdapter.isEditing = false;
            mToolview.setVisibility(View.GONE);
        }
        logAdapter.addAlarmLogList(dataArr);
        // Dismissing here ends the spinner started by refresh, load-more or delete, whichever ran.
        progressDialog.dismiss();
    }

    /**
     * Enables load-more when the server may have more messages or the database holds rows older
     * than the last shown item. With an empty list, the id 0 is passed to the count. For example,
     * if the last shown msgid is 500 and 12 older rows exist, load-more stays enabled even when
     * hasOldOnServer is false.
     */
    public void initTableRefreshFooter() {

        long oldestMsgid = 0;
        int dataCount = dataArr.size();
        if (dataCount > 0) {
            oldestMsgid = dataArr.get(dataCount - 1).msgid;
        }
        boolean enableLoadMore = false;
        if (mDevice != null && dbUtil != null) {

            dbUtil.open();
            int olderCount = dbUtil.msgCountForDevid(mDevice.getDid(), oldestMsgid);
            dbUtil.close();
            enableLoadMore = hasOldOnServer || olderCount > 0 ? true : false;
        }
        mRefreshLayout.setEnableLoadMore(enableLoadMore);
    }

    /**
     * Unregisters from the bridge service and drops the shared list; clearing logAdapter makes a
     * pending refresh message a no-op.
     */
    public void onDestroy() {
        super.onDestroy();
        dbUtil = null;
        mBridgeService.setShareObject(null);
        mBridgeService.setTransferFileProgressCallback(null);
        logAdapter = null;
    }

    final static int g_msg_refresh_message_data = 1;
    final static int g_msg_download_doorbell_file_ok = 2;
    /**
     * Main-thread handler. Worker threads and the doorbell downloader post here so that views and
     * the adapter are only touched on the UI thread.
     */
    Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            switch (msg.what) {
                case g_msg_refresh_message_data:
                    if (logAdapter != null) refreshMessageData();
                    break;
                // Doorbell download finished: closes the loading dialog, closes the audio file so
                // the next download opens a new one, and shows the collected frames and audio.
                case g_msg_download_doorbell_file_ok: {

                    LuDialog.getInstance().close();

                    if (g_audioStream != null) {
                        try {
                            g_audioStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        g_audioStream = null;
                    }


                    logAdapter.notifyDataSetChanged();

                    new LuDoorbellHistoryDialog.Builder(m_context, showingMsgModel).create().show();
                }
                break;

                default:
                    break;

            }
        }
    };

    /**
     * Decodes a downloaded H.264/H.265 alarm frame into a JPEG next to it,
     * then reports the download state of the alarm item.
     */
    @Override
    public void TransferFileProgressCallback(final String did, int fileType, int fileSize, final String filename, int progress, int transferedSize) {
        Log.e(TAG, filename + " progress:" + progress + " transferedSize:" + transferedSize);
        // Transfers outside the alarm picture folder belong to other pages and are ignored here.
        if (!filename.contains(alarmpicSign)) {
            Log.e(TAG, filename + " not " + alarmpicSign);
            return;
        }
        // At 100 percent the file is decoded on a separate thread, because decoding and JPEG
        // encoding are too slow for the callback's thread.
        if (progress == 100) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String finalpath = filename;
                    // The decoder is chosen by the "i265" or "i264" tag in the name. Other files,
                    // such as a .jpg, skip decoding and keep their path.
                    int type = 0;
                    if (filename.contains("i265")) {
                        type = 36;
                    } else if (filename.contains("i264")) {
                        type = 35;
                    }
                    if (type == 35 || type == 36) {
                        finalpath = filename;
                        // The output buffer is sized from the camera's first reported resolution,
                        // with a floor of 1920x1080 and 2 bytes per pixel. For example, a camera
                        // reporting 1280x720 still gets 1920*1080*2 = 4,147,200 bytes, while
                        // 2560x1440 gets 7,372,800.
                        int w = 1920, h = 1080;
                        CameraParamsBean param = mBridgeService.getCamera(did);
                        if (param != null && param.mIPCNetSysInfo != null && param.mIPCNetSysInfo.video_input[0] != null && param.mIPCNetSysInfo.video_input[0].Resl != null && param.mIPCNetSysInfo.video_input[0].Resl[0] != null) {
                            w = param.mIPCNetSysInfo.video_input[0].Resl[0].width >= 1920 ? param.mIPCNetSysInfo.video_input[0].Resl[0].width : 1920;
                            h = param.mIPCNetSysInfo.video_input[0].Resl[0].height >= 1080 ? param.mIPCNetSysInfo.video_input[0].Resl[0].height : 1080;
                        }
                        // The decoder writes the actual frame width and height into this array.
                        int[] iFramParam = new int[2];
                        byte[] iFrameAudio = new byte[w * h * 2];
                        File mp4 = new File(filename);
                        if (mp4.exists()) {
                            if (mp4.isFile()) {
                                try {
                                    mp4 = new File(filename);
                                    DataInputStream dis = new DataInputStream(new FileInputStream(mp4));
                                    // The whole file is read into memory and decoded as one frame.
                                    byte[] buffer = new byte[(int) mp4.length()];
                                    try {
                                        dis.read(buffer, 0, (int) mp4.length());
                                    } finally {
                                        dis.close();
                                    }
                                    if (type == 36) {
                                        NativeCaller.DecodeH265Frame(buffer, 1, iFrameAudio, buffer.length, iFramParam);
                                    } else
                                        NativeCaller.DecodeH264Frame(buffer, 1, iFrameAudio, buffer.length, iFramParam);
                                    // The encoded source file is removed after decoding; only the
                                    // JPEG written below is kept.
                                    new File(filename).delete();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The decoded size replaces the buffer estimate. If decoding did not
                        // happen or failed, both stay 0 and no JPEG is written, but completion is
                        // still reported.
                        w = iFramParam[0];
                        h = iFramParam[1];
                        Log.e(TAG, "w:" + w + " h:" + h);
                        if (w > 0 && h > 0) {
                            // RGB565 uses 2 bytes per pixel, so w*h*2 bytes hold one frame for the
                            // bitmap copy.
                            byte[] pixels = new byte[w * h * 2];
                            NativeCaller.YUV4202RGB565(iFrameAudio, pixels, w, h);
                            ByteBuffer buf = ByteBuffer.wrap(pixels);
                            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                            bmp.copyPixelsFromBuffer(buf);
                            if (type == 36) {
                                // The JPEG is written at the source path with its extension
                                // swapped to .jpg, quality 80.
                                finalpath = finalpath.replace(".i265", ".jpg");
                            } else {
                                finalpath = finalpath.replace(".i264", ".jpg");
                            }
                            try {
                                File pic = new File(finalpath);
                                FileOutputStream fos = new FileOutputStream(pic);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                                try {
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The alarm-time key is the text between the folder segment and the first
                    // underscore; for example, ".../alarmpic/ABC_1.jpg" gives "ABC". The handler
                    // uses this key to find the list item.
                    String nameAfterSign = finalpath.substring(finalpath.indexOf(alarmpicSign) + alarmpicSign.length());
                    String alarmTime = nameAfterSign.substring(0, nameAfterSign.indexOf("_"));
                    Log.d(TAG, "1111alarmTime:" + alarmTime);
                    Message m = new Message();
                    m.what = 1;
                    Bundle b = new Bundle();
                    b.putString("alarmTime", alarmTime);
                    b.putString("path", finalpath);
                    m.setData(b);
                    handler.sendMessage(m);
                }
            }).start();
        } else {
            // For in-progress updates the key is parsed the same way from the original name and
            // sent with the percentage.
            String nameAfterSign = filename.substring(filename.indexOf(alarmpicSign) + alarmpicSign.length());
            String alarmTime = nameAfterSign.substring(0, nameAfterSign.indexOf("_"));
            Message m = new Message();
            m.what = 2;
            Bundle b = new Bundle();
            b.putString("alarmTime", alarmTime);
            b.putInt("progress", progress);
            m.setData(b);
            handler.sendMessage(m);
        }
    }

    private TextView mDevidTextview;
    private TextView mAlarmTypeTextview;
    private TextView mDateTextview;
    /**
     * Shared by the device and date pickers; it holds whichever dialog was built last.
     */
    private BubbleDialog mBubbleDialog;
    LinearLayout filterLayout;
    /**
     * Builds the device picker from BridgeService's camera list, one row per camera keyed by its
     * did. Returns false when there are no cameras, so the caller does not show it.
     */
    private boolean initBubbleDialog(View view) {

        if (BridgeService.mSelf.getCameraList().size() == 0){
            return false;
        }

        View root = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView deviceListView = (ListView) root.findViewById(R.id.device_sel_lv);

        final List<LuSettingItem> itemList = new ArrayList<>();
        for (CameraParamsBean model : BridgeService.mSelf.getCameraList()) {

            itemList.add(new LuSettingItem(4, model.did, true));
        }

        LuSettingAdapter adapter = new LuSettingAdapter(this.getActivity());
        adapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int row, View cell) {

                int type = itemList.get(row).celltype;
                // Rows are created with cell type 4, and only that type gets a holder; for any
                // other type null is returned and updateHolder skips the row.
                if (type == 4) {

                    LuCenterTextItemViewHolde ret = new LuCenterTextItemViewHolde(cell);
                    return ret;
                }

                return null;
            }

            @Override
            public void updateHolder(int row, Object aHolder) {

                if (aHolder == null) return;
                LuSettingItem item = itemList.get(row);

                if (item == null) return;

                CameraParamsBean model =  BridgeService.mSelf.getCamera(item.cellid);

                LuCenterTextItemViewHolde holder = (LuCenterTextItemViewHolde) aHolder;
                holder.showBottomLint(item.bHasBottomLine);
                holder.titleTextView.setText(model.getName());
            }
        });
        deviceListView.setAdapter(adapter);
        adapter.setDataList(itemList);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Choosing a device resets the date filter to all dates and persists the choice;
                // selectDevice then reloads that device's messages.
                LuSettingItem item = itemList.get(position);

                String did = item.cellid;
                CameraParamsBean model =  BridgeService.mSelf.getCamera(did);

                if (model != null) {
                    mDevice = model;

                     LuDefaultSetting.setLastDevFileOperateDevid(m_context,  mDevice.did);
                    mDevidTextview.setText(mDevice.getName());
                    mDateTextview.setText(getString(R.string.lu_album_filter_time_all));
                    mFilterDate = null;

                }

                mBubbleDialog.dismiss();

                selectDevice(did);
            }
        });
        // The bubble is 4.2/9 of the page width and 1.2 times as tall as it is wide. For example,
        // a 900 px page gives a 420 x 504 bubble.
        int with = mView.getWidth();
        with = (int) (with * 4.2 / 9.0);
        int height = (int) (with * 1.2);

        mBubbleDialog = new BubbleDialog(this.getActivity())
                .setBubbleContentView(root)
                .setClickedView(view)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .setLayout(with, height, 0).calBar(true);
        return true;

    }

    /**
     * Builds the date picker; the first row stands for all dates and is followed by mDateList.
     * Returns false when no dates are known.
     */
    private boolean initFilteDateBubbleDialog(View view) {

        if (mDateList.size() == 0) {
            return false;
        }

        View root = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_device_sel, null);
        ListView deviceListView = (ListView) root.findViewById(R.id.device_sel_lv);

        final List<String> dataList = new ArrayList<>();
        dataList.add(getString(R.string.lu_album_filter_time_all));
        if (mDateList.size() > 0) {
            dataList.addAll(mDateList);
        }
        final List<LuSettingItem> itemList = new ArrayList<>();
        for (String model : dataList) {
            itemList.add(new LuSettingItem(0, model, true));
        }

        LuSettingAdapter adapter = new LuSettingAdapter(this.getActivity());
        adapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int row, View cell) {

                int type = itemList.get(row).celltype;
                if (type == 0) {

                    LuGeneralItemViewHolde ret = new LuGeneralItemViewHolde(cell);
                    LuUtil.setMargins(ret.bottomLine, 0, 0, 0, 0);
                    return ret;
                }

                return null;
            }

            @Override
            public void updateHolder(int row, Object aHolder) {

                if (aHolder == null) return;
                LuSettingItem item = itemList.get(row);

                if (item == null) return;

                String x = dataList.get(row);

                LuGeneralItemViewHolde holder = (LuGeneralItemViewHolde) aHolder;
                holder.detailTextView.setText("");
                holder.showBottomLint(item.bHasBottomLine);
                holder.titleTextView.setText(x);
            }
        });
        deviceListView.setAdapter(adapter);
        adapter.setDataList(itemList);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String x = dataList.get(position);
                mDateTextview.setText(x);

                // Row 0 is the "all" option and clears the filter; any other row filters on that
                // exact date string.
                if (position == 0 ) {
                    mFilterDate = null;
                }else {
                    mFilterDate = x;
                }
                mBubbleDialog.dismiss();
                mBubbleDialog.dismiss();

                // Reloads from scratch for the current device so that the new filter applies.
                selectDevice(mDevice.getDid());

            }
        });
        int with = mView.getWidth();
        with = (int) (with * 4.2 / 9.0);
        int height = (int) (with * 1.2);

        mBubbleDialog = new BubbleDialog(this.getActivity())
                .setBubbleContentView(root)
                .setClickedView(view)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .setLayout(with, height, 0).calBar(true);
        return true;

    }

    /**
     * Ignores calls that would not change the mode. In activity mode the back button is hidden
     * while editing, and the tool view is shown only while editing.
     */
    @Override
    public void willEnterEditMode(boolean isEdit) {
        if (isEdit == mAlbumActionBar.isEdit()) return;
        mAlbumActionBar.setEdit(isEdit);
        logAdapter.setEditing(isEdit);
        if (isActivityMode) {
            mAlbumActionBar.showBackBtn(isEdit == false);
        }
        mToolview.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        mToolview.setEnabled(true);
    }

    @Override
    public void willSelectAll(boolean isAll) {
        // True selects every item; false calls selectreverse on the adapter.
        if (isAll) {
            logAdapter.selectall();
        }else{
            logAdapter.selectreverse();
        }
        mAlbumActionBar.setSelectAll(isAll);
        mToolview.setEnabled(true);
    }

    @Override
    public void willShareFiles() {

    }

    @Override
    public void willReturnBack() {

        // Back only finishes the host in activity mode; as a tab page it does nothing.
        if (isActivityMode) {
            getActivity().finish();
        }
    }

    @Override
    public void willSaveFiles() {

    }

    @Override
    public void willSelectSegmentIndex(int isLocalFiles) {

    }

    /**
     * Does nothing when no item is selected. After confirmation it deletes the rows through a
     * separate DatabaseUtil, removes them from both lists, and refills the page when fewer than 20
     * items remain.
     */
    @Override
    public void willDeleteFiles() {

        ArrayList<AlarmLogBean> retList =  logAdapter.selectedData();
        if(retList.size() == 0){
            return;
        }
        LuUtil.showConfirmDialog(m_context, getString(R.string.str_notice), getString(R.string.operation_delete_confirm_message), new LuUtil.LuConfirmDialogInterface() {
            @Override
            public void didClickedOK() {

                DatabaseUtil dbUtil = new DatabaseUtil(m_context);
                dbUtil.open();
                dbUtil.deleteMessages(retList);
                dbUtil.close();
                allDataArr.removeAll(retList);
                dataArr.removeAll(retList);
                mAlbumActionBar.setSelectAll(false);

                if (dataArr.size() < 20) {
                    loadDataWhenDelete();
                } else {
                    refreshMessageData();
                }
                Toast.makeText(m_context, getString(R.string.str_operate_delete_success), Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void setVideoData(byte[] pData, int counter, int length, int width, int height, int offset, long timestamp) {

        Log.i(TAG, "setVideoData: "+length);
        if (offset == 0x1f){
            if (showingMsgModel.doorbellImagePathArr == null) {
                showingMsgModel.doorbellImagePathArr = new ArrayList<>();
            }
            String filePath = m_context.getExternalFilesDir("ipcam/doorbell").getAbsolutePath() + "/" + String.format("%s_%d_%d.jpg", mDevice.getDid(), showingMsgModel.datetime.getTime(), showingMsgModel.doorbellImagePathArr.size());

            BufferedOutputStream jpegOutputStream = null;
            try {
                jpegOutputStream = new BufferedOutputStream(new FileOutputStream(new File(filePath)));
                jpegOutputStream.write(pData, 0, length);
                jpegOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (jpegOutputStream!=null){
                    try {
                        jpegOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            showingMsgModel.doorbellImagePathArr.add(filePath);
        }
    }

    @Override
    public void setAudioData(byte[] pBuffer, int size, final int isIframeData) {

        Log.i(TAG, "setAudioData: "+size);

        if (showingMsgModel.doorbellAudioPath == null) {
            showingMsgModel.doorbellAudioPath = m_context.getExternalFilesDir("ipcam/doorbell").getAbsolutePath() + "/" + String.format("%s_%d.g711a", mDevice.getDid(), showingMsgModel.datetime.getTime());

        }
        // The stream is opened on a message's first chunk and every later chunk is appended to it.
        // It is closed and cleared when the download-finished message is handled.
        if (g_audioStream == null) {
            try {
                g_audioStream = new BufferedOutputStream(new FileOutputStream(new File(showingMsgModel.doorbellAudioPath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (g_audioStream != null) {
            try {
                g_audioStream.write(pBuffer, 0, size);
                g_audioStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean handleFileData(byte[] data, int fileLength, boolean isLast) {

        boolean ret = cloudFileParser.handleFileData(data, fileLength, isLast);

        if (isLast == true) {
            mUIHandler.sendEmptyMessage(g_msg_download_doorbell_file_ok);
        }
        return ret;
    }
}
