/*
 * Shows the settings screen for one camera, chosen by the "cameraid" intent extra, as a list of
 * rows whose ids decide which screen, dialog or command a tap opens. onCreate loads the camera's
 * CameraParamsBean from BridgeService, builds the rows, registers mServiceStub with the service
 * and asks the device for its info on a background thread. Replies reach onMessageRecieve on
 * whatever thread delivers them and are passed to P2PMsgHandler. On the UI thread, that handler
 * stores the device strings in fields and refreshes each row's text through updateSettingListItem
 * and getDevAttrStr. The header also offers renaming, sharing the camera id as a QR code and
 * deleting the camera, and onDestroy hands the stub back to the service.
 */
package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.vallavo.p2pclient.AddDevice.AddDeviceActivity;
import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.Invalid.SettingFtpActivity;
import com.vallavo.p2pclient.Invalid.SettingMailActivity;
import com.vallavo.p2pclient.Invalid.SettingSensorActivity;
import com.vallavo.p2pclient.R;
import com.vallavo.p2pclient.Setting.SettingAlarmActivity;
import com.vallavo.p2pclient.Setting.SettingOSDActivity;
import com.vallavo.p2pclient.Setting.SettingSDCardActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import object.p2pipcam.adapter.DeviceAttributeListAdapter;
import object.p2pipcam.adapter.DeviceListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DeviceAttrBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both the header views and the list rows, so onClick switches on
 * view ids while onItemClick switches on the tapped row's id.
 */
public class SettingActivity extends BaseActivity implements OnItemClickListener, OnClickListener {
	private static final String TAG = "SettingActivity";
	private String strDID;
	private String cameraName;
	private TextView tvCameraName;
	private List<DeviceAttrBean> listItems;
	private List<DeviceAttrBean> listItems2;
	private ImageButton back;
	private View name_setting_lay;
	private View share_lay;
	private TextView dev_id_tv;
	private TextView dev_name_tv;
	private ImageButton optimize;
	private Button del_dev_btn;
	/**
	 * Connection status copied from the bean at start. Only the value 2 gives the settings rows;
	 * any other value leaves at most the 4G charge row.
	 */
	private int status;
	private String user;
	private String pwd;
	/**
	 * Request code used for both the user screen and the sensor screen; a result code of 1 for
	 * this request refreshes the rows.
	 */
	private final int RESULT_CODE=200;
	private ListView mListView=null;

		/* user define */
	private final int DEV_MAIL=0;
	/**
	 * These DEV_ values, together with DEV_MAIL above, are the ids stored in DeviceAttrBean.id.
	 * getDevAttrStr uses them to pick a row's info text and onItemClick uses them to pick the
	 * action.
	 */
	private final int DEV_FTP=1;
	private final int DEV_SDCard=2;
	private final int DEV_ALARM=3;
	private final int DEV_WIFI=4;
	private final int DEV_NETWORK=5;
	private final int DEV_W3G4G=6;
	private final int DEV_USER=7;
	private final int DEV_DATETIME=8;
	/**
	 * The only row id visible outside this class, because it is public and static.
	 */
	public final static int DEV_UPDATE_SETTING=9;
	private final int DEV_CPU=10;
	private final int DEV_DSP=11;
	private final int DEV_MODEL=12;
	private final int DEV_SENSOR=13;
	private final int DEV_ONVIF=14;
	private final int DEV_GB28181=15;
	private final int DEV_KERNEL=16;
	private final int DEV_OS=18;
	private final int DEV_SUB_DEV=20;
	private final int DEV_OSD=21;
	private final int DEV_REBOOT=23;
	private final int DEV_MODIFY_P2P_PWD=24;
	private final int DEV_RESOTRE_FACTORY_SETTING=25;
	private final int DEV_AUDIO=26;
	private final int DEV_VIDEO_ENCODE = 27;
	private final int DEV_NETWORK_STRATEGY = 28;
	private final int DEV_4G_CHARGE = 29;
	private final int DEV_CAM_TRACK = 30;
	private final int DEV_VIDEO_SOURCE = 31;
	private final int DEV_RTMP = 32;

	/**
	 * Created in initData; getFristPic and the String-based delete dialog open it before their
	 * query and close it after.
	 */
	private DatabaseUtil dbUtil = null;
	/**
	 * Taken once, when the activity object is built, from the service's static instance.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	DeviceAttributeListAdapter mAdapter;

	private CameraParamsBean mCameraParamsBean;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * One request object reused by changeCameraPassWord, which overwrites only Op and Passwd
	 * before sending it as JSON.
	 */
	private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();

	/**
	 * Callback handed to BridgeService and to every Cmds call. It copies each reply into a Message
	 * with the command id in what and the JSON text under the "json" key, which are the two things
	 * P2PMsgHandler reads.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msgId, String msg) {
			Log.d(TAG, "msg:" + msgId);
			Bundle data = new Bundle();
			Message message = P2PMsgHandler.obtainMessage();
			message.what = msgId;
			data.putString("json", msg);
			message.setData(data);
			P2PMsgHandler.sendMessage(message);
		}
	};

	private boolean isDismiss = false;

	/**
	 * Placeholder device strings shown until the device-info reply replaces them. datetime and
	 * app_ver start null, so getDevAttrStr falls back to the phone clock and to the bean's
	 * app_ver.
	 */
	String model = "IPC201601201815";
	String cpu = "Hi3518E (ARM9@Max. 440MHz)";
	String dsp = "H.264(720P@25fps)+JPEG(720P@3fs)";
	String sensor = "OV9712+(720P@30fps)";
	String wifi = "RTL8188ETV(AP&STA Coexistence)";
	String eth = "RTL8201F(100Mbps)";
	String mobile = "ME3760_V2(4G)";
	String datetime = null;
	String osd_tips = "OSD Supported";
	String onvif = "Support 2.4 and Partially 2.6";
	String gb28181 = "0.1";
	String mail = "Ver3.16";
	String ftp = "Ver1.26";
	String storage = "Tatol:128GB Availble:61GB(128GB Supported)";
	String alarm = "Ver6.03";
	String OSver = "iCamera-1.68";
	String Kern = "Linux-3.08";
	String app_ver = null;


	/**
	 * Counts taps on the optimize button; from the sixth tap on, each tap rebuilds the row list.
	 */
	private int mTryTimes = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		if (mCameraParamsBean == null) {
			// unknown camera, the activity is already finishing
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_attribute);
		LuUtil.translucentStatusBar(this, true);

		initData();
		findView();
		name_setting_lay.setOnClickListener(this);
		share_lay.setOnClickListener(this);
		del_dev_btn.setOnClickListener(this);
		// The adapter keeps this same listItems object, and updateSettingListItem allocates a new
		// list only when the field is null, so rebuilds refill the list the adapter already holds.
		mAdapter=new DeviceAttributeListAdapter(this,listItems);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

			mAdapter.setDevVersion(mCameraParamsBean.mIPCNetSysInfo.sys_ver);

		dev_id_tv.setText(strDID);
		dev_name_tv.setText(cameraName);

		// Called only here, so the list height fits the rows present at this moment.
		setListViewHeight(mListView);
		// Registered before the request below is sent; onDestroy pairs this with unbindSetNull.
		mBridgeService.setServiceStub(mServiceStub);

		// The info request runs on its own thread so onCreate does not wait on Cmds.getDevInfo;
		// the reply comes back through mServiceStub.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Cmds.getDevInfo(mServiceStub, strDID);
			}
		}).start();

	}

	/**
	 * Looks up the platform dimension named status_bar_height by name and returns it in pixels
	 * through getDimensionPixelOffset, reading it twice, once for the log. If the name is not
	 * found, getIdentifier gives 0 and the lookup throws Resources.NotFoundException.
	 */
	private static int getStatusBarHeight(Activity activity) {
		Resources res = activity.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		Log.e("TAG", id+" -> "+res.getDimensionPixelOffset(id));
		return res.getDimensionPixelOffset(id);
	}

	/**
	 * Returns the first stored picture for the camera, or the default header icon. It walks the
	 * rows from queryFirstpic and decodes the file in the first row whose filepath column index is
	 * above 0. It closes cursor and database before building the result. A missing or undecodable
	 * file leaves bm null and yields the default icon.
	 */
	public Drawable getFristPic(String did) {
		dbUtil.open();
		Cursor mCursor = dbUtil.queryFirstpic(did);
		Bitmap bm = null;
		while (mCursor.moveToNext()) {
			int nPath = mCursor.getColumnIndex("filepath");
			if (nPath > 0) {
				String cMedia = mCursor.getString(nPath);
				bm = BitmapFactory.decodeFile(cMedia);
				break;
			}
		}
		mCursor.close();
		dbUtil.close();
		if (bm == null) {
			return getResources().getDrawable(R.drawable.new_header_icon);
		} else {
			return new BitmapDrawable(bm);
		}
	}

	/**
	 * Confirms, then removes the camera only from the local database and finishes through
	 * setBackData. The header's delete button reaches the Context overload instead, because it
	 * passes this.
	 */
	private void showDelSureDialog(String did) {
		AlertDialog.Builder mdia = new AlertDialog.Builder(this);
		mdia.setMessage(R.string.del_alert);
		mdia.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i("info", "@@@@@@@@@__did" + strDID);
						dbUtil.open();
						dbUtil.deleteCamera(did);
						dbUtil.close();
						isDismiss = true;
						setBackData();
					}
				});
		mdia.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		mdia.show();
	}

	/**
	 * Reads the camera id from the "cameraid" extra and copies name, user, password and status
	 * from the bean BridgeService holds for that id. A null bean finishes the activity and leaves
	 * these fields at null or 0.
	 */
	private void getDataFromOther() {
		strDID = this.getIntent().getStringExtra("cameraid");
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		if(mCameraParamsBean==null){
			finish();
		}else {
		cameraName = mCameraParamsBean.name;
		user = mCameraParamsBean.user;
		pwd = mCameraParamsBean.pwd;
		status = mCameraParamsBean.getStatus();
		}
	}

	/**
	 * The database helper is created before the rows are built. This runs before the adapter
	 * exists, so the first updateSettingListItem call must take the build path, which never
	 * touches mAdapter.
	 */
	private void initData() {
		dbUtil = new DatabaseUtil(this);
		updateSettingListItem();
	}

	/**
	 * Maps a row id to the info text shown with the row. Ids with no case, such as DEV_REBOOT or
	 * DEV_AUDIO, get an empty string.
	 */
	private String getDevAttrStr(int type) {

		switch (type) {
			case DEV_MAIL:
				return mail;
			case DEV_FTP:
				return ftp;
			case DEV_SDCard:
				return storage;
			case DEV_ALARM:
				return alarm;
			case DEV_WIFI:
				return wifi;
			case DEV_NETWORK:
				return eth;
			case DEV_W3G4G:
				return mobile;
			case DEV_USER:
				// Two lines of text: the camera's name and then its id, each after its localized
				// label.
				return getResources().getString(R.string.operation_add_device_name) + ":" + mCameraParamsBean.name + "\n" + getResources().getString(R.string.camera_id) + ":" + mCameraParamsBean.did;
			case DEV_DATETIME: {
				String time = datetime;
				// datetime stays null until a device-info reply arrives, so until then the phone's
				// own clock and zone are shown.
				if (time == null) {
					TimeZone tz = TimeZone.getDefault();
					// getRawOffset is in milliseconds, so dividing by 720000 counts the offset in
					// 12-minute steps. UTC+8 gives 28800000 / 720000 = 40, and UTC+5:30 gives
					// 19800000 / 720000 = 27 after integer division.
					int TimeZone_index = tz.getRawOffset() / 720000;
					Calendar calendar = Calendar.getInstance();
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH) + 1;
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					int second = calendar.get(Calendar.SECOND);
					// Fields are not zero-padded, so 9:05:03 shows as 9:5:3.
					time = year + "/" + month + "/" + day + "  " + hour + ":" + minute + ":" + second + "  " + SettingDateActivity.getTimeZoneString(TimeZone_index);
				}
				return time;
			}
			case DEV_UPDATE_SETTING: {
				String appver = app_ver;
				// app_ver is set only from the Firm or AppVer keys of the device-info reply;
				// before that, the bean's system info supplies the version.
				if (appver == null) {
					return mCameraParamsBean.mIPCNetSysInfo.app_ver;
				} else {
					return appver;
				}
			}

			case DEV_OS:
				return OSver;
			case DEV_CPU:
				return cpu;
			case DEV_DSP:
				return dsp;
			case DEV_MODEL:
				return model;
			case DEV_SENSOR:
				return sensor;
			case DEV_OSD:
				return osd_tips;
			case DEV_ONVIF:
				return onvif;
			case DEV_GB28181:
				return gb28181;
			case DEV_KERNEL:
				return Kern;

		}
		return "";
	}

	/**
	 * Builds the rows when listItems is null or empty. Otherwise it only recomputes each row's
	 * info text from its id and notifies the adapter. The build path does not notify the adapter
	 * itself, so onClick and onActivityResult follow the call with notifyDataSetChanged. A list
	 * left empty goes through the build path again on every later call.
	 */
	private void updateSettingListItem() {
		Resources res = getResources();
		if (listItems == null || listItems.size() == 0) {

			if (listItems == null) {
				listItems = new ArrayList<DeviceAttrBean>();

			}
			// Status 2 gets the settings rows. devType 1 gets a short list of password, Wi-Fi and
			// version rows, and any other devType gets the full list.
			if (status == 2) {
				if (mCameraParamsBean.devType == 1) {
					listItems.add(new DeviceAttrBean(R.mipmap.set_icon_password, res.getString(R.string.user_chg_passwd), getDevAttrStr(DEV_MODIFY_P2P_PWD), DEV_MODIFY_P2P_PWD));
					// Rows with "blank" title and info and id 0 sit between the groups of real
					// rows.
					listItems.add(new DeviceAttrBean(R.mipmap.set_icon_time, "blank", "blank", 0));
					listItems.add(new DeviceAttrBean(R.mipmap.set_icon_wifi, res.getString(R.string.setting_wifi), getDevAttrStr(DEV_WIFI), DEV_WIFI));
					listItems.add(new DeviceAttrBean(R.mipmap.set_icon_time, "blank", "blank", 0));
					// The version row uses the constructor that takes no icon.
					listItems.add(new DeviceAttrBean(res.getString(R.string.setting_version), getDevAttrStr(DEV_UPDATE_SETTING), DEV_UPDATE_SETTING));
				} else {
					listItems.add(new DeviceAttrBean(R.mipmap.set_icon_password, res.getString(R.string.user_chg_passwd), getDevAttrStr(DEV_MODIFY_P2P_PWD), DEV_MODIFY_P2P_PWD));
					// The audio/video source row appears only when the bean reports the "VS"
					// function; the same check picks the newer encoder screen in onItemClick.
					if(mCameraParamsBean.isSupportThisFunc("VS")) {
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_sd, res.getString(R.string.setting_audio_video_source), getDevAttrStr(DEV_VIDEO_SOURCE), DEV_VIDEO_SOURCE));
					}
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_sd, res.getString(R.string.setting_sdcard), getDevAttrStr(DEV_SDCard), DEV_SDCard));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_police, res.getString(R.string.setting_alarm), getDevAttrStr(DEV_ALARM), DEV_ALARM));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_cam_track, res.getString(R.string.setting_track), getDevAttrStr(DEV_CAM_TRACK), DEV_CAM_TRACK));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_audio, res.getString(R.string.setting_audio), getDevAttrStr(DEV_AUDIO), DEV_AUDIO));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_time, "blank", "blank", 0));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_restart, res.getString(R.string.setting_onvif), getDevAttrStr(DEV_ONVIF), DEV_ONVIF));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_restart, res.getString(R.string.setting_gb28181), getDevAttrStr(DEV_GB28181), DEV_GB28181));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_restart, res.getString(R.string.setting_rtmp), getDevAttrStr(DEV_RTMP), DEV_RTMP));

						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_time, "blank", "blank", 0));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_osd, res.getString(R.string.setting_osd), getDevAttrStr(DEV_OSD), DEV_OSD));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_time, res.getString(R.string.setting_time), getDevAttrStr(DEV_DATETIME), DEV_DATETIME));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_time, "blank", "blank", 0));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_encoder, res.getString(R.string.setting_video_encode), getDevAttrStr(DEV_VIDEO_ENCODE), DEV_VIDEO_ENCODE));
					listItems.add(new DeviceAttrBean(R.mipmap.set_icon_time, "blank", "blank", 0));
					listItems.add(new DeviceAttrBean(R.mipmap.set_icon_network_strategy, res.getString(R.string.setting_network_strategy), getDevAttrStr(DEV_NETWORK_STRATEGY), DEV_NETWORK_STRATEGY));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_ethernet, res.getString(R.string.setting_ethernet), getDevAttrStr(DEV_NETWORK), DEV_NETWORK));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_wifi, res.getString(R.string.setting_wifi), getDevAttrStr(DEV_WIFI), DEV_WIFI));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_mobile_network, res.getString(R.string.setting_3g4g), getDevAttrStr(DEV_W3G4G), DEV_W3G4G));
						// The 4G charge row is added only when the bean reports support for it.
						if(mCameraParamsBean.support4GCharge()) {
							listItems.add(new DeviceAttrBean(R.mipmap.set_icon_mobile_network, res.getString(R.string.setting_4g_charge), getDevAttrStr(DEV_4G_CHARGE), DEV_4G_CHARGE));
						}

						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_time, "blank", "blank", 0));
						listItems.add(new DeviceAttrBean(res.getString(R.string.setting_version), getDevAttrStr(DEV_UPDATE_SETTING), DEV_UPDATE_SETTING));
						listItems.add(new DeviceAttrBean(R.mipmap.set_icon_restart, res.getString(R.string.reboot), getDevAttrStr(DEV_REBOOT), DEV_REBOOT));
				        listItems.add(new DeviceAttrBean(R.mipmap.set_icon_factory_reset, res.getString(R.string.restore_copy_factory_settings), getDevAttrStr(DEV_RESOTRE_FACTORY_SETTING), DEV_RESOTRE_FACTORY_SETTING));
				}
			} else {
				// With any status other than 2, the only possible row is 4G charge, and it appears
				// only when the bean has a custom ICCID; otherwise the list stays empty.
				if(mCameraParamsBean.getCustomICCID() != null) {
					listItems.add(new DeviceAttrBean(R.mipmap.set_icon_mobile_network, res.getString(R.string.setting_4g_charge), getDevAttrStr(DEV_4G_CHARGE), DEV_4G_CHARGE));
				}
			}
		} else {
			// Refresh path: row order and titles stay as built, and only the info text changes,
			// for example the Wi-Fi row shows the new wifi string after a device-info reply.
			for (DeviceAttrBean deviceAttrBean : listItems) {
				deviceAttrBean.info = getDevAttrStr(deviceAttrBean.id);
			}
			mAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * Looks up the header and list views and wires the back and optimize buttons; the other header
	 * listeners are set in onCreate.
	 */
	private void findView() {
		mListView=(ListView)findViewById(R.id.settinglist);
		tvCameraName=(TextView)findViewById(R.id.tv_camera_setting);
		back = (ImageButton) findViewById(R.id.back_btn);
		back.setOnClickListener(this);

		name_setting_lay = findViewById(R.id.name_setting_lay);
		share_lay = findViewById(R.id.share_lay);

		dev_id_tv = (TextView) findViewById(R.id.dev_id_tv);
		dev_name_tv = (TextView) findViewById(R.id.dev_name_tv);
		optimize = (ImageButton) findViewById(R.id.optimize);
		optimize.setOnClickListener(this);

		del_dev_btn = (Button) findViewById(R.id.del_dev_btn);
		if(mBridgeService.isAPMode) {
			del_dev_btn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		int devType;
		if(arg0.getId() == R.id.advence_settinglist) {
			devType = listItems2.get(position).id;
		} else {
			devType = listItems.get(position).id;
		}
		switch (devType) {
			case DEV_MAIL: {
				Intent intent = new Intent(this, SettingMailActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
			case DEV_FTP: {
				Intent intent = new Intent(this, SettingFtpActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
			case DEV_SDCard: {
				// Cameras on the old protocol get the same SD card, alarm and OSD screens.
				if(mCameraParamsBean.oldProtocal) {
					Intent intent = new Intent(this, SettingSDCardActivity.class);
					intent.putExtra("cameraid", strDID);
					intent.putExtra("camera_name", cameraName);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, SettingSDCardActivity.class);
					intent.putExtra("cameraid", strDID);
					intent.putExtra("camera_name", cameraName);
					startActivity(intent);
				}
			}
			break;
			case DEV_ALARM:{
				if(mCameraParamsBean.oldProtocal) {
					Intent intent = new Intent(this,SettingAlarmActivity.class);
					intent.putExtra("cameraid",strDID);
					intent.putExtra("camera_name", cameraName);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this,SettingAlarmActivity.class);
					intent.putExtra("cameraid",strDID);
					intent.putExtra("camera_name", cameraName);
					// Only the new-protocol alarm screen is started for a result. A result of 110
					// from it makes onActivityResult pass 110 on and close this screen.
					startActivityForResult(intent, 110);
				}

			}break;
			case DEV_USER:{
				Intent intent = new Intent(this,AddDeviceActivity.class);
				intent.putExtra("camera_option", 2);
				intent.putExtra("camera_name", cameraName);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_user", user);
				intent.putExtra("camera_pwd", pwd);
				startActivity(intent);
			}break;
			case DEV_WIFI:{
				Intent intent = new Intent(this,SettingWifiActivity.class);
				intent.putExtra("cameraid",strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
			case DEV_NETWORK:{
				Intent intent = new Intent(this,SettingEthernetActivity.class);
				intent.putExtra("cameraid",strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
			case DEV_W3G4G: {
				Intent intent = new Intent(this, SettingMobileNetworkActivity.class);
				intent.putExtra("cameraid",strDID);
				startActivity(intent);
			}
			break;
			case DEV_OSD:{
				if(mCameraParamsBean.oldProtocal) {
					Intent intent = new Intent(this,SettingOSDActivity.class);
					intent.putExtra("cameraid",strDID);
					intent.putExtra("camera_name", cameraName);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this,SettingOSDActivity.class);
					intent.putExtra("cameraid",strDID);
					intent.putExtra("camera_name", cameraName);
					startActivity(intent);
				}
			}
			break;
			case DEV_DATETIME:
				// Declared in the switch's shared scope without braces, so the later cases that
				// assign intent reuse this variable.
				Intent intent = new Intent(this,SettingDateActivity.class);
				intent.putExtra("cameraid",strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
				break;
			case DEV_UPDATE_SETTING:{
				intent = new Intent(this,FirmwareVersionActivity.class);
				intent.putExtra("camera_name", cameraName);
				intent.putExtra("cameraid",strDID);
				startActivity(intent);
			}
			break;
			case DEV_REBOOT:
				AlertDialog.Builder mdia2 = new AlertDialog.Builder(this);
				mdia2.setMessage(R.string.reboot_alert);
				mdia2.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The command is sent and the toast shown right away; nothing here
								// waits for the device to confirm the reboot.
								Cmds.IPCNetRebootDevice(mServiceStub, strDID);
								Toast.makeText(getApplicationContext(), getString(R.string.rebooting_now), Toast.LENGTH_LONG).show();
							}
						});
				mdia2.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				mdia2.show();
				break;
			case DEV_MODIFY_P2P_PWD:
				// Full-screen translucent dialog built from a custom layout. Its three password
				// fields are checked in order only when OK is pressed.
				final Dialog lDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
				lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);
				((TextView) lDialog.findViewById(R.id.dialog_title)).setText(R.string.user_chg_passwd);
				((TextView) lDialog.findViewById(R.id.dialog_message)).setVisibility(View.GONE);
				((EditText) lDialog.findViewById(R.id.old_pwd_et)).setTypeface(Typeface.DEFAULT);
				((EditText) lDialog.findViewById(R.id.new_pwd_et)).setTypeface(Typeface.DEFAULT);
				((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).setTypeface(Typeface.DEFAULT);
				((CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						// Checked shows all three fields as plain text. setSelection puts each
						// cursor back after the last character once the input type has changed.
						if (b) {
							EditText lOldPwdEt = ((EditText) lDialog.findViewById(R.id.old_pwd_et));
							// Hiding restores the text class plus the password variation.
							int lInputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
							lOldPwdEt.setInputType(lInputType);
							lOldPwdEt.setSelection(lOldPwdEt.getText().length());

							EditText lNewPwdEt = ((EditText) lDialog.findViewById(R.id.new_pwd_et));
							lInputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
							lNewPwdEt.setInputType(lInputType);
							lNewPwdEt.setSelection(lNewPwdEt.getText().length());

							EditText lNewPwdConfirmEt = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
							lInputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
							lNewPwdConfirmEt.setInputType(lInputType);
							lNewPwdConfirmEt.setSelection(lNewPwdConfirmEt.getText().length());
						} else {
							EditText lOldPwdEt = ((EditText) lDialog.findViewById(R.id.old_pwd_et));
							int lInputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
							lOldPwdEt.setInputType(lInputType);
							// Switching to a password input type can change the field's typeface,
							// so the default face is applied again to match the visible state.
							lOldPwdEt.setTypeface(Typeface.DEFAULT);
							lOldPwdEt.setSelection(lOldPwdEt.getText().length());

							EditText lNewPwdEt = ((EditText) lDialog.findViewById(R.id.new_pwd_et));
							lInputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
							lNewPwdEt.setInputType(lInputType);
							lNewPwdEt.setTypeface(Typeface.DEFAULT);
							lNewPwdEt.setSelection(lNewPwdEt.getText().length());

							EditText lNewPwdConfirmEt = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
							lInputType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
							lNewPwdConfirmEt.setInputType(lInputType);
							lNewPwdConfirmEt.setTypeface(Typeface.DEFAULT);
							lNewPwdConfirmEt.setSelection(lNewPwdConfirmEt.getText().length());
						}
					}
				});

				((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
				((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View view) {
						lDialog.dismiss();
					}
				});
				((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Checks run in order, and the first failure shows a toast and keeps the
						// dialog open. The old password must equal the stored one. The new one
						// needs at least 6 characters and must pass isValidPasswd. The
						// confirmation must be non-empty and equal to it. For example, "abc12"
						// fails on length before isValidPasswd is called.
						String lOldPwd = ((EditText) lDialog.findViewById(R.id.old_pwd_et)).getText().toString();
						if (!lOldPwd.contentEquals(mCameraParamsBean.getPwd())) {
							Toast.makeText(getApplicationContext(), getString(R.string.p2p_status_wrongpwd), Toast.LENGTH_LONG).show();
							return;
						}
						String lPwd = ((EditText) lDialog.findViewById(R.id.new_pwd_et)).getText().toString();
						//密码最少六位
						if (lPwd.length() < 6|| !SettingUserActivity.isValidPasswd(lPwd)) {
							Toast.makeText(getApplicationContext(), getString(R.string.new_pwd_notice), Toast.LENGTH_LONG).show();
							return;
						}
						String lPwdConfirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString();

						if (lPwdConfirm.length() <= 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_LONG).show();
							return;
						}
						if (!lPwd.contentEquals(lPwdConfirm)) {
							Toast.makeText(getApplicationContext(), getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_LONG).show();
							return;
						}
						// The dialog closes as soon as the request is handed over; success or
						// failure is shown later by the 1023 case in P2PMsgHandler.
						changeCameraPassWord(mCameraParamsBean.getPwd(),mCameraParamsBean.name,mCameraParamsBean.did,mCameraParamsBean.user,lPwd);
						lDialog.dismiss();
					}
				});
				lDialog.show();
				break;
			case DEV_RESOTRE_FACTORY_SETTING:
				AlertDialog.Builder mdia3 = new AlertDialog.Builder(this);
				mdia3.setMessage(R.string.return_factory_alert);
				mdia3.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Like reboot, the restore command is sent and the toast shown at
								// once, with no wait for a reply.
								Cmds.IPCNetRestoreToFactorySetting(mServiceStub, strDID);
								Toast.makeText(getApplicationContext(), getString(R.string.restore_factory_settings_rebooting), Toast.LENGTH_LONG).show();
							}
						});
				mdia3.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				mdia3.show();
				break;
			case DEV_AUDIO: {
				// Cameras reporting "AS/AD" get the newer audio screen; all others get the older
				// one.
				if(mCameraParamsBean.isSupportThisFunc("AS/AD")) {
					intent = new Intent(this, SettingAudioNewActivity.class);
				} else {
					intent = new Intent(this, SettingAudioActivity.class);
				}
				intent.putExtra("cameraid",strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
			case DEV_VIDEO_ENCODE: {
				if(mCameraParamsBean.isSupportThisFunc("VS")) {
					intent = new Intent(this, SettingNewEncodeSettingActivity.class);
				} else {
					intent = new Intent(this, SettingImgEncodeActivity.class);
				}
				intent.putExtra("cameraid",strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
			break;
			case DEV_CAM_TRACK:
				intent = new Intent(this, SettingCamTrackActivity.class);
				intent.putExtra("cameraid",strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
				break;
			case DEV_NETWORK_STRATEGY:
				intent = new Intent(SettingActivity.this, SettingNetworkStrategyActivity.class);
				intent.putExtra("camera_name", cameraName);
				intent.putExtra("cameraid", strDID);
				startActivity(intent);
				break;
			case DEV_4G_CHARGE:
				will4GChargeAction();
				break;
			case DEV_ONVIF:{
				// The ONVIF, GB28181 and RTMP rows do nothing while the bean is still logging in.
				if(mCameraParamsBean.isLogining) {
					break;
				}
				Intent intent2 = new Intent(this, SettingOnvifRtspActivity.class);
				intent2.putExtra("cameraid",strDID);
				intent2.putExtra("camera_name", cameraName);
				startActivity(intent2);

			}
			break;
			case DEV_SENSOR:
				// Started with RESULT_CODE, so a result code of 1 from the sensor screen refreshes
				// the rows.
				Intent intent2 = new Intent(this, SettingSensorActivity.class);
				intent2.putExtra("cameraid",strDID);
				startActivityForResult(intent2, RESULT_CODE);
				break;
			case DEV_GB28181:{
				if(mCameraParamsBean.isLogining) {
					break;
				}
				Intent intent3 = new Intent(this, SettingGb28181Activity.class);
				intent3.putExtra("cameraid",strDID);
				intent3.putExtra("camera_name", cameraName);
				startActivity(intent3);
			}
			break;
			case DEV_RTMP:{
				if(mCameraParamsBean.isLogining) {
					break;
				}
				Intent intent4 = new Intent(this, SettingRtmpActivity.class);
				intent4.putExtra("cameraid",strDID);
				intent4.putExtra("camera_name", cameraName);
				startActivity(intent4);
				break;
			}

			case DEV_VIDEO_SOURCE:
				Intent intent5 = new Intent(this, SettingVideoInputActivity.class);
				intent5.putExtra("cameraid",strDID);
				intent5.putExtra("camera_name", cameraName);
				startActivity(intent5);
				break;


			default:
				break;
		}
	}

	/**
	 * Checks, in order, that the user is logged in to the server and that the camera reports a
	 * custom ICCID. When an ICCID is bound, it also checks that the bound one matches the custom
	 * one. The first failed check shows a notice dialog and stops. Only when all pass is the
	 * custom ICCID handed to LuUtil.openUrlByBrowser.
	 */
	private void will4GChargeAction() {
		if (!BridgeService.mSelf.getUserStatus()) {
			LuUtil.showOnlyOKDialog(this, getString(R.string.str_notice), "请先登录服务器", null);
			return;
		}
		String iccid = mCameraParamsBean.getCustomICCID();
		String bIccid = mCameraParamsBean.getBindedICCID();
		if(iccid == null) {
			LuUtil.showOnlyOKDialog(this, getString(R.string.str_notice), "充值失败，请确认设备上是否有插入厂家提供的4G卡", null);
			return;
		}
		if (mCameraParamsBean.isBindedICCID() && !iccid.equals(bIccid)) {
			LuUtil.showOnlyOKDialog(this, getString(R.string.str_notice), "充值失败，请在设备上插入厂家提供的4G卡，如有疑问，请联系经销商。", null);
			return;
		}
		LuUtil.openUrlByBrowser(this, iccid);
	}

	/**
	 * Sends a "Change" user-info request carrying the new password; fields of mIPCNetUserInfo_st
	 * not set here keep earlier values. Outside AP mode, the stored camera record is also updated
	 * with the new password on a background thread, separately from the device's reply.
	 */
	private void changeCameraPassWord(String pwd, String devname, String uuid, String username, String newpwd) {
		mIPCNetUserInfo_st.Op = "Change";
		mIPCNetUserInfo_st.Passwd = newpwd;
		Cmds.setSetUserInfo(mServiceStub, mCameraParamsBean.getDid(), mIPCNetUserInfo_st.toJSONString());
		if(!BridgeService.mSelf.isAPMode) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mBridgeService.updataCamera(mCameraParamsBean.getDid(), devname, uuid, username, newpwd);
				}
			}).start();
		}
	}

	/**
	 * The back key and the back button both end here; it finishes without setting a result.
	 */
	public void setBackData() {
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled here; key repeats and other keys go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			setBackData();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_btn:
				setBackData();
				break;
			case R.id.name_setting_lay:{
				// Renaming does nothing in AP mode. Outside AP mode, the user screen returns
				// through onActivityResult with RESULT_CODE.
				if(!BridgeService.mSelf.isAPMode) {
					Intent intent = new Intent(SettingActivity.this,SettingUserActivity.class);
					intent.putExtra("cameraid",strDID);
					startActivityForResult(intent,RESULT_CODE);
				}
			}
			break;
			case R.id.share_lay:
				shareDev();
				break;
			case R.id.optimize:
				// The counter never resets, so every tap after the fifth clears and rebuilds the
				// rows. Clearing keeps the list object the adapter holds and sends
				// updateSettingListItem down its build path.
				mTryTimes++;
				if(mTryTimes > 5) {
					listItems.clear();
					updateSettingListItem();
					mAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.del_dev_btn:
				// Passing this selects the Context overload, which deletes through BridgeService
				// rather than only from the local database.
				showDelSureDialog(this);
				break;
			default:break;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
			// Hands mServiceStub back through unbindSetNull, pairing the setServiceStub call made
			// in onCreate.
			mBridgeService.unbindSetNull(mServiceStub);
	}

	/**
	 * Created while the activity object is built on the main thread, so messages posted from
	 * mServiceStub are handled there, where the Toasts and list updates below can run. Text that
	 * does not parse as a JSON object is logged and dropped.
	 */
	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int cmd = msg.what;
			String msg_str = data.getString("json");
			JSONObject jobject = null;
			try {
				jobject = new JSONObject(msg_str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jobject == null) {
				return;
			}
			try {
				switch (cmd) {
					// reply to the user info (password) change
					case 1023:
						// A missing "ret" key throws and is caught by the outer catch, so no toast
						// is shown.
						if(jobject.getInt("ret") == 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.user_set_success), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.user_set_failed), Toast.LENGTH_LONG).show();
						}

						break;
					// device info reply
					case 1095:
						JSONObject jsonArray = null;
						try {
							// Keys read with plain getString or getInt are required. If one is
							// missing, the inner catch ends the case; fields read before it keep
							// their new values and the rows are not refreshed.
							jsonArray = jobject.getJSONObject("Dev.Info");
							if(jsonArray != null) {
								model = jsonArray.getString("Model");
								// The model is also written to the bean, not only to this screen's
								// field.
								mCameraParamsBean.mDevModel = model;
								cpu = jsonArray.getString("CPU");
								dsp = jsonArray.getString("DSP");
								sensor = jsonArray.getString("Sensor");
								wifi = jsonArray.getString("Wifi");
								eth = jsonArray.getString("Eth");
								mobile = jsonArray.getString("Mobile");

								JSONObject JsonDate = jsonArray.getJSONObject("Date");
								JSONObject JsonTime = jsonArray.getJSONObject("Time");
								int tz = jsonArray.getInt("TimeZone");

								// The device sends its date and time as wall-clock fields with no
								// zone, and they are read as Europe/London time, then shown in the
								// zone of the device's "TimeZone" value, which the suffix names.
								Calendar DevCalendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
								DevCalendar.set(JsonDate.getInt("Year"), JsonDate.getInt("Mon") - 1, JsonDate.getInt("Day"), JsonTime.getInt("Hour"), JsonTime.getInt("Min"), JsonTime.getInt("Sec"));

								SimpleDateFormat devsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								devsdf.setTimeZone(TimeZone.getTimeZone(SettingDateActivity.getTimeZoneString(tz)));
								// formatting sets the format's calendar to the device time in the device's zone
								devsdf.format(DevCalendar.getTime());
								Calendar calendar = devsdf.getCalendar();
								datetime = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "  " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + " " + SettingDateActivity.getTimeZoneString(tz);

								onvif = jsonArray.getString("Onvif");
								gb28181 = jsonArray.getString("GB28181");
								mail = jsonArray.getString("Mail");
								ftp = jsonArray.getString("FTP");
								storage = jsonArray.getString("Storage");
								alarm = jsonArray.getString("Alarm");
								// Each optional key has its own try, so an absent key keeps the
								// value already in the field.
								try {
									OSver = jsonArray.getString("OSver");
								}
								catch (JSONException e) {
								}
								Kern = jsonArray.getString("Kern");
								try {
									app_ver = jsonArray.getString("Firm");
								}
								catch (JSONException e) {
								}

								// When both Firm and AppVer are present, AppVer wins because it is
								// read second; SysVer overrides OSver the same way below.
								try {
									app_ver = jsonArray.getString("AppVer");
								}
								catch (JSONException e) {
								}

								try {
									OSver = jsonArray.getString("SysVer");
								}
								catch (JSONException e) {
								}

								// With a non-empty list this refreshes each row's text and
								// notifies the adapter; an empty list goes through the build path
								// instead.
								updateSettingListItem();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode:"+requestCode+" resultCode:"+resultCode);
		// Request RESULT_CODE, from the user and sensor screens, refreshes the rows only on result
		// code 1. Request 110, from the new-protocol alarm screen, with result 110 passes 110 to
		// this screen's caller and finishes. Any other result is only logged.
		if (requestCode == RESULT_CODE) {
			if(resultCode == 1){
				updateSettingListItem();
				mAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == 110) {
			if (resultCode == 110) {
				setResult(110);
				finish();
			}
		}
	}

	/**
	 * This sizes the ListView to the sum of its measured rows plus dividers, so every row shows
	 * without the list scrolling itself. For example, 20 rows of 48 px with 1 px dividers gives
	 * 960 + 19 = 979 px. An empty list gets a height of 0.
	 */
	public void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View item = listAdapter.getView(i, null, listView); //而 view.measure(0, 0)，意思是测量子视图的宽高，虽然没有精确的值，但是至少给它（即子视图）分配了内存。
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
			// whatever the list's width.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1)); //listView.getDividerHeight()获取子项间分隔符占用的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Confirms, then deletes the camera through BridgeService inside an AsyncTask. A loading
	 * dialog appears only when the user is logged in to the server, and bShowLoading records that
	 * so onPostExecute or onCancelled closes it. A result of 200 toasts success and finishes the
	 * screen; any other value, such as 404, toasts failure and keeps the screen open.
	 */
	public void showDelSureDialog(Context context) {
		Log.i(TAG, "showDelSureDialog!!!!!!!!!");
		AlertDialog.Builder mdia = new AlertDialog.Builder(context);
		mdia.setMessage(R.string.del_alert);
		mdia.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new AsyncTask<Void, Void, Integer>() {
							boolean bShowLoading = false;
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								if (BridgeService.mSelf.getUserStatus()) {
									bShowLoading = true;
									LuDialog.getInstance().showLoading(SettingActivity.this, null);
								}
							}

							@Override
							protected Integer doInBackground(Void... voids) {
								return mBridgeService.deleteCamera(mCameraParamsBean.getDid());
							}

							@Override
							protected void onPostExecute(Integer integer) {
								super.onPostExecute(integer);
								if (bShowLoading) {
									LuDialog.getInstance().close();
								}
								if(integer == 200) {
									Toast.makeText(SettingActivity.this, getResources().getString(R.string.delete_camera_succeed), Toast.LENGTH_LONG).show();
									SettingActivity.this.finish();

								} else {
									Toast.makeText(SettingActivity.this, getResources().getString(R.string.delete_camera_failed), Toast.LENGTH_LONG).show();
								}
							}

							@Override
							protected void onCancelled() {
								super.onCancelled();
								if (bShowLoading) {
									LuDialog.getInstance().close();
								}
							}
						}.execute();
					}
				});
		mdia.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		mdia.show();
	}

	/**
	 * Shows a dialog with the camera id, its QR code, a button to share the code as an image and a
	 * button to copy the id. If the QR bitmap cannot be created, the method returns and no dialog
	 * is shown.
	 */
	private void shareDev() {

		final CameraParamsBean bean = mCameraParamsBean;
		final Dialog lDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.qrcodedialogview);

		((TextView) lDialog.findViewById(R.id.dialog_title)).setText(bean.did);

		try {
			Bitmap lBitmap = DeviceListAdapter.createQRCode(bean.did, 200);
			((ImageView) lDialog.findViewById(R.id.qrcode_img)).setBackgroundDrawable(new BitmapDrawable(lBitmap));
		} catch (WriterException e2) {
			e2.printStackTrace();
			return;
		}
		Button lShareQRCodeBtn = ((Button) lDialog.findViewById(R.id.share_qrcode_btn));
		// setFlags replaces every paint flag with the underline flag alone, which is why
		// anti-aliasing is switched back on in the next line.
		lShareQRCodeBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		lShareQRCodeBtn.getPaint().setAntiAlias(true);
		lShareQRCodeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				CameraParamsBean bean = mCameraParamsBean;
				// The image goes to the app's external files directory under ipcam/uuid_qrcode and
				// is named after the camera id, so sharing the same camera again overwrites the
				// file.
				File lSaveDirFile = getExternalFilesDir("ipcam/uuid_qrcode");
				if (!lSaveDirFile.exists()) {
					lSaveDirFile.mkdirs();
				}
				File lSaveFile = new File(lSaveDirFile,bean.did + ".jpg");
				FileOutputStream lButStream;
				try {
					lButStream = new FileOutputStream(lSaveFile);
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
					return;
				}
				Bitmap lBitmap = null;
				try {
					// The QR code is rendered again here rather than taken from the dialog, then
					// written as JPEG at quality 100.
					lBitmap = DeviceListAdapter.createQRCode(bean.did, 200);
				} catch (WriterException e1) {
					e1.printStackTrace();
				}
				if (lBitmap.compress(Bitmap.CompressFormat.JPEG, 100, lButStream)) {
					try {
						lButStream.flush();
						lButStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				Uri lQRCodeUri = Uri.fromFile(lSaveFile);
				// The media-scanner broadcast asks the system to index the saved file so gallery
				// apps can list it.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, lQRCodeUri));

				ArrayList<Uri> lImgArrayList = new ArrayList<Uri>();
				lImgArrayList.add(LuUtil.getShareUri(SettingActivity.this, lSaveFile));
				Intent lShareImgIntent = new Intent(Intent.ACTION_SEND);
				lShareImgIntent.setType("image/*");
				// setAction replaces the ACTION_SEND given to the constructor, so the share goes
				// out as ACTION_SEND_MULTIPLE with a one-item EXTRA_STREAM list. The read flag
				// lets the receiving app open the URI from LuUtil.getShareUri.
				lShareImgIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				lShareImgIntent.setType("image/*");
				lShareImgIntent.putExtra(getResources().getString(R.string.str_share),
						getResources().getString(R.string.str_choose));
				lShareImgIntent.putExtra(Intent.EXTRA_STREAM, lImgArrayList);
				lShareImgIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				SettingActivity.this.startActivity(lShareImgIntent);
			}
		});
		Button lcopyIdBtn = ((Button) lDialog.findViewById(R.id.copy_id_btn));
		// Same underline and anti-alias setup as the share button.
		lcopyIdBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		lcopyIdBtn.getPaint().setAntiAlias(true);
		lcopyIdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				CameraParamsBean bean = mCameraParamsBean;
				@SuppressWarnings("deprecation")
				ClipboardManager clip = (ClipboardManager) SettingActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
				// The id is trimmed before copying, so surrounding spaces in the stored id never
				// reach the clipboard.
				clip.setText(bean.did.trim());
				Toast.makeText(SettingActivity.this, getResources().getString(R.string.str_copy_done), Toast.LENGTH_SHORT).show();
			}
		});
		( (Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
		( (Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				lDialog.dismiss();
			}
		});
		lDialog.show();
	}
}
