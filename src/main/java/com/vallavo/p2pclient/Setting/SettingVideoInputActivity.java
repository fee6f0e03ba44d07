/*
 * An Android settings screen that loads a camera's video source, video input and audio settings
 * over a P2P bridge and shows them in a list. onCreate looks up the camera by the intent's
 * "cameraid", builds a list adapter over three shared protocol structs, registers a service stub
 * and sends three get requests from a worker thread. Replies reach the stub, are reposted to a
 * Handler keyed by message id, parsed into those same structs, and refresh the adapter.
 * setVideoSysCfg sends the video config back, first asking the user when a main stream doesn't fit
 * its source.
 */
package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.adapter.VideoInputListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetResl_st;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetVideoInputCfg_st;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetVideoInputEncChnlCfg_st;
import object.p2pipcam.bean.JSONStructProtocal.VideoSourceFmt_st;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingVideoInputActivity extends BaseActivity implements OnItemClickListener, OnClickListener{

	private static final String TAG = "SettingVideoSourceActivity";
	private ImageButton back;
	private String cameraName;
	private String user;
	/**
	 * Request code checked in onActivityResult; a child result of 1 for this code refreshes the
	 * list.
	 */
	private final int RESULT_CODE = 200;
	private ListView mListView = null;
	private DatabaseUtil dbUtil = null;

	/**
	 * Read from the static instance when the activity object is built, so BridgeService.mSelf must
	 * already be set by then.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

	private String strDID;
	private String pwd;
	VideoInputListAdapter mAdapter;
	private CameraParamsBean mCameraParamsBean;

	/**
	 * The adapter is given these same struct instances, so data parsed into them by P2PMsgHandler
	 * shows after notifyDataSetChanged.
	 */
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetVideoSysInfo_st mIPCNetVideoSysInfo_st = mJSONStructProtocal.new IPCNetVideoSysInfo_st();
	private JSONStructProtocal.IPCNetVideoSysCfg_st mIPCNetVideoSysCfg_st = mJSONStructProtocal.new IPCNetVideoSysCfg_st();
	private JSONStructProtocal.IPCNetAudioSysCfg_st mIPCNetAudioSysCfg_st = mJSONStructProtocal.new IPCNetAudioSysCfg_st();

	/**
	 * Copies each reply's JSON into a Bundle and posts it to P2PMsgHandler, so parsing and adapter
	 * updates run on the handler's looper.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msgId, String jsonData) {
			Log.d(TAG, "msg:" + msgId);

			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msgId;
			bd.putString("json", jsonData);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the stub so the bridge stops delivering replies to this finished screen.
		mBridgeService.unbindSetNull(mServiceStub);
	}


	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		Log.d(TAG, "requestCode:" + arg0 + " resultCode:" + arg1);
		if (arg0 ==  RESULT_CODE) {
			if (arg1 == 1) {
				mAdapter.notifyDataSetChanged();
			} 
		} else if (arg0 == 110) {
			if (arg1 == 110) {
				setResult(110);
				finish();
			}
		}
	}

	private int mTryTimes = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		// getDataFromOther has already called finish(); returning here skips view setup, which
		// would otherwise dereference the null bean.
		if (mCameraParamsBean == null) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_input_layout);
		LuUtil.translucentStatusBar(SettingVideoInputActivity.this, true);

		initData();
		findView();

		mAdapter = new VideoInputListAdapter(this, mCameraParamsBean, mIPCNetVideoSysInfo_st, mIPCNetVideoSysCfg_st, mIPCNetAudioSysCfg_st);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mAdapter.setDevVersion(mCameraParamsBean.mIPCNetSysInfo.sys_ver);
		setListViewHeight(mListView);
		// Registered before the requests below are sent, so their replies are routed to this
		// screen.
		mBridgeService.setServiceStub(mServiceStub);

		new Thread(new Runnable() {
			@Override
			public void run() {
				Cmds.IPCNetMsgGetVideoSysInfo(mServiceStub, strDID);
				Cmds.IPCNetMsgGetVideoSysCfg(mServiceStub, strDID);
				Cmds.IPCNetGetAudioCfgNew(mServiceStub, strDID);
			}
		}).start();
	}

	public void setVideoSysCfg() {
		boolean sendSetVideoSysCfg = false;
		for (final IPCNetVideoInputCfg_st vi : mIPCNetVideoSysCfg_st.vi) {
			final VideoSourceFmt_st videoSrcFmt = mIPCNetVideoSysInfo_st.getVideoSourceInfo(vi.vs.idx).option.get(vi.vs.option);
			// Ask the user only when the main stream doesn't fit the video source
			if (!(vi.ench.get(0).w > videoSrcFmt.w || vi.ench.get(0).h > videoSrcFmt.h || (vi.ench.get(0).w < 800 && vi.ench.get(0).w < videoSrcFmt.w))) {
				continue;
			}
			String str_main_ch = getString(R.string.str_main_stream);
			String str_video_src = getString(R.string.str_video_source);
			String str_warn_info = getString(R.string.str_change_or_not);
			// The wording depends on width alone, so a stream taller but not wider than the source
			// gets the "lower than" text.
			String str_bigger = getString(vi.ench.get(0).w > videoSrcFmt.w ? R.string.str_bigger_than : R.string.str_lower_than);
			String str_info = String.format("vi%d %s %d*%d %s %d*%d(%s)\n %s", vi.vi, str_main_ch, vi.ench.get(0).w, vi.ench.get(0).h, str_bigger, videoSrcFmt.w, videoSrcFmt.h, str_video_src, str_warn_info);

			// One dialog is created per mismatched input, so several may be shown at once.
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.r_okcanceldialogview);
			((TextView)dialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
			((TextView)dialog.findViewById(R.id.dialog_message)).setText(str_info);
			((Button)dialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// idx follows the position in vi.ench and is incremented on both paths so it
					// stays aligned with the channel index passed to isThisResolutionValid.
					int idx = 0;
					for (IPCNetVideoInputEncChnlCfg_st vench : vi.ench) {
						if (!(vench.w > videoSrcFmt.w || vench.h > videoSrcFmt.h || (vench.w < 800 && vench.w < videoSrcFmt.w))) {
							idx++;
							continue;
						}
						// && binds tighter than ||, so a src 2 channel is always resized, a src 1
						// channel only when the source size is listed as supported, and any other
						// src is left as is.
						if (vench.src == 2 || vench.src == 1 && isThisResolutionValid(vi.vi, idx, videoSrcFmt.w, videoSrcFmt.h, vench.frate)) {
							vench.w = videoSrcFmt.w;
							vench.h = videoSrcFmt.h;
						}
						idx++;
					}
					// Sends the whole config, other inputs included; each OK or Cancel sends it
					// again, and Cancel sends it without resizing.
					Cmds.IPCNetMsgSetVideoSysCfg(mServiceStub, strDID, mIPCNetVideoSysCfg_st.toJSONString());
					dialog.dismiss();
				}
			});
			((Button)dialog.findViewById(R.id.cancel)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Cmds.IPCNetMsgSetVideoSysCfg(mServiceStub, strDID, mIPCNetVideoSysCfg_st.toJSONString());
					dialog.dismiss();
				}
			});
			dialog.show();
			sendSetVideoSysCfg = true;
		}
		// Sent here only when no dialog was shown; otherwise the dialog buttons send it.
		if (sendSetVideoSysCfg == false) {
			Cmds.IPCNetMsgSetVideoSysCfg(mServiceStub, strDID, mIPCNetVideoSysCfg_st.toJSONString());
		}
	}

	/**
	 * True when input vi, encoder channel kbench lists exactly w*h at a frame rate at least frate.
	 * Example: a request for 1920*1080 at 25 matches a 1920*1080@30 entry; vi and kbench are used
	 * as list indexes.
	 */
	private boolean isThisResolutionValid(int vi,int kbench, int w, int h, int frate ) {
		for (IPCNetResl_st Resl : mIPCNetVideoSysInfo_st.vi.get(vi).vench.get(kbench).resl) {
			if (Resl.w == w && Resl.h == h && Resl.frate >= frate) {
				return true;
			}
		}
		return false;
	}

	private static int getStatusBarHeight(Activity activity){  
        Resources resources = activity.getResources();  
        // Looks the status bar height up by its platform dimen name and returns it in pixels.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen","android");
        Log.e("TAG", resourceId+" -> "+resources.getDimensionPixelOffset(resourceId));
        return resources.getDimensionPixelOffset(resourceId);  
	}

	/**
	 * On OK the camera with this did is deleted from the local database and the screen closes;
	 * Cancel only dismisses.
	 */
	private void showDelSureDialog(final String did) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i("info", "@@@@@@@@@__did" + strDID);
						dbUtil.open();
						dbUtil.deleteCamera(did);
						dbUtil.close();
						setBackData();
					}
				});
		builder.setNegativeButton(R.string.str_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}

	private void getDataFromOther() {
		Intent data = getIntent();
		strDID = data.getStringExtra("cameraid");

		// The camera comes from BridgeService's lookup by id; without one the screen finishes at
		// once.
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		if (mCameraParamsBean == null) {
			finish();
			return;
		}
		cameraName = mCameraParamsBean.name;
		user = mCameraParamsBean.user;
		pwd = mCameraParamsBean.pwd;


	}

	private void initData() {
		dbUtil = new DatabaseUtil(this);
	}

	private void findView() {
		mListView = (ListView) findViewById(R.id.settinglist);
		back = (ImageButton) findViewById(R.id.back_btn);
		back.setOnClickListener(this);
	}

	/**
	 * Closes the screen without setting a result.
	 */
	public void setBackData() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 handles only the first press, so holding Back doesn't call
		// setBackData repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setBackData();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_btn) {
			setBackData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	public void setListViewHeight(ListView listView) {

	}

	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int msgId = msg.what;
			String strJson = bd.getString("json");

			JSONObject json_obj = null;
			try {
				// Unparseable JSON leaves json_obj null and the message is dropped below.
				json_obj = new JSONObject(strJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (json_obj == null) {
				return;
			}
			switch (msgId) {
			case 1205:
				Log.d(TAG, "IPCNET_GET_VIDEO_SYSTEM_INFO_RESP");

				try {
					// getJSONObject serves as a presence check: it throws when "VsInfo" is absent,
					// which skips the parse, so one 1205 reply may carry VsInfo, VsCfg or both.
					json_obj.getJSONObject("VsInfo");
					mIPCNetVideoSysInfo_st.parseJSON(json_obj);
				} catch (JSONException e) {
				}

				try {
					json_obj.getJSONObject("VsCfg");
					// Only the VsCfg parse refreshes the list, and only when parseJSON returns
					// true.
					if(mIPCNetVideoSysCfg_st.parseJSON(json_obj)){
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
				}

				break;
			case 1207:
				int ret;
				try {
					// ret 0 shows the success toast and any other value the failure toast; a reply
					// with no "ret" shows nothing.
					ret = json_obj.getInt("ret");
					if (ret == 0) {
						Toast.makeText(SettingVideoInputActivity.this.getApplicationContext(),
								getString(R.string.str_setting_success),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(SettingVideoInputActivity.this.getApplicationContext(),
								getString(R.string.str_setting_failed),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
				}

				break;
			case 1061:
				try {
					// Same presence check as for 1205: without "AsCfg" the audio struct isn't
					// parsed and the list isn't refreshed.
					json_obj.getJSONObject("AsCfg");
		        	Log.e(TAG, "mIPCNetAudioSysCfg_st.parseJSON---------------------");
					if(mIPCNetAudioSysCfg_st.parseJSON(json_obj)){
						mAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}		
			}
		}
	};
}
