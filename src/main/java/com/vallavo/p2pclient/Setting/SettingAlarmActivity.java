/*
 * Loads a camera's motion-detection and human-shape alarm settings over the P2P link, shows them
 * for editing and sends them back. onCreate registers mServiceStub with BridgeService and issues
 * get requests through Cmds. Replies reach the stub, which repackages them as Messages for
 * P2PMsgHandler on the main thread. That handler parses the JSON into the JSONStructProtocal
 * structs and refreshes the views. Clicks edit those same structs in place and send set requests.
 * mSettingAlarmType and mSettingType, written just before each set request, decide which ack
 * handler runs and which message it shows. Area, timer and trigger-operation editing happen in
 * child activities fed through intent extras or BridgeService setters.
 */
package com.vallavo.p2pclient.Setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both gesture detectors call back into this activity; the listener methods that do work close the
 * sensitivity popup when the user touches elsewhere.
 */
public class SettingAlarmActivity extends BaseActivity implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener, AdapterView.OnItemClickListener {

	private static final String TAG = "SettingAlermActivity";
	private String strDID;
	private String cameraName;
	private TextView alarm_area_hum_det_channel;
	private TextView mAlarmAreaChannelCb;
	private View mAlarmAreaSelectionBtn;
	private PopupWindow sensitivePopWindow;
	private TextView tvSensitivity;
	private ImageView imgSensitiveDrop;
	private Button btnOk;
	private Button cancel_btn;
	private TextView tvCameraName;
	private String[] mCamChList;
	private ImageButton btnCancel;
	// for the one click settings begin
	private Button alarm_more_detail_btn,alarm_one_click_btn;
	private View alarm_more_detail_lay;
	private Button alarm_cbx_move_btn,alarm_cbx_hum_det_btn;
	/**
	 * Read by the two timeout runnables; the code here only ever assigns it false.
	 */
	private boolean successFlag = false;	
	private ProgressDialog progressDialog;
	
	/**
	 * Delay in milliseconds before runnable closes the loading dialog, posted once in onCreate.
	 */
	private final int TIMEOUT = 3 * 1000;
	private final int ALERMPARAMS = 3;
	private final int UPLOADTIMETOOLONG = 4; 
	
	private CameraParamsBean mCameraParamsBean;
	private ComboBox alarm_hum_det_match_rate_cbb;
	private String[] mMatchRateList;
	
	/**
	 * Taken from the static BridgeService.mSelf when the activity is constructed; the stub is
	 * registered on it in onCreate and removed in onDestroy.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private final int MINLEN = 100;  
	private GestureDetector mGustureDetector;
	private MyGestureDetector mydetector;
	
	/**
	 * Feeds touches not consumed by child views into gt, whose listener is this activity, so
	 * onDown can close the sensitivity popup.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		return gt.onTouchEvent(event);
	}
	private GestureDetector gt = new GestureDetector(this);
	
	/**
	 * The nested protocol structs are inner classes, so each one is built through this shared
	 * outer instance with the qualified new syntax.
	 */
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	private JSONStructProtocal.IPCNetMdAlarmCfg_st mIPCNetMoveAlarmCfg = mJSONStructProtocal.new IPCNetMdAlarmCfg_st();
	private JSONStructProtocal.IPCNetHumDetAlarmCfg_st mIPCNetHumDetAlarmCfg = mJSONStructProtocal.new IPCNetHumDetAlarmCfg_st();
	private JSONStructProtocal.IPCNETPrePointList_st mIPCNETPrePointList_st = mJSONStructProtocal.new IPCNETPrePointList_st();
	/**
	 * Used only as the serialized body of the get-recorder request; the reply is parsed into
	 * mIPCNetRecordCfg_st instead.
	 */
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	/**
	 * Filled from the 1073 ack; its Enable flag decides whether a successful alarm save asks the
	 * user about the recording mode.
	 */
	private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
	/**
	 * Both fields are written just before every set-alarm request and read when the 1067 ack
	 * arrives, so only the most recent request's values are seen.
	 */
	private int mSettingType = 0;//0:save 1:enable 2:disable
	private int mSettingAlarmType = 0;//0:md 3:hmshp
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		getDataFromOther();
		// getDataFromOther has already called finish in this case; returning here skips all view
		// lookups and requests that would dereference the null bean.
		if(mCameraParamsBean == null)
			return;
		
		setContentView(R.layout.settingalarm);
		LuUtil.translucentStatusBar(this, true);
		// The spinner stays up until the first get-alarm ack (1069) or the delayed runnable closes
		// it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.alerm_getparams));
		progressDialog.show();
		mHandler.postDelayed(runnable, TIMEOUT);
		
		// Index i holds the label "i%", so a ComboBox position is the match rate itself, for
		// example position 60 shows "60%" and stores 60.
		mMatchRateList = new String[101];
		for(int i = 0; i <= 100; i++)
		{
			mMatchRateList[i] = i+"%";
		}
		// findView hands mMatchRateList to the ComboBox, so the list must be built before this
		// call; setListener then needs the fields findView sets.
		findView();
		setListener();
		tvCameraName.setText(getString(R.string.setting_alarm));
		// new one click setting
		mydetector = new MyGestureDetector();  
        mGustureDetector = new GestureDetector(this,mydetector);  
        // Registered before the requests below so that their acks are delivered to this activity.
        mBridgeService.setServiceStub(mServiceStub);
        
    	Log.d(TAG,"onServiceConnected -> getMoveAlarmSetting");
    	// The motion config is always requested, the human-shape one only when the camera bean
    	// reports HumShpDet support, and the recorder config always; all replies arrive
    	// asynchronously in P2PMsgHandler.
    	Cmds.IPCNetGetAlarm(mServiceStub, strDID,0, "md");
    	if(mCameraParamsBean.isSupportThisFunc("HumShpDet")){
    		Cmds.IPCNetGetAlarm(mServiceStub, strDID, 0, "hmshp");
    	}
    	Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, strDID, mIPCNetRecordGetCfg_st.toJSONString());
	}
	
	@SuppressLint("InlinedApi")
	private static int getStatusBarHeight(Activity activity) {
		Resources res = activity.getResources();
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelOffset(resourceId);
    }
	/**
	 * Lets mGustureDetector see every touch before normal dispatch, and still returns the
	 * superclass result so child views keep getting their events.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {  
        mGustureDetector.onTouchEvent(ev);  
        return super.dispatchTouchEvent(ev);  
	}  
	
	/**
	 * All click listeners point at this activity, so behaviour is chosen in onClick by view id.
	 */
	private void setListener() {
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		// for one click setting
		alarm_more_detail_btn.setOnClickListener(this);
		alarm_one_click_btn.setOnClickListener(this);
		findViewById(R.id.alarm_one_click_disable_btn).setOnClickListener(this);
		
		imgSensitiveDrop.setOnClickListener(this);
		findViewById(R.id.alarm_time_setting_lay).setOnClickListener(this);
		findViewById(R.id.trigger_op_lay).setOnClickListener(this);
		mAlarmAreaSelectionBtn.setOnClickListener(this);
		findViewById(R.id.alarm_hum_det_area_selection_btn).setOnClickListener(this);
		alarm_cbx_move_btn.setOnClickListener(this);
		alarm_cbx_hum_det_btn.setOnClickListener(this);
		
		findViewById(R.id.alarm_md_sav_btn).setOnClickListener(this);
		findViewById(R.id.alarm_hum_det_sav_btn).setOnClickListener(this);
		findViewById(R.id.alarm_hum_det_time_setting_lay).setOnClickListener(this);
		findViewById(R.id.hum_det_trigger_op_lay).setOnClickListener(this);
		// The chosen index is stored straight into MatchRate; it is only sent to the camera when
		// the human-shape save button is pressed.
		alarm_hum_det_match_rate_cbb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			
			@Override
			public void onItemClick(int index) {
				mIPCNetHumDetAlarmCfg.hmshp.MatchRate = index;
			}
		});
		// Consumes the back key while the loading dialog is up so it cannot be dismissed by hand;
		// other keys pass through.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
	        @Override  
	        public boolean onKey(DialogInterface dialog, int keyCode,  KeyEvent event) {  
	            if(keyCode ==  KeyEvent.KEYCODE_BACK){  
	                return true;  
	            }else{  
	                return false;  
	            }  
	        }  
		});
	}
	
	/**
	 * Shown after an alarm save when alarm-triggered recording and the recorder config are both
	 * enabled. Choice -1 does nothing at all. Choice 0 disables the recorder config and sends it.
	 * Any other choice leaves the recorder config unchanged. When bNeedLogin is true and the user
	 * status is false, a login prompt follows, and its OK button returns result code 110 and
	 * finishes.
	 */
	public void noticeCloseVideoRecord(final boolean bNeedLogin){
		LuUtil.showThreeButtonDialog(SettingAlarmActivity.this, getString(R.string.str_notice), getString(R.string.device_list_enable_alarm_ok_record_type), 
				getString(R.string.device_list_enable_alarm_ok_record_by_motion), getString(R.string.device_list_enable_alarm_ok_record_allday), 
				new LuUtil.LuMultiDialogInterface() {
					
					@Override
					public void didClicked(int which) {
						if(which == -1) return;
						else if(which == 0){
							mIPCNetRecordCfg_st.Enable = false;
	    		    		Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());
						}
						if(bNeedLogin && !BridgeService.mSelf.getUserStatus()){
							LuUtil.showConfirmDialog(SettingAlarmActivity.this, getString(R.string.str_notice), 
									getString(R.string.device_list_enable_alarm_ok_need_login), new LuUtil.LuConfirmDialogInterface() {
								
								@Override
								public void didClickedOK() {
									setResult(110);
									finish();
								}
							});
						}
					}
				});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_btn:
		case R.id.back_btn:
			finish();
			break;
		// for one click setting
		case R.id.alarm_more_detail_btn:
			// Toggles the extra settings panel and swaps the button label between the expand and
			// shrink strings.
			if (alarm_more_detail_lay.getVisibility() == View.VISIBLE) {
				alarm_more_detail_lay.setVisibility(View.GONE);
				alarm_more_detail_btn.setText(R.string.str_more_setting);
			} else {
				alarm_more_detail_lay.setVisibility(View.VISIBLE);
				alarm_more_detail_btn.setText(R.string.str_shrink_up);
			}
			break;
		case R.id.alarm_one_click_btn:
			// one click: enable motion alarm all day on the whole area, with recording and snapshots
			mIPCNetMoveAlarmCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Type = "md";
			for (int i = 0; i < mIPCNetMoveAlarmCfg.Week.length; i++) {
				mIPCNetMoveAlarmCfg.Week[i] = mJSONStructProtocal.new IPCNetTimerCfg_st();
				mIPCNetMoveAlarmCfg.Week[i].Day = i;
			}
			mIPCNetMoveAlarmCfg.Week[0].Enable = true;
			mIPCNetMoveAlarmCfg.Week[0].Day = 0;
			IPCNetPeriod_st ipcNetPeriod_st = new IPCNetPeriod_st();
			ipcNetPeriod_st.End = 235959;
			ipcNetPeriod_st.Start = 0;
			mIPCNetMoveAlarmCfg.Week[0].Period.add(ipcNetPeriod_st);
			// 0xFFFFFFFF is the int -1, meaning all 32 bits are set, so every cell in each mask
			// word is selected.
			for (int j = 0; j < mIPCNetMoveAlarmCfg.md.Area.BitMask.length; j++) {
				mIPCNetMoveAlarmCfg.md.Area.BitMask[j] = 0xFFFFFFFF;
			}
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;
			mIPCNetMoveAlarmCfg.md.Vi = 0;

			mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.RecTime = 60;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.PreRecTime = 15;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.UploadCfg.Local = true;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.PicNum = 1;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.Interval = 50;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.Local = true;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.P2P = true;
			// The ack handler reads mSettingType to choose the message; mSettingAlarmType routes
			// the ack to the motion handler.
			mSettingType = 1;
			mSettingAlarmType = 0;
			Cmds.IPCNetSetAlarm(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
			break;
		case R.id.alarm_one_click_disable_btn:
			// Sends the current config with only Enable cleared; mSettingType 2 makes the ack show
			// the disabled message.
			mIPCNetMoveAlarmCfg.Enable = false;
			mSettingType = 2;
			mSettingAlarmType = 0;
			Cmds.IPCNetSetAlarm(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
			break;
			
		case R.id.alerm_img_sensitive_drop:
			// Returns early while a popup is already showing, so a second one is never stacked on
			// top of it.
			if(sensitivePopWindow != null) {
				if(sensitivePopWindow.isShowing()) {
					return;
				} 
			} 
			// The local names are in reverse order to the ids (txt_1 is sensitive_10). Only the id
			// matters, because each click comes back to this switch, where sensitive_N stores N.
			LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.alermsensitivepopwindow, null);
			TextView txt_1 = (TextView)linearLayout.findViewById(R.id.sensitive_10);
			TextView txt_2 = (TextView)linearLayout.findViewById(R.id.sensitive_9);
			TextView txt_3 = (TextView)linearLayout.findViewById(R.id.sensitive_8);
			TextView txt_4 = (TextView)linearLayout.findViewById(R.id.sensitive_7);
			TextView txt_5 = (TextView)linearLayout.findViewById(R.id.sensitive_6);
			TextView txt_6 = (TextView)linearLayout.findViewById(R.id.sensitive_5);
			TextView txt_7 = (TextView)linearLayout.findViewById(R.id.sensitive_4);
			TextView txt_8 = (TextView)linearLayout.findViewById(R.id.sensitive_3);
			TextView txt_9 = (TextView)linearLayout.findViewById(R.id.sensitive_2);
			TextView txt_10 = (TextView)linearLayout.findViewById(R.id.sensitive_1);
			
			txt_1.setOnClickListener(this);
			txt_2.setOnClickListener(this);
			txt_3.setOnClickListener(this);
			txt_4.setOnClickListener(this); 
			txt_5.setOnClickListener(this);
			txt_6.setOnClickListener(this);
			txt_7.setOnClickListener(this);
			txt_8.setOnClickListener(this);
			txt_9.setOnClickListener(this);
			txt_10.setOnClickListener(this);
			
			// The popup has a fixed width of 160 pixels and is placed 120 pixels to the left of
			// and 10 pixels below tvSensitivity.
			int int_MeasuredWidth = 160;
			this.sensitivePopWindow = new PopupWindow(linearLayout, int_MeasuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT) ;  
			this.sensitivePopWindow.showAsDropDown(this.tvSensitivity, -120, 10);
			break;
		case R.id.alarm_area_selection_btn:
			// Unpacks the first six 32-bit mask words into one int per cell: bit j of word i goes
			// to Area[i*32+j]. For example, BitMask[1] = 0x5 sets Area[32] and Area[34] to 1.
			// Indices 0 to 191 are rewritten, and BitMask needs at least six entries.
			for(int i = 0; i < 6; i++) {
				for(int j = 0; j < 32; j++) {
					if((mIPCNetMoveAlarmCfg.md.Area.BitMask[i] & (0x1 << j)) != 0) {
						Area[i * 32 + j] = 1;
					} else {
						Area[i * 32 + j] = 0;
					}
				}
			}
			Intent intent = new Intent(this, AlarmAreaSelectionActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_alarm_area", Area);
			// Type 0 marks the motion mask and type 3 the human-shape mask; onActivityResult reads
			// this key back from the result to choose which mask to rebuild.
			intent.putExtra("camera_alarm_type", 0);
			startActivityForResult(intent, 200);
			break;
		case R.id.alarm_hum_det_area_selection_btn:
			for(int i = 0; i < 6; i++) {
				for(int j = 0; j < 32; j++) {
					if((mIPCNetHumDetAlarmCfg.hmshp.Area.BitMask[i] & (0x1 << j)) != 0) {
						Area[i * 32 + j] = 1;
					} else {
						Area[i * 32 + j] = 0;
					}
				}
			}
			Intent intent2 = new Intent(this, AlarmAreaSelectionActivity.class);
			intent2.putExtra("cameraid", strDID);
			intent2.putExtra("camera_alarm_area", Area);
			intent2.putExtra("camera_alarm_type", 3);
			startActivityForResult(intent2, 200);
			break;
		case R.id.alarm_time_setting_lay:
			Intent intent3 = new Intent(this,SettingTimerActivity.class);			
			intent3.putExtra("cameraid", strDID);			  
			// The Week array is handed to the timer screen through BridgeService, not the intent.
			// onActivityResult has no branch for request code 100.
			mBridgeService.setCurTimerSetting(mIPCNetMoveAlarmCfg.Week);
			startActivityForResult(intent3, 100);
			break;
			
		case R.id.hum_det_trigger_op_lay:
			Intent intent5 = new Intent(this,SettingAlarmTriggerOpActivity.class);	
			intent5.putExtra("cameraid", strDID);
			// The human-shape and motion trigger screens share request code 105, which
			// onActivityResult does not handle; the Operation object is passed through
			// BridgeService.
			mBridgeService.setAlarmTriggerOperation(mIPCNetHumDetAlarmCfg.Operation);
			startActivityForResult(intent5, 105);
			break;
			
		case R.id.trigger_op_lay:
			Intent intent4 = new Intent(this,SettingAlarmTriggerOpActivity.class);	
			intent4.putExtra("cameraid", strDID);
			mBridgeService.setAlarmTriggerOperation(mIPCNetMoveAlarmCfg.Operation);
			startActivityForResult(intent4, 105);
			break;
		case R.id.alarm_cbx_move_btn:
			// Only flips the local flag, the panel visibility and the button image; the camera is
			// not updated until a save button is pressed.
			mIPCNetMoveAlarmCfg.Enable = !mIPCNetMoveAlarmCfg.Enable;
			if(mIPCNetMoveAlarmCfg.Enable) {
				findViewById(R.id.alarm_setting_lay).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.alarm_setting_lay).setVisibility(View.GONE);
			}
			alarm_cbx_move_btn.setBackgroundResource(mIPCNetMoveAlarmCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
			break;
		case R.id.alarm_cbx_hum_det_btn:
			mIPCNetHumDetAlarmCfg.Enable = !mIPCNetHumDetAlarmCfg.Enable;
			if(mIPCNetHumDetAlarmCfg.Enable) {
				findViewById(R.id.alarm_setting_hum_det_lay).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.alarm_setting_hum_det_lay).setVisibility(View.GONE);
			}
			alarm_cbx_hum_det_btn.setBackgroundResource(mIPCNetHumDetAlarmCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
			break;
		case R.id.alarm_hum_det_time_setting_lay:
			Intent timerIntent = new Intent(this,SettingTimerActivity.class);			
			timerIntent.putExtra("cameraid", strDID);			  
			mBridgeService.setCurTimerSetting(mIPCNetHumDetAlarmCfg.Week);
			startActivityForResult(timerIntent, 100);
			break;
		case R.id.sensitive_1:
			// Each sensitivity entry closes the popup, shows its number and stores that same
			// number, from 1 to 10, in md.Sensitive.
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(1));
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;
			break;
		case R.id.sensitive_2:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(2));
			mIPCNetMoveAlarmCfg.md.Sensitive = 2;
			break;
		case R.id.sensitive_3:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(3));
			mIPCNetMoveAlarmCfg.md.Sensitive = 3;
			break;
		case R.id.sensitive_4:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(4));
			mIPCNetMoveAlarmCfg.md.Sensitive = 4;
			break;
		case R.id.sensitive_5:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(5));
			mIPCNetMoveAlarmCfg.md.Sensitive = 5;
			break;
		case R.id.sensitive_6:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(6));
			mIPCNetMoveAlarmCfg.md.Sensitive = 6;
			break;
		case R.id.sensitive_7:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(7));
			mIPCNetMoveAlarmCfg.md.Sensitive = 7;
			break;
		case R.id.sensitive_8:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(8));
			mIPCNetMoveAlarmCfg.md.Sensitive = 8;
			break;
		case R.id.sensitive_9:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(9));
			mIPCNetMoveAlarmCfg.md.Sensitive = 9;
			break;
		case R.id.sensitive_10:
			Log.d(TAG,"10");
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(10));
			mIPCNetMoveAlarmCfg.md.Sensitive = 10;
			break;
		case R.id.alarm_md_sav_btn:
		// The motion save button and the OK button share this path; mSettingType 0 marks a plain
		// save, so the ack shows the plain success or recording-mode prompt.
		case R.id.alarm_ok:			
			Log.e(TAG,"alarm Enable:"+mIPCNetMoveAlarmCfg.Enable+" alarm rec enable:"+mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable +" rec enable:"+mIPCNetRecordCfg_st.Enable);
			mSettingType = 0;
			mSettingAlarmType = 0;
			Cmds.IPCNetSetAlarm(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
			
			break;
		case R.id.alarm_hum_det_sav_btn:
			// mSettingAlarmType 3 routes the 1067 ack to onHdSetResp.
			mSettingType = 0;
			mSettingAlarmType = 3;
			Cmds.IPCNetSetAlarm(mServiceStub, strDID, mIPCNetHumDetAlarmCfg.toJSONString());
			break;
		default:
			break;
		}	
	}

	private void setTimeOut() {

		successFlag = false;
		mHandler.postAtTime(settingRunnable, TIMEOUT);
		return;
	}

	

	/**
	 * Built during activity construction, so it runs on the main thread; it also carries the
	 * delayed loading-dialog runnable. what 0 shows the failure toast and what 1 finishes the
	 * activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast(R.string.alerm_set_failed);
				break;
			case 1:
				finish();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Runs on the main thread, so it may touch views. msg.what is the P2P message id set by
	 * mServiceStub. If the JSON text fails to parse, root stays null and the message is dropped.
	 */
	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			final int msgId = msg.what;
			final String jsonStr = data.getString("json");
			data.getString("uuid");
			JSONObject root = null;
			try {
				root = new JSONObject(jsonStr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(root == null)
				return;
			switch (msgId) {
			case 1069: // get alarm ack
				// Any get-alarm ack closes the loading dialog. The raw text is then tested for
				// "Src.md" before "Src.hmshp", so a reply with neither substring is ignored, and
				// one containing both is treated as motion.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}				
				if(jsonStr.contains("Src.md")){
					mIPCNetMoveAlarmCfg.parseJSON(root);
					updateDataToUI();
				}else if(jsonStr.contains("Src.hmshp")){
					mIPCNetHumDetAlarmCfg.parseJSON(root);
					updateHmshpDataToUI();
				}
				break;
			case 1067: // set alarm ack
				try {
					// A ret of 0 goes to the handler picked by mSettingAlarmType; any other value
					// shows the failure toast. A reply without ret throws JSONException, which is
					// only logged, so no toast appears.
					int ret = root.getInt("ret");					
					if(ret == 0){
						if(mSettingAlarmType == 0){
							onMdSetResp(root);
						}else if(mSettingAlarmType == 3){
							onHdSetResp(root);
						}
					} else {
						showToast(R.string.eth_setparams_failed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1073: // get recorder config ack
				mIPCNetRecordCfg_st.parseJSON(root);
				break;
			case 1071: // set recorder config ack
				// The ack body is not read; the bean's record JSON is refreshed from the local
				// struct, which noticeCloseVideoRecord may have just changed.
				String str = mIPCNetRecordCfg_st.toJSONString();
				try {
					mCameraParamsBean.mRecordCfgJson = new JSONObject(str);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 1477: // preset point list ack
				// Re-creates the struct if it is missing before parsing the preset list into it.
				if(mIPCNETPrePointList_st==null)
					mIPCNETPrePointList_st = mJSONStructProtocal.new IPCNETPrePointList_st();
				mIPCNETPrePointList_st.parseJSON(root);
				break;			
			default:
				break;
			}
		};
	};
	
	/**
	 * Stores the sent config as the bean's motion alarm JSON before parsing the reply over the
	 * struct, so the bean keeps what was requested. After the UI refresh, mSettingType chooses the
	 * message. For 0, a save with alarm recording and the recorder both on asks about the
	 * recording mode, otherwise it shows success. For 1, that same case asks with a login check, a
	 * logged-out user gets a login prompt, and otherwise the enabled toast shows. For 2, the
	 * disabled toast shows.
	 */
	private void onMdSetResp(final JSONObject root){
		try
		{
			String str = mIPCNetMoveAlarmCfg.toJSONString();
			mCameraParamsBean.mMotionAlarmJson = new JSONObject(str);
			mIPCNetMoveAlarmCfg.parseJSON(root);
			updateDataToUI();
			if(mSettingType == 0){
				if(mIPCNetMoveAlarmCfg.Enable 
						&& mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable
						&& mIPCNetRecordCfg_st.Enable){
					noticeCloseVideoRecord(false);
				}else{
					showToast(R.string.eth_setparams_ok);
				}
			}else if(mSettingType == 1){
				if(mIPCNetMoveAlarmCfg.Enable 
						&& mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable
						&& mIPCNetRecordCfg_st.Enable){
					noticeCloseVideoRecord(true);
				} else if(!BridgeService.mSelf.getUserStatus()){
					LuUtil.showConfirmDialog(SettingAlarmActivity.this,
							getString(R.string.str_notice), 
							getString(R.string.device_list_enable_alarm_ok_need_login), 
							new LuUtil.LuConfirmDialogInterface() {
						
						@Override
						public void didClickedOK() {
							setResult(110);
							finish();
						}
					});
				} else{
					showToast(getString(R.string.device_list_enable_alarm_ok));
				}
			}else if(mSettingType == 2){
				showToast(getString(R.string.device_list_disable_alarm_ok));
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as onMdSetResp but for the human-shape struct, stored as the bean's human-shape
	 * alarm JSON.
	 */
	private void onHdSetResp(final JSONObject root){
		Log.w(TAG, "onHdSetResp");
		try
		{
			String str = mIPCNetHumDetAlarmCfg.toJSONString();
			mCameraParamsBean.mHumanShapeAlarmJson = new JSONObject(str);
			mIPCNetHumDetAlarmCfg.parseJSON(root);
			updateHmshpDataToUI();
			if(mSettingType == 0){
				if(mIPCNetHumDetAlarmCfg.Enable 
						&& mIPCNetHumDetAlarmCfg.Operation.RecCfg.Enable
						&& mIPCNetRecordCfg_st.Enable){
					noticeCloseVideoRecord(false);
				}else{
					showToast(R.string.eth_setparams_ok);
				}
			}else if(mSettingType == 1){
				if(mIPCNetHumDetAlarmCfg.Enable 
						&& mIPCNetHumDetAlarmCfg.Operation.RecCfg.Enable
						&& mIPCNetRecordCfg_st.Enable){
					noticeCloseVideoRecord(true);
				} else if(!BridgeService.mSelf.getUserStatus()){
					LuUtil.showConfirmDialog(SettingAlarmActivity.this,
							getString(R.string.str_notice), 
							getString(R.string.device_list_enable_alarm_ok_need_login), 
							new LuUtil.LuConfirmDialogInterface() {
						
						@Override
						public void didClickedOK() {
							setResult(110);
							finish();
						}
					});
				} else{
					showToast(getString(R.string.device_list_enable_alarm_ok));
				}
			}else if(mSettingType == 2){
				showToast(getString(R.string.device_list_disable_alarm_ok));
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode == 200) && (resultCode == 2)) {
			int type = data.getIntExtra("camera_alarm_type", 0);
			int[] m_Area = data.getIntArrayExtra("camera_alarm_area");
			if(m_Area != null) {
				if(type == 0) {
					for(int i = 0; i < mIPCNetMoveAlarmCfg.md.Area.BitMask.length; i++) {
						mIPCNetMoveAlarmCfg.md.Area.BitMask[i] = 0;
					}
					for(int i = 0; i < 6; i++) {
						for(int j = 0; j < 32; j++) {
							if(m_Area[i * 32 + j] == 1) {
								mIPCNetMoveAlarmCfg.md.Area.BitMask[i] |= (0x1 << j);
							}
						}
					}
				}else if(type == 3) {
					for(int i = 0; i < mIPCNetHumDetAlarmCfg.hmshp.Area.BitMask.length; i++) {
						mIPCNetHumDetAlarmCfg.hmshp.Area.BitMask[i] = 0;
					}
					for(int i = 0; i < 6; i++) {
						for(int j = 0; j < 32; j++) {
							if(m_Area[i * 32 + j] == 1) {
								mIPCNetHumDetAlarmCfg.hmshp.Area.BitMask[i] |= (0x1 << j);
							}
						}
					}
					
				}
				
			}
		}
	}
	/**
	 * Shared scratch buffer for both area buttons; each use rewrites indices 0 to 191 before
	 * sending it, and the remaining entries stay 0.
	 */
	int[] Area = new int[256];
	
	/**
	 * Shows the failure toast when it runs while successFlag is false.
	 */
	private Runnable settingRunnable = new Runnable() {
		public void run() {
			if (!successFlag) {
				successFlag = false;
				showToast(R.string.alerm_set_failed);
			}
			return;
		}
	};
	/**
	 * Posted 3 seconds after onCreate; it closes the loading dialog when successFlag is false,
	 * which holds throughout this class.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			if (!successFlag) {
				progressDialog.dismiss();
			}
			return;
		}
	};

	/**
	 * Binding the ComboBox data here relies on mMatchRateList already being filled by onCreate.
	 */
	private void findView() {
		alarm_more_detail_btn = (Button) findViewById(R.id.alarm_more_detail_btn);
		alarm_one_click_btn = (Button) findViewById(R.id.alarm_one_click_btn);
		
		alarm_more_detail_lay = findViewById(R.id.alarm_more_detail_lay);
		
		
		alarm_cbx_move_btn = (Button)findViewById(R.id.alarm_cbx_move_btn);
		alarm_cbx_hum_det_btn = (Button)findViewById(R.id.alarm_cbx_hum_det_btn);
		
		mAlarmAreaChannelCb = (TextView)findViewById(R.id.alarm_area_channel);
		alarm_area_hum_det_channel = (TextView) findViewById(R.id.alarm_area_hum_det_channel);
		tvSensitivity = (TextView)findViewById(R.id.alerm_tv_sensitivity);
		alarm_hum_det_match_rate_cbb = (ComboBox) findViewById(R.id.alarm_hum_det_match_rate_cbb);
		alarm_hum_det_match_rate_cbb.setData(mMatchRateList);
		mAlarmAreaSelectionBtn = findViewById(R.id.alarm_area_selection_btn);
		imgSensitiveDrop = (ImageView)findViewById(R.id.alerm_img_sensitive_drop);
		btnOk = (Button)findViewById(R.id.alarm_ok);
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		btnCancel = (ImageButton)findViewById(R.id.back_btn);
		tvCameraName = (TextView)findViewById(R.id.tv_camera_setting);
	}

	/**
	 * Reads the camera id from the intent and looks up its bean on BridgeService. finish only
	 * schedules closing, so onCreate checks the bean again itself. mCamChList gets a single entry,
	 * "0".
	 */
	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		cameraName = intent.getStringExtra("camera_name");
		mCameraParamsBean = BridgeService.mSelf.getCamera(strDID);
		if(mCameraParamsBean == null){
			Toast.makeText(this, R.string.unknow_error, Toast.LENGTH_LONG).show();
			this.finish();
		}
		mCamChList = new String[1];
		for(int i = 0; i < mCamChList.length; i++) {
			mCamChList[i] = "" + i;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.unbindSetNull(mServiceStub);
		mHandler.removeCallbacks(runnable);
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if(sensitivePopWindow != null) {
			if(sensitivePopWindow.isShowing()) {
				sensitivePopWindow.dismiss();
			} 
		}
	}
	
	// for one click 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	/**
	 * A touch anywhere reaching gt closes an open sensitivity popup; false leaves the rest of the
	 * gesture unhandled.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		if(sensitivePopWindow != null) {
			if(sensitivePopWindow.isShowing()) {
				sensitivePopWindow.dismiss();
			}
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		// Sets the slide animation used for the transition away from this screen.
		this.overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
		super.onPause();
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(sensitivePopWindow != null) {
			if(sensitivePopWindow.isShowing()) {
				sensitivePopWindow.dismiss();
				Log.d(TAG, "onTouchEvent 2");
			}
		}
		return false;
	}
	
	/**
	 * Listener for mGustureDetector; its fling override defers to the default handling, which
	 * returns false.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {  
		  
        @Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
                float velocityY) { 
            e1.getX();  
            e2.getX();  
            return super.onFling(e1, e2, velocityX, velocityY);
        }
	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void showToast(int id) {
		Toast.makeText(this, this.getResources().getString(id), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Wraps each callback into a Message whose what is the P2P message id, with the JSON and
	 * device id in its Bundle, so P2PMsgHandler processes it on the main thread.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msg, String json) {
			Log.d(TAG,"msg:"+msg);
			Bundle data = new Bundle();
			Message msgObj = P2PMsgHandler.obtainMessage();
			msgObj.what = msg;
			data.putString("json", json);
			data.putString("uuid", did);
			msgObj.setData(data);
			SettingAlarmActivity.this.P2PMsgHandler.sendMessage(msgObj);
		}
	};
	
	/**
	 * Pushes the motion config to the views and repairs two values in place. A sensitivity below 1
	 * becomes 1. A schedule counts as set if any period has Start or End above 0 and Start != End:
	 * 0-0 and 80000-80000 fail, 0-235959 passes. If none passes, day 0 is enabled and an all-day
	 * period is appended to its existing list. This requires Week[0] to be non-null.
	 */
	private void updateDataToUI(){//mIPCNetMoveAlarmCfg
		alarm_cbx_move_btn.setBackgroundResource(mIPCNetMoveAlarmCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
		mAlarmAreaChannelCb.setText(""+mIPCNetMoveAlarmCfg.md.Vi);
		if(mIPCNetMoveAlarmCfg.md.Sensitive < 1)
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;
		tvSensitivity.setText(""+mIPCNetMoveAlarmCfg.md.Sensitive);
		boolean tmcfgIsValid = false;
		for(int i = 0; i < mIPCNetMoveAlarmCfg.Week.length; i++){
			if(mIPCNetMoveAlarmCfg.Week[i] == null)
				continue;
			for(IPCNetPeriod_st period_st : mIPCNetMoveAlarmCfg.Week[i].Period){
				Log.d(TAG,"week"+i+" "+period_st.Start+"-"+period_st.End);
				if((period_st.Start > 0 
					|| period_st.End > 0)
					&& period_st.Start != period_st.End){
					tmcfgIsValid = true;
					break;
				}
			}
			if(tmcfgIsValid)
				break;
		}
		Log.e(TAG,"------------tmcfgIsValid:"+tmcfgIsValid);
		if(!tmcfgIsValid){
			mIPCNetMoveAlarmCfg.Week[0].Enable = true;
			mIPCNetMoveAlarmCfg.Week[0].Day = 0;
			IPCNetPeriod_st ipcNetPeriod_st = new IPCNetPeriod_st();
			ipcNetPeriod_st.End = 235959;
			ipcNetPeriod_st.Start = 0;
			mIPCNetMoveAlarmCfg.Week[0].Period.add(ipcNetPeriod_st);
		}
	}
	
	/**
	 * Human-shape counterpart of updateDataToUI. A MatchRate below 0 becomes 0 and one above 100
	 * becomes 60, for example 150 becomes 60, so it is always a valid ComboBox index. The schedule
	 * repair is the same as for motion.
	 */
	private void updateHmshpDataToUI(){//mIPCNetHumDetAlarmCfg
		alarm_cbx_hum_det_btn.setBackgroundResource(mIPCNetHumDetAlarmCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
		alarm_area_hum_det_channel.setText(""+mIPCNetHumDetAlarmCfg.hmshp.Vi);
		
		if(mIPCNetHumDetAlarmCfg.hmshp.MatchRate < 0)
			mIPCNetHumDetAlarmCfg.hmshp.MatchRate = 0;
		if(mIPCNetHumDetAlarmCfg.hmshp.MatchRate > 100)
			mIPCNetHumDetAlarmCfg.hmshp.MatchRate = 60;
		alarm_hum_det_match_rate_cbb.setCurPos(mIPCNetHumDetAlarmCfg.hmshp.MatchRate);
		boolean tmcfgIsValid = false;
		for(int i = 0; i < mIPCNetHumDetAlarmCfg.Week.length; i++){
			if(mIPCNetHumDetAlarmCfg.Week[i] == null)
				continue;
			for(IPCNetPeriod_st period_st : mIPCNetHumDetAlarmCfg.Week[i].Period){
				Log.d(TAG,"week"+i+" "+period_st.Start+"-"+period_st.End);
				if((period_st.Start > 0 
					|| period_st.End > 0)
					&& period_st.Start != period_st.End){
					tmcfgIsValid = true;
					break;
				}
			}
			if(tmcfgIsValid)
				break;
		}
		Log.e(TAG,"------------tmcfgIsValid:"+tmcfgIsValid);
		if(!tmcfgIsValid){
			mIPCNetHumDetAlarmCfg.Week[0].Enable = true;
			mIPCNetHumDetAlarmCfg.Week[0].Day = 0;
			IPCNetPeriod_st ipcNetPeriod_st = new IPCNetPeriod_st();
			ipcNetPeriod_st.End = 235959;
			ipcNetPeriod_st.Start = 0;
			mIPCNetHumDetAlarmCfg.Week[0].Period.add(ipcNetPeriod_st);
		}
	}

}
