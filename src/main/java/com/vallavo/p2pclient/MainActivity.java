/*
 * Runs the app's main screen: a four-tab FragmentTabHost whose indicators switch between pressed
 * and normal icons, tied at creation to the shared BridgeService. onCreate registers mServiceStub
 * with the service, and the stub reposts each incoming message onto P2PMsgHandler. It then issues
 * the server device-list request when logged in, writes any crash text from the launch intent to a
 * log file, and offers to add local cameras the service lacks. Back key presses open an exit
 * dialog that either moves the task to the background or kills the process, depending on a stored
 * preference. The static g_didInitMainActivity flag and mSelf let other classes check that this
 * screen is ready and reach it.
 */
package com.vallavo.p2pclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.vallavo.p2pclient.fragment.DeviceFragmentPage;
import com.vallavo.p2pclient.fragment.LuLocalAlbumFragment;
import com.vallavo.p2pclient.fragment.MoreFragment;
import com.vallavo.p2pclient.fragment.NoticeFragmentPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.HLCompViewPager;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The permissions-dispatcher processor generates MainActivityPermissionsDispatcher from the
 * CAMERA-annotated methods at the end of this class; requestCameraPermission and
 * onRequestPermissionsResult go through it.
 */
@RuntimePermissions
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Set true at the end of onCreate and in syncLocalDevice, and false in doLogout and onDestroy;
	 * onMessage opens a camera only while it is true.
	 */
	public static boolean g_didInitMainActivity = false;
	private final String TAG = "MainActivity";
	/**
	 * Holds this activity so that anonymous listeners, the AsyncTask and the permission callbacks
	 * can build dialogs, toasts and colours from it.
	 */
	private Context mContext = null;
	private UsbManager manager = null;
	private FragmentTabHost mTabHost;
	/**
	 * Fragment classes in tab order; index i here matches mImageViewArray, mNormalImageViewArray
	 * and mTextIdArray, and each class's toString() becomes its tab id in initView.
	 */
	@SuppressWarnings("rawtypes")
	private Class mFragmentArray[] = {
			DeviceFragmentPage.class,
			NoticeFragmentPage.class,
			LuLocalAlbumFragment.class,
			MoreFragment.class
	};

	private AlarmInfoBroadCastReceiver alarmreceiver = null;

	/**
	 * Assigned in onCreate and not cleared anywhere in this class.
	 */
	public static MainActivity mSelf = null;

	/**
	 * Selected-state icons, indexed like mFragmentArray; onTabChanged picks between these and
	 * mNormalImageViewArray.
	 */
	private int mImageViewArray[] = {
			R.mipmap.tab_shipin_pressed,
			R.mipmap.tab_image_pressed,
			R.mipmap.tab_video_pressed,
			R.mipmap.tab_police_pressed
	};

	/**
	 * onCreateOptionsMenu adds only the About and Exit ids, so only those two cases in
	 * onMenuItemSelected can come from this activity's menu.
	 */
	private final static int MENU_ID_ADD = 100;
	private final static int MENU_ID_SEARCH = 101;
	private final static int MENU_ID_ABOUT = 102;
	private final static int MENU_ID_EXIT = 103;

	private int mNormalImageViewArray[] = {
			R.mipmap.tab_shipin_normal,
			R.mipmap.tab_image_normal,
			R.mipmap.tab_video_normal,
			R.mipmap.tab_police_normal,
	};

	private int mTextIdArray[] = {
			R.string.device_list,
			R.string.alarm_record_list,
			R.string.record_and_picture_list,
			R.string.main_more
	};
	private LayoutInflater layoutInflater;

	private int mOrientation;
	/**
	 * One indicator view per tab, built in initView and restyled on every tab change.
	 */
	private View[] mTabIndicatorViewArr = null;

	public HLCompViewPager mViewPager;

	private boolean bManualExit = false;

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * MSG_LOGIN_t is an inner class, so its instance needs mJSONStructProtocal to exist first;
	 * field initialisers run top to bottom, which keeps this order valid.
	 */
	private JSONStructProtocal.MSG_LOGIN_t mMSG_LOGIN_t = mJSONStructProtocal.new MSG_LOGIN_t();
	/**
	 * Copies the BridgeService.mSelf reference when the activity object is constructed, so the
	 * service instance must exist by then; a later change to BridgeService.mSelf is not seen
	 * through this field.
	 */
	public BridgeService mBridgeService = BridgeService.mSelf;


	// 服务注册
	private ServiceStub mServiceStub = new ServiceStub() {

		// 解析消息
		public void onMessageRecieve(String did, int msgid, String jsonMessage) {
			// Does not handle the message on the calling thread: it packs the device id under
			// "uuid" and the JSON text under "json", uses msgid as what, and posts it to
			// P2PMsgHandler, which runs on the main thread that created it.
			Log.d(TAG,"msg:" + msgid);
			Bundle b = new Bundle();
			Message m = P2PMsgHandler.obtainMessage();
			m.what = msgid;
			b.putString("json", jsonMessage);
			b.putString("uuid", did);
			m.setData(b);
			P2PMsgHandler.sendMessage(m);
		}
	};

	private final static String STR_DID = "did";
	private final static String STR_DEVINFO = "devinfo";
	private final static String STR_MSG_PARAM = "msgparam";
	// 取景照片
	private JSONStructProtocal.IPCNetSnapShoot_st mIPCNetSnapShoot_st = mJSONStructProtocal.new IPCNetSnapShoot_st();

	/**
	 * Order matters here: the stub is registered before MainActivityInitNativeCaller and before
	 * the device-list request, so replies can reach this activity, and g_didInitMainActivity is
	 * set before the delayed onMessage call, which checks it.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;
		mSelf = this;
		// Registering with the application's activity list lets uninitApp's finishAllActivity
		// close this screen along with the others.
		DemoApplication.mSelf.addActivity(this);

		mOrientation = getResources().getConfiguration().orientation;
		setContentView(R.layout.activity_main);
		LuUtil.translucentStatusBar(this, true);
		initView();

		//注册BridgeService(数据中转站)的callback
		mBridgeService.setServiceStub(mServiceStub);

		//得到java对象
		mBridgeService.MainActivityInitNativeCaller(this);
		// 初始化设备信息，从服务器获取设备数据
		Log.e(TAG, "onService222Connected ----------- " + mBridgeService.getUserStatus());
		// Only a logged-in user gets the request; the URL is BridgeService.g_serverAddress
		// followed by "/device/list".
		if (mBridgeService.getUserStatus()) {
			String strUrl = BridgeService.g_serverAddress + "/device/list";
			mBridgeService.pushServerGet(strUrl);
		}

		// Does nothing unless the launching intent carries a non-empty "content" extra.
		saveCrashToSDCasrd();

		// support file share, show the new way to share file to external apps
		prepairForFileShare();

		//8.android8.0或以上
		if (Build.VERSION.SDK_INT >= 26) {
			// Notification channels exist from API 26 on; notifications posted to "alarm_id" take
			// this channel's high importance, lights and vibration.
			createNotificationChannel("alarm_id", "alarm");
		}

		g_didInitMainActivity = true;
		syncLocalDevice();
		if(getIntent() != null) {
			final String devid = getIntent().getStringExtra("devid");
			//如果devid不为空，稍后打开该设备的视频
			if(devid != null) {
				// A "devid" extra asks for that camera's video to open; posting with a 50 ms delay
				// makes onMessage run after onCreate has returned instead of inside it.
				new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						MainActivity.this.onMessage(devid, null);
					}
				}.sendEmptyMessageDelayed(0, 50);
			}
		}

		checkAccessory();
	}

	/**
	 * Checks only the first attached USB accessory, and only an exact manufacturer match of "JKSX"
	 * shows the dialog, whose OK opens AoaVideoActivity; getAccessoryList returns null when
	 * nothing is attached, hence the null check.
	 */
	private void checkAccessory(){
		manager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = manager.getAccessoryList();
		if (accessories != null && accessories.length > 0) {
			if (accessories[0].getManufacturer().contentEquals("JKSX")) {
				final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.r_okcanceldialogview);
				((TextView) dialog.findViewById(R.id.dialog_title)).setText("Open Accessory");
				((TextView) dialog.findViewById(R.id.dialog_message)).setText("Open Accessory");
				((Button) dialog.findViewById(R.id.ok)).setText(R.string.str_ok);
				((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				((Button) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, AoaVideoActivity.class);
						startActivity(intent);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * Returns early when notifications are disabled. Otherwise, with a known camera and an
	 * existing DeviceFragmentPage, it starts the viewer on channel 0; an unknown devid or a
	 * missing page is only logged.
	 */
	public void onMessage(final String devid, final Map<String,String> customParam) {
		if(!DemoApplication.g_enableNotification) {
			return;
		}
		if(g_didInitMainActivity) {
			CameraParamsBean cam = BridgeService.mSelf.getCamera(devid);
			if (DeviceFragmentPage.mSelf != null && cam != null) {
				Log.d(TAG, "will open video by onMessage " + devid);
				DeviceFragmentPage.mSelf.startCameraViewerActivity(cam, 0, true);
			} else if(cam == null) {
				Log.e(TAG, "onMessage devid not exist");
			} else {
				Log.e(TAG, "onMessage DeviceFragmentPage not init");
			}
		} else {
			//TODO 判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略
			Log.w(TAG, "判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略");
		}
	}

	//登出
	public void doLogout() {
		Log.i(TAG, "logout...");
		// 退出登录
		BridgeService.mSelf.logout();
		// Clearing the flag before finish stops any later onMessage from trying to open a camera.
		g_didInitMainActivity = false;
		finish();
	}

	/**
	 * Collects the local cameras whose did the service does not already know and, if any, asks in
	 * a dialog whether to add them. For example, local cameras A, B and C with only B known give
	 * willAddList [A, C] and a message counting 2 devices followed by "A\nC".
	 */
	public void syncLocalDevice() {
		// The flag is set before the login check, so the screen counts as ready even when the user
		// is not logged in.
		g_didInitMainActivity = true;
		if(!mBridgeService.getUserStatus()) {
			Log.d(TAG, "did not login, will not sync local devices.");
			return;
		}
		//获取本地设备
		ArrayList<CameraParamsBean> willAddList = new ArrayList<CameraParamsBean>();
		ArrayList<CameraParamsBean> list = mBridgeService.getLocalCameraList();
		for (int i = 0; i < list.size(); i++) {
			CameraParamsBean cpb = list.get(i);
			CameraParamsBean tmpCpb = mBridgeService.getCamera(cpb.did);
			// A null result from getCamera is the only sign that a local camera is missing from
			// the service's list.
			if (tmpCpb == null) {
				willAddList.add(cpb);
			}
		}
		if (willAddList.size() == 0) {
			return;
		}
		StringBuffer msg = new StringBuffer();
		for (int i = 0; i < willAddList.size(); i++) {
			msg.append(willAddList.get(i).getName());
			// No newline is added after the last name, so the message ends without a blank line.
			if (i < willAddList.size() - 1) {
				msg.append('\n');
			}
		}

		// Builds a translucent full-screen dialog and adds a view with the status bar's height,
		// coloured color_top_bg, to its decor so the status area matches the app bar;
		// showSureDialog repeats these steps.
		final Dialog syncListDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		syncListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = syncListDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup mContentView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(mContext);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(MainActivity.this));
		statusBarView.setLayoutParams(layoutParams);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		mContentView.addView(statusBarView);


		syncListDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		final Button okBT = ((Button) syncListDialog.findViewById(R.id.ok));

		((TextView) syncListDialog.findViewById(R.id.dialog_message)).setText(String.format("本地有%d个设备未同步到服务器，是否立即同步？\n%s", willAddList.size(), msg));
		okBT.setText(R.string.str_ok);
		okBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list is handed over before dismiss; doSyncLocalDevice does the adding off
				// the UI thread.
				doSyncLocalDevice(willAddList);
				syncListDialog.dismiss();
			}
		});
		((Button) syncListDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				syncListDialog.dismiss();

			}
		});
		syncListDialog.show();
	}

	/**
	 * Shows the loading dialog, then calls addCamera once per entry on a background thread and
	 * always returns 0. Afterwards it closes the dialog and calls
	 * DeviceFragmentPage.mSelf.getCameraList, so that fragment must exist when the task finishes.
	 */
	public void doSyncLocalDevice(final ArrayList<CameraParamsBean> willAddList) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LuDialog.getInstance().showLoading(mContext, null);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				//sync local to net
				for (CameraParamsBean cpb : willAddList) {
					mBridgeService.addCamera(cpb.getName(), cpb.getDid(), cpb.getUser(), cpb.getPwd());
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer code) {
				super.onPostExecute(code);
				LuDialog.getInstance().close();
				DeviceFragmentPage.mSelf.getCameraList();
				Toast.makeText(mContext, "同步成功", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	/**
	 * Creating a channel with an id that already exists does not change its user-visible settings,
	 * so edits to these values apply only to a new id or a fresh install. The vibration array
	 * alternates off and on times in milliseconds: wait 100, vibrate 200, wait 300, vibrate 400.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannel(String channelId, String channelName) {
		NotificationChannel notificationChannel  = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.enableLights(true);
		//闪光
		notificationChannel.enableVibration(true);
		//震动
		notificationChannel.setLightColor(Color.RED);
		//指定闪光是的灯光颜色
		notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		//锁屏显示通知
		notificationChannel.setShowBadge(true);
		//桌面launcher消息角标
		notificationChannel.setBypassDnd(true);
		//设置绕过免打扰模式
		notificationChannel.setVibrationPattern(new long[] {100, 200, 300, 400});
		//设置震动频率
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	/**
	 * Reads this app's targetSdkVersion and, on devices at M or later with a target of 23 or more,
	 * sets the VM policy from a new empty builder, replacing any policy set earlier; if the
	 * package lookup fails, nothing is changed.
	 */
	private void prepairForFileShare(){
		// 获取targetSdkVersion
		PackageManager packageManager = getPackageManager();
		int targetSdkVersion;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		// 使用空的VmPolicy，关闭文件URI暴露检查
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
				targetSdkVersion >= 23) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				builder.detectFileUriExposure();
			}
		}
	}

	public void getSnapshot(String did) {
		// getCamera must return a camera for did, because its result is used without a null check;
		// the snapshot is sent only when supportCapture is true.
		if (BridgeService.mSelf.getCamera(did).supportCapture()) {
			// The shared struct is reused on every call, so ViCh is set to 0 again before it is
			// serialised.
			mIPCNetSnapShoot_st.ViCh = 0;
			Cmds.IPCNetSnapshot(mServiceStub, did, mIPCNetSnapShoot_st.toJSONString());
		}
	}

	/**
	 * Writes a report made of model, device, product, manufacturer and Android release lines,
	 * followed by the crash text, into a new file under applog/ in the app's external files
	 * directory, named <yyyy-MM-dd>-<millis>-appLog.log.
	 */
	private void saveCrashToSDCasrd() {
		Intent intent = getIntent();
		String content = intent.getStringExtra("content");
		if (content == null || content.isEmpty()) {
			return;
		}

		StringBuilder builder = new StringBuilder();
		String manufacturer = "Model: " + android.os.Build.MODEL + "\n";
		builder.append(manufacturer);
		String device = "Device: " + Build.DEVICE + "\n";
		builder.append(device);
		String product = "Product: " + android.os.Build.PRODUCT + "\n";
		builder.append(product);
		String brand = "Manufacturer :" + Build.MANUFACTURER + "\n";
		builder.append(brand);
		String version = "Version: " + android.os.Build.VERSION.RELEASE + "\n";
		builder.append(version);
		builder.append(content);
		Log.e("strCrash", content.toString());

		Date date = new Date();
		// A fixed locale keeps the date part of the name independent of the device's language
		// setting.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
		String newFileName = "applog/" + simpleDateFormat.format(date) + "-" + System.currentTimeMillis() + "-appLog.log";
		File file = new File(getExternalFilesDir(null), newFileName);
		// mkdirs creates applog/ on first use; a failed createNewFile is only printed, and
		// FileWriter then tries to create the file itself.
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.write(builder.toString());
			fileWriter.close();
			Log.e("reportContent", builder.toString());
		} catch (IOException ioe) {
			// A write failure shows the exception text in a toast.
			Toast.makeText(getApplicationContext(), ioe.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "IpcamClient onStart() 1");
		//5.一些广播
		if (alarmreceiver == null) {
			Log.i("info", "注册广播");
			alarmreceiver = new AlarmInfoBroadCastReceiver();
			IntentFilter filt = new IntentFilter("com.intent.ALARM");
			registerReceiver(alarmreceiver, filt);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "MainActivity onDestroy()");

		// Leaves the application's activity list and clears the ready flag before the framework
		// tears the activity down.
		DemoApplication.mSelf.removeActivity(this);
		g_didInitMainActivity = false;

		if (alarmreceiver != null)
			unregisterReceiver(alarmreceiver);
		super.onDestroy();
		Log.d(TAG, "MainActivity onDestroy() finish!");
	}

	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);//实例化TabHost对象，得到TabHost
		// The listener is set before any tab is added because the first addTab selects tab 0 and
		// fires onTabChanged, which styles its indicator as pressed.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.setOnTabChangedListener(new FragmentTabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Tab ids are Class.toString() values such as "class
				// com.vallavo.p2pclient.fragment.MoreFragment", so they are matched with
				// contains(getName()); an unmatched id falls back to index 0.
				int index = 0;
				if (tabId.contains(DeviceFragmentPage.class.getName())) {
					index = 0;
				} else if (tabId.contains(NoticeFragmentPage.class.getName())) {
					index = 1;
				}  else if (tabId.contains(LuLocalAlbumFragment.class.getName())) {
					index = 2;
				} else if (tabId.contains(MoreFragment.class.getName())) {
					index = 3;
				}
				// Null entries are skipped because, when the first tab is added, only index 0 of
				// the array has been filled.
				for (int i = 0; i < mTabIndicatorViewArr.length; i++) {
					View v = mTabIndicatorViewArr[i];
					if (v != null) {
						boolean isSelected = i == index;
						Log.d(TAG, i + " is selected " + isSelected);
						ImageView imageView = (ImageView) v.findViewById(R.id.ivIcon);
						// Example: selecting the LuLocalAlbumFragment tab gives index 2, so that
						// tab shows tab_video_pressed with theamcolor text while the other three
						// return to their normal icons and tabbar_normal_color.
						imageView.setImageResource(isSelected ? mImageViewArray[i] : mNormalImageViewArray[i]);
						TextView textView = (TextView) v.findViewById(R.id.tvTitle);
						textView.setTextColor(ContextCompat.getColor(mContext, isSelected ? R.color.theamcolor : R.color.tabbar_normal_color));
					}
				}
			}
		});
		// Sized from mFragmentArray, so the icon and text arrays need at least as many entries or
		// getTabItemView goes out of bounds.
		mTabIndicatorViewArr = new View[mFragmentArray.length];
//为每一个Tab按钮设置图标、文字和内容
		for (int i = 0; i < mFragmentArray.length; i++) {
			mTabIndicatorViewArr[i] = getTabItemView(i);
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mFragmentArray[i].toString()).setIndicator(mTabIndicatorViewArr[i]);
			//将Tab按钮添加进Tab选项卡中
			mTabHost.addTab(tabSpec, mFragmentArray[i], null);
		}

	}

	public void showDeviceList() {
		// Tab 0 is DeviceFragmentPage, the first entry of mFragmentArray.
		mTabHost.setCurrentTab(0);
	}

	public void showCloudPage(){
		LuUtil.showOnlyOKDialog(mContext, getString(R.string.str_notice), getString(R.string.cloud_not_support), null);
	}

	/**
	 * 给Tab按钮设置图标和文字
	 */
	private View getTabItemView(int index) {
		// Inflated with a null parent, so the layout root's own layout params are not applied;
		// each tab starts with its normal icon until onTabChanged restyles it.
		View view = layoutInflater.inflate(R.layout.nav_tab_layout, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.ivIcon);
		imageView.setImageResource(mNormalImageViewArray[index]);
		TextView textView = (TextView) view.findViewById(R.id.tvTitle);
		textView.setText(mTextIdArray[index]);
		return view;
	}

	//获取状态栏高度
	private static int getStatusBarHeight(final Activity activity) {
		int result = 0;
		// Resources中有一个叫做"status_bar_height"的值，我们可以直接根据其得到statusbar的高度
		Resources res = activity.getResources();
		// Looks up the framework dimen "status_bar_height" by name; getDimensionPixelOffset
		// truncates the size to whole pixels.
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		Log.e("TAG", resourceId + " -> " + res.getDimensionPixelOffset(resourceId));
		result = res.getDimensionPixelOffset(resourceId);
		return result;
	}

	/**
	 * State for the exit dialog's repeated-back check: timeTag 0 means no back event has been
	 * counted yet, 1 means one was counted at second-of-minute timeOne, and timeTwo holds the next
	 * one.
	 */
	private Dialog lDialog = null;
	private int timeTag = 0;
	private int timeOne = 0;
	private int timeTwo = 0;

	/**
	 * Each call builds a new dialog and stores it in lDialog. OK either moves the task to the
	 * background, when the "RunInBackgrnd" preference is true (default false), or calls exitApp;
	 * Cancel only dismisses.
	 */
	private void showSureDialog(Context context) {
		lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = lDialog.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup mContentView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(MainActivity.this));
		statusBarView.setLayoutParams(layoutParams);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		mContentView.addView(statusBarView);


		lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		final Button okBT = ((Button) lDialog.findViewById(R.id.ok));
		okBT.setText(R.string.str_ok);
		okBT.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PrefUtils.getBoolean(MainActivity.this, "RunInBackgrnd", false)) {
					moveTaskToBack(true);
					timeTag = 0;
					lDialog.dismiss();
				} else {
					exitApp(null);
					lDialog.dismiss();
				}
			}
		});
		((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		lDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The first back key event records the current second; the next one compares
				// against it. Events at seconds 10 and 12 give 2, which is within 3, so the task
				// moves back; 10 and 15 give 5, so a fresh dialog opens with timeTag still 1.
				// Returning false leaves the key to the dialog's normal handling as well.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Date date = new Date();
					if (timeTag == 0) {
						timeTag = 1;
						timeOne = date.getSeconds();
					} else if (timeTag == 1) {
						timeTwo = date.getSeconds();
						if ((timeTwo - timeOne) <= 3) {
							moveTaskToBack(true);
							timeTag = 0;
							lDialog.dismiss();
						} else {
							timeTag = 1;
							showSureDialog(MainActivity.this);
						}
					}
				}
				return false;
			}
		});
		lDialog.show();
	}

	//监听按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown 1");
		// Every back key-down opens a new exit dialog; timeTag is reset first only if a dialog was
		// built before, so the count in the new dialog starts over.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lDialog != null) {
				timeTag = 0;
			}
			showSureDialog(this);
		}
		// Calling super keeps the default key tracking, but the default back handling ends in
		// onBackPressed, which here only logs.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {

		Log.d(TAG, "onBackPressed");
	}

	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

	/**
	 * Guards uninitApp so that only the first call does the teardown.
	 */
	boolean isDestroyed = false;

	/**
	 * Runs on the thread started by exitApp: it detaches from the service by name and by stub,
	 * finishes every registered activity, then kills this process and exits the VM.
	 */
	private void uninitApp(boolean bExit) {
		if (isDestroyed)
			return;
		isDestroyed = true;
		// 注销服务
		mBridgeService.unbindSetNull("MainActivity");
		// 注销服务，destroy指令
		mBridgeService.unbindSetNull(mServiceStub);
		Log.d(TAG, "NativeCaller.Free");
		DemoApplication.mSelf.finishAllActivity();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		if (exitprogress != null) {
			exitprogress.dismiss();
		}
		bManualExit = true;
	}

	// 退出应用，外部调用
	private ProgressDialog exitprogress = null;

	/**
	 * The View parameter matches the layout onClick signature, and showSureDialog passes null. The
	 * spinner is shown on the UI thread, and the teardown runs on a new thread so the dialog can
	 * draw first.
	 */
	public void exitApp(View view) {
		exitprogress = new ProgressDialog(this);
		exitprogress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		exitprogress.setMessage(getString(R.string.str_exiting));
		exitprogress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				uninitApp(true);

			}
		}).start();
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ID_ADD:
				break;
			case MENU_ID_SEARCH:
				break;
			case MENU_ID_EXIT:
				showSureDialog(this);
				break;
			case MENU_ID_ABOUT:
				// About moves mViewPager to item 4; Exit reopens the confirm dialog.
				mViewPager.setCurrentItem(4);
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_ID_ABOUT, 0, R.string.str_about).setIcon(
				R.drawable.info);
		menu.add(0, MENU_ID_EXIT, 0, R.string.exit).setIcon(R.drawable.content_remove);
		return super.onCreateOptionsMenu(menu);
	}

	public void toggleMenu(View v) {

	}

	public CameraParamsBean getCamera(String did) {
		// Reads BridgeService.mSelf at call time rather than the mBridgeService field captured at
		// construction.
		return BridgeService.mSelf.getCamera(did);
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The string-resource overload shows a long toast, while the String overload shows a short
	 * one.
	 */
	public void showToast(int gid) {
		Toast.makeText(this, getResources().getString(gid), Toast.LENGTH_LONG).show();
	}

	/**
	 * Shared by every changeCameraInfo call; Op and Passwd are overwritten each time.
	 */
	private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();

	/**
	 * Sends the password change to the camera through the stub and shows setting_ok at once,
	 * without waiting for a reply. It then updates the stored record on a worker thread, using did
	 * both as the key and as the new did, with name and user unchanged.
	 */
	public void changeCameraInfo(final CameraParamsBean cpb, final String newpwd) {
		mIPCNetUserInfo_st.Op = "Change";
		mIPCNetUserInfo_st.Passwd = newpwd;
		Cmds.setSetUserInfo(mServiceStub, cpb.did, mIPCNetUserInfo_st.toJSONString());
		showToast(R.string.setting_ok);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 修改本地设备信息
				mBridgeService.updataCamera(cpb.getDid(),
						cpb.getName(),
						cpb.getDid(),
						cpb.getUser(),
						newpwd);
			}
		}).start();
	}

	/**
	 * Builds a name of the form applog/<date>-<millis>-appLog.log and resolves it with
	 * getExternalFilesDir. It runs a logcat command built with this process id, writes every line
	 * the command prints to that path, and then runs "logcat -c" whether or not the dump
	 * succeeded.
	 */
	public void extractLogToFile() {
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
		String newFileName = "applog/" + simpleDateFormat.format(date) + "-" + System.currentTimeMillis() + "-appLog.log";
		File file = getExternalFilesDir(newFileName);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (file.exists()) {
			file.delete();
		}

		// The process id of this app is placed in the command string so the output can be matched
		// to this process.
		int pid = android.os.Process.myPid();
		try {
			String command = String.format("logcat -d -v process * | grep \"" + pid + "\"");
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
			FileWriter fileWriter = new FileWriter(file);
			fileWriter.write(log.toString());
			fileWriter.close();
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}

		try {
			Runtime.getRuntime().exec("logcat -c");
		} catch (IOException ioe) {
			Toast.makeText(getApplicationContext(), ioe.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	public void onCatchLog(View view) {
		// The View parameter matches the layout onClick signature; the dump runs on the calling
		// thread after the toast is queued.
		Log.d(TAG, "onCatchLog");
		Toast.makeText(this, "Catch Log Now!", Toast.LENGTH_LONG).show();
		extractLogToFile();
	}

	/**
	 * Receives what mServiceStub reposts. It reads the "json" and "uuid" entries back out under
	 * the same keys they were stored with and parses the JSON; a parse error is only printed.
	 */
	private Handler P2PMsgHandler = new Handler() {

		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String didString = null;
			String jsonMessage = null;
			int what = msg.what;
			jsonMessage = b.getString("json");

			didString = b.getString("uuid");

			JSONObject json = null;
			try {
				json = new JSONObject(jsonMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public String mRequestUid = null;
	public int mRequestCh = 0;

	public void showRequestCameraStreamNotice(boolean bOpen, String usr, String uid, String stream_id, int ch, int stream_type) {
		// Maps bOpen to what 1 for true or 2 for false and hands the stream details to
		// mWorkHandler, so the activity start happens on the main thread; only what 1 leads to any
		// action.
		boolean s = bOpen;
		Bundle b = new Bundle();
		Message m = mWorkHandler.obtainMessage();
		m.what = (s ? 1 : 2);
		b.putString("uid", uid);
		b.putString("usr", usr);
		b.putString("stream_id", stream_id);
		b.putInt("ch", ch);
		b.putInt("stream_type", stream_type);
		m.setData(b);
		Log.w(TAG, "requestCameraStream:" + uid);
		mWorkHandler.sendMessage(m);
	}

	Handler mWorkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			final String uid = b.getString("uid");
			final String usr = b.getString("usr");
			final int stream_type = b.getInt("stream_type");
			final String stream_id = b.getString("stream_id");
			final int ch = b.getInt("ch");
			if (msg.what == 1) {
				// didShowRequest allows one request screen at a time: while it is true, further
				// open requests are dropped until something sets it false again.
				if (!LuRequestStreamActivity.didShowRequest) {
					LuRequestStreamActivity.didShowRequest = true;
					Intent intent3 = new Intent(MainActivity.this, LuRequestStreamActivity.class);
					intent3.putExtra("uid", uid);
					intent3.putExtra("usr", usr);
					intent3.putExtra("stream_type", stream_type);
					intent3.putExtra("stream_id", stream_id);
					intent3.putExtra("ch", ch);
					Log.w(TAG, "startActivity:" + uid);
					startActivity(intent3);
				}
			}
			super.handleMessage(msg);
		}
	};

	// 注册相机权限，转接到权限类
	public void requestCameraPermission() {
		// The generated wrapper runs permissionSucceed directly when CAMERA is already granted;
		// otherwise it shows the rationale or makes the system request first.
		MainActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
	}

	@NeedsPermission(Manifest.permission.CAMERA)
	public void permissionSucceed() {
		Log.d(TAG, "permissionSucceed");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding the result lets the generated dispatcher call permissionSucceed,
		// permissionDenied or permissionAskAgain as the user answered.
		MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@OnShowRationale(Manifest.permission.CAMERA)
	public void permissionShowRationable(PermissionRequest request) {
		Log.d(TAG, "permissionShowRationable");
		// Proceeds straight to the system request without showing any explanation first.
		request.proceed();
	}

	@OnPermissionDenied(Manifest.permission.CAMERA)
	public void permissionDenied() {
		Log.d(TAG, "permissionDenied");
	}

	@OnNeverAskAgain(Manifest.permission.CAMERA)
	public void permissionAskAgain() {
		// 提示权限用途
		Log.d(TAG, "permissionAskAgain");
		// Reached once the user has chosen never to be asked again, so the system prompt can no
		// longer appear; the OK button calls LuUtil.toSelfSetting instead.
		LuUtil.showConfirmDialog(mContext, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_camera_message), new LuUtil.LuConfirmDialogInterface() {
			@Override
			public void didClickedOK() {
				LuUtil.toSelfSetting(mContext);
			}
		});
	}

}
