/*
 * Shows the add-device menu: on creation it starts a LAN device search through BridgeService and
 * fills a SearchListAdapter from the search callback. The user can then add a found device or one
 * of three phone/UVC cameras, or open other setup screens. Each search hit arrives in
 * setSearchResultData, which adds a row and posts message 1 to updateListHandler so the list view
 * refreshes. Adding runs BridgeService.addCamera in an AsyncTask, and a result of 200 finishes the
 * screen with result 201 and the camera id. isSearching pairs startSearch with stopSearch when
 * leaving for a setup screen.
 */
package com.vallavo.p2pclient.AddDevice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import fenzhi.nativecaller.NativeCaller;

import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.camera.LuCameraShareManager;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;

public class AddDeviceSelectionActivity extends BaseActivity implements View.OnClickListener, SearchResultHandler{
	private ImageButton back;
	/**
	 * True from startSearch until a stop; it keeps a second search from starting and tells a click
	 * whether the running search must be stopped.
	 */
	private boolean isSearching = false;
	private View add_device_in_network_lay, add_device_by_scan_lay, add_device_and_config_wifi_lay, add_voice_qrcode_config_lay, add_4g_dev_lay;
	private ListView dev_listview;
	WifiManager mWifiManager;
	private static final String TAG = "AddDevSelectionActivity";
	private SearchListAdapter listAdapter = null;
	private ProgressDialog progressdlg = null;
	private boolean isSearched = false;
	private static final int SEARCH_TIME = 3000;
	/**
	 * Read from the static BridgeService.mSelf once, when this activity object is built; if mSelf
	 * is replaced later, this field still holds the earlier instance.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	/**
	 * Kept so onDestroy can dismiss the local-camera dialog if it is still on screen when the
	 * activity goes away.
	 */
	private Dialog mLocalCamDialog = null;

	/**
	 * Ends a search pass: stops the native search, hides the progress dialog and posts the same
	 * refresh message that search results use.
	 */
	Runnable updateThread = new Runnable(){
		public void run(){
			NativeCaller.IPCNetStopSearchDevice();
			progressdlg.dismiss();
			Message nMsgMessage = updateListHandler.obtainMessage();
			nMsgMessage.what = 1;
			updateListHandler.sendMessage(nMsgMessage);	
	  	}
	};

	/**
	 * Built without a Looper argument, so it runs on the thread that creates the activity. Message
	 * 1 refreshes the list, and an empty list after the refresh shows the no-result toast.
	 */
	Handler updateListHandler = new Handler(){	
		public void handleMessage(Message msg){
			if(msg.what == 1){
				listAdapter.notifyDataSetChanged();
				if(listAdapter.getCount() <= 0){
					Toast.makeText(AddDeviceSelectionActivity.this, getResources().getString(R.string.add_search_no), Toast.LENGTH_LONG).show();
					isSearched = false;
				}	
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_device_selection);
		LuUtil.translucentStatusBar(this, true);
		progressdlg = new ProgressDialog(this);
		progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressdlg.setMessage(getString(R.string.searching_tip));
		progressdlg.setCancelable(false);

		// Cancel stops the native search on a worker thread, clears isSearching and drops any
		// pending updateThread post, so no refresh from the cancelled pass runs later.
		progressdlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.operation_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new Thread(new Runnable() {
					@Override
					public void run() {
						isSearching = false;
						NativeCaller.IPCNetStopSearchDevice();
						progressdlg.dismiss();
						updateListHandler.removeCallbacks(updateThread);
					}
				}).start();
			}
		});

		// The adapter must exist before the listeners and startSearch, because startSearch clears
		// it and item clicks read from it.
		listAdapter = new SearchListAdapter(AddDeviceSelectionActivity.this);
		initView();
		initListener();

		dev_listview.setAdapter(listAdapter);
		// Passing this activity to BridgeService is what routes each hit back into
		// setSearchResultData.
		startSearch();
		mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private void initListener(){
		back.setOnClickListener(this);
		add_device_in_network_lay.setOnClickListener(this);
		add_device_by_scan_lay.setOnClickListener(this);
		add_device_and_config_wifi_lay.setOnClickListener(this);
		add_voice_qrcode_config_lay.setOnClickListener(this);
		add_4g_dev_lay.setOnClickListener(this);
		dev_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchListAdapter.SearchDevItem strSearchData = listAdapter.getItemContent(position);
				// A position with no item content is ignored.
				if (strSearchData == null) return;

				// A device answering on this address is still in AP mode
				if (BridgeService.mSelf.getUserStatus() && strSearchData.ipAddr.equals("192.168.10.1")) {
					// While getUserStatus() is true, a device at this address only gets a notice
					// and is not added.
					LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), String.format(getString(R.string.device_is_ap_mode), getString(R.string.config_net_type_ap)), new LuUtil.LuConfirmDialogInterface() {
						@Override
						public void didClickedOK() {
						}
					});
					return;
				}

				String strDID = strSearchData.uuid;
				// The display name defaults to the device id; only ids that LuCameraShareManager
				// treats as local cameras use the name reported by the search.
				String strName = strDID;
				if (LuCameraShareManager.isLocalCamera(strDID)) {
					strName = strSearchData.name;
				}
				// List entries are always added with the default credentials admin/admin.
				addDeviceFromList(strDID, strName, "admin", "admin");
			}
		});
	}

	private void addDeviceFromList(final String strDID, final String strName, final String strUser, final String strPwd){
		// Rejects a duplicate before any background work: an id BridgeService already holds only
		// shows a toast.
		if(BridgeService.mSelf.getCamera(strDID) != null){
			Toast.makeText(this.getApplicationContext(), getString(R.string.device_exist), Toast.LENGTH_SHORT).show();
			return;
		}

		new AsyncTask<Void, Void, Integer>() {
			// Records whether the loading dialog was opened, so onPostExecute closes it only in
			// that case.
			boolean bShowLoading = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (BridgeService.mSelf.getUserStatus()) {
					bShowLoading = true;
					LuDialog.getInstance().showLoading(m_context, null);
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// addCamera runs off the main thread and returns an integer status code.
				return mBridgeService.addCamera(strName, strDID, strUser, strPwd);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (bShowLoading) {
					LuDialog.getInstance().close();
				}
				// Only 200 counts as success; the caller then gets result 201 with the id under
				// "cameraid". Any other code is appended to the failure text.
				if (result == 200) {
					Toast.makeText(AddDeviceSelectionActivity.this, getResources().getString(R.string.add_camera_succeed), Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.putExtra("cameraid", strDID);
					setResult(201, intent);
					finish();
				} else {
					Toast.makeText(AddDeviceSelectionActivity.this, getResources().getString(R.string.add_camera_failed) + result, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	private void initView(){
		back = (ImageButton) findViewById(R.id.back_btn);
		add_device_in_network_lay = findViewById(R.id.add_device_in_network_lay);
		add_device_by_scan_lay = findViewById(R.id.add_device_by_scan_lay);
		add_device_and_config_wifi_lay = findViewById(R.id.add_device_and_config_wifi_by_ap_lay);
		add_voice_qrcode_config_lay = findViewById(R.id.add_voice_qrcode_config_lay);
		add_4g_dev_lay = findViewById(R.id.add_4g_dev_lay);
		dev_listview    = (ListView)findViewById(R.id.dev_listview);
		((TextView) findViewById(R.id.tv_camera_setting)).setText(R.string.operation_add_device);

		findViewById(R.id.add_device_from_local_lay).setOnClickListener(this);
	}
	
	/**
	 * Returns the API level of the platform the app is running on.
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public void onClick(View v){
		// One dispatcher serves every click on this screen, including the three add buttons inside
		// the local-camera dialog, which register this activity as their listener.
		switch(v.getId()){
			case R.id.back_btn:
				setResult(201);
				finish();
				break;
			case R.id.add_device_in_network_lay:
			case R.id.add_device_and_config_wifi_by_ap_lay:
			case R.id.add_4g_dev_lay:
			case R.id.add_voice_qrcode_config_lay:
				// Stops the running search before the setup flow. The clicked view id travels as
				// "add_device_action" so the next screen knows which option was chosen.
				if(isSearching){
					isSearching = false;
					mBridgeService.stopSearch();
				}
				Intent intent = new Intent(AddDeviceSelectionActivity.this, AddDeviceNoticeSupplyPowerActivity.class);
				intent.putExtra("add_device_action", v.getId());
				startActivityForResult(intent, 201);
				break;
			case R.id.add_device_by_scan_lay:
				// The scan path opens AddDeviceActivity directly and leaves any running search
				// active.
				Intent intent2 = new Intent(AddDeviceSelectionActivity.this, AddDeviceActivity.class);
				intent2.putExtra("camera_option", 5);
				startActivityForResult(intent2, 201);
				break;

			case R.id.add_device_from_local_lay:
				final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				mLocalCamDialog = lDialog;
				lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				lDialog.setContentView(R.layout.r_select_local_cam_dialogview);
				((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.config_net_type_add_phone_camera);

				TextView addBackCamTv = (TextView)lDialog.findViewById(R.id.add_face_back_cam_tv);
				TextView addFrontCamTv = (TextView)lDialog.findViewById(R.id.add_face_front_cam_tv);
				TextView addUvcCamTv = (TextView)lDialog.findViewById(R.id.add_uvc_cam_tv);
				// Each button reads "added" or "add" depending on whether BridgeService already
				// holds that fixed id. An added button still takes clicks, but addDeviceFromList
				// turns them away with the device-exists toast.
				if (mBridgeService.getCamera("LOCAL_BACK_CAMERA") != null) {
					addBackCamTv.setText(R.string.str_added);
					addBackCamTv.setTextColor(getResources().getColor(R.color.color_info));
					addBackCamTv.setBackgroundResource(R.drawable.round_corner_grey_border);
				} else {
					addBackCamTv.setText(R.string.str_add);
					addBackCamTv.setTextColor(getResources().getColor(R.color.color_top_bg));
					addBackCamTv.setBackgroundResource(R.drawable.round_corner_border);
				}
				addBackCamTv.setOnClickListener(this);

				if (mBridgeService.getCamera("LOCAL_FRONT_CAMERA") != null) {
					addFrontCamTv.setText(R.string.str_added);
					addFrontCamTv.setTextColor(getResources().getColor(R.color.color_info));
					addFrontCamTv.setBackgroundResource(R.drawable.round_corner_grey_border);
				} else {
					addFrontCamTv.setText(R.string.str_add);
					addFrontCamTv.setTextColor(getResources().getColor(R.color.color_top_bg));
					addFrontCamTv.setBackgroundResource(R.drawable.round_corner_border);
				}
				addFrontCamTv.setOnClickListener(this);

				if (mBridgeService.getCamera("LOCAL_UVC_CAMERA") != null) {
					addUvcCamTv.setText(R.string.str_added);
					addUvcCamTv.setTextColor(getResources().getColor(R.color.color_info));
					addUvcCamTv.setBackgroundResource(R.drawable.round_corner_grey_border);
				} else {
					addUvcCamTv.setText(R.string.str_add);
					addUvcCamTv.setTextColor(getResources().getColor(R.color.color_top_bg));
					addUvcCamTv.setBackgroundResource(R.drawable.round_corner_border);
				}
				addUvcCamTv.setOnClickListener(this);

				((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
				((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						lDialog.dismiss();
					}
				});
				lDialog.show();
				break;

			case R.id.add_face_back_cam_tv:
				// The three local cameras use fixed ids and display names, plus the same default
				// credentials as found devices.
				addDeviceFromList("LOCAL_BACK_CAMERA", "Facing back", "admin", "admin");
				break;

			case R.id.add_face_front_cam_tv:
				addDeviceFromList("LOCAL_FRONT_CAMERA", "Facing front", "admin", "admin");
				break;

			case R.id.add_uvc_cam_tv:
				addDeviceFromList("LOCAL_UVC_CAMERA", "UVC Camera", "admin", "admin");
				break;
			default:
				break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		Log.e(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
		// 201 is the request code for every screen started here. This screen forwards the intent
		// and closes only when that intent carries exit=true, so a finished setup flow unwinds
		// back through this menu.
		if(requestCode == 201){
			boolean bExit = false;
			if(intent != null)
				bExit = intent.getBooleanExtra("exit", false);
			if(bExit) {
				setResult(201, intent);
				finish();
			}
		}
	}

	protected void onDestroy() {
		// The search is stopped here whatever isSearching says, so no callbacks reach a destroyed
		// activity through this path.
		isSearching = false;
		mBridgeService.stopSearch();
		if (mLocalCamDialog != null && mLocalCamDialog.isShowing()) {
			mLocalCamDialog.dismiss();
		}
		super.onDestroy();
	}

	private void startSearch() {
		// Old rows are cleared and shown as empty before each new search.
		listAdapter.ClearAll();
		listAdapter.notifyDataSetChanged();

		if (!isSearching) {
			isSearching = true;
			mBridgeService.startSearch(this);
		}
	}

	@Override
	public void setSearchResultData(int index, String strMac, String strName, String strDeviceID, String strIpAddr, int port, int status) {
		Log.d(TAG, "SearchResult:" + strDeviceID + " dev:" + status + " strIpAddr: " + strIpAddr);
		// bAddFlag marks a hit that is already among the user's cameras. When AddCamera reports no
		// change, no refresh message is posted.
		boolean bAddFlag = mBridgeService != null && mBridgeService.getCamera(strDeviceID) != null;
		boolean bAdd = listAdapter.AddCamera(strMac, strName, strDeviceID, status, bAddFlag, strIpAddr);
		if (!bAdd) {
			return ;
		}

		// The refresh goes through updateListHandler, so notifyDataSetChanged runs on the
		// handler's thread and not on the thread that made this callback.
		Message nMsgMessage = updateListHandler.obtainMessage();
		nMsgMessage.what = 1;
		updateListHandler.sendMessage(nMsgMessage);
	}
}
