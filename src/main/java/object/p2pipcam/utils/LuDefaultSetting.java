package object.p2pipcam.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings: how the user last logged in, the server region, the privacy consent,
 * the log switch and the push token.
 */
public class LuDefaultSetting {
    private static final String PREF_NAME = "lu_default_setting";

    private static final String KEY_LOGIN_STATE = "login_state";
    private static final String KEY_LOGIN_REGION = "login_region";
    private static final String KEY_NEED_SHOW_PRIVACY = "need_show_privacy";
    private static final String KEY_FORCE_TEST_SERVER = "force_test_server";
    private static final String KEY_LAST_DEV_FILE_OPERATE_DEVID = "last_dev_file_operate_devid";
    private static final String KEY_ENABLE_LOGCAT = "enable_logcat";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 logged out, 1 logged in to the account server (the saved user logs in again at start),
     * 2 local use without an account (also the device's own Wi-Fi, AP mode).
     */
    public static int getLoginState(Context context) {
        return prefs(context).getInt(KEY_LOGIN_STATE, 0);
    }

    public static void setLoginState(Context context, int state) {
        prefs(context).edit().putInt(KEY_LOGIN_STATE, state).commit();
    }

    /**
     * The region key ("China", "Europe", ...), or null while the user has chosen none.
     */
    public static String getLoginRegion(Context context) {
        return prefs(context).getString(KEY_LOGIN_REGION, null);
    }

    public static void setLoginRegion(Context context, String region) {
        prefs(context).edit().putString(KEY_LOGIN_REGION, region).commit();
    }

    public static boolean isNeedShowPrivacy(Context context) {
        return prefs(context).getBoolean(KEY_NEED_SHOW_PRIVACY, true);
    }

    public static void setNeedShowPrivacy(Context context, boolean need) {
        prefs(context).edit().putBoolean(KEY_NEED_SHOW_PRIVACY, need).commit();
    }

    /**
     * True sends every server request to the test server.
     */
    public static boolean isForceTestServer(Context context) {
        return prefs(context).getBoolean(KEY_FORCE_TEST_SERVER, false);
    }

    public static void setStringForKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * The device whose messages and files were shown last, or null.
     */
    public static String getLastDevFileOperateDevid(Context context) {
        return prefs(context).getString(KEY_LAST_DEV_FILE_OPERATE_DEVID, null);
    }

    public static void setLastDevFileOperateDevid(Context context, String did) {
        prefs(context).edit().putString(KEY_LAST_DEV_FILE_OPERATE_DEVID, did).commit();
    }

    /**
     * Read at start: when on, the app's log is also written to files under LuUtil.getLogPath().
     */
    public static boolean isEnableLogcat(Context context) {
        return prefs(context).getBoolean(KEY_ENABLE_LOGCAT, false);
    }

    public static void setEnableLogcat(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_ENABLE_LOGCAT, enable).commit();
    }

    public static String getFCMToken(Context context) {
        return prefs(context).getString(KEY_FCM_TOKEN, null);
    }

    public static void setFCMToken(Context context, String token) {
        prefs(context).edit().putString(KEY_FCM_TOKEN, token).commit();
    }
}
