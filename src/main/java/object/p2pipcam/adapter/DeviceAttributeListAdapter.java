package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.util.List;

import object.p2pipcam.bean.DeviceAttrBean;

/**
 * Device settings list: one row per attribute with its icon, name, current value and an arrow.
 * Items named "blank" are gaps that split the list into groups.
 */
public class DeviceAttributeListAdapter extends BaseAdapter {

    private static final String g_blank_name = "blank";

    private LayoutInflater listContainer;
    /**
     * Held by reference: the owner edits the items and calls notifyDataSetChanged.
     */
    private List<DeviceAttrBean> listItems;

    public DeviceAttributeListAdapter(Context context, List<DeviceAttrBean> listItems) {
        this.listItems = listItems;
        listContainer = LayoutInflater.from(context);
    }

    public void setDevVersion(String version) {
    }

    private boolean isBlank(int position) {
        return g_blank_name.equals(listItems.get(position).name);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isBlank(position) ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isBlank(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isBlank(position)) {
            if (convertView == null) {
                convertView = listContainer.inflate(R.layout.lu_device_attr_blank_item, parent, false);
            }
            return convertView;
        }
        DeviceAttrListItem item;
        if (convertView == null) {
            convertView = listContainer.inflate(R.layout.lu_device_attr_item, parent, false);
            item = new DeviceAttrListItem();
            item.icon_iv = (ImageView) convertView.findViewById(R.id.lu_attr_icon_iv);
            item.name_tv = (TextView) convertView.findViewById(R.id.lu_attr_name_tv);
            item.info_tv = (TextView) convertView.findViewById(R.id.lu_attr_info_tv);
            convertView.setTag(item);
        } else {
            item = (DeviceAttrListItem) convertView.getTag();
        }
        DeviceAttrBean bean = listItems.get(position);
        if (bean.icon_res_id != 0) {
            item.icon_iv.setVisibility(View.VISIBLE);
            item.icon_iv.setImageResource(bean.icon_res_id);
        } else {
            item.icon_iv.setVisibility(View.INVISIBLE);
        }
        item.name_tv.setText(bean.name);
        item.info_tv.setText(bean.info);
        return convertView;
    }

    public final class DeviceAttrListItem {
        public ImageView icon_iv;
        public TextView name_tv;
        public TextView info_tv;
    }
}
