package com.vallavo.p2pclient;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

/**
 * The app's start: sets up the folders, the log and crash files and the device service
 * (BridgeService), and keeps the list of open screens so that they can all be closed at once.
 */
public class DemoApplication extends Application {
    private static final String TAG = "DemoApplication";

    public static DemoApplication mSelf = null;
    /** False while a screen that shows calls itself (live view, playback) is open. */
    public static boolean g_enableNotification = true;

    private final List<Activity> mActivityList = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        mSelf = this;
        LuUtil.init(this);
        CrashHandler.install();
        if (LuDefaultSetting.isEnableLogcat(this)) {
            startLogFile();
        }
        if (!LuDefaultSetting.isNeedShowPrivacy(this)) {
            didAcceptPrivacy();
        }
        BridgeService.mSelf.initBridgeService(this);
    }

    public void addActivity(Activity activity) {
        synchronized (mActivityList) {
            if (!mActivityList.contains(activity)) {
                mActivityList.add(activity);
            }
        }
    }

    public void removeActivity(Activity activity) {
        synchronized (mActivityList) {
            mActivityList.remove(activity);
        }
    }

    public void finishAllActivity() {
        List<Activity> list;
        synchronized (mActivityList) {
            list = new ArrayList<Activity>(mActivityList);
            mActivityList.clear();
        }
        for (Activity activity : list) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** Closes every screen and ends the process (the privacy policy was refused). */
    public void exit() {
        finishAllActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The user accepted the privacy policy (now or on an earlier run): the push tokens may be used,
     * and the phone registers with the push service of China-region accounts.
     */
    public void didAcceptPrivacy() {
        String token = LuDefaultSetting.getFCMToken(this);
        if (token != null) {
            LuUtil.mFCMPushToken = token;
        }
        PushAgent.getInstance(this).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                LuUtil.mUMengPushToken = deviceToken;
            }
        });
    }

    /** Copies this process's log into a file of LuUtil.getLogPath() until the app ends. */
    private void startLogFile() {
        String name = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()) + "-" + System.currentTimeMillis() + "-logcat.log";
        File file = new File(LuUtil.getLogPath(), name);
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "--pid=" + android.os.Process.myPid(), "-f", file.getAbsolutePath()});
        } catch (IOException e) {
            Log.e(TAG, "log file not started: " + e);
        }
    }

    /**
     * An uncaught error starts MainActivity again with the error text in "content", which
     * MainActivity writes to a log file; the error then takes its usual course.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler mPrevious;

        private CrashHandler(Thread.UncaughtExceptionHandler previous) {
            mPrevious = previous;
        }

        static void install() {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            if (!(current instanceof CrashHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                DemoApplication app = mSelf;
                if (app != null) {
                    StringWriter text = new StringWriter();
                    ex.printStackTrace(new PrintWriter(text));
                    Intent intent = new Intent(app, MainActivity.class);
                    intent.putExtra("content", text.toString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(intent);
                }
            } catch (Throwable t) {
                Log.e(TAG, "crash report failed: " + t);
            }
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, ex);
            } else {
                System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                ex.printStackTrace();
            }
        }
    }
}
