/*
 * Shows the device list on the main screen and turns per-device actions into dialogs, permission
 * checks and activity launches. Device data comes from the shared BridgeService. getCameraList
 * refills the DeviceListAdapter on every onStart, and the adapter is constructed with this
 * fragment so it can reach the public entry points such as willPlayDeviceVideo,
 * showSettingPopWindow and showQrcodeAction. A receiver registered in onCreate and removed in
 * onDestroy does two things: it refreshes the online count in the title on status broadcasts, and
 * it opens the live view when a doorbell call arrives. The root view is inflated once and cached,
 * so listeners and the adapter are wired only on the first onCreateView.
 */
package com.vallavo.p2pclient.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.vallavo.p2pclient.AddDevice.AddDeviceSelectionActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.CameraViewerActivity;
import com.vallavo.p2pclient.DemoApplication;
import com.vallavo.p2pclient.LuDeviceStateCenter;
import com.vallavo.p2pclient.LuDoorbellHistoryActivity;
import com.vallavo.p2pclient.LuDoorbellLiveActivity;
import com.vallavo.p2pclient.MainActivity;
import com.vallavo.p2pclient.Playback.LuRulerPlaybackActivity;
import com.vallavo.p2pclient.R;
import com.vallavo.p2pclient.Setting.SettingActivity;
import com.vallavo.p2pclient.Setting.SettingUserActivity;
import com.vallavo.p2pclient.Setting.SettingWifiActivity;
import com.vallavo.p2pclient.Share.LuShareLocalDeviceActivity;
import com.vallavo.p2pclient.cloud.LuCloudActiveActivity;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import object.p2pipcam.adapter.DeviceListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MainSettingDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.FzFragment;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragmentPage extends FzFragment implements OnClickListener {

	/**
	 * Debounce window in milliseconds for willPlayDeviceVideo. For example, with the last accepted
	 * click at 5000 ms, a click at 5600 ms is ignored (600 < 1000), while a click at 6100 ms is
	 * accepted.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 1000;

	private final String TAG = "DeviceFragmentPage";

	private static final String UPDATE_SAVENAME = "update.apk";

	/**
	 * Registered in onCreate and unregistered and cleared in onDestroy. Its lifetime therefore
	 * follows the fragment, not its view.
	 */
	private MyStatusBroadCast mStatusBroadCast = null;

	/**
	 * This panel and no_device_notice_layout are shown in turn by getCameraList: exactly one of
	 * the two is visible after each call.
	 */
	private View device_list_layout = null;

	private View no_device_notice_layout = null;

	private RelativeLayout ipcammain;
	private ListView cameraListView = null;
	private ImageButton imgAddCamera = null;
	private ImageButton ptz_multi_screen = null;

	private Button add_device_btn;

	/**
	 * Public because the receiver and update methods synchronize on it and notify it. It is null
	 * until the first onCreateView.
	 */
	public DeviceListAdapter listAdapter = null;
	/**
	 * Static handle to the most recently created view, set on every onCreateView.
	 */
	public static DeviceFragmentPage mSelf = null;
	/**
	 * Request code for the add-device activity; showPlaybackPage also reuses it for the playback
	 * page.
	 */
	public static final int g_addDeviceActivityRequestCode = 201;
	public static final int DEVFRAG_REFRESH_ONE_ITEM = 104;

	private MainSettingDialog dialog3;

	private MainActivity mActivity = null;

	private TextView mTitleTextview = null;

	private String downloadurl = null;

	/**
	 * Snapshot of the configuration orientation taken when the view is (re)created. It is not
	 * updated on later configuration changes.
	 */
	public int mOrientation = 0;

	private String ver = null;

	private View mView = null;

	/**
	 * Captured from BridgeService.mSelf when the fragment object is constructed. It is not re-read
	 * afterwards, unlike the direct BridgeService.mSelf calls elsewhere.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private ProgressDialog progressDialog = null;
	/**
	 * Posts the delayed connection-state check in willPlayDeviceVideo. It is bound to the looper
	 * of the thread that built the fragment.
	 */
	private Handler statusHandler = new Handler();
	private int fileLength;
	private int downlaodLength = 0;
	/**
	 * Runs posted Runnables from updateDeviceList and updatesnapshot on the constructing thread's
	 * looper, so the adapter is touched there. It also handles numeric progress messages for
	 * progressDialog.
	 */
	Handler mWorkHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					case 0:
						// Converts the byte length to whole megabytes with integer division. For
						// example, 5,242,880 bytes gives 5, and anything under 1,048,576 gives 0.
						progressDialog.setMax(fileLength / 1024 / 1024);
						break;
					case 1:
						// downlaodLength is printed with a trailing percent sign, so it is treated
						// as a percentage here, not a byte count.
						progressDialog.setMessage(getResources().getText(R.string.alreadydown) + "" + downlaodLength + "%");
						progressDialog.show();
						break;
					case 2:
						progressDialog.dismiss();
						Log.d("info", "下载完成");
						break;
					case 3:
						Log.d("info", "下载失败");
						break;
				}
			}
			// Runs after the switch, whether or not the thread was interrupted and a case matched.
			super.handleMessage(msg);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver is created and registered before the view exists. Its onReceive uses
		// listAdapter and mTitleTextview, which are only set in onCreateView.
		mStatusBroadCast = new MyStatusBroadCast();
		IntentFilter filter = new IntentFilter("camera_status_change");
		filter.addAction("g_doorbell_calling_intent");
		// From Android 13 the registration passes RECEIVER_NOT_EXPORTED, so other apps cannot
		// deliver these two actions to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mStatusBroadCast, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mStatusBroadCast, filter);
		}

		Log.d(TAG, "............onCreate....");
		// Warns once per fragment creation when the app is forced onto the test server. The dialog
		// has no callback.
		if(LuDefaultSetting.isForceTestServer(getContext()))
		{
			LuUtil.showOnlyOKDialog(getContext(), getString(R.string.str_notice), "注意：APP当前工作在测试服务器，仅供内测使用。如果不是您手动切换的，请联系开发商", null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mSelf is refreshed on every call, even when the cached view is reused.
		mSelf = this;
		Log.d(TAG, "onCreateView");
		Configuration configuration = getResources().getConfiguration();
		mOrientation = configuration.orientation;
		// Builds the view only once. Later calls return the same mView, which onDestroyView
		// detached from its old parent so it can be attached again.
		if (mView == null) {
			mView = inflater.inflate(R.layout.main, container, false);
			mActivity = (MainActivity) getActivity();
			// Registers this fragment with the bridge service so the service can reach it, for
			// example for list and snapshot updates.
			mBridgeService.setDeviceFragmentPage(this);
			findView(mView);
			setControlListener();

			// The adapter is given this fragment so item actions can call back into the public
			// methods below.
			listAdapter = new DeviceListAdapter(getActivity(), this);
			cameraListView.setAdapter(listAdapter);
		}
		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "...........onStart");
		// Turns the global notification flag on each time the page becomes visible.
		DemoApplication.g_enableNotification = true;
		// Reloads the device list on every start, so devices added or removed in other activities
		// appear when the user returns.
		getCameraList();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "...........onResume");
	}

	/**
	 * Looks up the views of the cached layout. It must run before setControlListener and
	 * getCameraList, which dereference these fields.
	 */
	private void findView(View view) {

		device_list_layout = view.findViewById(R.id.device_list_layout);

		no_device_notice_layout = view.findViewById(R.id.no_device_notice_layout);

		ipcammain = (RelativeLayout) view.findViewById(R.id.ipcammain);

		imgAddCamera = (ImageButton) view.findViewById(R.id.imgAddDevice);
		// In AP mode both the add button and the multi-screen button are hidden, because only the
		// single directly connected device is relevant there.
		imgAddCamera.setVisibility(BridgeService.mSelf.isAPMode ? View.GONE : View.VISIBLE);

		ptz_multi_screen = (ImageButton) view.findViewById(R.id.ptz_multi_screen);
		ptz_multi_screen.setVisibility(BridgeService.mSelf.isAPMode ? View.GONE : View.VISIBLE);

		// The local-share button is wired here, not in setControlListener, and is handled by the
		// same onClick switch.
		view.findViewById(R.id.btn_local_share).setOnClickListener(this);

		add_device_btn = (Button) view.findViewById(R.id.add_device_btn);

		cameraListView = (ListView) view.findViewById(R.id.listviewCamera);
		mTitleTextview = (TextView) view.findViewById(R.id.title_textview);

	}

	private void refreshAllCamera() {
		BridgeService.mSelf.refreshAllCamera();
	}

	/**
	 * Pulls the current list from the bridge service and swaps between the list panel and the
	 * empty notice. Only a non-empty list is handed to the adapter; an empty one just hides the
	 * list panel.
	 */
	public void getCameraList() {
		Log.d(TAG, "getCameraList ........111");
		ArrayList<CameraParamsBean> camearList = mBridgeService.getCameraList();
		Log.d(TAG, "getCameraList ........222..." + camearList.size());
		if (camearList.size() <= 0) {
			device_list_layout.setVisibility(View.GONE);
			no_device_notice_layout.setVisibility(View.VISIBLE);
		} else {
			device_list_layout.setVisibility(View.VISIBLE);
			no_device_notice_layout.setVisibility(View.GONE);
			listAdapter.setDataList(camearList);
		}
	}

	private void showAddActivity() {
		startActivityForResult(new Intent(getActivity(), AddDeviceSelectionActivity.class), g_addDeviceActivityRequestCode);
	}

	/**
	 * Because of matches(), the whole string must fit one of the two alternatives. In practice
	 * that means ASCII letters and digits only, with at least one of each. For example, "abc123"
	 * and "1a2b" pass, while "abcdef", "123456" and "abc12!" fail.
	 */
	private boolean isValidPasswd(String pwd) {
		String regex = "^(\\d+[A-Za-z]+[A-Za-z0-9]*)|([A-Za-z]+\\d+[A-Za-z0-9]*)$";
		return pwd.matches(regex);
	}

	/**
	 * Reads the platform dimen status_bar_height by name. The dialogs below use it to paint a
	 * coloured strip behind the translucent status bar.
	 */
	private static int getStatusBarHeight(Activity context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int result = resources.getDimensionPixelOffset(resourceId);
		Log.e("TAG", resourceId + " -> " + result);
		return result;
	}

	/**
	 * Gate before opening the live view. If the stored password is shorter than 6 or fails
	 * isValidPasswd, and the per-device "notice_modify_pwd_<did>" preference is still true, the
	 * user is offered a password change first. Otherwise the viewer opens directly.
	 */
	private void startCameraViewer(CameraParamsBean cpb, int vi) {
		Log.e("DeviceFragmentPage", "startCameraViewer:vi:" + vi);

		if (PrefUtils.getBoolean(getActivity(), "notice_modify_pwd_" + cpb.getDid(), true)) {

			// For example, a stored password "12345" fails the length test, and "abcdefg" fails
			// the letter-and-digit test; both show the prompt.
			if (cpb.getPwd().length() < 6 || !isValidPasswd(cpb.getPwd())) {
				Dialog pwd_dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
				Window window = pwd_dialog.getWindow();
				// FLAG_TRANSLUCENT_STATUS lets the dialog draw under the status bar. The added
				// view of status-bar height keeps the top area in the app's header colour.
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				ViewGroup mContentView = (ViewGroup) window.getDecorView();
				View statusBarView = new View(getActivity());
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(getActivity()));
				statusBarView.setLayoutParams(layoutParams);
				statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
				mContentView.addView(statusBarView);

				pwd_dialog.setContentView(R.layout.r_okcanceleditpwddialogview);
				TextView title = (TextView) pwd_dialog.findViewById(R.id.dialog_title);
				title.setText(R.string.str_pwd_too_short);
				TextView message = (TextView) pwd_dialog.findViewById(R.id.dialog_message);
				message.setText(R.string.str_pwd_too_short_notice);
				CheckBox cb = (CheckBox) pwd_dialog.findViewById(R.id.dev_show_passwd_cb);

				cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						// The preference is stored inverted: ticking "never notice again" writes
						// false, and that skips the prompt on later opens of this device.
						PrefUtils.setBoolean(getActivity(), "notice_modify_pwd_" + cpb.getDid(), !isChecked);
					}
				});
				cb.setText(R.string.never_notice_again);

				// The first dialog only warns, so all three password fields are hidden. The same
				// layout is reused with fields shown in the next dialog.
				pwd_dialog.findViewById(R.id.new_pwd_et).setVisibility(View.GONE);
				pwd_dialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);
				pwd_dialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);

				Button ok = (Button) pwd_dialog.findViewById(R.id.ok);
				ok.setText(R.string.user_chg_passwd);

				Button cancel_btn = (Button) pwd_dialog.findViewById(R.id.cancel);

				// Opens a second dialog to change the password and dismisses the warning. After a
				// successful change the viewer is not started from here.
				ok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						final Dialog lDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);

						Window window = lDialog.getWindow();
						window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
						ViewGroup mContentView = (ViewGroup) window.getDecorView();
						View statusBarView = new View(getActivity());
						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(getActivity()));
						statusBarView.setLayoutParams(layoutParams);
						statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
						mContentView.addView(statusBarView);

						lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

						TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
						title.setText(R.string.user_chg_passwd);
						TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
						message.setVisibility(View.GONE);

						EditText pwd = (EditText) lDialog.findViewById(R.id.old_pwd_et);
						// Resetting the typeface keeps the fields in the default font. Password
						// input types otherwise tend to switch EditText to monospace.
						pwd.setTypeface(Typeface.DEFAULT);
						EditText new_pwd_et = (EditText) lDialog.findViewById(R.id.new_pwd_et);
						new_pwd_et.setTypeface(Typeface.DEFAULT);
						EditText new_pwd_confirm_et = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
						new_pwd_confirm_et.setTypeface(Typeface.DEFAULT);

						((CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Toggles all three fields between visible and masked password
								// input. The caret is moved back to the end because changing the
								// input type resets the selection.
								if (isChecked) {
									EditText oldPwd = (EditText) (lDialog.findViewById(R.id.old_pwd_et));
									oldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
									oldPwd.setSelection(oldPwd.getText().length());
									EditText newPwd1 = (EditText) (lDialog.findViewById(R.id.new_pwd_et));
									newPwd1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
									newPwd1.setSelection(newPwd1.getText().length());
									EditText newPwd2 = (EditText) (lDialog.findViewById(R.id.new_pwd_confirm_et));
									newPwd2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
									newPwd2.setSelection(newPwd2.getText().length());
								} else {
									EditText oldPwd = (EditText) (lDialog.findViewById(R.id.old_pwd_et));
									oldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
									oldPwd.setSelection(oldPwd.getText().length());
									oldPwd.setTypeface(Typeface.DEFAULT);
									EditText newPwd1 = (EditText) (lDialog.findViewById(R.id.new_pwd_et));
									newPwd1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
									newPwd1.setSelection(newPwd1.getText().length());
									newPwd1.setTypeface(Typeface.DEFAULT);
									EditText newPwd2 = (EditText) (lDialog.findViewById(R.id.new_pwd_confirm_et));
									newPwd2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
									newPwd2.setTypeface(Typeface.DEFAULT);
									newPwd2.setSelection(newPwd2.getText().length());
								}
							}
						});

						((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
						((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								lDialog.dismiss();
							}
						});

						((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {

								// Checks run in order and stop at the first failure: old password
								// must equal the stored one, the new one must pass the same length
								// and pattern rules, and the confirmation must be non-empty and
								// identical.
								String old_pwd = (((EditText) lDialog.findViewById(R.id.old_pwd_et)).getText()).toString();
								if (!old_pwd.contentEquals(cpb.getPwd())) {
									Toast.makeText(mActivity, getString(R.string.p2p_status_wrongpwd), Toast.LENGTH_SHORT).show();
									return;
								}

								String pwd1 = (((EditText) lDialog.findViewById(R.id.new_pwd_et)).getText()).toString();
								if (pwd1.length() < 6 || !isValidPasswd(pwd1)) {
									Toast.makeText(mActivity, getString(R.string.new_pwd_notice), Toast.LENGTH_SHORT).show();
									return;
								}

								String pwd2 = (((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText()).toString();
								if (pwd2.length() <= 0) {
									Toast.makeText(mActivity, getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_SHORT).show();
									return;
								} else if (!pwd1.contentEquals(pwd2)) {
									Toast.makeText(mActivity, getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_SHORT).show();
									return;
								} else {

									// Only after every check passes is the new password handed to
									// MainActivity to update the camera.
									mActivity.changeCameraInfo(cpb, pwd1);

									lDialog.dismiss();

									Log.d(TAG, "isValidPasswd:" + isValidPasswd(old_pwd));
								}
							}
						});

						lDialog.show();
						pwd_dialog.dismiss();
					}
				});

				cancel_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Declining the change dismisses the warning and continues straight to the
						// viewer with the same channel index.
						pwd_dialog.dismiss();
						startCameraViewerActivity(cpb, vi);
					}
				});

				pwd_dialog.show();
				return;
			}

		}
		startCameraViewerActivity(cpb, vi);
	}

	public void startCameraViewerActivity(CameraParamsBean cpb, int vi) {
		startCameraViewerActivity(cpb, vi, false);
	}

	/**
	 * Routes a device to a viewer. devType 1 goes to the doorbell live page with the calling flag.
	 * Every other type goes to CameraViewerActivity with a one-element device list and a play mode
	 * derived from the number of video inputs.
	 */
	public void startCameraViewerActivity(CameraParamsBean cpb, int vi, boolean isCallingMode) {

		if (cpb.devType == 1) {
			Intent it = new Intent(getActivity(), LuDoorbellLiveActivity.class);
			it.putExtra("devid", cpb.did);
			it.putExtra("isCallingMode", isCallingMode);
			startActivity(it);
		} else {
			String uid = cpb.did;
			Log.e("DeviceFragmentPage", "startCameraViewerActivity-------vi" + vi + " uid:" + uid);
			ArrayList<String> did_list = new ArrayList<String>();
			did_list.clear();
			ArrayList<Integer> stype_list = new ArrayList<Integer>();
			stype_list.clear();
			did_list.add(uid);
			stype_list.add(vi);

			Intent intent = new Intent(getActivity(), CameraViewerActivity.class);
			intent.putStringArrayListExtra("didlist", did_list);
			intent.putIntegerArrayListExtra("vilist", stype_list);
			// Play mode from input count: none or 1 input gives 1; 2 to 4 gives 4; 5 to 8 gives 8;
			// more than 8 falls back to 4. For example, a device with 6 inputs opens with play
			// mode 8.
			if (cpb.mIPCNetSysInfo.video_input == null || cpb.mIPCNetSysInfo.video_input.length <= 1) {
				intent.putExtra("playmode", 1);
			} else {
				if (cpb.mIPCNetSysInfo.video_input.length <= 4) {
					intent.putExtra("playmode", 4);
				} else if (cpb.mIPCNetSysInfo.video_input.length <= 8) {
					intent.putExtra("playmode", 8);
				} else {
					intent.putExtra("playmode", 4);
				}
			}
			intent.putExtra("isAlarmPush", isCallingMode);
			// Request code 2 sends the viewer's result back to this fragment's onActivityResult.
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Main tap handler for a device row. Taps are debounced. Local cameras go through preview,
	 * camera-permission and overlay checks, and doorbells need a logged-in user. Then the device's
	 * status decides between a password-reentry dialog (9), a reconnect with a delayed state
	 * update (anything but 2), or network checks and the viewer (2).
	 */
	public void willPlayDeviceVideo(final CameraParamsBean cpb) {
		Log.d(TAG, String.format("on item clicked...."));

		long currentClickTime = Calendar.getInstance().getTimeInMillis();

		// lastClickTime starts at 0, so the very first tap always passes this check.
		if ((currentClickTime - lastClickTime) < MIN_CLICK_DELAY_TIME)
			return;

		lastClickTime = currentClickTime;

		Log.d(TAG, "devType:" + cpb.devType);

		if (LuCameraShareManager.shareInstance().isLocalCamera(cpb.did)) //本地摄像头
		{
			// A non-null model means another stream is already previewing the local camera. The
			// user may close that stream, but this tap still ends without opening the viewer.
			final LuCameraShareManager.LuStreamStateModel stateModel = LuCameraShareManager.shareInstance().isPreviewingLocalCameraExceptUID(cpb.did);
			if (stateModel != null) {
				LuUtil.showCustomConfirmDialog(getContext(), getString(R.string.str_notice), "访问失败，有用户正在访问您的本地设备，需要先断开连接", getString(R.string.str_cancel), "立即断开",
						new LuUtil.LuCustomDialogInterface() {
							@Override
							public void didClickedIndex(int index) {
								if (index == 1) {
									LuCameraShareManager.shareInstance().doCloseCamera(stateModel);
								}
							}
						});
				return;
			} else {
				// Without camera permission the user is asked to grant it through MainActivity,
				// and the tap ends. A second tap is needed after granting.
				if (LuUtil.lacksPermission(getContext(), Manifest.permission.CAMERA)) {
					LuUtil.showCustomConfirmDialog(getContext(), getString(R.string.str_notice), "访问本地设备，需要请求手机摄像头权限", getString(R.string.str_cancel), "确定", new LuUtil.LuCustomDialogInterface() {
						@Override
						public void didClickedIndex(int index) {
							if (index == 1) {
								MainActivity.mSelf.requestCameraPermission();
							}
						}
					});
					return;
				}

			}
			// The overlay permission is also required for local cameras. The settings screen is
			// opened for this package with request code 0, which onActivityResult ignores.
			if (!LuUtil.checkOverlayPermission(getActivity())) {
				LuUtil.showConfirmDialog(getActivity(), getString(R.string.str_notice), "访问本地摄像头时，需要先打开'显示在其他应用的上层'权限，是否立即打开？", new LuUtil.LuConfirmDialogInterface() {
					@Override
					public void didClickedOK() {
						startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName())), 0);
					}
				});
				return;
			}

			// Local cameras always open on channel 0 and skip the weak-password gate in
			// startCameraViewer.
			startCameraViewerActivity(cpb, 0, false);
			return;
		} else if (cpb.devType == 1) {
			// Doorbells need a logged-in user. The dialog's second button calls doLogout on
			// MainActivity.
			if (!BridgeService.mSelf.getUserStatus()) {
				LuUtil.showCustomConfirmDialog(getContext(), getString(R.string.str_notice), getString(R.string.doorbell_device_need_login), getString(R.string.str_cancel), getString(R.string.mine_not_login),
						new LuUtil.LuCustomDialogInterface() {
							@Override
							public void didClickedIndex(int index) {
								if (index == 1) {
									MainActivity.mSelf.doLogout();
								}
							}
						});
				return;
			}
		}

		int clickposition = cpb.getStatus();

		// Status 9 shows a single-field dialog. Its confirm field becomes the new stored password,
		// and then a reconnect is attempted.
		if (clickposition == 9) {
			final Dialog lDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

			TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
			title.setText(R.string.user_chg_passwd);
			TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
			message.setVisibility(View.GONE);

			EditText pwd = (EditText) lDialog.findViewById(R.id.old_pwd_et);
			// Only new_pwd_confirm_et stays visible here, so the old- and new-password fields are
			// hidden and their checks do not apply.
			pwd.setVisibility(View.GONE);

			EditText new_pwd_et = (EditText) lDialog.findViewById(R.id.new_pwd_et);
			new_pwd_et.setVisibility(View.GONE);
			EditText new_pwd_confirm_et = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
			new_pwd_confirm_et.setTypeface(Typeface.DEFAULT);
			new_pwd_confirm_et.setHint(R.string.new_right_pwd_hint);
			((CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1 == true) {
						EditText newPwd2 = (EditText) (lDialog.findViewById(R.id.new_pwd_confirm_et));
						newPwd2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						newPwd2.setSelection(newPwd2.getText().length());
					} else {
						EditText newPwd2 = (EditText) (lDialog.findViewById(R.id.new_pwd_confirm_et));
						newPwd2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						newPwd2.setTypeface(Typeface.DEFAULT);
						newPwd2.setSelection(newPwd2.getText().length());
					}
				}
			});
			((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
			((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					lDialog.dismiss();
				}
			});
			((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					String pwd2 = (((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText()).toString();
					if (pwd2.length() <= 0) {
						Toast.makeText(mActivity, getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_SHORT).show();
						return;
					}
					// The password is set on the shared bean first, so both the background update
					// and the reconnect below use the new value.
					cpb.pwd = pwd2;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Persisting through the bridge service runs on its own thread, away
							// from the UI thread. It may finish after ConnectTo has already
							// started.
							mBridgeService.updataCamera(cpb.did, cpb.name, cpb.did, cpb.user, cpb.pwd);
						}
					});
					thread.start();
					if (null != cpb) {
						if (cpb.getStatus() != 2) {
							cpb.isLogining = false;
							mBridgeService.ConnectTo(cpb);
						}
					}
					lDialog.dismiss();
				}
			});
			lDialog.show();
			return;
		}

		// For a device that is not in status 2, the tap only starts a connection and marks the
		// state as 0 in the state center. The viewer is not opened on this tap.
		if (clickposition != 2) {
			cpb.isLogining = false;
			mBridgeService.ConnectTo(cpb);
			LuDeviceStateCenter.getInstance().updateState(0, cpb.did);
			// After 6000 ms the state center is corrected if the device still has not reached
			// status 2. Status 9 is reported as is, and every other status is reported as 6. For
			// example, a device still at status 3 is recorded as 6.
			statusHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int s = cpb.getStatus();
					if (s != 2) {
						if (s == 9) {
						} else {
							s = 6;
						}
						LuDeviceStateCenter.getInstance().updateState(s, cpb.did);
					}
				}
			}, 6000);
		} else {
			// On mobile data a warning is shown first. Its checkbox stores the
			// "notice_mobile_network" preference, the confirm button goes on to startCameraViewer,
			// and the cancel button does nothing.
			if (BridgeService.isMobileConnected(mActivity)) {
				MessageDialog.showCustomMessage(mActivity, R.string.mobile_network_warning, false, R.string.never_notice_again, new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PrefUtils.setBoolean(mActivity, "notice_mobile_network", isChecked);
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
						startCameraViewer(cpb, 0);
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			} else {
				ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Without a network the tap ends with a toast. The status is then re-read, because
				// it may have changed since clickposition was taken.
				if (!BridgeService.isNetworkConnected(mActivity)) {
					mActivity.showToast(R.string.nonet);
					return;
				}
				if (cpb.getStatus() != 2) {
					mActivity.showToast(R.string.connecting);
					mBridgeService.ConnectTo(cpb.did);
					return;
				}
				if (cpb.getStatus() == 2) {
					startCameraViewer(cpb, 0);
				}
			}
		}
	}

	/**
	 * Time of the last accepted tap in willPlayDeviceVideo. It is compared against
	 * MIN_CLICK_DELAY_TIME.
	 */
	private long lastClickTime = 0;

	/**
	 * Routes the header and empty-state buttons to this fragment's onClick. It must run after
	 * findView has set the fields.
	 */
	private void setControlListener() {
		ipcammain.setOnClickListener(this);
		imgAddCamera.setOnClickListener(this);
		ptz_multi_screen.setOnClickListener(this);
		add_device_btn.setOnClickListener(this);
	}

	/**
	 * Asks for confirmation before deleting. Only the OK button calls doDeleteCamera; cancel just
	 * closes the dialog.
	 */
	private void showDeleteDialog(final String did) {
		final Dialog lDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = lDialog.getWindow();

		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup mContentView = (ViewGroup) window.getDecorView();
		View statusBarView = new View(mActivity);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(mActivity));

		statusBarView.setLayoutParams(layoutParams);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		mContentView.addView(statusBarView);

		lDialog.setContentView(R.layout.r_okcanceldialogprogressview);

		Button ok = (Button) lDialog.findViewById(R.id.ok);
		TextView message = (TextView) lDialog.findViewById(R.id.dialog_message);
		message.setText(R.string.del_alert);
		ok.setText(R.string.str_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doDeleteCamera(did);
				lDialog.dismiss();
			}
		});
		Button cancel = (Button) lDialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		lDialog.show();

	}

	/**
	 * Deletes the device through the bridge service on a background thread. A loading overlay is
	 * shown only for logged-in users. On a 200 result the list is reloaded; any other value shows
	 * the failure toast.
	 */
	public void doDeleteCamera(final String did) {

		new AsyncTask<Void, Void, Integer>() {
			// Remembers whether the overlay was opened, so onPostExecute closes it only in that
			// case.
			boolean bShowLoading = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (BridgeService.mSelf.getUserStatus()) {
					bShowLoading = true;
					LuDialog.getInstance().showLoading(getActivity(), null);
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int status = mBridgeService.deleteCamera(did);
				return status;
			}

			@Override
			protected void onPostExecute(Integer status) {
				super.onPostExecute(status);

				if (bShowLoading) {
					LuDialog.getInstance().close();
				}

				if (status == 200) {
					getCameraList();
					Toast.makeText(getActivity(), getResources().getString(R.string.delete_camera_succeed), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.delete_camera_failed), Toast.LENGTH_SHORT).show();
				}
			}

		}.execute();
	}

	public void showDoorbellHistoryPage(CameraParamsBean cpb) {
		Bundle bundle = new Bundle();
		bundle.putString("cameraid", cpb.getDid());
		LuUtil.gotoActivity(getContext(), LuDoorbellHistoryActivity.class, bundle);
	}

	/**
	 * Opens cloud activation for a device. Doorbells (devType 1) first require a logged-in user,
	 * using the same prompt as willPlayDeviceVideo.
	 */
	public void showActiveCloudService(CameraParamsBean cpb) {
		if (cpb.devType == 1) {
			if (!BridgeService.mSelf.getUserStatus()) {
				LuUtil.showCustomConfirmDialog(getContext(), getString(R.string.str_notice), getString(R.string.doorbell_device_need_login), getString(R.string.str_cancel), getString(R.string.mine_not_login),
						new LuUtil.LuCustomDialogInterface() {
							@Override
							public void didClickedIndex(int index) {
								if (index == 1) {
									MainActivity.mSelf.doLogout();
								}
							}
						});
				return;
			}
		}

		Bundle bundle = new Bundle();
		bundle.putString("devid", cpb.getDid());
		LuUtil.gotoActivity(getActivity(), LuCloudActiveActivity.class, bundle);
	}

	/**
	 * Stores the device id as the last file-operation device, then switches MainActivity to its
	 * cloud page.
	 */
	public void showCloudPage(CameraParamsBean cpb) {
		LuDefaultSetting.setLastDevFileOperateDevid(getContext(), cpb.getDid());
		MainActivity.mSelf.showCloudPage();
	}

	/**
	 * Toggles motion alarm arming from the cached JSON on the bean. Disabling asks for
	 * confirmation. Enabling writes a full default configuration and may then ask how to record.
	 * After each command is sent, the new JSON is stored back on the bean so the next toggle reads
	 * the updated state.
	 */
	public void showOneKeyAlarmPage(final CameraParamsBean cpb) {

		// Without a cached motion-alarm config nothing is sent, because the current state cannot
		// be known.
		if (cpb.mMotionAlarmJson == null) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.alerm_getparams_failed), Toast.LENGTH_SHORT).show();
			return;
		}

		JSONStructProtocal jsonStruct = new JSONStructProtocal();
		final JSONStructProtocal.IPCNetMdAlarmCfg_st alarmCfg = jsonStruct.new IPCNetMdAlarmCfg_st();
		alarmCfg.parseJSON(cpb.mMotionAlarmJson);
		if (alarmCfg.Enable) {
			Log.i(TAG, "已布防，执行撤防...");
			LuUtil.showConfirmDialog(mActivity, mActivity.getString(R.string.str_notice), getString(R.string.device_list_disable_alarm), new LuUtil.LuConfirmDialogInterface() {
				@Override
				public void didClickedOK() {
					alarmCfg.Enable = false;
					String alarmAlertSettingString = alarmCfg.toJSONString();
					// The JSON is sent with command 1066 through the native layer. The same number
					// is used again below when arming.
					NativeCaller.IPCNetSendJsonCmd(cpb.getDid(), 1066, alarmAlertSettingString);
					try {
						cpb.mMotionAlarmJson = new JSONObject(alarmAlertSettingString);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					listAdapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), getString(R.string.device_list_disable_alarm_ok), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			Log.i(TAG, "已撤防，执行布防...");

			alarmCfg.Enable = true;
			alarmCfg.Type = "md";
			// Each weekly slot is replaced with a fresh timer whose Day equals its index. This
			// discards any schedule that came from the parsed JSON.
			for (int i = 0; i < alarmCfg.Week.length; i++) {
				alarmCfg.Week[i] = new JSONStructProtocal().new IPCNetTimerCfg_st();
				alarmCfg.Week[i].Day = i;
			}
			// Only slot 0 is enabled, with a single period from Start 0 to End 235959. The 000000
			// literal is simply 0 in Java.
			alarmCfg.Week[0].Enable = true;
			alarmCfg.Week[0].Day = 0;

			IPCNetPeriod_st p = new IPCNetPeriod_st();
			p.End = 235959;
			p.Start = 000000;
			alarmCfg.Week[0].Period.add(p);

			// Every mask entry is set to -1, so all bits are set in each entry.
			for (int i = 0; i < alarmCfg.md.Area.BitMask.length; i++) {
				alarmCfg.md.Area.BitMask[i] = -1;
			}
			alarmCfg.md.Sensitive = 1;
			alarmCfg.md.Vi = 0;

			// The recording action is enabled with RecTime 60 and PreRecTime 15. The snapshot
			// action takes 1 picture at Interval 50, uploaded locally and over P2P.
			alarmCfg.Operation.RecCfg.Enable = true;
			alarmCfg.Operation.RecCfg.RecTime = 60;
			alarmCfg.Operation.RecCfg.PreRecTime = 15;
			alarmCfg.Operation.RecCfg.UploadCfg.Local = true;
			alarmCfg.Operation.SnapCfg.Enable = true;
			alarmCfg.Operation.SnapCfg.PicNum = 1;
			alarmCfg.Operation.SnapCfg.Interval = 50;
			alarmCfg.Operation.SnapCfg.UploadCfg.Local = true;
			alarmCfg.Operation.SnapCfg.UploadCfg.P2P = true;

			String alarmAlertSettingString = alarmCfg.toJSONString();
			NativeCaller.IPCNetSendJsonCmd(cpb.getDid(), 1066, alarmAlertSettingString);
			try {
				cpb.mMotionAlarmJson = new JSONObject(alarmAlertSettingString);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			listAdapter.notifyDataSetChanged();

			// With no cached record config, only the success toast is shown and the login prompt
			// is skipped.
			if (cpb.mRecordCfgJson == null) {
				Toast.makeText(getActivity(), getString(R.string.device_list_enable_alarm_ok), Toast.LENGTH_SHORT).show();

			} else {
				jsonStruct = new JSONStructProtocal();
				final JSONStructProtocal.IPCNetRecordCfg2_st alarmRecord = jsonStruct.new IPCNetRecordCfg2_st();
				alarmRecord.parseJSON(cpb.mRecordCfgJson);

				// The first two conditions were just set to true, so in practice the choice dialog
				// depends only on whether the device's record config is enabled.
				if (alarmCfg.Enable && alarmCfg.Operation.RecCfg.Enable && alarmRecord.Enable) {
					LuUtil.showThreeButtonDialog(getContext(), getString(R.string.str_notice), getString(R.string.device_list_enable_alarm_ok_record_type),
							getString(R.string.device_list_enable_alarm_ok_record_by_motion), getString(R.string.device_list_enable_alarm_ok_record_allday), new LuUtil.LuMultiDialogInterface() {
								@Override
								public void didClicked(int buttonIndex) {
									// -1 returns without any change or login prompt. Index 0
									// disables the record config via command 1070 and caches the
									// result; other indices leave it unchanged.
									if (buttonIndex == -1) {
										return;
									}
									if (buttonIndex == 0) {
										alarmRecord.Enable = false;
										String alarmAlertSettingString = alarmRecord.toJSONString();
										NativeCaller.IPCNetSendJsonCmd(cpb.getDid(), 1070, alarmAlertSettingString);
										try {
											cpb.mRecordCfgJson = new JSONObject(alarmAlertSettingString);
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}

									// After a choice, logged-out users are asked to log in,
									// because doLogout on MainActivity is called on OK.
									if (!BridgeService.mSelf.getUserStatus()) {
										LuUtil.showConfirmDialog(getContext(), getString(R.string.str_notice), getString(R.string.device_list_enable_alarm_ok_need_login),
												new LuUtil.LuConfirmDialogInterface() {
													@Override
													public void didClickedOK() {
														MainActivity.mSelf.doLogout();
													}
												});
									}
								}
							});
				} else {
					Toast.makeText(getActivity(), getString(R.string.device_list_enable_alarm_ok), Toast.LENGTH_SHORT).show();
					if (!BridgeService.mSelf.getUserStatus()) {
						LuUtil.showConfirmDialog(getContext(), getString(R.string.str_notice), getString(R.string.device_list_enable_alarm_ok_need_login), new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {
								MainActivity.mSelf.doLogout();
							}
						});
					}
				}

			}
		}
	}

	/**
	 * Playback opens only for a device in status 2; otherwise a toast is shown.
	 */
	public void showPlaybackPage(CameraParamsBean cpb) {
		if (cpb.getStatus() == 2) {
			String uid = cpb.getDid();
			String name = cpb.getName();
			String pwd = cpb.getPwd();
			String user = cpb.getUser();
			// Both branches open the same playback page; for an old-protocol camera it also gets
			// the name, user and password as extras.
			if (cpb.oldProtocal) {
				Intent intent = new Intent(getActivity(), LuRulerPlaybackActivity.class);
				intent.putExtra("camera_name", name);
				intent.putExtra("cameraid", uid);
				intent.putExtra("camera_pwd", pwd);
				intent.putExtra("camera_user", user);
				startActivityForResult(intent, g_addDeviceActivityRequestCode);
			}else {
				Intent intent = new Intent(getActivity(), LuRulerPlaybackActivity.class);
				intent.putExtra("cameraid", uid);
				startActivityForResult(intent, g_addDeviceActivityRequestCode);
			}
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.remote_video_offline), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the full settings page for a device with request code 200.
	 */
	public void showSettingPage(CameraParamsBean cpb) {
		Intent intent = new Intent(getActivity(), SettingActivity.class);
		intent.putExtra("cameraid", cpb.did);
		startActivityForResult(intent, 200);
	}

	/**
	 * Per-device menu. Local cameras get no menu at all. Editing the user and configuring Wi-Fi
	 * need status 2 and otherwise just toast "connecting". Each option closes the menu after it
	 * runs.
	 */
	public void showSettingPopWindow(final CameraParamsBean cpb) {
		if (LuCameraShareManager.shareInstance().isLocalCamera(cpb.did)) {
			return;
		}

		final Dialog lDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_devsettingdialogview);

		TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
		title.setText(cpb.did);

		lDialog.findViewById(R.id.modify_camera_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (cpb.getStatus() == 2) {
					Intent intent = new Intent(getActivity(), SettingUserActivity.class);
					intent.putExtra("cameraid", cpb.did);

					startActivityForResult(intent, 200);
				} else {
					mActivity.showToast(R.string.connecting);
				}
				lDialog.dismiss();
			}
		});

		lDialog.findViewById(R.id.delete_camera_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion goes through showDeleteDialog, so the menu closes while the
				// confirmation stays open.
				showDeleteDialog(cpb.did);
				lDialog.dismiss();
			}
		});

		lDialog.findViewById(R.id.config_wifi_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cpb.getStatus() == 2) {
					Intent intent = new Intent(mActivity, SettingWifiActivity.class);
					intent.putExtra("cameraid", cpb.did);
					intent.putExtra("camera_name", cpb.name);
					startActivity(intent);
				} else {
					mActivity.showToast(R.string.connecting);
				}
				lDialog.dismiss();
			}
		});

		lDialog.findViewById(R.id.more_camera_setting_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				intent.putExtra("cameraid", cpb.did);
				// position is passed as the string "0", not an int.
				intent.putExtra("position", "0");
				startActivityForResult(intent, 200);
				lDialog.dismiss();
			}
		});

		lDialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lDialog.dismiss();
			}
		});

		lDialog.show();
	}

	// 二维码分享
	public void showQrcodeAction(final CameraParamsBean cpb) {
		// Local cameras are shared through their own activity instead of a QR code of the device
		// id.
		if (LuCameraShareManager.shareInstance().isLocalCamera(cpb.did)) {
			startActivity(new Intent(getActivity(), LuShareLocalDeviceActivity.class));
			return;
		}

		final Dialog lDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.qrcodedialogview);

		TextView title = (TextView) lDialog.findViewById(R.id.dialog_title);
		title.setText(cpb.did);

		try {
			// The QR code encodes the device id at size 200. If encoding fails, the method returns
			// without showing the dialog.
			Bitmap qrcode = DeviceListAdapter.createQRCode(cpb.did, 200);
			ImageView qrcode_img = (ImageView) lDialog.findViewById(R.id.qrcode_img);
			qrcode_img.setBackgroundDrawable(new BitmapDrawable(qrcode));
		} catch (WriterException e1) {
			e1.printStackTrace();
			return;
		}

		Button share_qrcode_btn = (Button) lDialog.findViewById(R.id.share_qrcode_btn);
		share_qrcode_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		share_qrcode_btn.getPaint().setAntiAlias(true);
		share_qrcode_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The image is written to ipcam/uuid_qrcode/<did>.jpg under the app's root path,
				// and the folder is created on first use. A repeated share overwrites the same
				// file.
				File file = new File(LuUtil.g_ROOT_PATH, "ipcam/uuid_qrcode");
				if (!file.exists()) {
					file.mkdirs();
				}

				File filepath = new File(file, cpb.did + ".jpg");

				Bitmap qrcode = null;
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(filepath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}
				try {
					// The QR bitmap is regenerated here instead of reusing the one shown in the
					// dialog.
					qrcode = DeviceListAdapter.createQRCode(cpb.did, 200);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				try {
					if (qrcode.compress(Bitmap.CompressFormat.JPEG, 100, output)) {

						try {
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} finally {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				Uri imageUri = Uri.fromFile(filepath);

				// The media-scan broadcast makes the new JPEG visible in the gallery.
				mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				// The stream URI comes from LuUtil.getShareUri, and FLAG_GRANT_READ_URI_PERMISSION
				// lets the receiving app read it.
				imageUris.add(LuUtil.getShareUri(mActivity, filepath));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				// setAction replaces the ACTION_SEND given in the constructor, so the intent goes
				// out as ACTION_SEND_MULTIPLE with a list of one URI.
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("image/*");
				shareIntent.putExtra(mActivity.getResources().getString(R.string.str_share), mActivity.getResources().getString(R.string.str_choose));
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUris);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mActivity.startActivity(shareIntent);

			}
		});
		Button copy_id_btn = (Button) lDialog.findViewById(R.id.copy_id_btn);
		copy_id_btn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		copy_id_btn.getPaint().setAntiAlias(true);
		copy_id_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				// The id is trimmed before copying, so surrounding spaces are not pasted.
				cmb.setText(cpb.did.trim());
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.str_copy_done), Toast.LENGTH_SHORT).show();
			}
		});

		Button okBtn = (Button) lDialog.findViewById(R.id.ok);
		okBtn.setText(R.string.str_ok);
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				lDialog.dismiss();
			}
		});

		lDialog.show();
	}

	/**
	 * Dispatches clicks from the header, the empty-state button and the local-share button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.root:
				if (dialog3.isShowing()) {
					dialog3.dismiss();
				}
				break;
			case R.id.btn_local_share:
				startActivity(new Intent(getActivity(), LuShareLocalDeviceActivity.class));
				break;
			case R.id.add_device_btn:
			case R.id.imgAddDevice:
				showAddActivity();
				break;
			// Opens the multi-view with every device in the adapter that is in status 2, passing
			// their ids, names and p2p modes in matching order with play mode 4. If no device
			// qualifies, an alert is shown.
			case R.id.ptz_multi_screen: {
				Log.i("info", "进入4画面按钮");
				Log.i("info", "mListItems.size():" + listAdapter.getCount());

				ArrayList<String> didList = new ArrayList<String>();
				ArrayList<String> nameList = new ArrayList<String>();
				ArrayList<Integer> stypeList = new ArrayList<Integer>();
				didList.clear();
				nameList.clear();
				stypeList.clear();

				for (int i = 0; i < listAdapter.dataList.size(); i++) {
					CameraParamsBean cpb = listAdapter.dataList.get(i);
					if (cpb.getStatus() == 2) {
						didList.add(cpb.did);
						nameList.add(cpb.name);
						stypeList.add(cpb.p2p_mode);
					}
				}
				if (didList.size() != 0) {
					Intent intent = new Intent(mActivity, CameraViewerActivity.class);
					intent.putStringArrayListExtra("didlist", didList);
					intent.putStringArrayListExtra("namelist", nameList);
					intent.putIntegerArrayListExtra("stypelist", stypeList);
					intent.putExtra("playmode", 4);
					// This is started from the activity, not the fragment, so its result goes to
					// MainActivity and not to this fragment's onActivityResult.
					mActivity.startActivityForResult(intent, 2);
				} else {
					AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.alert_no).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					dialog.show();
				}
				break;
			}
			default:
				break;
		}
	}

	// 执行刷新函数线程
	public void updateDeviceList() {
		// Posting to mWorkHandler moves the adapter refresh onto that handler's looper, so callers
		// on other threads can use this method.
		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Refreshes the list on the handler's looper and saves the bitmap through the bridge service
	 * on a separate thread. The order in which these two finish is not fixed.
	 */
	public void updatesnapshot(final String did, final Bitmap btmp) {
		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				BitmapDrawable drawable = new BitmapDrawable(btmp);
				listAdapter.notifyDataSetChanged();
			}
		});

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("saveBmpToSDcard", "updatesnapshot");
				mBridgeService.saveBmpToSDcard(did, btmp);
			}
		});
		thread.start();
	}

	public void showSettingContextMenu(int position) {

	}

	/**
	 * Handles the two actions registered in onCreate. These are status changes of any device and
	 * an incoming doorbell call.
	 */
	private class MyStatusBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "BroadcastReceiver:" + action);
			if ("camera_status_change".equals(action)) {
				// Holds the adapter's monitor while counting, the same object other code may lock
				// on when touching the list.
				synchronized (listAdapter) {
					int onlineCount = 0;
					ArrayList<CameraParamsBean> devices = BridgeService.mSelf.getCameraList();
					for (CameraParamsBean cpb : devices) {
						boolean online = LuDeviceStateCenter.getInstance().isOnlineForDevID(cpb.getDid());
						if (online) {
							onlineCount++;
						}
					}
					// The title shows online over total. For example, 2 of 5 devices reported
					// online gives "(2/5)".
					mTitleTextview.setText(getString(R.string.device_list_title) + "(" + onlineCount + "/" + devices.size() + ")");
					listAdapter.notifyDataSetChanged();
				}
			} else if ("g_doorbell_calling_intent".equals(action)) {
				String devid = intent.getStringExtra("cameraid");
				// An unknown device id in a call broadcast is ignored.
				CameraParamsBean cpb = BridgeService.mSelf.getCamera(devid);
				if (cpb == null) {
					return;
				}
				// The call opens the viewer in calling mode on channel 0, skipping the debounce
				// and the permission and password checks.
				startCameraViewerActivity(cpb, 0, true);
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult ---------------------");
		// Only the viewer launched from startCameraViewerActivity (request code 2) is handled.
		// Result 110 logs the user out, and result 2 refreshes the list.
		if (requestCode == 2) {
			if (resultCode == 110) {
				MainActivity.mSelf.doLogout();
			} else if (resultCode == 2) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mView != null) {
			// Because mView is cached and returned again by onCreateView, it has to be detached
			// here. Android does not allow a view that still has a parent to be added to another
			// container.
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (null != parent) {
				parent.removeAllViews();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mStatusBroadCast != null) {
			// The field is cleared after unregistering, so a repeated onDestroy does not
			// unregister the same receiver twice.
			getActivity().unregisterReceiver(mStatusBroadCast);
			mStatusBroadCast = null;
		}
	}

}
