package com.vallavo.p2pclient.Playback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.LuBasicActivity;
import com.vallavo.p2pclient.R;

import java.io.File;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recordings and pictures on a device's SD card for one day and one video input (extras
 * "devid", "date" yyyy-MM-dd, "videoIndex"), loaded page by page through LuRemoteFileCenter.
 * Tapping a file downloads it, with its progress in the row; tapping it again while it waits or
 * loads cancels. A downloaded file opens in the phone's viewer for its type.
 */
public class LuRemoteFilesActivity extends LuBasicActivity implements LuRemoteFileCenter.hivideo_RemoteFileCenterInterface, BasicRecyclerViewAdapter.OnRecyclerViewCallBack {
    static final int g_device_reply_msg = 110;
    static final int g_load_progress_msg = 111;
    static final int g_did_load_msg = 112;
    static final int g_download_state_msg = 113;

    private CameraParamsBean mCamModel;
    private LuRemoteFileCenter mFileCenter;
    private BasicRecyclerViewAdapter mAdapter;
    private TextView mStateTextView;

    /**
     * Replies come off the main thread; the file center works on the main thread only.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String uuid, int cmd, String result) {
            if (mCamModel == null || !mCamModel.did.equals(uuid)) {
                return;
            }
            try {
                Message msg = mUIHandler.obtainMessage(g_device_reply_msg, cmd, 0, new JSONObject(result));
                mUIHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_files);
        Intent intent = getIntent();
        String date = intent.getStringExtra("date");
        mCamModel = BridgeService.mSelf.getCamera(intent.getStringExtra("devid"));
        applayCustomActionBar(date == null ? getString(R.string.record_and_picture_list) : date);
        if (mCamModel == null || date == null) {
            finish();
            return;
        }
        setupSubviews();

        mFileCenter = new LuRemoteFileCenter(m_context, mCamModel);
        mFileCenter.setInterface(this);
        mFileCenter.videoIndex = intent.getIntExtra("videoIndex", 0);
        BridgeService.mSelf.setServiceStub(mServiceStub);
        mFileCenter.searchRemoteFilesWithDate(date, mCamModel.did, mServiceStub);
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mStateTextView = findViewById(R.id.remote_files_state_tv);
        RecyclerView recyclerView = findViewById(R.id.remote_files_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(m_context));
        mAdapter = new BasicRecyclerViewAdapter(0, R.layout.lu_remote_file_item);
        mAdapter.setInterface(this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        if (mFileCenter != null) {
            mFileCenter.cancelAllDownload();
            BridgeService.mSelf.unbindSetNull(mServiceStub);
        }
        super.onDestroy();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case g_device_reply_msg: {
                if (!mFileCenter.isSearching) {
                    return;
                }
                JSONObject jso = (JSONObject) msg.obj;
                // The record config (1073) gives the card's mount path; the replies to the
                // directory and page requests are told apart by what they carry.
                if (msg.arg1 == 1073) {
                    if (mFileCenter.sdmountPath == null) {
                        mFileCenter.didGetRecordConfig(jso, mServiceStub);
                    }
                } else if (jso.has("dir")) {
                    mFileCenter.parseFileList(jso, mServiceStub);
                } else if (jso.has("n") && jso.has("t")) {
                    mFileCenter.didGetRecordDirInfo(jso, mServiceStub);
                }
            }
            break;
            case g_load_progress_msg: {
                mStateTextView.setText(getString(R.string.remote_files_loading, msg.arg1));
                showFiles();
            }
            break;
            case g_did_load_msg: {
                showFiles();
                if (mFileCenter.filesArrM.size() == 0) {
                    mStateTextView.setText(R.string.remote_files_empty);
                } else {
                    mStateTextView.setVisibility(View.GONE);
                }
            }
            break;
            case g_download_state_msg: {
                if (msg.arg1 >= 0 && msg.arg1 < mAdapter.getItemCount()) {
                    mAdapter.notifyItemChanged(msg.arg1);
                }
            }
            break;
        }
    }

    void showFiles() {
        for (int i = 0; i < mFileCenter.filesArrM.size(); i++) {
            mFileCenter.filesArrM.get(i).positionInAdapter = i;
        }
        mAdapter.updaterOnlyAdapter(mFileCenter.filesArrM.size());
    }

    /**
     * Opens a downloaded file with the phone's viewer for pictures or videos.
     */
    void openFile(LuRemoteFileModel model) {
        File file = new File(model.localPath);
        if (!file.exists()) {
            model.downloadState = LuRemoteFileCenter.LuDownloadState_none;
            mAdapter.notifyItemChanged(model.positionInAdapter);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(LuUtil.getShareUri(this, file), model.isImageFile() ? "image/*" : "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(m_context, R.string.remote_files_no_app);
        }
    }

    //------------------ hivideo_RemoteFileCenterInterface ------------------

    @Override
    public void loadFilesProgress(float progress) {
        mUIHandler.obtainMessage(g_load_progress_msg, (int) (progress * 100), 0).sendToTarget();
    }

    @Override
    public void didLoadFiles() {
        mUIHandler.sendEmptyMessage(g_did_load_msg);
    }

    /**
     * Comes from the transfer's thread.
     */
    @Override
    public void updateDownloadState(int state, int progress, String fileID, int position) {
        mUIHandler.obtainMessage(g_download_state_msg, position, 0).sendToTarget();
        if (state == LuRemoteFileCenter.LuDownloadState_succeed) {
            Intent intent = new Intent("camera_media_change");
            intent.putExtra("cameraid", mCamModel.did);
            sendBroadcast(intent);
        }
    }

    //------------------ OnRecyclerViewCallBack ------------------

    @Override
    public void initHolder(BasicRecyclerViewAdapter.ViewHolder holder, int viewType) {
    }

    @Override
    public void updateHolder(int position, BasicRecyclerViewAdapter.ViewHolder holder) {
        LuRemoteFileModel model = mFileCenter.filesArrM.get(position);
        holder.setText(R.id.file_time_tv, model.fileTime);
        holder.setText(R.id.file_info_tv, model.isImageFile() ? model.strFileSize : model.duration + "   " + model.strFileSize);
        String state;
        switch (model.downloadState) {
            case LuRemoteFileCenter.LuDownloadState_wait:
                state = getString(R.string.remote_files_waiting);
                break;
            case LuRemoteFileCenter.LuDownloadState_downloading:
                state = getString(R.string.remote_files_progress, model.downloadProgress);
                break;
            case LuRemoteFileCenter.LuDownloadState_succeed:
                state = getString(R.string.remote_files_open);
                break;
            case LuRemoteFileCenter.LuDownloadState_failed:
                state = getString(R.string.remote_files_failed);
                break;
            default:
                state = getString(R.string.remote_files_download);
                break;
        }
        holder.setText(R.id.file_state_tv, state);
        ProgressBar progressBar = holder.getView(R.id.file_progress);
        progressBar.setProgress(model.downloadProgress);
        progressBar.setVisibility(model.downloadState == LuRemoteFileCenter.LuDownloadState_downloading ? View.VISIBLE : View.GONE);
    }

    /**
     * A downloaded file opens; a waiting or loading one is cancelled; any other is downloaded.
     */
    @Override
    public void RecyclerOnClickListener(int position, View view) {
        if (position < 0 || position >= mFileCenter.filesArrM.size()) {
            return;
        }
        LuRemoteFileModel model = mFileCenter.filesArrM.get(position);
        switch (model.downloadState) {
            case LuRemoteFileCenter.LuDownloadState_succeed:
                openFile(model);
                return;
            case LuRemoteFileCenter.LuDownloadState_wait:
            case LuRemoteFileCenter.LuDownloadState_downloading:
                mFileCenter.cancelDownloadFile(model);
                break;
            default:
                mFileCenter.downloadFile(model);
                break;
        }
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Raw file bytes as the native layer delivers them. The native layer writes the file to the
     * local path itself and reports progress through TransferFileProgressCallback, so nothing is
     * done with them here.
     */
    public void DownloadFileData(String did, byte[] buffer, int size) {
    }
}
