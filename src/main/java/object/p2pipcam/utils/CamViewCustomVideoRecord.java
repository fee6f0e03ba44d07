package object.p2pipcam.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallavo.p2pclient.BridgeService;

import fenzhi.nativecaller.NativeCaller;

import java.util.Date;

/**
 * Records the live stream of one device to an MP4 file under LuUtil.getVideoPath(). The frames never
 * pass through this class: the device layer writes them (NativeCaller.StartLocalMediaRecorder), as
 * SD playback records too. Stopping adds the file to the device's media and tells the album.
 */
public class CamViewCustomVideoRecord {
    private static final String TAG = "CamViewCustomVideoRecord";
    /**
     * The live stream's recorder (SD playback uses 100).
     */
    private static final int LIVE_RECORDER = 0;

    private final Context mContext;
    private final String mDid;
    private String mRecordPath = null;
    private Date mRecordDate = null;

    public CamViewCustomVideoRecord(Context context, String did) {
        mContext = context;
        mDid = did;
    }

    /**
     * mode 1 is an H.264/H.265 stream, 2 any other; the device layer records the stream in the form
     * it comes, so the mode only goes to the log.
     */
    public void startRecordVideo(int mode) {
        if (mRecordPath != null) {
            return;
        }
        mRecordDate = new Date(System.currentTimeMillis());
        String path = LuUtil.getVideoPath() + DateUtil.parseDateToStr(mRecordDate, "yyyy-MM-dd_HH_mm_ss_SSS") + mDid + ".mp4";
        int ret = NativeCaller.StartLocalMediaRecorder(mDid, LIVE_RECORDER, path, 1, 1);
        Log.d(TAG, "startRecordVideo mode " + mode + " " + path + " ret " + ret);
        if (ret >= 0) {
            mRecordPath = path;
        }
    }

    public void stopRecordVideo() {
        if (mRecordPath == null) {
            return;
        }
        NativeCaller.StopLocalMediaRecorder(mDid, LIVE_RECORDER);
        BridgeService.mSelf.createVideoOrPic(mDid, "video", mRecordPath, DateUtil.parseDateToStr(mRecordDate, "yyyy-MM-dd HH:mm:ss"));
        Intent intent = new Intent("camera_media_change");
        intent.putExtra("cameraid", mDid);
        mContext.sendBroadcast(intent);
        mRecordPath = null;
    }
}
