package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for setting-style lists. The row layout comes from each item's celltype; the host
 * builds a holder for a new row in createHolder and fills it in updateHolder, the same split as
 * BasicRecyclerViewAdapter's initHolder/updateHolder.
 */
public class LuSettingAdapter extends BaseAdapter {

    public interface LuSettingAdapterCallback {
        /**
         * Called once for each newly inflated row. The result is kept as the row's tag and may be
         * null.
         */
        Object createHolder(int position, View convertView);

        /**
         * Called on every bind with the holder createHolder gave for this row.
         */
        void updateHolder(int position, Object holder);
    }

    /**
     * Row layouts by celltype. Type 3 has no layout of its own and shows as a general row.
     */
    private static final int[] g_cell_layouts = {
            R.layout.lu_setting_general_item,
            R.layout.lu_setting_split_item,
            R.layout.lu_setting_switcher_item,
            R.layout.lu_setting_general_item,
            R.layout.lu_setting_center_text_item,
            R.layout.lu_setting_check_item,
            R.layout.lu_setting_cloud_history_item
    };

    private LayoutInflater mInflater;
    private LuSettingAdapterCallback mInterface = null;
    /**
     * The list passed in is held by reference; positions given to the callback index it.
     */
    private List<LuSettingItem> mDataList = new ArrayList<>();

    public LuSettingAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setInterface(LuSettingAdapterCallback callback) {
        mInterface = callback;
    }

    /**
     * Replaces the list and redraws all rows.
     */
    public void setDataList(List<LuSettingItem> list) {
        mDataList = list == null ? new ArrayList<LuSettingItem>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return g_cell_layouts.length;
    }

    @Override
    public int getItemViewType(int position) {
        int type = mDataList.get(position).celltype;
        if (type < 0 || type >= g_cell_layouts.length) {
            return 0;
        }
        return type;
    }

    /**
     * Separator rows cannot be tapped.
     */
    @Override
    public boolean isEnabled(int position) {
        return mDataList.get(position).celltype != 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(g_cell_layouts[getItemViewType(position)], parent, false);
            Object holder = null;
            if (mInterface != null) {
                holder = mInterface.createHolder(position, view);
            }
            view.setTag(holder);
        }
        if (mInterface != null) {
            mInterface.updateHolder(position, view.getTag());
        }
        return view;
    }
}
