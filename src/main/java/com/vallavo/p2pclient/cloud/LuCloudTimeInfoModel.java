/*
 * Describes one recording segment within a day, built either from a device record entry or from a
 * cloud file entry. The segment is held as second offsets from a day-start timestamp and also as
 * absolute seconds, Dates and formatted strings. The first init parses start and end as packed
 * HHMMSS integers. The second init reads absolute times and a URL, builds a local file name, and
 * checks the cloud directory for a finished file or a partial ".tmp" file.
 */
package com.vallavo.p2pclient.cloud;

import android.util.Log;

import java.io.File;
import java.util.Date;

import object.p2pipcam.utils.DateUtil;
import object.p2pipcam.utils.LuUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCloudTimeInfoModel {

    public static final int LuRecordStreamType_normal = 0;
    public static final int LuRecordStreamType_motion_alarm = 1;
    public static final int LuRecordStreamType_audio_alarm = 3;
    public static final int LuRecordStreamType_human_alarm = 5;

    public static final String _normal_record_color = "#00FF00";
    public static final String _motion_alarm_record_color = "#FFFF00";
    public static final String _audio_alarm_record_color = "#FF0000";


    public interface LuDownloadInterface{
        public boolean handleFileData(byte[] videoFileBuffer, int dataLen, boolean isFinished);
    }

    /**
     * Seconds from basicTimeStamp. The first init keeps these within 0 to 86399.
     */
    public int startSecond; // 从 当前00:00:00 的0秒 开始
    public int endSecond;   // 到 当前23:59:59 的86399 秒 结束

    /**
     * Absolute times in seconds. The Date fields are these values times 1000.
     */
    public long startTimeStamp;
    public long endTimeStamp;

    public Date startTime;
    public Date endTime;

    public String startTimeStr;
    public String endTimeStr;

    public int channel; // 第几路
    public int recType; // 录像类型

    // cloud file info
    public String devid;

    public String cloudPath;
    public String localPath;
    public String tmpPath;
    public String displayName;
    public String fileID;
    /**
     * The second init sets only 0 or 2, depending on whether localPath exists.
     */
    public int downloadState; // 0 未下载，2 已下载
    long fileSize;
    long receivedSize;


    public LuDownloadInterface mInterface = null;
    public int positionInAdapter = -1;

    public LuCloudTimeInfoModel() {
    }

    public void init(JSONObject recJsonObj, long basicTimeStamp) throws JSONException {

        // Padding to six digits lets early hours be sliced correctly. Start 93005 becomes
        // "093005", which is 9*3600 + 30*60 + 5 = 34205 seconds.
        String startTimeStr = String.format("%06d", recJsonObj.getInt("start"));
        String endTimeStr = String.format("%06d", recJsonObj.getInt("end"));

        startSecond = Integer.parseInt(startTimeStr.substring(0, 2)) * 3600 +
                Integer.parseInt(startTimeStr.substring(2, 4)) * 60 +
                Integer.parseInt(startTimeStr.substring(4, 6));

        endSecond = Integer.parseInt(endTimeStr.substring(0, 2)) * 3600 +
                Integer.parseInt(endTimeStr.substring(2, 4)) * 60 +
                Integer.parseInt(endTimeStr.substring(4, 6));

        // A segment that crosses midnight keeps only the part on this day. Start 233000 and end
        // 1500 give 84600 > 900, so endSecond becomes 86399.
        if (startSecond > endSecond){
            endSecond = 86399;      // 抛弃后半段（属于第二天）
        }

        startTimeStamp = basicTimeStamp + startSecond;
        endTimeStamp = basicTimeStamp + endSecond;

        startTime = new Date(startTimeStamp * 1000l);
        endTime = new Date(endTimeStamp * 1000l);

        this.startTimeStr = DateUtil.parseDateToStr(startTime, "yyyy-MM-dd HH:mm:ss");
        this.endTimeStr = DateUtil.parseDateToStr(endTime, "yyyy-MM-dd HH:mm:ss");

        channel = 0;
        recType = recJsonObj.getInt("type");

    }

    /**
     * startTime and endTime in the JSON are absolute seconds, and the offsets are found by
     * subtracting basicTimeStamp. Label 2 maps to the motion alarm type, and every other label
     * maps to normal.
     */
    public void init(JSONObject recJsonObj, String devid, long basicTimeStamp) throws JSONException {

        this.devid = devid;

        this.cloudPath = recJsonObj.getString("url");
        this.startTimeStamp = recJsonObj.getLong("startTime");
        this.endTimeStamp = recJsonObj.getLong("endTime");
        this.startSecond = (int) (this.startTimeStamp - basicTimeStamp);
        this.endSecond = (int) (this.endTimeStamp - basicTimeStamp);

        this.startTime = new Date(this.startTimeStamp * 1000l);
        this.endTime = new Date(this.endTimeStamp * 1000l);

        this.startTimeStr = DateUtil.parseDateToStr(startTime, "yyyy-MM-dd HH:mm:ss");
        this.endTimeStr = DateUtil.parseDateToStr(endTime, "yyyy-MM-dd HH:mm:ss");

        this.channel = 0;
        int label = recJsonObj.getInt("label");
        if (label == 1){
            this.recType = 0; // normal
        }else if (label == 2){
            this.recType = 1; // motion_alarm
        }else {
            this.recType = 0; // origin normal record;
        }

        // The name is built from the device id and both times, so the same segment always resolves
        // to the same local and .tmp paths. The name also serves as fileID.
        this.displayName = String.format("%s-%d-%d.cloud", devid, startTimeStamp, endTimeStamp);
        this.localPath = LuUtil.getCloudPath() + displayName;
        this.tmpPath = this.localPath + ".tmp";

        File file = new File(this.localPath);
        if (file.exists()){
            this.downloadState = 2;
        }else {
            this.downloadState = 0;
        }
        this.fileID = displayName;
        this.receivedSize = 0;

        // If a .tmp file exists, its length becomes receivedSize. Otherwise receivedSize stays 0.
        File tmpfile = new File(this.tmpPath);
        if (tmpfile.exists()){
            this.receivedSize = tmpfile.length();
            Log.d("cloudFile", displayName + " downloadedSize = " + this.receivedSize);
        }
    }

    /**
     * Computes receivedSize over fileSize as a float fraction. For example, 512 of 2048 bytes
     * gives 0.25.
     */
    public float downloadProgress() {
        return (float) this.receivedSize / this.fileSize;
    }

}
