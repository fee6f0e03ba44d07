/*
 * Shows and edits the encoder settings of one camera stream at a time, for the camera whose id
 * comes in the intent. On create it registers mServiceStub with BridgeService and asks for the
 * video system info. Replies reach onMessageRecieve and are re-posted to P2PMsgHandler. A 1205
 * reply with VsInfo fills the info struct and then requests the config, and one with VsCfg fills
 * the config struct and draws the controls. The controls write straight into the config entry
 * picked by mCurViIndex and CurStreamIndex. Save sends that input's entry, and a 1207 reply
 * reports the result.
 */
package com.vallavo.p2pclient.Setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.BridgeService;
import com.vallavo.p2pclient.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingNewEncodeSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private ComboBox encoder_cb, bitrate_control_cb, resolution_cb,encode_source_cb,vi_channel_cb;
    private TextView pic_quality_tv,framerate_tv;
    private SeekBar encode_seekbar,framerate_seekbar;
    private Button main_stream_btn, sub_stream_btn, snapshot_stream_btn, record_stream_btn, save_btn;

    /**
     * Array position equals CurStreamIndex: 0 main, 1 sub, 2 snapshot, 3 record; updateStreamBtn
     * restyles buttons by these positions.
     */
    private Button[] streamBtn = new Button[4];
    private String[] mEncoderSrc,mEncoderList,mRateCtrl,mResolutionList;
    /**
     * mCurViIndex is a position in the config list vi, while mCurVi is the vi value stored in that
     * config entry and is used as the index into the info list; CurStreamIndex selects both the
     * ench config entry and the vench info entry.
     */
    private int mCurViIndex = 0, mCurVi = 0, CurStreamIndex = 0;
    private ImageButton back;
    private View view;

    private final static String TAG="SettingImgEncode";
    private String strDID = "";
    private CameraParamsBean mCameraParamsBean = null;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Both structs start empty and are filled only by parseJSON in P2PMsgHandler; the listeners
     * and updateUIfromDevice read their vi lists by index.
     */
    private JSONStructProtocal.IPCNetVideoSysInfo_st mIPCNetVideoSysInfo_st = mJSONStructProtocal.new IPCNetVideoSysInfo_st();
    private JSONStructProtocal.IPCNetVideoSysCfg_st  mIPCNetVideoSysCfg_st = mJSONStructProtocal.new IPCNetVideoSysCfg_st();
    /**
     * Captured once when the activity is constructed; onDestroy sets it to null after
     * unregistering the stub.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msg, String json) {
            Log.d(TAG, "msg:"+msg);
            // handle msg on UI
            Bundle bd = new Bundle();
            Message m = P2PMsgHandler.obtainMessage();
            m.what = msg;
            bd.putString("json", json);
            m.setData(bd);
            P2PMsgHandler.sendMessage(m);
        }
    };
    /**
     * Stays null until updateUIfromDevice first runs with a non-empty config list, so the channel
     * combo box is filled only once.
     */
    private String []mViChList = null;
    /**
     * A Handler made with no looper argument binds to the thread that creates it, here the one
     * constructing the activity.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int msgId = msg.what;
            JSONObject jsonObject = null;
            String json = bd.getString("json");
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // A reply whose text does not parse as a JSON object is dropped without any message to
            // the user.
            if(jsonObject == null)
                return;
            switch (msgId)
            {
                case 1205:
                    // the reply carries either the video system info or the video system config
                    try {
                        // getJSONObject serves as a presence test: it throws JSONException when
                        // the key is missing, which moves control to the VsCfg check. If parseJSON
                        // returns false, nothing more happens.
                        jsonObject.getJSONObject("VsInfo");
                        if(mIPCNetVideoSysInfo_st.parseJSON(jsonObject))
                            Cmds.IPCNetMsgGetVideoSysCfg(mServiceStub, strDID);
                    } catch (JSONException e) {
                        try {
                            jsonObject.getJSONObject("VsCfg");
                            if( mIPCNetVideoSysCfg_st.parseJSON(jsonObject))
                            {
                                updateUIfromDevice();
                            }
                        } catch (JSONException e1) {
                            // A 1205 reply with neither VsInfo nor VsCfg replaces this screen with
                            // SettingImgEncodeActivity, passing on the same camera id and name.
                            Intent intent = new Intent(SettingNewEncodeSettingActivity.this, SettingImgEncodeActivity.class);
                            intent.putExtra("cameraid", strDID);
                            intent.putExtra("camera_name",mCameraParamsBean.name);
                            startActivity(intent);
                            SettingNewEncodeSettingActivity.this.finish();
                        }
                    }
                break;
                case 1207:
                    try {
                        // Only ret 0 counts as success and closes the screen; any other value
                        // keeps it open for another try, and a reply with no ret shows the
                        // unknown-error toast.
                        int ret = jsonObject.getInt("ret");
                        if(ret == 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.setting_ok), Toast.LENGTH_LONG).show();
                            finish();
                        }
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.setting_failed), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getString(R.string.unknow_error), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reads the camera id before any request uses it. mCurViIndex picks the starting config
        // channel, and mCurVi is taken from that config entry once the config arrives.
        getDataFromOther();
        setContentView(R.layout.new_encode_setting_layout);
        LuUtil.translucentStatusBar(this,true);

        initData();
        initView();
        setListener();

        // The stub is registered before the first request so that the reply is routed to this
        // activity.
        mBridgeService.setServiceStub(mServiceStub);
        Cmds.IPCNetMsgGetVideoSysInfo(mServiceStub, strDID);
    }

    /**
     * Looks up the system dimension named status_bar_height in the android package by name and
     * returns it in pixels.
     */
    private static int getStatusBarHeight(Activity activity)
    {
        Resources resources = activity.getResources();
        int idx = resources.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", idx + " -> " + resources.getDimensionPixelOffset(idx));
        return resources.getDimensionPixelOffset(idx);

    }

    private void getDataFromOther()
    {
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        mCurViIndex = intent.getIntExtra("vi", 0);
        Log.i(TAG, "did:"+strDID+" mCurViIndex:"+mCurViIndex);
        // Without a camera bean the activity finishes, since the 1205 fallback path reads
        // mCameraParamsBean.name.
        mCameraParamsBean = BridgeService.getCameraBean(strDID);
        if(mCameraParamsBean == null)
            finish();
    }

    private void initView() {
        back = findViewById(R.id.back_btn);
        encode_source_cb = findViewById(R.id.encode_source_cb);
        main_stream_btn = findViewById(R.id.main_stream_btn);
        sub_stream_btn = findViewById(R.id.sub_stream_btn);
        snapshot_stream_btn = findViewById(R.id.snapshot_stream_btn);
        record_stream_btn = findViewById(R.id.record_stream_btn);
        streamBtn[0] = main_stream_btn;
        streamBtn[1] = sub_stream_btn;
        streamBtn[2] = snapshot_stream_btn;
        streamBtn[3] = record_stream_btn;
        encoder_cb=findViewById(R.id.encoder_cb);
        bitrate_control_cb=findViewById(R.id.bitrate_control_cb);
        resolution_cb=findViewById(R.id.resolution_cb);
        vi_channel_cb = findViewById(R.id.vi_channel_cb);
        encode_seekbar=findViewById(R.id.encode_seekbar);
        framerate_seekbar=findViewById(R.id.framerate_seekbar);
        pic_quality_tv=findViewById(R.id.pic_quality_tv);
        framerate_tv=findViewById(R.id.framerate_tv);
        // The bitrate bar spans 0 to 8192 Kbit/s and the frame rate bar spans 0 to 30. SeekBar
        // clamps larger device values to these maxima when they are shown.
        encode_seekbar.setMax(8192);
        framerate_seekbar.setMax(30);
        save_btn = findViewById(R.id.save_btn);
        TextView textView = (TextView) findViewById(R.id.tv_camera_setting);
        textView.setText(R.string.setting_video_encode);
    }

    private void initData() {
    }

    private void setListener() {
        back.setOnClickListener(this);
        save_btn.setOnClickListener(this);
        // Maps the chosen source name to a bit flag: venc 1, vs 2, ch0 4, ch1 8, ch2 16, ch3 32,
        // anything else 0. For example, picking "ch1" stores 8. The UI is redrawn only when the
        // flag changes, because the encoder section is visible only for venc.
        encode_source_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                JSONStructProtocal.IPCNetVideoInputCfg_st vi_cfg_st = mIPCNetVideoSysCfg_st.vi.get(mCurViIndex);
                // The selected tab may be past the streams in the device config, for example the
                // snapshot tab on a device with two streams; then nothing is stored.
                if(CurStreamIndex>=vi_cfg_st.ench.size())
                    return;
                JSONStructProtocal.IPCNetVideoInputChInfo_st vench_info_st = mIPCNetVideoSysInfo_st.vi.get(mCurVi).vench.get(CurStreamIndex);
                JSONStructProtocal.IPCNetVideoInputEncChnlCfg_st ench_cfg_st = vi_cfg_st.ench.get(CurStreamIndex);
                int src = 0;
                String soureStr = vench_info_st.src.get(pos);
                if (soureStr.equalsIgnoreCase("venc")) {
                    src = 1;
                } else if (soureStr.equalsIgnoreCase("vs")) {
                    src = 2;
                } else if (soureStr.equalsIgnoreCase("ch0")) {
                    src = 4;
                } else if (soureStr.equalsIgnoreCase("ch1")) {
                    src = 8;
                } else if (soureStr.equalsIgnoreCase("ch2")) {
                    src = 16;
                } else if (soureStr.equalsIgnoreCase("ch3")) {
                    src = 32;
                }
                if(ench_cfg_st.src == src)
                    return;
                ench_cfg_st.src = src;
                updateUIfromDevice();
                return;
            }
        });

        main_stream_btn.setOnClickListener(this);
        sub_stream_btn.setOnClickListener(this);
        snapshot_stream_btn.setOnClickListener(this);
        record_stream_btn.setOnClickListener(this);

        findViewById(R.id.cancel_btn).setOnClickListener(this);

        encoder_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            public void onItemClick(int pos) {
                JSONStructProtocal.IPCNetVideoInputInfo_st vi_info_st = mIPCNetVideoSysInfo_st.vi.get(mCurVi);
                JSONStructProtocal.IPCNetVideoInputEncChnlCfg_st ench_cfg_st;
                JSONStructProtocal.IPCNetVideoInputCfg_st vi_cfg_st = mIPCNetVideoSysCfg_st.vi.get(mCurViIndex);
                ench_cfg_st = vi_cfg_st.ench.get(CurStreamIndex);

                // Maps the encoder name to a code: H264 0, MJPEG or MJPG 1, H265 2, and any other
                // name 0. Code 1 is still stored, but a toast warns about it. The UI is not
                // redrawn here.
                String s = vi_info_st.vench.get(CurStreamIndex).enc.get(pos);
                if (s.equalsIgnoreCase("H264")) {
                    ench_cfg_st.venc = 0;
                } else if (s.equalsIgnoreCase("MJPEG") || s.equalsIgnoreCase("MJPG")) {
                    ench_cfg_st.venc = 1;
                } else if (s.equalsIgnoreCase("H265")) {
                    ench_cfg_st.venc = 2;
                }else {
                    ench_cfg_st.venc = 0;
                }
                if(ench_cfg_st.venc == 1)
                {
                    Toast.makeText(SettingNewEncodeSettingActivity.this, R.string.str_change_not_support, Toast.LENGTH_LONG).show();
                }
            }
        });

        bitrate_control_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            public void onItemClick(int pos) {
                JSONStructProtocal.IPCNetVideoInputCfg_st vi_cfg_st = mIPCNetVideoSysCfg_st.vi.get(mCurViIndex);
                JSONStructProtocal.IPCNetVideoInputEncChnlCfg_st ench_cfg_st = vi_cfg_st.ench.get(CurStreamIndex);
                // The list position is stored directly, so it relies on updateUIfromDevice listing
                // the options as VBR then CBR: 0 is VBR and 1 is CBR.
                ench_cfg_st.brCtrl = pos;
            }
        });

        resolution_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            public void onItemClick(int pos) {
                JSONStructProtocal.IPCNetVideoInputInfo_st vi_info_st = mIPCNetVideoSysInfo_st.vi.get(mCurVi);
                JSONStructProtocal.IPCNetVideoInputCfg_st vi_cfg_st = mIPCNetVideoSysCfg_st.vi.get(mCurViIndex);
                // With an empty resolution list for this stream, nothing is stored; otherwise the
                // chosen entry's width and height are copied into the config.
                if(vi_info_st.vench.get(CurStreamIndex).resl.size() <= 0)
                    return;
                JSONStructProtocal.IPCNetVideoInputEncChnlCfg_st ench_cfg_st = vi_cfg_st.ench.get(CurStreamIndex);
                ench_cfg_st.w = vi_info_st.vench.get(CurStreamIndex).resl.get(pos).w;
                ench_cfg_st.h = vi_info_st.vench.get(CurStreamIndex).resl.get(pos).h;
            }
        });

        encode_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs when updateUIfromDevice calls setProgress, so the bitrate shown
                // after clamping is what gets stored. For example, a device value of 10000 would
                // be shown as 8192.
                pic_quality_tv.setText(progress + "Kbit/s");
                JSONStructProtocal.IPCNetVideoInputCfg_st vi_cfg_st = mIPCNetVideoSysCfg_st.vi.get(mCurViIndex);
                JSONStructProtocal.IPCNetVideoInputEncChnlCfg_st ench_cfg_st = vi_cfg_st.ench.get(CurStreamIndex);
                ench_cfg_st.br = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        framerate_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                framerate_tv.setText(progress+"");
                JSONStructProtocal.IPCNetVideoInputCfg_st vi_cfg_st = mIPCNetVideoSysCfg_st.vi.get(mCurViIndex);
                JSONStructProtocal.IPCNetVideoInputEncChnlCfg_st ench_cfg_st = vi_cfg_st.ench.get(CurStreamIndex);
                // As with bitrate, the frame rate shown after clamping to 30 is written back into
                // the config entry.
                ench_cfg_st.frate = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        vi_channel_cb.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // pos is a position in the config list. For example, with config entries whose vi
                // values are 0 and 2, picking pos 1 sets mCurViIndex to 1 and mCurVi to 2, so info
                // is then read from info vi entry 2.
                JSONStructProtocal.IPCNetVideoInputCfg_st vi_cfg_st = mIPCNetVideoSysCfg_st.vi.get(pos);
                Log.d(TAG, "vi_channel_cb onItemClick");
                mCurViIndex = pos;
                mCurVi = vi_cfg_st.vi;
                updateUIfromDevice();
            }
        });
    }

    /**
     * Makes the new tab the current stream and restyles only the previous and new buttons. It does
     * nothing when both are equal, so onClick must call it before updateUIfromDevice.
     */
    private void updateStreamBtn(int prev, int now) {
        Log.d(TAG, "prevIdx:"+prev+" nowIdx:"+now);
        if(prev == now) return;
        CurStreamIndex = now;
        for(int i=0;i<streamBtn.length;i++) {
            if(i == prev) {
                streamBtn[i].setBackgroundResource(R.drawable.btn_rect_border);
                streamBtn[i].setTextColor(getResources().getColor(R.color.color_top_bg));
            }
            else if(i == now) {
                streamBtn[i].setBackgroundResource(R.drawable.btn_rect);
                streamBtn[i].setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
            case R.id.back_btn:
                finish();
                break;
            case R.id.main_stream_btn:
                updateStreamBtn(CurStreamIndex, 0);
                updateUIfromDevice();
                break;
            case R.id.sub_stream_btn:
                updateStreamBtn(CurStreamIndex, 1);
                updateUIfromDevice();
                break;
            case R.id.snapshot_stream_btn:
                updateStreamBtn(CurStreamIndex, 2);
                updateUIfromDevice();
                break;
            case R.id.record_stream_btn:
                updateStreamBtn(CurStreamIndex, 3);
                updateUIfromDevice();
                break;
            case R.id.save_btn:
                // Sends only the current input's config entry, serialized from the values the
                // controls have edited; the device's answer arrives as message 1207.
                Cmds.IPCNetMsgSetVideoSysCfg(mServiceStub, strDID,mIPCNetVideoSysCfg_st.vi.get(mCurViIndex).toJSONString());
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops replies from being delivered to this destroyed activity; setting the
        // field to null keeps a second call from doing it again.
        if(mBridgeService != null) {
            mBridgeService.removeServiceStub(mServiceStub);
            mBridgeService = null;
        }
    }

    /**
     * Fills every control from the current config entry and the matching info entry. It runs when
     * the config arrives and after each tab, channel or source change, and reads mCurVi,
     * mCurViIndex and CurStreamIndex.
     */
    private void updateUIfromDevice() {

        JSONStructProtocal.IPCNetVideoInputCfg_st vi_cfg_st;
        if(mIPCNetVideoSysCfg_st.vi.size() > 0 && mViChList == null) {
            mViChList = new String [mIPCNetVideoSysCfg_st.vi.size()];
            int i = 0;
            for( JSONStructProtocal.IPCNetVideoInputCfg_st vii : mIPCNetVideoSysCfg_st.vi)
            {
                // Each label is the video channel string plus the entry's vi value, and the combo
                // box starts at the channel position passed in the intent.
                mViChList[i] = getString(R.string.str_video_chanel)+" "+vii.vi;
                i++;
            }
            vi_channel_cb.setData(mViChList);
            vi_channel_cb.setCurPos(mCurViIndex);
            mCurVi = mIPCNetVideoSysCfg_st.vi.get(mCurViIndex).vi;
            // With a single channel there is nothing to choose, so the channel combo box is
            // hidden.
            if(mViChList.length <= 1)
                vi_channel_cb.setVisibility(View.GONE);
        }
        // The config is requested only after the info parses, so an empty info list here means the
        // info held no inputs.
        if(mIPCNetVideoSysInfo_st.vi.size() == 0)
            return;
        JSONStructProtocal.IPCNetVideoInputInfo_st vi_info_st = mIPCNetVideoSysInfo_st.vi.get(mCurVi);
        if(mIPCNetVideoSysCfg_st.vi.size() > 0)
            vi_cfg_st = mIPCNetVideoSysCfg_st.vi.get(mCurViIndex);
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.str_device_video_para_error), Toast.LENGTH_LONG).show();
            return;
        }
        if(vi_cfg_st.ench.size() <= 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_device_video_para_error), Toast.LENGTH_LONG).show();
            return;
        }

        // The device reports fewer streams than the selected tab. For the snapshot and record tabs
        // a lone "ch0" source is shown. For other tabs the source keeps the previous stream's
        // value. The settings are hidden in both cases.
        if(vi_cfg_st.ench.size() <= CurStreamIndex) {
            if(CurStreamIndex == 2 || CurStreamIndex == 3){//如果设备只有2个码流，选择截图和录像时，给与默认值，好让用户知道别的还能看
                mEncoderSrc = new String[1];
                String soureStr = "ch0";
                mEncoderSrc[0] = soureStr;
                encode_source_cb.setData(mEncoderSrc);
                encode_source_cb.setCurPos(0);
            }
            findViewById(R.id.encode_setting_lay).setVisibility(View.GONE);
            return;
        }

        JSONStructProtocal.IPCNetVideoInputEncChnlCfg_st ench_cfg_st = vi_cfg_st.ench.get(CurStreamIndex);

        // Converts the stored source flag back to its name, with an unknown flag treated as
        // "venc", and selects the info list entry with that name, defaulting to position 0. For
        // example, flag 8 gives "ch1", which is position 2 in a list of venc, ch0, ch1.
        mEncoderSrc = new String[vi_info_st.vench.get(CurStreamIndex).src.size()];
        String soureStr="ch0";
        switch (ench_cfg_st.src)
        {
            case 1:
                soureStr = "venc";
                break;
            case 2:
                soureStr = "vs";
                break;
            case 4:
                soureStr = "ch0";
                break;
            case 8:
                soureStr = "ch1";
                break;
            case 16:
                soureStr = "ch2";
                break;
            case 32:
                soureStr = "ch3";
                break;
            default:
                soureStr = "venc";
                break;
        }
        int pos1 = 0;
        for(int i = 0 ;i < vi_info_st.vench.get(CurStreamIndex).src.size();i++) {
            mEncoderSrc[i] = vi_info_st.vench.get(CurStreamIndex).src.get(i);
            if(soureStr.equalsIgnoreCase(mEncoderSrc[i]))
                pos1 = i;
        }
        encode_source_cb.setData(mEncoderSrc);
        encode_source_cb.setCurPos(pos1);
        // Bitrate, encoder, resolution and frame rate apply only when the stream's source is venc,
        // so the settings section is shown only for flag 1.
        if(ench_cfg_st.src == 1)//venc
        {
            findViewById(R.id.encode_setting_lay).setVisibility(View.VISIBLE);
            mEncoderList = new String[vi_info_st.vench.get(CurStreamIndex).enc.size()];

            int pos2 = 0;
            soureStr = "H264";
            // The default case falls through to case 0, so any unknown encoder code is shown as
            // H264.
            switch (ench_cfg_st.venc) {
                default:
                case 0:
                    soureStr = "H264";
                    break;
                case 1:
                    soureStr = "MJPEG";
                    break;
                case 2:
                    soureStr = "H265";
                    break;
            }
            for (int i = 0; i < vi_info_st.vench.get(CurStreamIndex).enc.size(); i++) {
                mEncoderList[i] = vi_info_st.vench.get(CurStreamIndex).enc.get(i);
                if (soureStr.equalsIgnoreCase(mEncoderList[i]))
                    pos2 = i;
            }
            encoder_cb.setData(mEncoderList);
            encoder_cb.setCurPos(pos2);

            mRateCtrl=new String[]{"VBR", "CBR"};
            bitrate_control_cb.setData(mRateCtrl);
            // brCtrl is used directly as the position in the two-entry VBR and CBR list.
            bitrate_control_cb.setCurPos(ench_cfg_st.brCtrl);

            mResolutionList = new String[vi_info_st.vench.get(CurStreamIndex).resl.size()];
            int pos4=0;
            for (int i = 0; i < vi_info_st.vench.get(CurStreamIndex).resl.size(); i++) {
                JSONStructProtocal.IPCNetResl_st resl = vi_info_st.vench.get(CurStreamIndex).resl.get(i);
                // Labels read as width x height, for example 1920x1080; if the configured size
                // matches no entry, position 0 is selected.
                mResolutionList[i]=""+resl.w+"x"+resl.h;
                if(ench_cfg_st.w == resl.w && ench_cfg_st.h == resl.h)
                    pos4=i;
            }
            resolution_cb.setData(mResolutionList);
            resolution_cb.setCurPos(pos4);
            pic_quality_tv.setText(ench_cfg_st.br+"Kbit/s");
            // setProgress can trigger the seek bar listener, which writes the shown value back
            // into this same config entry.
            encode_seekbar.setProgress(ench_cfg_st.br);
            framerate_tv.setText(""+ench_cfg_st.frate);
            framerate_seekbar.setProgress(ench_cfg_st.frate);
        }
        else
        {
            findViewById(R.id.encode_setting_lay).setVisibility(View.GONE);
        }
    }
}
