/*
 * Lists the formats of the video source bound to one video input as a single-select list, each
 * shown as width*height@frame rate with its encoding. The constructor builds one selection record
 * per format and marks the configured one. Clicks on a row's selection image move the mark, but
 * only when the source allows option changes. The owning dialog reads the result through
 * getSelectedIndex and getSelectedVi; this adapter never writes to the config.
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

public class VideoInputReslListAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "AlarmLogAdapter";
    /**
     * One record per format, in the same order as the source's option list, so list index, mPos
     * and option index agree.
     */
    public List<DataBean> mDataList = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Index into mCfg.vi of the input being edited, fixed at construction.
     */
    private int mVi = 0;
    private CameraParamsBean mCameraParamsBean;
    private JSONStructProtocal.IPCNetVideoSysCfg_st mCfg;
    private JSONStructProtocal.IPCNetVideoSysInfo_st mInfo;


    public VideoInputReslListAdapter(Context context, CameraParamsBean dev,
                                     JSONStructProtocal.IPCNetVideoSysInfo_st info,
                                     JSONStructProtocal.IPCNetVideoSysCfg_st cfg, int vi) {
        this.context = context;
        mCameraParamsBean = dev;
        mInfo = info;
        mCfg = cfg;
        this.inflater = LayoutInflater.from(context);
        mVi = vi;
        int i = 0;
        // Counts the options of the source set for this input at construction; only the count is
        // used here.
        for(JSONStructProtocal.VideoSourceFmt_st option : info.getVideoSourceInfo(cfg.vi.get(vi).vs.idx).option){
            DataBean d = new DataBean(i++);
            mDataList.add(d);
        }
        // Marks the configured option; an empty list skips this, and the stored option must be
        // below the list size or get throws.
        if(mDataList.size()>0) {
            mDataList.get(cfg.vi.get(vi).vs.option).selected = true;
        }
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
        // The row position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.video_input_resl_item, null);
            holder = new ViewHolder();
            holder.input_resl_tv = convertView.findViewById(R.id.input_resl_tv);
            holder.input_format_tv = convertView.findViewById(R.id.input_format_tv);
            holder.selImg = convertView.findViewById(R.id.selImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DataBean d = mDataList.get(position);
        d.holder = holder;
        // The adapter itself is the click listener; the record in the tag tells onClick which row
        // was hit.
        holder.selImg.setOnClickListener(this);
        holder.selImg.setTag(d);
        // Selected rows show the pressed image, others the default one, redrawn after
        // notifyDataSetChanged.
        holder.selImg.setBackgroundResource(d.selected ? R.mipmap.btn_select_pressed : R.mipmap.btn_select_def);
        // The format is looked up again from the current config, so rows match the records only
        // while the input's source index is unchanged since construction.
        JSONStructProtocal.VideoSourceFmt_st option = mInfo.getVideoSourceInfo(mCfg.vi.get(mVi).vs.idx).option.get(position);
        // E.g. width 1920, height 1080, frame rate 25 gives "1920*1080@25".
        holder.input_resl_tv.setText(option.w+"*"+option.h+"@"+option.frate);

        holder.input_format_tv.setText(option.enc);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Rejects any change with a toast when the source does not allow option changes.
        if (!mInfo.getVideoSourceInfo(mCfg.vi.get(mVi).vs.idx).optChangable) {
            Toast.makeText(context, context.getString(R.string.str_no_changed), Toast.LENGTH_LONG).show();
            return;
        }

        DataBean tag = (DataBean) v.getTag();
        // Clicking the already marked row does nothing, so after construction exactly one row
        // stays marked whenever the list is non-empty.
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
     * Returns the first marked position, or 0 when none is marked, e.g. for an empty list.
     */
    public int getSelectedIndex(){
        for (DataBean dataBean : mDataList) {
            if(dataBean.selected){
                return dataBean.mPos;
            }
        }
        return 0;
    }

    public int getSelectedVi() {
        return mVi;
    }

    private class ViewHolder {
        public TextView input_resl_tv;
        public TextView input_format_tv;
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
