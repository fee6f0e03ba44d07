/*
 * Holds one recording or picture listed by the camera for a given day. From the listing entry and
 * the search date, initWithDict derives the device path, the local download and preview paths, the
 * display start time, the duration and whether a local copy already exists. LuRemoteFileCenter
 * later updates downloadState and downloadProgress as the file is queued and transferred.
 */
package com.vallavo.p2pclient.Playback;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

/*************************************************************
 * 文件模型
 *************************************************************/
public class LuRemoteFileModel {
    Context m_context;
    public String devid;
    public String fileID;//用于os文件的唯一识别
    public String fileName;//用于界面显示
    public String devPath;//用于网络层识别
    public String localPath;//下载后的本地路径
    public String localTmpPath;//本地临时文件路径
    public String previewPath;//预览图路径，用于画面
    public long fileSize;
    public String strFileSize;
    public String duration;
    public String fileTime;
    public String createDate;//生成日期
    public String createTime;//生成日期
    public boolean isSelected;
    public boolean isAlarmFile;//是否是报警文件
    public boolean isImageFile;
    /**
     * Length in seconds, computed from the start and end times encoded in fileName.
     */
    public int iDuration;
    public long receivedSie;//已下载总量
    public long timeInterval;//文件开始播放时间

    // 下载状态
    public int downloadState;
    public int downloadProgress = 0;
    public int positionInAdapter;//在适配器中的索引
    public LuRemoteFileModel(Context context) {
        m_context = context;
    }
    public boolean isImageFile() {
        return LuUtil.isImage(fileName);
    }

    /**
     * Expects searchingDate to give eight digits without dashes and fileName to start with hhmmss,
     * one further character, then hhmmss. A shorter or non-numeric name throws
     * StringIndexOutOfBoundsException or NumberFormatException, which are not JSONException.
     */
    public void initWithDict(JSONObject fileInfo, String searchingDate, String sdmountPath, String devid) throws JSONException {
        this.devid = devid;
        this.fileName = fileInfo.getString("n");
        this.fileSize = fileInfo.getLong("sl");

        strFileSize = LuUtil.stringFromBytes(fileSize);
        // Unique key built from the device id, byte size and name, in the form devid_size_name.
        fileID = String.format(Locale.ENGLISH, "%s_%d_%s", devid, fileSize, fileName);//用户识别，文件的唯一标识符
        searchingDate = searchingDate.replace("-", "");
        devPath = sdmountPath + "/" + searchingDate.substring(0, 6) + "/" + searchingDate.substring(6, 8) + "/" + fileName;
        int myear = Integer.parseInt(searchingDate.substring(0, 4));
        int mmonth = Integer.parseInt(searchingDate.substring(4, 6));
        int mday = Integer.parseInt(searchingDate.substring(6, 8));
        //开始
        int shour = Integer.parseInt(fileName.substring(0, 2));
        int smiu = Integer.parseInt(fileName.substring(2, 4));
        int ssecond = Integer.parseInt(fileName.substring(4, 6));
        // 结束
        int ehour = Integer.parseInt(fileName.substring(7, 9));
        int emiu = Integer.parseInt(fileName.substring(9, 11));
        int esecond = Integer.parseInt(fileName.substring(11, 13));
        //持续时间
        int stime = shour * 3600 + smiu * 60 + ssecond;
        int etime = ehour * 3600 + emiu * 60 + esecond;
        // An end before the start is taken as crossing midnight: a start of 23:50:00 (85800 s) and
        // an end of 00:10:00 (600 s) give 86400 - 85800 + 600 = 1200 s, shown as "20:00".
        if (stime > etime) {
            iDuration = 86400 - stime + etime;
        } else {
            iDuration = etime - stime;
        }
        duration = durationBySecond(iDuration);
        fileTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", myear, mmonth, mday, shour, smiu, ssecond);
        createDate = String.format("%04d-%02d-%02d", myear, mmonth, mday);
        createTime = fileTime;
        //===============本地文件地址=================
        String fname = new File(fileName).getName();
        if (fname.isEmpty() || ".".equals(fname) || "..".equals(fname)) {
            throw new JSONException("invalid file name: " + fileName);
        }
        // Downloads go under the download root in devid/video/yyyyMM/dd; the folder is created
        // here if absent.
        String mycapDir = LuUtil.getDownloadPath() + "/" + devid + "/video/" + String.format("%04d%02d/%02d", myear, mmonth, mday);
        File fd = new File(mycapDir);
        if (!fd.exists()) {
            fd.mkdirs();
        }
        localPath = mycapDir + "/" + fname;
        Date date = DateUtil.parseStrToDate(fileTime, "yyyy-MM-dd HH:mm:ss");
        // Start time as Date.getTime milliseconds, used as the file's playback start.
        timeInterval = date.getTime();

        // 预览图本地路径
        if (isImageFile()) {
            previewPath = localPath;
        } else {
            previewPath = LuUtil.getPreviewPath() + "/" + fname;
        }
        //downloadState
        File lf = new File(localPath);
        // A file already present at localPath counts as downloaded, which makes downloadFile
        // refuse it with -1.
        if (lf.exists()) {
            downloadState = LuRemoteFileCenter.LuDownloadState_succeed;//如果在本地发现该文件，直接设置为已完成
        } else {
            downloadState = LuRemoteFileCenter.LuDownloadState_none;
        }
    }
    /**
     * Formats seconds as HH:mm:ss, or as mm:ss when under an hour: 3725 gives "01:02:05", 125
     * gives "02:05". A negative value gives "00:00:00".
     */
    public String durationBySecond(int durationSecond) {
        String dur = "00:00:00";
        if (durationSecond >= 0) {
            int h = durationSecond / 3600;
            int m = (durationSecond % 3600) / 60;
            int s = durationSecond % 60;
            if (h > 0) {
                dur = String.format(Locale.ENGLISH, "%02d:%02d:%02d", h, m, s);
            } else {
                dur = String.format(Locale.ENGLISH, "%02d:%02d", m, s);
            }
        }
        return  dur;
    }
}
