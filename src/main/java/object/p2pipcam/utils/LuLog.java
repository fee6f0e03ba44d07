package object.p2pipcam.utils;

import android.util.Log;

/**
 * Log calls of the app's own classes.
 */
public class LuLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
