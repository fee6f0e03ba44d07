package object.p2pipcam.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import object.p2pipcam.bean.AlarmLogBean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's database: devices added without an account, local pictures and recordings, the first
 * picture of each device and the alarm messages loaded from the account server.
 * Use: open(), the calls, close(). All instances share one connection, which the last close()
 * shuts.
 */
public class DatabaseUtil {
    private static final String TAG = "DatabaseUtil";
    private static final String DB_NAME = "ipcam.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_CAMERA = "camera";
    private static final String TABLE_MEDIA = "media";
    private static final String TABLE_FIRSTPIC = "firstpic";
    private static final String TABLE_MESSAGE = "alarmmsg";

    private static final String DOORBELL_TYPE = "db";

    private static DbHelper sHelper = null;
    private static int sOpenCount = 0;

    private final Context mContext;
    private volatile SQLiteDatabase mDb = null;

    private static class DbHelper extends SQLiteOpenHelper {
        final String path;

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            path = context.getDatabasePath(DB_NAME).getAbsolutePath();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // columns 1..4 of camera are read by position: name, did, user, pwd
            db.execSQL("CREATE TABLE " + TABLE_CAMERA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, did TEXT, user TEXT, pwd TEXT)");
            // type: "picture", "video" or "download"; name: the time the file was made
            db.execSQL("CREATE TABLE " + TABLE_MEDIA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, filepath TEXT, type TEXT, name TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_FIRSTPIC + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, filepath TEXT)");
            // alarmtime: UTC "yyyy-MM-dd HH:mm:ss"; devtime: the same in the device's zone;
            // deleted: removed by the user, kept so that the server's copy does not come back
            db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid INTEGER, did TEXT, type TEXT,"
                    + " alarmtime TEXT, zone TEXT, devtime TEXT, picres TEXT, deleted INTEGER DEFAULT 0, UNIQUE(did, msgid))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DatabaseUtil(Context context) {
        mContext = context;
    }

    public DatabaseUtil open() {
        synchronized (DatabaseUtil.class) {
            String path = mContext.getDatabasePath(DB_NAME).getAbsolutePath();
            if (sHelper != null && !sHelper.path.equals(path)) {
                sHelper.close();
                sHelper = null;
                sOpenCount = 0;
            }
            if (sHelper == null) {
                sHelper = new DbHelper(mContext.getApplicationContext());
            }
            mDb = sHelper.getWritableDatabase();
            sOpenCount++;
        }
        return this;
    }

    /** Each close() ends one open(), also when several threads share this object. */
    public void close() {
        synchronized (DatabaseUtil.class) {
            if (sOpenCount <= 0 || sHelper == null) {
                return;
            }
            sOpenCount--;
            if (sOpenCount == 0) {
                sHelper.close();
            }
        }
    }

    // ---------------------------------------------------------------- devices

    /** Columns: _id, name, did, user, pwd. */
    public Cursor fetchAllCameras() {
        return mDb.query(TABLE_CAMERA, new String[]{"_id", "name", "did", "user", "pwd"}, null, null, null, null, "_id");
    }

    /**
     * Adds a device, or changes the stored one with the same did.
     */
    public long createCamera(String name, String did, String user, String pwd) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("did", did);
        values.put("user", user);
        values.put("pwd", pwd);
        if (mDb.update(TABLE_CAMERA, values, "did = ?", new String[]{did}) > 0) {
            return 0;
        }
        return mDb.insert(TABLE_CAMERA, null, values);
    }

    public boolean updateCamera(String oldDid, String name, String did, String user, String pwd) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("did", did);
        values.put("user", user);
        values.put("pwd", pwd);
        return mDb.update(TABLE_CAMERA, values, "did = ?", new String[]{oldDid}) > 0;
    }

    public boolean deleteCamera(String did) {
        return mDb.delete(TABLE_CAMERA, "did = ?", new String[]{did}) > 0;
    }

    // ---------------------------------------------------------------- pictures and recordings

    public long createVideoOrPic(String did, String filePath, String type, String name) {
        ContentValues values = new ContentValues();
        values.put("did", did);
        values.put("filepath", filePath);
        values.put("type", type);
        values.put("name", name);
        return mDb.insert(TABLE_MEDIA, null, values);
    }

    public boolean deleteVideoOrPic(String did, String filePath) {
        return mDb.delete(TABLE_MEDIA, "did = ? AND filepath = ?", new String[]{did, filePath}) > 0;
    }

    private Cursor queryMedia(String did, String type) {
        return mDb.query(TABLE_MEDIA, new String[]{"_id", "did", "filepath", "type", "name"},
                "did = ? AND type = ?", new String[]{did, type}, null, null, "_id");
    }

    /** Columns: _id, did, filepath, type, name. */
    public Cursor queryAllVideo(String did) {
        return queryMedia(did, "video");
    }

    /** Columns: _id, did, filepath, type, name. */
    public Cursor queryAllPicture(String did) {
        return queryMedia(did, "picture");
    }

    /** The files of a device and type stored under exactly this name (time). */
    public Cursor queryVideoOrPictureByDate(String did, String date, String type) {
        return mDb.query(TABLE_MEDIA, new String[]{"_id", "did", "filepath", "type", "name"},
                "did = ? AND type = ? AND name = ?", new String[]{did, type, date}, null, null, "_id");
    }

    // ---------------------------------------------------------------- first picture

    /** Columns: _id, did, filepath. */
    public Cursor queryFirstpic(String did) {
        return mDb.query(TABLE_FIRSTPIC, new String[]{"_id", "did", "filepath"}, "did = ?", new String[]{did}, null, null, "_id");
    }

    public long addFirstpic(String did, String filePath) {
        ContentValues values = new ContentValues();
        values.put("did", did);
        values.put("filepath", filePath);
        return mDb.insert(TABLE_FIRSTPIC, null, values);
    }

    public boolean updateFirstpic(String did, String filePath) {
        ContentValues values = new ContentValues();
        values.put("filepath", filePath);
        return mDb.update(TABLE_FIRSTPIC, values, "did = ?", new String[]{did}) > 0;
    }

    // ---------------------------------------------------------------- alarm messages

    /**
     * Stores the messages of the server's /device/report/descList that are not stored yet. An item:
     * {"id":message id,"type":"md"|"DoorbellKey"|...,"alarmTime":"yyyy-MM-dd HH:mm:ss" (UTC),
     * "zone":hours east of UTC,"picRes":picture or clip on the device}.
     */
    public void addMessages(JSONArray data, String did) {
        if (data == null || did == null) {
            return;
        }
        mDb.beginTransaction();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item == null || !item.has("id")) {
                    continue;
                }
                String alarmTime = item.optString("alarmTime", "");
                String zone = item.optString("zone", "0");
                Date date = parseUtc(alarmTime);
                if (date == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("msgid", item.optLong("id"));
                values.put("did", did);
                values.put("type", item.optString("type", ""));
                values.put("alarmtime", alarmTime);
                values.put("zone", zone);
                values.put("devtime", formatUtc(new Date(date.getTime() + zoneMillis(zone)), "yyyy-MM-dd HH:mm:ss"));
                values.put("picres", item.optString("picRes", ""));
                mDb.insertWithOnConflict(TABLE_MESSAGE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public ArrayList<AlarmLogBean> queryMessageForDevid(String did, int limit, String msgType, String date) {
        return queryMessages(did, limit, msgType, date, -1);
    }

    /**
     * Newest first, at most limit, only those older than olderThanMsgid. msgType null = all,
     * "db" = doorbell calls, else that type; date "yyyy-MM-dd" (device time) or null = all.
     */
    public ArrayList<AlarmLogBean> queryMessageForDevid(String did, int limit, String msgType, String date, long olderThanMsgid) {
        return queryMessages(did, limit, msgType, date, olderThanMsgid);
    }

    private ArrayList<AlarmLogBean> queryMessages(String did, int limit, String msgType, String date, long olderThanMsgid) {
        ArrayList<AlarmLogBean> list = new ArrayList<>();
        StringBuilder where = new StringBuilder("did = ? AND deleted = 0");
        List<String> args = new ArrayList<>();
        args.add(did);
        if (msgType != null) {
            if (msgType.equals(DOORBELL_TYPE)) {
                where.append(" AND (type = ? OR type = ?)");
                args.add(DOORBELL_TYPE);
                args.add("DoorbellKey");
            } else {
                where.append(" AND type = ?");
                args.add(msgType);
            }
        }
        if (date != null) {
            where.append(" AND substr(devtime, 1, 10) = ?");
            args.add(date);
        }
        if (olderThanMsgid >= 0) {
            where.append(" AND msgid < ?");
            args.add(String.valueOf(olderThanMsgid));
        }
        Cursor c = mDb.query(TABLE_MESSAGE, new String[]{"msgid", "did", "type", "alarmtime", "zone", "devtime", "picres"},
                where.toString(), args.toArray(new String[0]), null, null, "msgid DESC", String.valueOf(Math.max(limit, 0)));
        try {
            while (c.moveToNext()) {
                list.add(toBean(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private AlarmLogBean toBean(Cursor c) {
        AlarmLogBean bean = new AlarmLogBean();
        bean.msgid = c.getLong(0);
        String did = c.getString(1);
        bean.zoneStr = c.getString(4);
        bean.datetimeStr = c.getString(5);
        bean.dateStr = bean.datetimeStr.substring(0, 10);
        bean.datetime = parseUtc(c.getString(3));
        bean.picRes = c.getString(6);
        // The local picture is named "<device time>_<did>_<msgid>" under alarmpic; the part
        // before the first "_" finds the message again when its download reports back.
        String stamp = bean.datetimeStr.replaceAll("[^0-9]", "");
        File dir = mContext.getExternalFilesDir("ipcam/alarmpic");
        String folder = dir == null ? "alarmpic" : dir.getAbsolutePath();
        bean.picLocalPathPrefix = folder + "/" + stamp + "_" + did + "_" + bean.msgid;
        bean.picLocalPath = bean.picLocalPathPrefix + ".jpg";
        return bean;
    }

    /** The id of the oldest stored message of the device, -1 when there is none. */
    public long lastMessageForDevid(String did) {
        Cursor c = mDb.rawQuery("SELECT MIN(msgid) FROM " + TABLE_MESSAGE + " WHERE did = ?", new String[]{did});
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
            return -1;
        } finally {
            c.close();
        }
    }

    /** How many shown messages of the device are older than msgid. */
    public int msgCountForDevid(String did, long msgid) {
        Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM " + TABLE_MESSAGE + " WHERE did = ? AND deleted = 0 AND msgid < ?",
                new String[]{did, String.valueOf(msgid)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The days ("yyyy-MM-dd", device time) that have messages, newest first. */
    public List<String> allValidMessageDate(String did) {
        List<String> dates = new ArrayList<>();
        Cursor c = mDb.rawQuery("SELECT DISTINCT substr(devtime, 1, 10) AS day FROM " + TABLE_MESSAGE
                + " WHERE did = ? AND deleted = 0 ORDER BY day DESC", new String[]{did});
        try {
            while (c.moveToNext()) {
                dates.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return dates;
    }

    public void deleteMessages(ArrayList<AlarmLogBean> list) {
        if (list == null) {
            return;
        }
        mDb.beginTransaction();
        try {
            for (AlarmLogBean bean : list) {
                deleteMessages(bean);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteMessages(AlarmLogBean bean) {
        if (bean == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        String did = didOf(bean);
        if (did == null) {
            mDb.update(TABLE_MESSAGE, values, "msgid = ?", new String[]{String.valueOf(bean.msgid)});
        } else {
            mDb.update(TABLE_MESSAGE, values, "did = ? AND msgid = ?", new String[]{did, String.valueOf(bean.msgid)});
        }
    }

    /** The did in the "<device time>_<did>_<msgid>" picture name set by toBean, or null. */
    private static String didOf(AlarmLogBean bean) {
        String prefix = bean.picLocalPathPrefix;
        if (prefix == null) {
            return null;
        }
        String name = prefix.substring(prefix.lastIndexOf('/') + 1);
        int first = name.indexOf('_');
        int last = name.lastIndexOf('_');
        return first >= 0 && first < last ? name.substring(first + 1, last) : null;
    }

    // ---------------------------------------------------------------- time helpers

    private static Date parseUtc(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(str);
        } catch (ParseException e) {
            Log.e(TAG, "bad alarm time " + str);
            return null;
        }
    }

    private static String formatUtc(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static long zoneMillis(String zone) {
        try {
            return (long) (Float.parseFloat(zone) * 3600000L);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
