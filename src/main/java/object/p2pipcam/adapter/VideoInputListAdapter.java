/*
 * Shows one row per entry of the video input config list, with its channel number, name, bound
 * source sensor and interface, enabled state and an audio input combo. The config and capability
 * objects are held by reference and passed on to the two dialog adapters, so edits made through
 * rows and dialogs land in the same objects. Row buttons flip the enabled flag in place, open a
 * source-choice or input-option dialog, or start the encode settings screen for that row. A
 * dialog's OK writes the chosen value into the config and asks the hosting
 * SettingVideoInputActivity to push it with setVideoSysCfg. Because of these casts the adapter
 * must be built with that activity, also a BaseActivity, as its context.
 */
package object.p2pipcam.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.BaseActivity;
import com.vallavo.p2pclient.R;
import com.vallavo.p2pclient.Setting.SettingNewEncodeSettingActivity;
import com.vallavo.p2pclient.Setting.SettingVideoInputActivity;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.customComponent.ComboBox;

public class VideoInputListAdapter extends BaseAdapter {

    /**
     * Log tag for getCount and getView.
     */
    private static final String TAG = "VideoSourceListAdapter";
    private LayoutInflater listContainer = null;

    /**
     * Editable video config; its vi list sets the row count and is changed in place by the enable
     * toggle and both dialogs.
     */
    private JSONStructProtocal.IPCNetVideoSysCfg_st mCfg;
    /**
     * Device capability info, read for source details, the source count and the per-input
     * vsChangable flag.
     */
    private JSONStructProtocal.IPCNetVideoSysInfo_st mInfo;
    /**
     * Audio config whose ai list fills each row's audio input combo.
     */
    JSONStructProtocal.IPCNetAudioSysCfg_st mAsCfg;

    private String mVersion = "";
    private Context context;
    private CameraParamsBean mCameraParamsBean;

    /**
     * Stores the given references as they are; the context is later cast to Activity, BaseActivity
     * and SettingVideoInputActivity by the click handlers.
     */
    public VideoInputListAdapter(Context context, CameraParamsBean dev, JSONStructProtocal.IPCNetVideoSysInfo_st info, JSONStructProtocal.IPCNetVideoSysCfg_st cfg,
                                 JSONStructProtocal.IPCNetAudioSysCfg_st asCfg){
        this.context = context;
        mCameraParamsBean = dev;
        mInfo = info;
        mCfg = cfg;
        mAsCfg = asCfg;
        listContainer = LayoutInflater.from(context); //创建视图容器并设置上下文
    }

    @Override
    public int getCount() {
        // mCfg and its vi list must be non-null before the list is first laid out.
        Log.d(TAG, "getCount mCfg.vi.size="+mCfg.vi.size());
        return mCfg.vi.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SettingListItem tv = null;
        View view = null;
        // Config entry for this row, read before the view is bound so both the new-view and
        // recycled-view paths use it.
        JSONStructProtocal.IPCNetVideoInputCfg_st vicfg = mCfg.vi.get(position);
        // Holder pattern: the views are looked up once per inflated row and cached in the tag,
        // then reused when the list recycles the row.
        if (convertView == null) {
            tv = new SettingListItem();
            view = listContainer.inflate(R.layout.video_input_list_item,null);
            tv.item_lv = (View) view.findViewById(R.id.item_lv);
            tv.vs_ch_name_tv = (TextView) view.findViewById(R.id.vs_ch_name_tv);
            tv.video_source_tv = (TextView) view.findViewById(R.id.video_source_tv);
            tv.interface_tv = (TextView) view.findViewById(R.id.interface_tv);
            tv.divider = (ImageView) view.findViewById(R.id.divider_iv);
            tv.sel_video_source_btn = view.findViewById(R.id.sel_video_source_btn);
            tv.input_setting_btn = view.findViewById(R.id.input_setting_btn);
            tv.encode_setting_btn = view.findViewById(R.id.encode_setting_btn);
            tv.vi_enable_btn = view.findViewById(R.id.vi_enable_btn);
            tv.video_channel_tv = view.findViewById(R.id.video_channel_tv);
            tv.sel_audio_source_cb = (ComboBox) view.findViewById(R.id.sel_audio_source_cb);
            view.setTag(tv);
        } else {
            view = convertView;
            tv = (SettingListItem)view.getTag();
        }

        // Each button's tag is set on every bind, not only at inflate time, so a click always
        // reaches the holder of the row the view now shows.
        tv.sel_video_source_btn.setTag(tv);
        tv.input_setting_btn.setTag(tv);
        tv.encode_setting_btn.setTag(tv);
        tv.vi_enable_btn.setTag(tv);
        // Listeners read position from the holder at click time; updating it here keeps a recycled
        // row pointing at its current index instead of the one it was built for.
        tv.position = position;
        // Shows the entry's own vi field, which can differ from the row position used for clicks,
        // toasts and the encode screen extra.
        tv.video_channel_tv.setText("" + (vicfg.vi));
        // Enabled inputs get the enable drawable and a white row, disabled ones the disable
        // drawable and a light gray row; both branches run so a recycled row never keeps old
        // styling.
        if(vicfg.alive){
            tv.vi_enable_btn.setBackgroundResource(R.drawable.btn_enable);
            tv.item_lv.setBackgroundColor(listContainer.getContext().getColor(R.color.white));
        }else{
            tv.vi_enable_btn.setBackgroundResource(R.drawable.btn_disable);
            tv.item_lv.setBackgroundColor(listContainer.getContext().getColor(R.color.lightLightGray));
        }

        // Enable toggle only edits mCfg and the row's look; it does not call setVideoSysCfg, so
        // the new state is sent only when a later dialog OK pushes the whole config.
        tv.vi_enable_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingListItem holder = (SettingListItem)v.getTag();
                int pos = holder.position;
                JSONStructProtocal.IPCNetVideoInputCfg_st vicfg = mCfg.vi.get(pos);
                // XOR with true flips the flag: true becomes false and false becomes true.
                vicfg.alive ^= true;

                if(vicfg.alive){
                    holder.vi_enable_btn.setBackgroundResource(R.drawable.btn_enable);
                    holder.item_lv.setBackgroundColor(listContainer.getContext().getColor(R.color.white));
                }else{
                    holder.vi_enable_btn.setBackgroundResource(R.drawable.btn_disable);
                    holder.item_lv.setBackgroundColor(listContainer.getContext().getColor(R.color.lightLightGray));
                }
            }
        });

        tv.sel_video_source_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingListItem holder = (SettingListItem)v.getTag();
                int pos = holder.position;
                JSONStructProtocal.IPCNetVideoInputCfg_st vicfg = mCfg.vi.get(pos);

                // A disabled input cannot pick a source; the toast joins the two strings and the
                // row position, e.g. row 2 ends in "...2".
                if(!vicfg.alive){
                    String str = context.getString(R.string.str_open_first)
                            +" "+context.getString(R.string.str_video_chanel)+holder.position;
                    Toast.makeText(context, str, Toast.LENGTH_LONG).show();
                    return;
                }

                // Casts the context to Activity to own the dialog.
                showVideoSourceListDialog((Activity) context, holder.position);
            }
        });

        tv.input_setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingListItem holder = (SettingListItem)v.getTag();
                int pos = holder.position;
                JSONStructProtocal.IPCNetVideoInputCfg_st vicfg = mCfg.vi.get(pos);
                // Same disabled-input guard as the source button, before the input option dialog.
                if(!vicfg.alive){
                    String str = context.getString(R.string.str_open_first)
                            +" "+context.getString(R.string.str_video_chanel)+holder.position;
                    Toast.makeText(context, str, Toast.LENGTH_LONG).show();
                    return;
                }

                showVsInputSettingDialog((Activity) context, holder.position);
            }
        });

        tv.encode_setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingListItem holder = (SettingListItem)v.getTag();
                int pos = holder.position;
                JSONStructProtocal.IPCNetVideoInputCfg_st vicfg = mCfg.vi.get(pos);

                // Same guard, with a short toast, before opening the encode screen.
                if(!vicfg.alive){
                    String str = context.getString(R.string.str_open_first)
                            +" "+context.getString(R.string.str_video_chanel)+holder.position;
                    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The encode screen gets the row position as "vi", plus the camera id and name
                // from the bean.
                final int vi = holder.position;
                final BaseActivity activity = (BaseActivity) context;

                activity.startActivity(new Intent(activity, SettingNewEncodeSettingActivity.class)
                        .putExtra("cameraid", mCameraParamsBean.did)
                        .putExtra("vi", vi)
                        .putExtra("camera_name", mCameraParamsBean.name));
            }
        });

        // The combo is filled only when there are audio inputs; with none it is left as it was, so
        // a recycled row keeps its earlier data.
        if(mAsCfg.ai.size()>0){
            // Combo entries are the ai ids in list order, e.g. ids 0 and 1 give {"0","1"}.
            String[] aiStrs = new String[mAsCfg.ai.size()];
            for(int i=0; i<aiStrs.length; ++i){
                aiStrs[i] = mAsCfg.ai.get(i).ai+"";
            }
            tv.sel_audio_source_cb.setData(aiStrs);
            // The input's ai value is passed as the combo position.
            tv.sel_audio_source_cb.setCurPos(mCfg.vi.get(position).ai);
        }

        view.setBackgroundResource(R.drawable.listitem_pressed_selector);
        // Calls mInfo.vs.size(), so mInfo.vs must be non-null as well.
        Log.d(TAG, "vicfg.name:"+vicfg.name+" vs.idx:"+vicfg.vs.idx+" vs.size:"+mInfo.vs.size());

        tv.vs_ch_name_tv.setText(vicfg.name);
        // Source texts are set only when the configured index is below the source count and its
        // info exists; otherwise the texts are left unchanged, and a recycled row keeps its
        // earlier values.
        if(vicfg.vs.idx < mInfo.getVideoSourceNum()){
            JSONStructProtocal.IPCNetVideoSourceInfo_st vsinfo = mInfo.getVideoSourceInfo(vicfg.vs.idx);
            if(null!=vsinfo) {
                // Shown as "index: sensor", e.g. index 1 gives "1: " plus the sensor.
                tv.video_source_tv.setText(vicfg.vs.idx + ": "+vsinfo.sensor);
                tv.interface_tv.setText(vsinfo.type);
            }
        }

        return view;
    }

    /**
     * Opens a translucent, untitled dialog whose list is a VideoSourceListAdapter for input vi
     * with its current source preselected; OK may write the choice back, Cancel only closes.
     */
    private void showVideoSourceListDialog(Activity activity, int vi){
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.r_vs_input_setting_popwindow);
        TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
        dialog_title.setText(R.string.str_video_source);

        ListView item_lv = dialog.findViewById(R.id.item_lv);
        // The dialog adapter gets the same mInfo and mCfg, so its gating and preselection follow
        // this adapter's data.
        item_lv.setAdapter(new VideoSourceListAdapter(context, mCameraParamsBean, mInfo, mCfg, vi));

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSourceListAdapter adapter = (VideoSourceListAdapter) item_lv.getAdapter();
                // The adapter returns the vi it was built with, which also indexes mInfo.vi.
                final int vi = adapter.getSelectedVi();
                // If the device does not allow changing this input's source, OK only shows the
                // no-change toast.
                if(mInfo.vi.get(vi).vsChangable){
                    final int vsidx = adapter.getSelectedVsIdx();
                    // Writes and pushes only on a real change: config index 0 with row 1 chosen
                    // stores 1 and calls setVideoSysCfg, choosing 0 again shows the no-change
                    // toast.
                    if(mCfg.vi.get(vi).vs.idx != vsidx){
                        mCfg.vi.get(vi).vs.idx = vsidx;
                        ( (SettingVideoInputActivity)context).setVideoSysCfg();
                    }else{
                        Toast.makeText(context, context.getString(R.string.str_no_changed), Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(context, context.getString(R.string.str_no_changed), Toast.LENGTH_LONG).show();
                }
                // The dialog closes after OK in every branch.
                dialog.dismiss();
            }
        });

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same dialog layout titled for input settings, listing the formats of the source now bound to
     * input vi through VideoInputReslListAdapter.
     */
    private void showVsInputSettingDialog(Activity activity, int vi){
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.r_vs_input_setting_popwindow);
        TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
        dialog_title.setText(R.string.str_input_setting);

        ListView item_lv = dialog.findViewById(R.id.item_lv);
        item_lv.setAdapter(new VideoInputReslListAdapter(context, mCameraParamsBean, mInfo, mCfg, vi));

        Button ok = (Button) dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoInputReslListAdapter adapter = (VideoInputReslListAdapter) item_lv.getAdapter();
                final int vi = adapter.getSelectedVi();
                // The option chosen is an index into the list of the source currently set for this
                // input, so that source's info is looked up by this index.
                final int vsidx = mCfg.vi.get(vi).vs.idx;
                final int opt = adapter.getSelectedIndex();
                // Options can change only when the source marks them changeable; otherwise OK
                // shows the no-change toast.
                if(mInfo.getVideoSourceInfo(vsidx).optChangable){
                    // As with sources, the config is written and pushed only when the chosen index
                    // differs from the stored one.
                    if(mCfg.vi.get(vi).vs.option != opt){
                        mCfg.vi.get(vi).vs.option = opt;
                        ( (SettingVideoInputActivity)context).setVideoSysCfg();
                    }else{
                        Toast.makeText(context, context.getString(R.string.str_no_changed), Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(context, context.getString(R.string.str_no_changed), Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });

        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A null version is ignored and the last value, initially empty, is kept.
     */
    public void setDevVersion(String version){
        if(version == null) return;
        mVersion = version;
    }


    /**
     * Per-row view holder; position is rewritten on each bind and read by the click listeners.
     */
    public final class SettingListItem {
        public int position;
        public View item_lv;
        public TextView vs_ch_name_tv;
        public TextView video_source_tv;
        public TextView interface_tv;
        public ImageView divider;
        public Button sel_video_source_btn;
        public Button input_setting_btn;
        public Button encode_setting_btn;
        public Button vi_enable_btn;
        public TextView video_channel_tv;
        public ComboBox sel_audio_source_cb;
    }
}
