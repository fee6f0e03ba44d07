/*
 * Keeps the app's process running as a foreground service and, unless the no-login flag is set,
 * loads the camera share list in the background. Each start command first posts the ongoing
 * notification through startForeground. It then starts a worker thread that calls the share
 * manager with the context saved in onCreate. The service returns START_STICKY so the system
 * restarts it after killing it, and it offers no binding.
 */
package com.vallavo.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.vallavo.p2pclient.PushActivity;
import com.vallavo.p2pclient.R;

import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.utils.LuUtil;

public class LuBackgroundService extends Service {
	public  String TAG = "LuBackgroundService";
	/**
	 * Set in onCreate, which the lifecycle runs before any onStartCommand, so the worker thread
	 * sees it already assigned.
	 */
	Context m_context;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		m_context = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, so repeated starts create the channel again and repost the
		// notification under the same id.
		startForeground();

		if(!LuUtil.getNoLoginFlag()){
			//load share did list
			new Thread(new Runnable() {
				@Override
				public void run() {
					LuCameraShareManager.shareInstance().loadShareList(m_context);
				}
			}).start();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void startForeground() {
		PendingIntent pendingIntent;
		// From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there;
		// FLAG_CANCEL_CURRENT drops any earlier intent with request code 0.
		if(android.os.Build.VERSION.SDK_INT>30) {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, PushActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		}
		else {
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, PushActivity.class),PendingIntent.FLAG_CANCEL_CURRENT);
		}
		String app_name = getResources().getString(R.string.my_app_name);
		Notification notification;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// IMPORTANCE_MIN keeps the ongoing service notification silent and collapsed in the
			// shade.
			NotificationChannel channel = new NotificationChannel("channelId", "BridgeService",
					NotificationManager.IMPORTANCE_MIN);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.setShowBadge(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			/*
			 *通过NotificationChannel的构造方法传入的端id必须与创建的NotificationChannel的id一致，否则
			 * 通知将无法显示
			 * */
			notification = new NotificationCompat.Builder(this, "channelId")
					.setContentTitle(app_name)
					.setContentText("Background service")
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentIntent(pendingIntent)
					.build();
		}else{
			notification = new Notification.Builder(this)
					.setContentTitle(app_name)
					.setContentText("Background service")
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentIntent(pendingIntent)
					.build();

		}

		// The launcher icon's resource id doubles as the notification id; startForeground needs a
		// nonzero id, which generated resource ids are.
		startForeground(R.mipmap.ic_launcher, notification);
	}
}
