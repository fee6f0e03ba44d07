package object.p2pipcam.bean;

import java.util.ArrayList;
import java.util.Date;

/**
 * One alarm or doorbell message of a device. Lists drop entries by identity, so equals is not
 * overridden.
 */
public class AlarmLogBean {
    public long msgid;
    /** yyyy-MM-dd, used by the date filter. */
    public String dateStr;
    public String datetimeStr;
    public String zoneStr;
    public Date datetime;
    /** Picture or clip on the device. */
    public String picRes;
    public String picLocalPath;
    public String picLocalPathPrefix;
    public boolean isDownloading;
    public int mDownloadProgress;
    /** Null until the doorbell images have been fetched. */
    public ArrayList<String> doorbellImagePathArr = null;
    public String doorbellAudioPath = null;
}
