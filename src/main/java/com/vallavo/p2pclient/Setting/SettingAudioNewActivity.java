/*
 * Loads, shows and edits a network camera's audio input and output settings over the P2P bridge,
 * then sends them back to the device. onCreate shows a spinner, registers mServiceStub with the
 * bridge service and requests the audio capabilities. The capability reply is parsed into
 * mIPCNetAudioSysInfo_st and triggers a config request, whose reply fills mIPCNetAudioSysCfg_st
 * and then updateAudioUI. Widget listeners change the config entry of the channel currently picked
 * in the channel combos. The OK button sends the whole config as JSON, and the set reply decides
 * the toast and closes the screen.
 */
package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both click and touch listener: onClick dispatches every clickable row and button by view
 * id, and onTouch, registered only on the scroll view, closes an open popup.
 */
public class SettingAudioNewActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener{
	private ImageButton btnCancel;
	private Button btnOk;
	private TextView tvCameraName;
	private Button input_mute_btn;
    private TextView andio_encode_tv;
    private SeekBar input_vol_sb;
    private TextView input_vol_tv;
    private TextView audio_channel_tv;
    private TextView audio_out_channel_tv;
    private TextView audio_sample_rate_tv;
    private TextView audio_out_sample_rate_tv;
    private SeekBar bitrate_sb;
    private TextView bitrate_tv;
    private TextView output_vol_tv;
    private SeekBar audio_output_vol_seek;
    private TextView audio_decode_tv;
    private Button audio_aec_enable_btn;
    private Button audio_output_mute_btn;
    private ScrollView scrollView;
    
    /**
     * Tag for the debug log lines written while replies are handled.
     */
    private static String TAG="SettingAudioNewSettingActivity";
	/**
	 * FAIL and SUCCESS are the what codes mHandler switches on; they are separate from the P2P
	 * message ids that P2PMsgHandler handles.
	 */
	private final int FAIL = 0x00;
	private final int SUCCESS = 0x01;
	private final int PARAMS = 0x03;
	/**
	 * Delay in milliseconds before runnable may close the loading spinner.
	 */
	private final int TIMEOUT = 3000;
	/**
	 * Posted from onCreate; after TIMEOUT it dismisses the spinner unless successFlag is set, so
	 * the screen does not stay blocked when no capability reply comes.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (!successFlag) {
				progressDialog.dismiss();
			}
		}
	};
	private boolean successFlag;
	

	
	/**
	 * Cached camera parameters from the bridge service; after a successful set, their audio_input
	 * sample rates are updated from the edited config.
	 */
	private CameraParamsBean mCameraParamsBean;
	private String strDID;
	private String cameraName;
	private ProgressDialog progressDialog;
	/**
	 * Outer instance needed to create the inner struct objects below; mIPCNetAudioSysInfo_st holds
	 * what the device supports, and mIPCNetAudioSysCfg_st holds the current settings that the
	 * widgets edit and OK sends.
	 */
	private JSONStructProtocal mJSONStructProtocal=new JSONStructProtocal();
	private JSONStructProtocal.IPCNetAudioSysInfo_st mIPCNetAudioSysInfo_st = mJSONStructProtocal.new IPCNetAudioSysInfo_st();
	private JSONStructProtocal.IPCNetAudioSysCfg_st mIPCNetAudioSysCfg_st = mJSONStructProtocal.new IPCNetAudioSysCfg_st();
	/**
	 * The two channel combos pick which config entry every other input or output widget reads and
	 * writes; the type combos show source and destination kinds.
	 */
	private ComboBox audio_in_type_cb;
    private ComboBox audio_out_type_cb;
    private ComboBox audio_in_ch_cb;
    private ComboBox audio_out_ch_cb;
    private Button audio_input_btn;
    private Button audio_output_btn;
    /**
     * Taken from the static instance when the activity object is built; onCreate registers
     * mServiceStub on it and onDestroy detaches it.
     */
    private BridgeService mBridgeService=BridgeService.mSelf;
    
    /**
     * Label arrays for the combos, rebuilt on every updateAudioUI call.
     */
    String mAudioInType[];
    String mAudioInChannel[];
    String mAudioOutType[];
    String mAudioOutChannel[];
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the intent before the layout is built, since only strDID and the cached camera are
		// needed here.
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_new_audio);
        
        LuUtil.translucentStatusBar(this, true);
        
        // The spinner stays up while the capability and config requests are pending; the 1061
        // reply or runnable after TIMEOUT dismisses it.
        progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.date_get_params));
		progressDialog.show();
		mHandler.postDelayed(runnable, TIMEOUT);
        
        // findView must run before setListener, because setListener dereferences the widgets and
        // the progress dialog.
        findView();
        setListener();
        // The stub is registered before the first request is sent so that the reply reaches this
        // activity.
        mBridgeService.setServiceStub(mServiceStub);
        
       
        // Starts the two-step load; P2PMsgHandler sends the config request once the capability
        // reply has parsed.
        Cmds.IPCNetGetAudioInfoNew(mServiceStub, strDID);
        tvCameraName.setText(getString(R.string.setting_audio));
	}
	
	/**
	 * Looks up the platform dimen named status_bar_height by name and returns its pixel size; if
	 * the name resolves to id 0, getDimensionPixelOffset throws Resources.NotFoundException.
	 */
	private static int getStatusBarHeight(Activity context) {
        Resources res = context.getResources();
        int statusBar = res.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", statusBar + " -> " + res.getDimensionPixelOffset(statusBar));
        return res.getDimensionPixelOffset(statusBar);
    }
	/**
	 * Reads the "cameraid" and "camera_name" extras and looks up the cached camera by that id.
	 */
	private void getDataFromOther() {
		Intent intent = getIntent();
		this.strDID = intent.getStringExtra("cameraid");
		this.cameraName = intent.getStringExtra("camera_name");
		this.mCameraParamsBean = BridgeService.mSelf.getCamera(strDID);
	}
	
	private void setListener() {
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		input_mute_btn.setOnClickListener(this);
		 // The back key is consumed while the spinner shows, so it cannot be cancelled that way;
		 // any other key is passed on.
		 progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() { 
	           @Override  
	           public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {  
	               if (keyCode == KeyEvent.KEYCODE_BACK) {  
	                  return true;
	               }
	               else 
	                  return false; //默认返回 false  
	            }  
	        });
		findViewById(R.id.andio_encode_lay).setOnClickListener(this);
		
		// Writes the input volume into the config entry of the selected input channel; the bounds
		// check means nothing is stored while the config list is still empty.
		input_vol_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				int value = arg0.getProgress();
				input_vol_tv.setText(""+value);
				int ch=audio_in_ch_cb.getCurPos();
				JSONStructProtocal.IPCNetAudioInputCfg_st ipc=(ch >= 0 && ch < mIPCNetAudioSysCfg_st.ai.size()) ? mIPCNetAudioSysCfg_st.ai.get(ch) : null;
				if(ipc != null) {
					ipc.vol = value;
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				input_vol_tv.setText(""+arg1);
				int ch=audio_in_ch_cb.getCurPos();
				JSONStructProtocal.IPCNetAudioInputCfg_st ipc=(ch >= 0 && ch < mIPCNetAudioSysCfg_st.ai.size()) ? mIPCNetAudioSysCfg_st.ai.get(ch) : null;
				if(ipc != null) {
					ipc.vol = arg1;
				}
			}
		});
		
		findViewById(R.id.audio_channel_lay).setOnClickListener(this);
		findViewById(R.id.audio_sample_rate_lay).setOnClickListener(this);
		findViewById(R.id.audio_out_sample_rate_lay).setOnClickListener(this);
		// Bitrate bar, range 0 to 128 as set in findView; only the progress callback stores br.
		bitrate_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				arg0.getProgress();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// For example progress 96 shows "96Kbps" and stores br = 96 on the selected input
				// channel.
				bitrate_tv.setText(arg1+"Kbps");
				int ch=audio_in_ch_cb.getCurPos();
				JSONStructProtocal.IPCNetAudioInputCfg_st ipc=(ch >= 0 && ch < mIPCNetAudioSysCfg_st.ai.size()) ? mIPCNetAudioSysCfg_st.ai.get(ch) : null;
				if(ipc != null) {
					ipc.br = arg1;
				}
			}
		});
		
		// The output volume is written into the config entry of the output channel currently
		// selected.
		audio_output_vol_seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				int value = arg0.getProgress();
				output_vol_tv.setText(""+value);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				output_vol_tv.setText(""+arg1);
				int ch=audio_out_ch_cb.getCurPos();
				if (ch >= 0 && ch < mIPCNetAudioSysCfg_st.ao.size()) {
					mIPCNetAudioSysCfg_st.ao.get(ch).vol = arg1;
				}
			}
		});
		findViewById(R.id.audio_decode_lay).setOnClickListener(this);
		audio_aec_enable_btn.setOnClickListener(this);
		audio_output_mute_btn.setOnClickListener(this);
		scrollView.setOnTouchListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		audio_input_btn.setOnClickListener(this);
		audio_output_btn.setOnClickListener(this);
		// Picking another channel re-renders every widget from that channel's config entry.
		audio_in_ch_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				updateAudioUI();
			}
		});
		audio_out_ch_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				updateAudioUI();
			}
		});
		// The capability asp index listed at the combo position is stored as as.asp. The
		// sample-rate popup later uses it to index the capability asp list.
		audio_in_type_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				int ch=audio_in_ch_cb.getCurPos();
				// The config ai list and the capability ai list are both indexed by the same
				// channel position, so both must hold an entry for the chosen channel.
				JSONStructProtocal.IPCNetAudioInputCfg_st ipc=mIPCNetAudioSysCfg_st.ai.get(ch);
				ipc.as.asp = mIPCNetAudioSysInfo_st.ai.get(ch).asp[position];
			}
		});
		audio_out_type_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				int ch=audio_out_ch_cb.getCurPos();
				JSONStructProtocal.IPCNetAudioOutputCfg_st ipc=mIPCNetAudioSysCfg_st.ao.get(ch);
				// The combo position is stored as ad.adi, which the output sample-rate popup later
				// uses to index the capability ad list.
				ipc.ad.adi=position;
			}
		});
		
	}

	private void findView() {
		btnOk = (Button) findViewById(R.id.ok_btn);
		btnCancel = (ImageButton) findViewById(R.id.back_btn);
		tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
		
		
		input_mute_btn=(Button) findViewById(R.id.input_mute_btn);
		audio_output_mute_btn =(Button) findViewById(R.id.audio_output_mute_btn);
		andio_encode_tv =(TextView) findViewById(R.id.andio_encode_tv);
		input_vol_sb = (SeekBar) findViewById(R.id.input_vol_sb);
		// Input and output volume bars range 0 to 100; the bitrate bar ranges 0 to 128 kbps.
		input_vol_sb.setMax(100);
		input_vol_tv = (TextView) findViewById(R.id.input_vol_tv);
		audio_channel_tv = (TextView) findViewById(R.id.audio_channel_tv);
		audio_out_channel_tv = (TextView) findViewById(R.id.audio_out_channel_tv);
		audio_sample_rate_tv = (TextView) findViewById(R.id.audio_sample_rate_tv);
		audio_out_sample_rate_tv = (TextView) findViewById(R.id.audio_out_sample_rate_tv);
		bitrate_sb = (SeekBar) findViewById(R.id.bitrate_sb);
		bitrate_sb.setMax(128);
		bitrate_tv = (TextView) findViewById(R.id.bitrate_tv);
		output_vol_tv = (TextView) findViewById(R.id.output_vol_tv);
		audio_output_vol_seek = (SeekBar) findViewById(R.id.audio_output_vol_seek);
		audio_output_vol_seek.setMax(100);
		audio_decode_tv = (TextView) findViewById(R.id.audio_decode_tv);
		audio_aec_enable_btn = (Button) findViewById(R.id.audio_aec_enable_btn);
		scrollView=(ScrollView)findViewById(R.id.scrollView);
		
		audio_in_type_cb = (ComboBox) findViewById(R.id.audio_in_type_cb);
		audio_out_type_cb = (ComboBox) findViewById(R.id.audio_out_type_cb);
		audio_in_ch_cb = (ComboBox) findViewById(R.id.audio_in_ch_cb);
		audio_out_ch_cb = (ComboBox) findViewById(R.id.audio_out_ch_cb);
		audio_input_btn = (Button) findViewById(R.id.audio_input_btn);
		audio_output_btn = (Button) findViewById(R.id.audio_output_btn);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_btn:
		case R.id.cancel:
			finish();
			break;
		case R.id.ok_btn:
			// Marks that a set was requested, so the 1059 reply copies the new sample rates into
			// the cached camera params.
			updateAudioParam = true;
			// With exactly one input channel, that channel is marked alive before the config is
			// serialized.
			if(mIPCNetAudioSysCfg_st.ai != null && mIPCNetAudioSysCfg_st.ai.size() == 1){
				JSONStructProtocal.IPCNetAudioInputCfg_st ai = mIPCNetAudioSysCfg_st.ai.get(0);
				if(ai != null) ai.alive = true;
			}
			
			// Sends the whole config, not only the changed fields; the device answers with message
			// 1059.
			Cmds.IPCNetSetAudioCfgNew(mServiceStub, strDID, mIPCNetAudioSysCfg_st.toJSONString());

			break;
		case R.id.input_mute_btn:
		{
			// Toggles mute on the selected input channel, and the background shows the new state;
			// with no valid channel, such as before the config has loaded, an error toast is shown
			// instead.
			int ch=audio_in_ch_cb.getCurPos();
			if (ch >=0 && ch <mIPCNetAudioSysCfg_st.ai.size() ) {
				JSONStructProtocal.IPCNetAudioInputCfg_st ipc=mIPCNetAudioSysCfg_st.ai.get(ch);
				ipc.mute = !ipc.mute;
				
				input_mute_btn.setBackgroundResource(ipc.mute ? R.drawable.btn_enable : R.drawable.btn_disable);
			}else {
				Toast.makeText(this, R.string.str_device_video_para_error, Toast.LENGTH_LONG).show();
			}
		}
			
			break;
		case R.id.andio_encode_lay:
		{
			final int ai=audio_in_ch_cb.getCurPos();
			if (ai >=0 && ai <mIPCNetAudioSysCfg_st.ai.size() ) {
				
				// Builds the popup from the capability encoder codes, keeping only 13, 15 and 17
				// as G711A, AAC and PCM; codes runs in parallel so a popup position maps back to a
				// code. For example enc {15, 99, 13} gives list [AAC, G711A] and codes [15, 13],
				// so position 1 picks 13.
				List<String> list = new ArrayList<String>();
				final List<Integer> codes = new ArrayList<Integer>();
				if (mIPCNetAudioSysInfo_st.ai.get(ai).enc != null && mIPCNetAudioSysInfo_st.ai.get(ai).enc.length >0) {
					for(int i=0; i< mIPCNetAudioSysInfo_st.ai.get(ai).enc.length ;i++) {
						
						if (mIPCNetAudioSysInfo_st.ai.get(ai).enc[i] == 13) {//G711A
							codes.add(13);
							list.add("G711A");		
						}else if (mIPCNetAudioSysInfo_st.ai.get(ai).enc[i] == 15) {//AAC
							codes.add(15);
							list.add("AAC");
						}else if (mIPCNetAudioSysInfo_st.ai.get(ai).enc[i] == 17) {//PCM
							codes.add(17);
							list.add("PCM");
						}
					}
				}else {
					// A null list makes the popup show one "not supported" row; codes stays empty,
					// so the position check below ignores that tap.
					list = null;
				}
				showListPopWindow(v,list,new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// G711A fixes br to 64 and the rate to 8000 and hides the bitrate bar; AAC
						// shows the bar at the stored br; PCM hides it and shows rate times 16
						// divided by 1000, for example 16000 gives 256 Kbps.
						String text="G711A";
						if (position < codes.size()) {
							mIPCNetAudioSysCfg_st.ai.get(ai).aenc = codes.get(position);
							if (mIPCNetAudioSysCfg_st.ai.get(ai).aenc == 13) {//G711A
								text="G711A";
								bitrate_sb.setVisibility(View.GONE);
								mIPCNetAudioSysCfg_st.ai.get(ai).br = 64;
								mIPCNetAudioSysCfg_st.ai.get(ai).sampleRate = 8000;
								bitrate_tv.setText(mIPCNetAudioSysCfg_st.ai.get(ai).br+"Kbps");
								audio_sample_rate_tv.setText(""+mIPCNetAudioSysCfg_st.ai.get(ai).sampleRate);
							}else if (mIPCNetAudioSysCfg_st.ai.get(ai).aenc == 15) {//AAC
								text="AAC";
								bitrate_sb.setVisibility(View.VISIBLE);
								int ch=audio_in_ch_cb.getCurPos();
								// setProgress fires onProgressChanged, which refreshes bitrate_tv
								// and writes br back.
								bitrate_sb.setProgress(mIPCNetAudioSysCfg_st.ai.get(ch).br);
							}else if (mIPCNetAudioSysCfg_st.ai.get(ai).aenc == 17) {//PCM
								text="PCM";
								bitrate_sb.setVisibility(View.GONE);
								bitrate_tv.setText(mIPCNetAudioSysCfg_st.ai.get(ai).sampleRate * 16/1000+"Kbps");
							}else {
								text="G711A";
							}
							andio_encode_tv.setText(text);
						}
					}});
				
			}else {
				Toast.makeText(this, R.string.str_device_video_para_error, Toast.LENGTH_LONG).show();
			}
			
		}
			break;
		case R.id.audio_channel_lay:
			break;
		// Sample-rate popup for the selected input channel; with G711A the break leaves the switch
		// at once, because that codec is fixed at 8000.
		case R.id.audio_sample_rate_lay://当前流的主码流音频采样率
		{
			final int ai=audio_in_ch_cb.getCurPos();
			if (ai >=0 && ai <mIPCNetAudioSysCfg_st.ai.size() ) {
				int enc=mIPCNetAudioSysCfg_st.ai.get(ai).aenc;
				if (enc == 13) {
					break;
				}
				int asp=mIPCNetAudioSysCfg_st.ai.get(ai).as.asp;
				// The options come from the capability asp entry that the config's as.asp points
				// at.
				final JSONStructProtocal.IPCNetAudioSrcPara_st as=mIPCNetAudioSysInfo_st.asp.get(asp);
				List<String> list = new ArrayList<String>();
				if (as.option != null && as.option.size() > 0) {
					for(int i=0; i< as.option.size() ;i++) {
						
						list.add(""+as.option.get(i).sampleRate);
					}
				}else {
					list = null;
				}
				showListPopWindow(v,list,new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int option, long arg3) {
						
						if (as.option != null && option < as.option.size() ) {
							int sampleRate = as.option.get(option).sampleRate;
							// Stores both the chosen rate and its option index, so updateAudioUI
							// can find the matching channel mode later.
							mIPCNetAudioSysCfg_st.ai.get(ai).sampleRate = sampleRate;
							mIPCNetAudioSysCfg_st.ai.get(ai).as.option = option;
							audio_sample_rate_tv.setText(""+sampleRate);
							// PCM bitrate is recomputed from the new rate, for example 48000 gives
							// 768 Kbps.
							if (mIPCNetAudioSysCfg_st.ai.get(ai).aenc == 17) {//17 PCM
								bitrate_tv.setText(sampleRate * 16/1000+"Kbps");
							}
						}
					}});
				
			}else {
				Toast.makeText(this, R.string.str_device_video_para_error, Toast.LENGTH_LONG).show();
			}
		}
			break;
		case R.id.audio_out_sample_rate_lay://输出码流数据
		{
			// Output rate options come from the capability ad entry at the channel's ad.adi; only
			// sampleRate is stored, and ad.option is left as it was.
			final int ao=audio_out_ch_cb.getCurPos();
			if (ao >= 0 && ao < mIPCNetAudioSysCfg_st.ao.size()) {
				int adi=mIPCNetAudioSysCfg_st.ao.get(ao).ad.adi;
				final JSONStructProtocal.IPCNetAudioDestInfo_st ad=mIPCNetAudioSysInfo_st.ad.get(adi);
				List<String> list = new ArrayList<String>();
				if (ad.option!= null && ad.option.size() > 0) {
					for(int i=0; i< ad.option.size() ;i++) {
						
						list.add(""+ad.option.get(i).sampleRate);
					}
				}else {
					list = null;
				}
                showListPopWindow(v,list,new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						if (ad.option != null && position < ad.option.size() ) {
							int sampleRate=ad.option.get(position).sampleRate;
							mIPCNetAudioSysCfg_st.ao.get(ao).sampleRate = sampleRate;
	                        audio_out_sample_rate_tv.setText(""+sampleRate);
						}

					}});
			}else {
				Toast.makeText(this, R.string.str_device_video_para_error, Toast.LENGTH_LONG).show();
			}
			
		}
			break;
		// The two buttons switch tabs: one layout is shown, the other hidden, and the button
		// styles are swapped to mark the active tab.
		case R.id.audio_input_btn:
			findViewById(R.id.audio_input_lay).setVisibility(View.VISIBLE);
			findViewById(R.id.audio_output_lay).setVisibility(View.GONE);
			audio_input_btn.setBackgroundResource(R.drawable.btn_rect);
			audio_output_btn.setBackgroundResource(R.drawable.btn_rect_border);
			audio_input_btn.setTextColor(getResources().getColor(R.color.white));
			audio_output_btn.setTextColor(getResources().getColor(R.color.color_top_bg));
			break;
		case R.id.audio_output_btn:
			findViewById(R.id.audio_input_lay).setVisibility(View.GONE);
			findViewById(R.id.audio_output_lay).setVisibility(View.VISIBLE);
			audio_input_btn.setBackgroundResource(R.drawable.btn_rect_border);
			audio_output_btn.setBackgroundResource(R.drawable.btn_rect);
			audio_input_btn.setTextColor(getResources().getColor(R.color.color_top_bg));
			audio_output_btn.setTextColor(getResources().getColor(R.color.white));
			break;
		case R.id.audio_decode_lay:
			{
				// Same code filtering as the encoder popup, but it writes adec on the selected
				// output channel and does not touch bitrate or rate.
				final int ao=audio_out_ch_cb.getCurPos();
				if (ao >=0 && ao <mIPCNetAudioSysCfg_st.ao.size() ) {
					List<String> list = new ArrayList<String>();
					final List<Integer> codes = new ArrayList<Integer>();
					if (mIPCNetAudioSysInfo_st.ao.get(ao).enc != null && mIPCNetAudioSysInfo_st.ao.get(ao).enc.length >0) {
						for(int i=0; i< mIPCNetAudioSysInfo_st.ao.get(ao).enc.length ;i++) {
							
							if (mIPCNetAudioSysInfo_st.ao.get(ao).enc[i] == 13) {//G711A
								codes.add(13);
								list.add("G711A");		
							}else if (mIPCNetAudioSysInfo_st.ao.get(ao).enc[i] == 15) {//AAC
								codes.add(15);
								list.add("AAC");
							}else if (mIPCNetAudioSysInfo_st.ao.get(ao).enc[i] == 17) {//PCM
								codes.add(17);
								list.add("PCM");
							}
						}
					}else {
						list = null;
					}

	               showListPopWindow(v,list,new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							String text="G711A";
							if (position < codes.size()) {
								mIPCNetAudioSysCfg_st.ao.get(ao).adec=codes.get(position);
								if (mIPCNetAudioSysCfg_st.ao.get(ao).adec == 13) {//G711A
									text="G711A";
								}else if (mIPCNetAudioSysCfg_st.ao.get(ao).adec == 15) {//AAC
									text="AAC";
								}else if (mIPCNetAudioSysCfg_st.ao.get(ao).adec == 17) {//PCM
									text="PCM";
								}else {
									text="G711A";
								}
								audio_decode_tv.setText(text);
							}
						}});
				}else {
					Toast.makeText(this, R.string.str_device_video_para_error, Toast.LENGTH_LONG).show();
				}
			}
			break;
	    case R.id.audio_aec_enable_btn:
	    {
	    	// Toggles echo cancellation on the selected input channel and reflects it in the
	    	// button background.
	    	int ch=audio_in_ch_cb.getCurPos();
			if (ch >=0 && ch <mIPCNetAudioSysCfg_st.ai.size() ) {
				mIPCNetAudioSysCfg_st.ai.get(ch).aec = !mIPCNetAudioSysCfg_st.ai.get(ch).aec;
				audio_aec_enable_btn.setBackgroundResource(mIPCNetAudioSysCfg_st.ai.get(ch).aec ? R.drawable.btn_enable : R.drawable.btn_disable);
			}else {
				Toast.makeText(this, R.string.str_device_video_para_error, Toast.LENGTH_LONG).show();
			}
	    }
			break;
	    case R.id.audio_output_mute_btn:
	    	// Toggles mute on the selected output channel; an invalid channel shows the error
	    	// toast.
	    	int ach=audio_out_ch_cb.getCurPos();
			if (ach >=0 && ach <mIPCNetAudioSysCfg_st.ao.size() ) {
				mIPCNetAudioSysCfg_st.ao.get(ach).mute = !mIPCNetAudioSysCfg_st.ao.get(ach).mute;
				audio_output_mute_btn.setBackgroundResource(mIPCNetAudioSysCfg_st.ao.get(ach).mute ? R.drawable.btn_enable : R.drawable.btn_disable);
			}else {
				Toast.makeText(this, R.string.str_device_video_para_error, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Switches on SUCCESS, which toasts and closes, and on FAIL, which only toasts; it also runs
	 * the timeout runnable posted in onCreate.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				
				showToast(R.string.date_setting_success);
				finish();
				break;
			case FAIL:
				
				showToast(R.string.date_setting_failed);
				break;
			default:
				break;
			}

		};
	};
	/**
	 * Packs each device message id and its JSON into a Message for P2PMsgHandler, so parsing and
	 * widget updates run on the thread that owns that Handler, the one that built this activity.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {

		@Override
		public void onMessageRecieve(String did, int msg_id, String json) {
			Log.d(TAG,"msg:"+msg_id);
			Bundle bundle = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msg_id;
			bundle.putString("json", json);
			msg.setData(bundle);
			P2PMsgHandler.sendMessage(msg);
		}

	};
	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bd = msg.getData();
			int msgParam = msg.what;
			String jsonString = bd.getString("json");
			// A reply that does not parse as JSON is dropped after the stack trace is printed.
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(jsonObject == null)
				return;
			switch (msgParam) {
			// Id 1061 carries both the capability reply and the config reply; they are told apart
			// by the top-level AsInfo or AsCfg key.
			case 1061://设备能力集
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				try {
					// throws when the reply carries no "AsInfo", i.e. it is the config reply
					jsonObject.getJSONObject("AsInfo");
					// The config is requested only after a capability parse succeeds, so
					// updateAudioUI reads capability lists that are already filled.
					boolean ret=mIPCNetAudioSysInfo_st.parseJSON(jsonObject);
					if (ret) {
						Cmds.IPCNetGetAudioCfgNew(mServiceStub, strDID);
					}
				} catch(JSONException e){
					try {
						jsonObject.getJSONObject("AsCfg");
						boolean ret=mIPCNetAudioSysCfg_st.parseJSON(jsonObject);
						if (ret) {
							updateAudioUI();
						}
						
					} catch(JSONException e2){
					}
					
				}
	    	
				break;
			// Set reply: ret 0 means success; the screen closes after either toast, while a reply
			// without ret shows an unknown-error toast and stays open.
			case 1059://设置
				try {
					int ret = jsonObject.getInt("ret");
					if(ret == 0){
						showToast(R.string.str_set_audio_success);
						
						Log.d(TAG,"updateAudioParam:"+updateAudioParam+" "+mCameraParamsBean.mIPCNetSysInfo.audio_input);
						// Only after OK was pressed, each cached audio_input entry takes the
						// sample rate of the config input channel named by its AiCh.
						if(updateAudioParam && mCameraParamsBean.mIPCNetSysInfo.audio_input != null) {
							Log.d(TAG,"xxxxxxxxxxxxxx");
							for(int i=0; i<mCameraParamsBean.mIPCNetSysInfo.audio_input.length; i++) {
								JSONStructProtocal.IPCNetAudioInfo_st ai = mCameraParamsBean.mIPCNetSysInfo.audio_input[i];
									Log.d(TAG,"update sr:"+ai.SampleRate+" to "+mIPCNetAudioSysCfg_st.ai.get(ai.AiCh).sampleRate);
										ai.SampleRate = mIPCNetAudioSysCfg_st.ai.get(ai.AiCh).sampleRate;
							}
						}
					}else{
						showToast(R.string.str_set_audio_failed);
					}

					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.unknow_error);
				}

				break;
		    default:;
		    }
		};
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBridgeService.unbindSetNull(mServiceStub);
	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void showToast(int resID) {
		Toast.makeText(this, getResources().getString(resID), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * At most one popup is open at a time; its caller listener is kept in onListListener and
	 * cleared whenever the popup closes.
	 */
	private PopupWindow popWindow=null;
	private AdapterView.OnItemClickListener onListListener=null;
    /**
     * Closes any earlier popup first, lists str, and on a tap forwards the position to the
     * caller's listener, then dismisses and forgets the popup.
     */
    private void showListPopWindow(View v, List<String> str,AdapterView.OnItemClickListener onListListener) {
    	
        if (popWindow != null) {
            
            if (popWindow.isShowing()) {
                popWindow.dismiss();
            }
            popWindow = null;
            this.onListListener=null;
        }
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.rectangle_list_popwindow, null);
        ListView listView = (ListView) linearLayout.findViewById(R.id.item_lv);
        // The placeholder row still reaches the listener as position 0, so each caller guards with
        // its own size check.
        if (str == null) {
        	str = new ArrayList<String>();
        	str.add(getResources().getString(R.string.str_change_not_support));
		}
        this.onListListener=onListListener;
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.alarm_preset_text_view_item, str);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (SettingAudioNewActivity.this.onListListener != null) {
					SettingAudioNewActivity.this.onListListener.onItemClick(arg0,arg1,arg2,arg3);
				}
				popWindow.dismiss();
				popWindow=null;
				SettingAudioNewActivity.this.onListListener=null;
			}});
        popWindow = new PopupWindow(linearLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Drops the list below the tapped row, shifted 300 pixels to the left.
        popWindow.showAsDropDown(v,-300, 0);

    }
    /**
     * Set by the OK button and read when the 1059 reply arrives.
     */
    private boolean updateAudioParam=false;
	/**
	 * Fills both tabs from the currently selected input and output channels. It returns early when
	 * the config has no input channel, and stops before the output part when the config has no
	 * entry for the selected output channel.
	 */
	private void updateAudioUI() {
		int ai=audio_in_ch_cb.getCurPos();
		if(mIPCNetAudioSysCfg_st.ai.size() ==0 ) {
			return;
		}
		// The asp and option indexes are read before they are clamped below, so the log shows the
		// stored values.
		int type=mIPCNetAudioSysCfg_st.ai.get(ai).as.asp;
		int option=mIPCNetAudioSysCfg_st.ai.get(ai).as.option;
		Log.d(TAG,"ai:"+ai+" idx:"+type+" opt:"+option);
		// One label per capability asp index of this channel; an index past the capability asp
		// list leaves its label null.
		mAudioInType = new String[mIPCNetAudioSysInfo_st.ai.get(ai).asp.length];
		for(int i=0; i<mIPCNetAudioSysInfo_st.ai.get(ai).asp.length; i++) {
			
			int asp_index=mIPCNetAudioSysInfo_st.ai.get(ai).asp[i];
			if(asp_index < mIPCNetAudioSysInfo_st.asp.size() ) {
				if (mIPCNetAudioSysInfo_st.asp.get(asp_index).type == 0) {
					mAudioInType[i] = "AMIC";
				}else if (mIPCNetAudioSysInfo_st.asp.get(asp_index).type == 1) {
					mAudioInType[i] = "DMIC";
				}else if (mIPCNetAudioSysInfo_st.asp.get(asp_index).type == 2) {
					mAudioInType[i] = "I2S";
				}else if (mIPCNetAudioSysInfo_st.asp.get(asp_index).type == 3) {
					mAudioInType[i] = "UAC";
				}else if (mIPCNetAudioSysInfo_st.asp.get(asp_index).type == 4) {
					mAudioInType[i] = "RTSP";
				}else if (mIPCNetAudioSysInfo_st.asp.get(asp_index).type == 5) {
					mAudioInType[i] = "RTMP";
				}else if (mIPCNetAudioSysInfo_st.asp.get(asp_index).type == 6) {
					mAudioInType[i] = "FILE";
				}else {
					mAudioInType[i] = "AMIC";
				}
			}
		}
		audio_in_type_cb.setData(mAudioInType);
		
		audio_in_type_cb.setCurPos(mIPCNetAudioSysCfg_st.ai.get(ai).as.asp);
		
		// Channel labels are "0" to "n-1", where n is the number of config input entries.
		mAudioInChannel = new String[mIPCNetAudioSysCfg_st.ai.size()];
		for(int i=0; i<mAudioInChannel.length; i++) {
			mAudioInChannel[i] = ""+i;
		}
		audio_in_ch_cb.setData(mAudioInChannel);
		
		input_vol_tv.setText(""+mIPCNetAudioSysCfg_st.ai.get(ai).vol);
		input_vol_sb.setProgress(mIPCNetAudioSysCfg_st.ai.get(ai).vol);
		String text = "G711A";
		
		if (mIPCNetAudioSysCfg_st.ai.get(ai).aenc == 13) {//G711A
			text="G711A";
			bitrate_sb.setVisibility(View.GONE);
			// G711A always shows 64Kbps without reading br, matching the value the encoder popup
			// forces.
			bitrate_tv.setText("64Kbps");
		}else if (mIPCNetAudioSysCfg_st.ai.get(ai).aenc == 15) {//AAC
			text="AAC";
			bitrate_sb.setVisibility(View.VISIBLE);
			bitrate_sb.setProgress(mIPCNetAudioSysCfg_st.ai.get(ai).br);
		}else if (mIPCNetAudioSysCfg_st.ai.get(ai).aenc == 17) {//PCM
			text="PCM";
			bitrate_tv.setText(mIPCNetAudioSysCfg_st.ai.get(ai).sampleRate * 16/1000+"Kbps");
			bitrate_sb.setVisibility(View.GONE);
		}else {
			text="G711A";
		}
		andio_encode_tv.setText(text);
		// An asp index past the capability list is reset to 0 in both the local and the config, so
		// a later save sends the corrected value; for example with two capability entries a stored
		// 5 becomes 0. The option index is clamped the same way below.
		if(type >= mIPCNetAudioSysInfo_st.asp.size()) {
			type = 0;
			mIPCNetAudioSysCfg_st.ai.get(ai).as.asp = 0;
		}
		if(mIPCNetAudioSysInfo_st.asp != null && mIPCNetAudioSysInfo_st.asp.size()>0 && mIPCNetAudioSysInfo_st.asp.get(type).option != null && mIPCNetAudioSysInfo_st.asp.get(type).option.size() >0) {
			if(option >= mIPCNetAudioSysInfo_st.asp.get(type).option.size()) {
				option = 0;
				mIPCNetAudioSysCfg_st.ai.get(ai).as.option = 0;
			}
			int soudMode = mIPCNetAudioSysInfo_st.asp.get(type).option.get(option).soudMode;
			
			// A sound mode of 1 shows mono and 2 shows stereo; any other count is shown in front
			// of the generic channel string.
			if(soudMode == 1) {
				audio_channel_tv.setText(R.string.str_audio_mono);
			}else if(soudMode == 2) {
				audio_channel_tv.setText(R.string.str_audio_stereo);
			}else {
				audio_channel_tv.setText(soudMode + getResources().getString(R.string.str_audio_channel));
			}
		}
		audio_sample_rate_tv.setText(""+mIPCNetAudioSysCfg_st.ai.get(ai).sampleRate);
		input_mute_btn.setBackgroundResource(mIPCNetAudioSysCfg_st.ai.get(ai).mute ? R.drawable.btn_enable : R.drawable.btn_disable);
		audio_aec_enable_btn.setBackgroundResource(mIPCNetAudioSysCfg_st.ai.get(ai).aec ? R.drawable.btn_enable : R.drawable.btn_disable);
		// The output tab is filled only when the selected output channel has a config entry.
		int ao=audio_out_ch_cb.getCurPos();
		if (ao < 0 || ao >= mIPCNetAudioSysCfg_st.ao.size()) {
			return;
		}
		int type_out=mIPCNetAudioSysCfg_st.ao.get(ao).ad.adi;
		int option_out=mIPCNetAudioSysCfg_st.ao.get(ao).ad.option;
		// Output type labels cover types 0 to 2; any other type leaves its label null.
		mAudioOutType = new String[mIPCNetAudioSysInfo_st.ad.size()];
		for(int i=0; i<mAudioOutType.length; i++) {
			int type_out2 = mIPCNetAudioSysInfo_st.ad.get(i).type;
			if(type_out2 == 0) {
				mAudioOutType[i] = "AO";
			}else if(type_out2 == 1) {
				mAudioOutType[i] = "I2S";
			}else if(type_out2 == 2) {
				mAudioOutType[i] = "UAC";
			}
		}
		audio_out_type_cb.setData(mAudioOutType);
		audio_out_type_cb.setCurPos(mIPCNetAudioSysCfg_st.ao.get(ao).ad.adi);
		
		// Output channel labels are counted from the capability ao list, not from the config.
		mAudioOutChannel = new String[mIPCNetAudioSysInfo_st.ao.size()];
		for(int i=0; i<mAudioOutChannel.length; i++) {
			mAudioOutChannel[i] = ""+i;
		}
		audio_out_ch_cb.setData(mAudioOutChannel);
		
		audio_output_mute_btn.setBackgroundResource(mIPCNetAudioSysCfg_st.ao.get(ao).mute ? R.drawable.btn_enable : R.drawable.btn_disable);
		audio_out_sample_rate_tv.setText(""+mIPCNetAudioSysCfg_st.ao.get(ao).sampleRate);
		audio_output_vol_seek.setProgress(mIPCNetAudioSysCfg_st.ao.get(ao).vol);
		output_vol_tv.setText(""+mIPCNetAudioSysCfg_st.ao.get(ao).vol);
		if (mIPCNetAudioSysCfg_st.ao.get(ao).adec == 13) {//G711A
			text="G711A";
		}else if (mIPCNetAudioSysCfg_st.ao.get(ao).adec == 15) {//AAC
			text="AAC";
		}else if (mIPCNetAudioSysCfg_st.ao.get(ao).adec == 17) {//PCM
			text="PCM";
		}else {
			text="G711A";
		}
		audio_decode_tv.setText(text);
		// The channel label is shown only when adi and option index the capability ad list and
		// its options.
		if (type_out >= 0 && type_out < mIPCNetAudioSysInfo_st.ad.size() && mIPCNetAudioSysInfo_st.ad.get(type_out).option != null
				&& option_out >= 0 && option_out < mIPCNetAudioSysInfo_st.ad.get(type_out).option.size()) {
			int soudMode = mIPCNetAudioSysInfo_st.ad.get(type_out).option.get(option_out).soudMode;
			if(soudMode == 1) {
				audio_out_channel_tv.setText(R.string.str_audio_mono);
			}else if(soudMode == 2) {
				audio_out_channel_tv.setText(R.string.str_audio_stereo);
			}else {
				audio_out_channel_tv.setText(soudMode + getResources().getString(R.string.str_audio_channel));
			}
		}
		
		
	}
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
        }
        return false;
    }
}
