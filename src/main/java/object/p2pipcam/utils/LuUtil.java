package object.p2pipcam.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.vallavo.p2pclient.BuildConfig;
import com.vallavo.p2pclient.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers shared by the screens: message boxes, screen changes, the app's folders and version,
 * and the build's OEM.
 */
public class LuUtil {
    private static final String TAG = "LuUtil";

    public static final int g_oem_kingfishercam = 1;
    public static final int g_oem_sxlink = 2;
    /** The OEM this build is for. */
    public static int g_current_oem = BuildConfig.g_current_oem;

    public static String mFCMPushToken = null;
    /** Set when the phone registers with the push service (DemoApplication.didAcceptPrivacy). */
    public static String mUMengPushToken = null;

    /** The app's external files folder; set by init. */
    public static String g_ROOT_PATH = null;

    public interface LuConfirmDialogInterface {
        void didClickedOK();
    }

    /** index 0 = left button, 1 = right button. */
    public interface LuCustomDialogInterface {
        void didClickedIndex(int index);
    }

    /** which 0 = first button, 1 = second button, -1 = cancelled. */
    public interface LuMultiDialogInterface {
        void didClicked(int which);
    }

    /**
     * Called once at start, before any folder is asked for.
     */
    public static void init(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        g_ROOT_PATH = root.getAbsolutePath();
    }

    /** False: the account server is used. */
    public static boolean getNoLoginFlag() {
        return false;
    }

    /**
     * The init string the device SDK is started with: the system property "lu.p2p.ssn", empty
     * when unset.
     */
    public static String getSsn() {
        return System.getProperty("lu.p2p.ssn", "");
    }

    // ---------------------------------------------------------------- folders

    private static String dir(String sub) {
        File dir = new File(g_ROOT_PATH, sub);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Ends with "/". */
    public static String getPicturePath() {
        return dir("ipcam/pic") + "/";
    }

    /** Ends with "/". */
    public static String getVideoPath() {
        return dir("ipcam/video") + "/";
    }

    /** Ends with "/". */
    public static String getCloudPath() {
        return dir("ipcam/cloud") + "/";
    }

    public static String getDownloadPath() {
        return dir("ipcam/download");
    }

    public static String getPreviewPath() {
        return dir("ipcam/preview");
    }

    /** Where the crash and log files (*.log) are written. */
    public static String getLogPath() {
        return dir("applog");
    }

    // ---------------------------------------------------------------- app and phone

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null || info.versionName == null) {
            return BuildConfig.VERSION_NAME;
        }
        return info.versionName;
    }

    public static String getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return String.valueOf(BuildConfig.VERSION_CODE);
        }
        return String.valueOf(info.versionCode);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The phone's IPv4 address on Wi-Fi, e.g. "192.168.10.100"; null when it has none.
     */
    public static String getLocalIPAddress(Context context) {
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
            return null;
        }
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static boolean lacksPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the system page of this app, where the user can grant permissions. */
    public static void toSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        startActivity(context, intent);
    }

    /** True when the app may draw over other apps. */
    public static boolean checkOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens a web page. An argument without a scheme, such as the ICCID of a 4G card, is put into
     * the address template of the system property "lu.recharge.url" (e.g.
     * "http://host/recharge?iccid=%s").
     */
    public static void openUrlByBrowser(Context context, String url) {
        if (url == null) {
            return;
        }
        if (!url.contains("://")) {
            String template = System.getProperty("lu.recharge.url", "");
            if (template.isEmpty()) {
                Log.e(TAG, "no page address for " + url);
                return;
            }
            url = String.format(Locale.ENGLISH, template, Uri.encode(url));
        }
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Hands local pictures to another app; text goes along when not empty.
     */
    public static void shareImages(Context context, ArrayList<String> paths, String text) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            if (path != null) {
                uris.add(getShareUri(context, new File(path)));
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (text != null && text.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(context, Intent.createChooser(intent, null));
    }

    /**
     * The content address under which other apps may read one of the app's own files; from
     * Android 7 on they may not be handed its file address.
     */
    public static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static boolean isImage(String fileName) {
        if (fileName == null) {
            return false;
        }
        String name = fileName.toLowerCase(Locale.ENGLISH);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp");
    }

    /** E.g. 512 gives "512 B", 1536 gives "1.5 KB", 12900000 gives "12.3 MB". */
    public static String stringFromBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", size, units[unit]);
    }

    // ---------------------------------------------------------------- screens and views

    public static void gotoActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(context, intent);
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent);
        }
    }

    /**
     * translucent true: the content reaches under a see-through status bar. false: the status bar
     * gets the title bar colour and the content starts below it.
     */
    public static void translucentStatusBar(Activity activity, boolean translucent) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (translucent) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.color_top_bg));
        }
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId == 0) {
            return 0;
        }
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    // ---------------------------------------------------------------- message boxes

    /**
     * A message with one OK button; cb (may be null) runs on OK. It cannot be dismissed otherwise.
     */
    public static void showOnlyOKDialog(final Context context, final String title, final String msg, final LuConfirmDialogInterface cb) {
        show(context, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cb != null) {
                                    cb.didClickedOK();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * OK and Cancel; cb runs on OK only.
     */
    public static void showConfirmDialog(final Context context, final String title, final String msg, final LuConfirmDialogInterface cb) {
        show(context, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setNegativeButton(R.string.str_cancel, null)
                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cb != null) {
                                    cb.didClickedOK();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Two buttons with the given texts: the left one reports 0, the right one 1. Closing the box
     * otherwise reports nothing.
     */
    public static void showCustomConfirmDialog(final Context context, final String title, final String msg,
                                               final String leftBtn, final String rightBtn, final LuCustomDialogInterface cb) {
        show(context, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setNegativeButton(leftBtn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cb != null) {
                                    cb.didClickedIndex(0);
                                }
                            }
                        })
                        .setPositiveButton(rightBtn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cb != null) {
                                    cb.didClickedIndex(1);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Two choices and Cancel: btn0 reports 0, btn1 reports 1, Cancel or closing the box -1.
     */
    public static void showThreeButtonDialog(final Context context, final String title, final String msg,
                                             final String btn0, final String btn1, final LuMultiDialogInterface cb) {
        show(context, new Runnable() {
            @Override
            public void run() {
                final boolean[] answered = {false};
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        if (cb == null) {
                            return;
                        }
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            cb.didClicked(0);
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                            cb.didClicked(1);
                        } else {
                            cb.didClicked(-1);
                        }
                    }
                };
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(btn0, listener)
                        .setNeutralButton(btn1, listener)
                        .setNegativeButton(R.string.str_cancel, listener)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!answered[0] && cb != null) {
                                    cb.didClicked(-1);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /** Shows on the main thread, and only while the screen is alive. */
    private static void show(final Context context, final Runnable builder) {
        if (context == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                builder.run();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
