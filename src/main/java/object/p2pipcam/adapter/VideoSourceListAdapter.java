/*
 * Lists video source slots as a single-select list for one video input, with the slot number,
 * sensor, interface and an output name per row. The constructor expands each source entry into
 * maxNum times viNum rows and marks the row at the input's configured source index. Clicks on a
 * row's selection image move the mark only when the device allows this input's source to change.
 * The dialog that owns it reads getSelectedVsIdx and getSelectedVi on OK and does the config write
 * itself.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;

public class VideoSourceListAdapter extends BaseAdapter implements View.OnClickListener  {
    private static final String TAG = "AlarmLogAdapter";
    /**
     * One record per expanded slot; mPos equals the list index and is reported as the source
     * index.
     */
    public List<DataBean> mDataList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private int mVi = 0;

    private CameraParamsBean mCameraParamsBean;
    private JSONStructProtocal.IPCNetVideoSysCfg_st mCfg;
    private JSONStructProtocal.IPCNetVideoSysInfo_st mInfo;

    public VideoSourceListAdapter(Context context, CameraParamsBean dev
            , JSONStructProtocal.IPCNetVideoSysInfo_st info
            , JSONStructProtocal.IPCNetVideoSysCfg_st cfg, int vi) {
        this.context = context;
        mCameraParamsBean = dev;
        mInfo = info;
        mCfg = cfg;
        this.inflater = LayoutInflater.from(context);
        mVi = vi;
        int i = 0;
        // Each source adds maxNum*viNum rows numbered in order: sources with (maxNum 2, viNum 1)
        // and (1, 1) give rows 0, 1 and 2.
        for(JSONStructProtocal.IPCNetVideoSourceInfo_st item : info.vs){
            for(int k = 0; k < item.maxNum; ++k){
                for(int m = 0; m < item.viNum; ++m){
                    DataBean d = new DataBean(i++);
                    mDataList.add(d);
                }
            }
        }
        // Marks the configured source; there is no empty-list check, so the stored index must be
        // below the row count or get throws.
        mDataList.get(cfg.vi.get(vi).vs.idx).selected = true;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.video_source_list_item, null);
            holder = new ViewHolder();
            holder.vs_ch_tv = convertView.findViewById(R.id.vs_ch_tv);
            holder.sensor_tv = convertView.findViewById(R.id.sensor_tv);
            holder.interface_tv = convertView.findViewById(R.id.interface_tv);
            holder.output_ch_num_tv = convertView.findViewById(R.id.output_ch_num_tv);
            holder.resl_list_tv = convertView.findViewById(R.id.resl_list_tv);
            holder.selImg = convertView.findViewById(R.id.selImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The row position is passed directly as the index to getVideoSourceInfo.
        JSONStructProtocal.IPCNetVideoSourceInfo_st info = mInfo.getVideoSourceInfo(position);
        DataBean d = mDataList.get(position);
        d.holder = holder;
        // The adapter is the listener; the record in the tag identifies the clicked row.
        holder.selImg.setOnClickListener(this);
        holder.selImg.setTag(d);
        holder.selImg.setBackgroundResource(d.selected ? R.mipmap.btn_select_pressed : R.mipmap.btn_select_def);
        holder.vs_ch_tv.setText(position+"");
        holder.interface_tv.setText(info.type);
        holder.sensor_tv.setText(info.sensor);
        // One slot and one input shows just the sensor; several slots with one input add "_" and
        // the position minus videoSourceOffset; otherwise "_CH" and that number. E.g. offset 1 at
        // row 3 gives sensor + "_2".
        if(info.maxNum == 1 && info.viNum == 1){
            holder.output_ch_num_tv.setText(info.sensor);
        }else if(info.maxNum > 1 && info.viNum == 1){
            holder.output_ch_num_tv.setText(info.sensor+"_"+(position - info.videoSourceOffset));
        }else {
            holder.output_ch_num_tv.setText(info.sensor+"_"+"CH"+(position - info.videoSourceOffset));
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        DataBean tag = (DataBean) v.getTag();
        // The change gate uses the edited input's vsChangable flag, the same one the dialog's OK
        // checks.
        if (!mInfo.vi.get(mVi).vsChangable) {
            Toast.makeText(context, context.getString(R.string.str_no_changed), Toast.LENGTH_LONG).show();
            return;
        }

        // Clicking the marked row does nothing; otherwise the clicked row becomes the only marked
        // one and the list is redrawn.
        if (!tag.selected) {//如果没有勾选
            tag.selected = true;//选中
            for (DataBean dataBean : mDataList) {//将其他项的勾选去掉
                if (dataBean != tag) {
                    dataBean.selected = false;
                }
            }
            notifyDataSetChanged();
        }
    }
    
    /**
     * Returns the first marked slot, or 0 when none is marked.
     */
    public int getSelectedVsIdx(){
        for (DataBean dataBean : mDataList) {
            if(dataBean.selected){
                return dataBean.mPos;
            }
        }
        return 0;
    }

    /**
     * The input index given at construction, used by the dialog to find which config entry to
     * update.
     */
    public int getSelectedVi() {
        return mVi;
    }

    private class ViewHolder {
        public TextView vs_ch_tv;
        public TextView sensor_tv;
        public TextView interface_tv;
        public TextView output_ch_num_tv;
        public TextView resl_list_tv;
        public ImageView selImg;
    }

    private class DataBean {
        public boolean selected;
        public ViewHolder holder;
        public int mPos;

        DataBean(int pos){
            selected = false;
            mPos = pos;
        }
    }
}
