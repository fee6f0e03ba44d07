/*
 * Runs a search for one day's playback files on a camera and a download queue that fetches the
 * found files one at a time. The search is a chain of replies. searchRemoteFilesWithDate asks for
 * the record config. didGetRecordConfig derives the day directory and asks for its info.
 * didGetRecordDirInfo reads the totals and starts paging. parseFileList appends each page and asks
 * for the next until done, reporting through the listener. Downloads share downloadingFileModel
 * and willDownloadFileArrM under globalLock; the progress callback finishes a file and a
 * short-delayed thread starts the next queued one.
 */
package com.vallavo.p2pclient.Playback;

import android.content.Context;

import com.vallavo.p2pclient.BridgeService;

import fenzhi.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuRemoteFileCenter implements TransferFileProgressCallbackInterface{
    public static final String TAG = "RemoteFileCenter";
    Context m_context;
    /**
     * Files found by the current search, in page order; cleared when a new search starts and
     * filled only by parseFileList.
     */
    public List<LuRemoteFileModel> filesArrM = new ArrayList<>();
    /**
     * FIFO queue of files waiting for the single active download slot; read and changed only under
     * globalLock in the download methods.
     */
    List<LuRemoteFileModel> willDownloadFileArrM = new ArrayList<>();

    CameraParamsBean mCamModel;

    /**
     * Totals from the day directory's info reply, reset to zero per search; totalFileCount decides
     * when paging stops.
     */
    public int totalSpace;
    public int usedSpace;
    public int totalFileCount;
    public String sdmountPath;

    public String searchingDevid;
    public String searchingDate;

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
    private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
    /**
     * Stream index sent with both the record-config request and every page-listing request.
     */
    public int videoIndex = 0;
    //-------- download state ----------
    public static final int LuDownloadState_none = 0;
    public static final int LuDownloadState_failed = 1;
    public static final int LuDownloadState_downloading = 2;
    public static final int LuDownloadState_wait = 3;//等待下载
    public static final int LuDownloadState_succeed = 4;
    boolean isSearching = false;
    int searchTimeCount = 0;
    int downloadTimeCount = 0;

    /**
     * Guards downloadingFileModel and willDownloadFileArrM across the public download methods, the
     * progress callback and the delayed next-file threads.
     */
    Object globalLock = new Object();
    /**
     * Null whenever no transfer is active; a file sits either here or in willDownloadFileArrM,
     * never in both.
     */
    LuRemoteFileModel downloadingFileModel;//同时只能下载一个文件

    public LuRemoteFileCenter(Context context, CameraParamsBean mCam) {
        m_context = context;
        mCamModel = mCam;
    }
    /**
     * loadFilesProgress gets a 0..1 fraction of files loaded, didLoadFiles fires once a search
     * ends, and updateDownloadState gets the state constant, a percentage, the file's fileID and
     * its adapter position.
     */
    public interface hivideo_RemoteFileCenterInterface {
        void loadFilesProgress(float progress);
        void didLoadFiles();
        void updateDownloadState(int state, int progress, String fileID, int position);
    }
    hivideo_RemoteFileCenterInterface mInterface;
    public void setInterface(hivideo_RemoteFileCenterInterface inf) {
        mInterface = inf;
    }
    /**
     * searchDate must keep at least eight digits (year, month, day) once dashes are removed, or
     * the substring calls later in the chain throw. Files and totals from any previous search are
     * dropped here.
     */
    public void searchRemoteFilesWithDate(String searchDate, String devid, ServiceStub serviceStub) {
        filesArrM.clear();
        searchingDevid = devid;
        searchingDate = searchDate;
        this.isSearching = true;
        totalSpace = 0;
        usedSpace = 0;
        totalFileCount = 0;
        searchTimeCount = 0;
        //请求设备的sd卡挂载路径
        mIPCNetRecordGetCfg_st.Vi = videoIndex;
        Cmds.getAvRecorderConf(serviceStub, mCamModel.oldProtocal, mCamModel.did, mIPCNetRecordGetCfg_st.toJSONString());
    }
    public void didGetRecordConfig(JSONObject jso, ServiceStub serviceStub) {
        // If the reply does not parse, the chain stops here: no listing is requested and
        // isSearching stays true.
        if(mIPCNetRecordCfg_st.parseJSON(jso)) {
            mCamModel.mStorageRootDir = mIPCNetRecordCfg_st.DiskInfo.Path;
            sdmountPath = mIPCNetRecordCfg_st.DiskInfo.Path;
            String fid = searchingDate.replace("-", "");
            // Removing dashes from the date gives yyyyMMdd; the first six digits name the month
            // directory and the next two the day directory under the mount path.
            String dir = sdmountPath + "/" + fid.substring(0, 6) + "/" + fid.substring(6, 8);
            // Asks for info on the day directory; didGetRecordDirInfo reads the totals t, u and n
            // from that kind of reply.
            Cmds.ListRemoteDirInfo(serviceStub, mCamModel.did, dir, videoIndex, 1, 0, 240000);
        }
    }
    public void parseFileList(JSONObject jso, ServiceStub serviceStub) {
        // Size before this page, so an empty page can be told apart and end the paging.
        int countBefore = filesArrM.size();
        try {
            // A malformed entry jumps to the catch and skips the rest of this page, but entries
            // already added stay in filesArrM.
            JSONArray reclist = jso.getJSONObject("dir").getJSONArray("l");
            for (int i = 0; i < reclist.length(); i++) {
                JSONObject fileInfo = reclist.getJSONObject(i);
                LuRemoteFileModel fileModel = new LuRemoteFileModel(m_context);
                // Can throw JSONException for a bad file name, which the catch below absorbs.
                fileModel.initWithDict(fileInfo, searchingDate, sdmountPath, mCamModel.did);
                filesArrM.add(fileModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mInterface != null) {
            // Fraction loaded so far; for example, 15 files of 40 gives 0.375.
            mInterface.loadFilesProgress((float) filesArrM.size() / (float) totalFileCount);
        }
        //更多文件
        if (filesArrM.size() > countBefore && filesArrM.size() < totalFileCount) {
            searchRemoteFilesForDay(searchingDate, filesArrM.size(), sdmountPath, serviceStub);
        } else {
            LuLog.i(TAG, "==========加载完成，没有更多文件");
            isSearching = false;
            if (mInterface != null) {
                mInterface.didLoadFiles();
            }
        }
    }
    public void didGetRecordDirInfo(JSONObject jso, ServiceStub serviceStub) {
        try {
            // A missing key jumps to the catch, so later keys keep their reset value of zero;
            // without "n" the count stays 0 and the search ends with no files.
            totalSpace = jso.getInt("t");
            usedSpace = jso.getInt("u");
            totalFileCount = jso.getInt("n");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (totalFileCount > 0) {
            searchRemoteFilesForDay(searchingDate, 0, sdmountPath, serviceStub);//起始是0
        } else {
            LuLog.d(TAG, "==========加载完成，没有文件");
            isSearching = false;
            if (mInterface != null) {
                mInterface.didLoadFiles();
            }
        }
    }
    /**
     * Builds the page request: up to 15 entries ("c") from beginIndex ("s") in the day directory
     * ("p") for the current stream ("si"), wrapped under "lp".
     */
    void searchRemoteFilesForDay(String date, int beginIndex, String mountPath, ServiceStub serviceStub) {
        date = date.replace("-", "");
        String mount_dir = mountPath + "/" + date.substring(0, 6) + "/" + date.substring(6, 8);
        JSONObject jso_param = new JSONObject();
        try {
            jso_param.put("c", 15);         // count
            jso_param.put("s", beginIndex);//起始索引
            jso_param.put("p", mount_dir);
            jso_param.put("si", videoIndex);
            JSONObject jso = new JSONObject();
            jso.put("lp", jso_param);

            Cmds.ListRemotePageFile(serviceStub, mCamModel.did, jso.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Registers this object as the bridge's transfer listener before starting, so progress for the
     * file reaches TransferFileProgressCallback.
     */
    void doDownloadFile(LuRemoteFileModel fileModel) {
        downloadTimeCount  = 0;
        fileModel.downloadProgress = 0;
        BridgeService.mSelf.setTransferFileProgressCallback(this);
        LuLog.d(TAG, "will download file: " + fileModel.devPath);
        NativeCaller.IPCNetGetFileFromDevice(mCamModel.did, fileModel.devPath, fileModel.localPath);
    }
    /**
     * Only stops the native transfer; the callers reset the file's state and the active slot.
     */
    void doCancelDownloadFile(LuRemoteFileModel fileModel) {
        downloadTimeCount  = 0;
        NativeCaller.IPCNetStopGetFileFromDevice(mCamModel.did, fileModel.devPath, fileModel.localPath);
    }
    /**
     * Ignores reports for any device or local path other than the active download. A value of 100
     * marks success, registers the file through createVideoOrPic and notifies the listener. It
     * then empties the slot and, 300 ms later on a new thread, starts the next queued file; that
     * thread takes globalLock itself, so the wait happens outside this lock. Any other value is
     * stored as progress with state downloading.
     */
    @Override
    public void TransferFileProgressCallback(String devid, int fwNetRet, int transferType, String filePath, int process, int size) {
        synchronized (globalLock) {
        if (downloadingFileModel == null ||
                !downloadingFileModel.devid.equals(devid)
                || !downloadingFileModel.localPath.equals(filePath)) {
            return;
        }
        downloadTimeCount = 0;
            if (process == 100) {
                downloadingFileModel.downloadState = LuDownloadState_succeed;
                downloadingFileModel.downloadProgress = process;
                BridgeService.mSelf.createVideoOrPic(mCamModel.did, "download", downloadingFileModel.localPath, downloadingFileModel.createTime);
                if (mInterface != null) {
                    mInterface.updateDownloadState(downloadingFileModel.downloadState, downloadingFileModel.downloadProgress, downloadingFileModel.fileID, downloadingFileModel.positionInAdapter);
                }
                // Must be cleared before the next-file thread runs, or audoDownloadNextFile sees a
                // busy slot and returns without starting anything.
                downloadingFileModel = null;
                //自动下载下一个文件
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        audoDownloadNextFile();
                    }
                }).start();
            } else {
                downloadingFileModel.downloadState = LuDownloadState_downloading;
                downloadingFileModel.downloadProgress = process;
                if (mInterface != null) {
                    mInterface.updateDownloadState(downloadingFileModel.downloadState, downloadingFileModel.downloadProgress, downloadingFileModel.fileID, downloadingFileModel.positionInAdapter);
                }
            }
        }
    }
    /**
     * Returns -1 if already downloaded, -2 if already queued, -3 if it is the active file, -4 if
     * it was just queued behind the active one, and 0 if its transfer started now.
     */
    public int downloadFile(LuRemoteFileModel fileModel) {
        synchronized (globalLock) {
            //如果该文件处于已下载状态，直接返回，无需下载
            if (fileModel.downloadState == LuDownloadState_succeed) {
                LuLog.e(TAG, fileModel.fileName + " 文件已经下载完，不需要重复下载...");
                return -1;
            }
            //如果该文件处于下载等待列表，直接返回，无需下载
            if (willDownloadFileArrM.contains(fileModel)) {
                LuLog.e(TAG, fileModel.fileName + " 文件正在等待下载...");
                return -2;
            }
            //已经在下载队列了，直接返回
            if (downloadingFileModel == fileModel) {
                LuLog.e(TAG, fileModel.fileName + "文件正在下载...");
                return -3;
            }
            //如果下载队列不为空
            if(downloadingFileModel != null) {
                willDownloadFileArrM.add(fileModel);
                fileModel.downloadState = LuDownloadState_wait;
                return -4;
            }
            //否则下载队列为空，开始下载
            downloadingFileModel = fileModel;
            doDownloadFile(fileModel);
            // Marked as waiting even while starting; the first progress report switches it to
            // downloading.
            fileModel.downloadState = LuDownloadState_wait;
        }
        return 0;
    }
    /**
     * Starts the head of the queue only when the slot is empty; does nothing if a transfer is
     * active or the queue is empty.
     */
    public void audoDownloadNextFile() {
        synchronized (globalLock) {
            if (downloadingFileModel != null) {
                return;
            }
            if (willDownloadFileArrM.size() > 0) {
                downloadingFileModel = willDownloadFileArrM.get(0);
                downloadingFileModel.downloadState = LuDownloadState_wait;
                LuLog.e(TAG, "when auto download,"+ downloadingFileModel.fileName + " is first file");
                willDownloadFileArrM.remove(0);
                doDownloadFile(downloadingFileModel);
            }
        }
    }
    /**
     * For the active file, stops the transfer, resets it and starts the next queued file after 200
     * ms. Otherwise it removes the file from the queue (no effect if it is absent) and resets its
     * state. Returns 1 in both cases.
     */
    public int cancelDownloadFile(LuRemoteFileModel fileModel) {
        synchronized (globalLock) {
            //现在正在下载
            if (downloadingFileModel == fileModel) {
                doCancelDownloadFile(fileModel);
                //自动下载下一个文件
                LuLog.i(TAG, "will cancel download .....");
                fileModel.downloadState = LuDownloadState_none;
                fileModel.downloadProgress = 0;
                downloadingFileModel = null;
                LuLog.i(TAG, "did cancel download .....");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        audoDownloadNextFile();
                    }
                }).start();
            } else {//现在等待下载
                willDownloadFileArrM.remove(fileModel);
                fileModel.downloadState = LuDownloadState_none;
            }
            return 1;
        }
    }
    /**
     * Stops the active transfer and resets every queued file before emptying the queue; unlike
     * cancelDownloadFile, no next download is started.
     */
    public void cancelAllDownload() {
        synchronized (globalLock) {
            if (downloadingFileModel != null) {
                doCancelDownloadFile(downloadingFileModel);
                downloadingFileModel.downloadState = LuDownloadState_none;
                downloadingFileModel.downloadProgress = 0;
                downloadingFileModel = null;
            }
            for (LuRemoteFileModel fl :
                    willDownloadFileArrM) {
                fl.downloadState = LuDownloadState_none;
                fl.downloadProgress = 0;
            }
            willDownloadFileArrM.clear();
        }
    }
    /*************************************************************
     * 自动下载
     *************************************************************/
    void doDownloadFinish() {
        downloadingFileModel.downloadState = LuDownloadState_succeed;
        if (mInterface != null) {
            LuLog.e(TAG, "..........will update down load state...doDownloadFinish.");
            mInterface.updateDownloadState(downloadingFileModel.downloadState, downloadingFileModel.downloadProgress, downloadingFileModel.fileID, downloadingFileModel.positionInAdapter);
        }
        downloadingFileModel = null;
        //自动下载下一个文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                audoDownloadNextFile();
            }
        }).start();
    }
    /**
     * True while a transfer is active or any file is queued; reads the shared state without taking
     * globalLock.
     */
    public boolean isDownloading() {
        if (downloadingFileModel  != null) {
            return true;
        }
        return willDownloadFileArrM.size() > 0;
    }
}
