package object.p2pipcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import object.p2pipcam.bean.AlarmLogBean;

/**
 * Alarm message list: thumbnail of the alarm picture once it is on the phone, alarm time and the
 * download progress. In edit mode each row carries a selection mark and a tap toggles it.
 */
public class AlarmLogAdapter extends BaseAdapter {

    private static final String alarmpicSign = "alarmpic/";

    private LayoutInflater listContainer;
    /**
     * A copy of the list given to addAlarmLogList, so the owner may refill its own list on another
     * thread.
     */
    private ArrayList<AlarmLogBean> mDataList = new ArrayList<>();
    /**
     * Selected messages, by identity.
     */
    private Set<AlarmLogBean> mSelectedSet = Collections.newSetFromMap(new IdentityHashMap<AlarmLogBean, Boolean>());
    private LruCache<String, Bitmap> mThumbCache = new LruCache<>(40);

    public boolean isEditing = false;

    public AlarmLogAdapter(Context context) {
        listContainer = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows with a copy of list. Selected messages that are gone are unselected.
     */
    public void addAlarmLogList(ArrayList<AlarmLogBean> list) {
        mDataList = list == null ? new ArrayList<AlarmLogBean>() : new ArrayList<>(list);
        Set<AlarmLogBean> shown = Collections.newSetFromMap(new IdentityHashMap<AlarmLogBean, Boolean>());
        shown.addAll(mDataList);
        mSelectedSet.retainAll(shown);
        notifyDataSetChanged();
    }

    /**
     * Leaving edit mode clears the selection.
     */
    public void setEditing(boolean editing) {
        isEditing = editing;
        if (!editing) {
            mSelectedSet.clear();
        }
        notifyDataSetChanged();
    }

    public void selectall() {
        mSelectedSet.addAll(mDataList);
        notifyDataSetChanged();
    }

    public void selectreverse() {
        for (AlarmLogBean bean : mDataList) {
            if (!mSelectedSet.remove(bean)) {
                mSelectedSet.add(bean);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Selected messages in list order.
     */
    public ArrayList<AlarmLogBean> selectedData() {
        ArrayList<AlarmLogBean> ret = new ArrayList<>();
        for (AlarmLogBean bean : mDataList) {
            if (mSelectedSet.contains(bean)) {
                ret.add(bean);
            }
        }
        return ret;
    }

    /**
     * The message whose local picture file name starts with alarmTime, the token between
     * "alarmpic/" and the first "_" after it; null if none.
     */
    public AlarmLogBean getAlarmLogBean(String alarmTime) {
        if (alarmTime == null) {
            return null;
        }
        for (AlarmLogBean bean : mDataList) {
            String path = bean.picLocalPath != null ? bean.picLocalPath : bean.picLocalPathPrefix;
            if (path == null) {
                continue;
            }
            int start = path.indexOf(alarmpicSign);
            if (start < 0) {
                continue;
            }
            String name = path.substring(start + alarmpicSign.length());
            int end = name.indexOf("_");
            String token = end < 0 ? name : name.substring(0, end);
            if (token.equals(alarmTime)) {
                return bean;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public AlarmLogBean getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlarmLogListItem item;
        if (convertView == null) {
            convertView = listContainer.inflate(R.layout.lu_alarm_log_item, parent, false);
            item = new AlarmLogListItem();
            item.select_iv = (ImageView) convertView.findViewById(R.id.lu_alarm_select_iv);
            item.pic_iv = (ImageView) convertView.findViewById(R.id.lu_alarm_pic_iv);
            item.time_tv = (TextView) convertView.findViewById(R.id.lu_alarm_time_tv);
            item.progress_tv = (TextView) convertView.findViewById(R.id.lu_alarm_progress_tv);
            convertView.setTag(item);
        } else {
            item = (AlarmLogListItem) convertView.getTag();
        }
        final AlarmLogBean bean = mDataList.get(position);

        item.time_tv.setText(bean.datetimeStr);
        if (bean.isDownloading) {
            item.progress_tv.setVisibility(View.VISIBLE);
            item.progress_tv.setText(bean.mDownloadProgress + "%");
        } else {
            item.progress_tv.setVisibility(View.GONE);
        }

        Bitmap thumb = loadThumb(bean.picLocalPath);
        if (thumb != null) {
            item.pic_iv.setImageBitmap(thumb);
        } else {
            item.pic_iv.setImageResource(R.drawable.lu_alarm_no_pic);
        }

        // In edit mode the row takes the tap itself to toggle the selection; otherwise the tap
        // goes to the list's item click listener.
        if (isEditing) {
            item.select_iv.setVisibility(View.VISIBLE);
            item.select_iv.setImageResource(mSelectedSet.contains(bean) ? R.drawable.dev_choose_pressed : R.drawable.dev_choose_normal);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mSelectedSet.remove(bean)) {
                        mSelectedSet.add(bean);
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            item.select_iv.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }
        return convertView;
    }

    /**
     * A small copy of the picture, or null while the file is not on the phone.
     */
    private Bitmap loadThumb(String path) {
        if (path == null) {
            return null;
        }
        Bitmap bmp = mThumbCache.get(path);
        if (bmp != null) {
            return bmp;
        }
        if (!new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > 320) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        bmp = BitmapFactory.decodeFile(path, options);
        if (bmp != null) {
            mThumbCache.put(path, bmp);
        }
        return bmp;
    }

    public final class AlarmLogListItem {
        public ImageView select_iv;
        public ImageView pic_iv;
        public TextView time_tv;
        public TextView progress_tv;
    }
}
