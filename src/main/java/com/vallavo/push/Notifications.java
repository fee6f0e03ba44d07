/*
 * Turns an incoming device alarm into a system notification that opens PushActivity for that
 * device. sendNotification checks that the report names a device and that BridgeService holds a
 * camera for it. If both hold, doShowFCMNotification builds the intent and posts the notification.
 * One shared instance is kept, and it posts through the context it was created with.
 */
package com.vallavo.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.PushActivity;
import com.vallavo.p2pclient.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {

    private static Notifications mSelf = null;

    private Context context;


    /**
     * Lazily creates the shared instance; the context from the first call is kept and context
     * arguments on later calls are ignored.
     */
    public static Notifications getInstance(Context context) {
        if (mSelf == null) {
            mSelf = new Notifications(context);
        }
        return mSelf;
    }


    public Notifications(Context context) {
        this.context = context;
    }


    public void sendNotification(Context context, String title, String content, JSONObject deviceReport) {
        String did = null;
        try {
            did = deviceReport.getString("did");
        }catch(JSONException e) {
            e.printStackTrace();
        }
        // A report without a did, or one for a device BridgeService does not hold, produces no
        // notification.
        if (did == null) {
            return;
        }
        if (BridgeService.mSelf.getCamera(did) == null) {
            return;
        }
        doShowFCMNotification(did, title, content);
    }


    public void doShowFCMNotification(String devId , String title, String content) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d("service", "show notification fcm or local alarm");
        Bundle bundle = new Bundle();
        // PushActivity gets the device id from the devid extra.
        bundle.putString("devid", devId);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(context, PushActivity.class);

        long l = System.currentTimeMillis();
        // Drops the first four digits of the millisecond clock so the value fits an int:
        // 1234567890123 becomes "567890123", parsed as 567890123. The same number is also the
        // notification id, so alarms in different milliseconds get separate notifications instead
        // of replacing one.
        String reqCode = Long.valueOf(l).toString().substring(4);
        PendingIntent contentIntent;
        if(android.os.Build.VERSION.SDK_INT>30){
            // Each alarm uses its notification id as request code, so alarms still shown keep
            // their own extras in their PendingIntent.
            contentIntent = PendingIntent.getActivity(context, Integer.parseInt(reqCode), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else {
            // Below API 31 no mutability flag is needed; FLAG_UPDATE_CURRENT would refresh the
            // extras if a request code repeated.
            contentIntent = PendingIntent.getActivity(context, Integer.parseInt(reqCode), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel; creating the "Push" channel again on
            // each alarm leaves the existing one in place.
            NotificationChannel channel = new NotificationChannel("Push", "Push", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);   //设置允许震动 ，如果设为false，除非setDefaults有Vibrator属性，否则不震动
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Push");
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bmp)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setContentText(content)
                    .setContentTitle(title)
                    .setAutoCancel(true);
            mNotificationManager.notify(Integer.parseInt(reqCode), builder.build());
        } else {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bmp)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setTicker(title)
                    .setContentText(content)
                    .setContentTitle(title);
            // This second setDefaults call replaces DEFAULT_ALL, so only the vibration default
            // remains on these older versions.
            builder.setDefaults(Notification.DEFAULT_VIBRATE);  //震动
            Notification notification= builder.build();
            mNotificationManager.notify(Integer.parseInt(reqCode), notification);
        }
    }

}
