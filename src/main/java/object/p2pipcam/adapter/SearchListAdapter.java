package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices found by the LAN search. AddCamera is called on the search callback thread and only
 * collects; the rows change when notifyDataSetChanged runs on the UI thread.
 */
public class SearchListAdapter extends BaseAdapter {
    private LayoutInflater listContainer;
    /**
     * Results collected so far, guarded by itself.
     */
    private final List<SearchDevItem> mFoundList = new ArrayList<SearchDevItem>();
    /**
     * The rows shown, a copy of mFoundList taken on the UI thread.
     */
    private List<SearchDevItem> listItems = new ArrayList<SearchDevItem>();

    public SearchListAdapter(Context context) {
        listContainer = LayoutInflater.from(context);
    }

    /**
     * Forgets all results. The rows go on the next notifyDataSetChanged.
     */
    public void ClearAll() {
        synchronized (mFoundList) {
            mFoundList.clear();
        }
    }

    /**
     * Adds a found device. A device id already in the list is not added again, and false is
     * returned.
     */
    public boolean AddCamera(String mac, String name, String did, int status, boolean bAdded, String ip) {
        synchronized (mFoundList) {
            for (SearchDevItem item : mFoundList) {
                if (item.uuid.equals(did)) {
                    return false;
                }
            }
            SearchDevItem item = new SearchDevItem();
            item.name = name;
            item.uuid = did;
            item.bAdded = bAdded;
            item.ipAddr = ip;
            mFoundList.add(item);
        }
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        synchronized (mFoundList) {
            listItems = new ArrayList<SearchDevItem>(mFoundList);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Null for a position that is not shown.
     */
    public SearchDevItem getItemContent(int position) {
        if (position < 0 || position >= listItems.size()) {
            return null;
        }
        return listItems.get(position);
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemContent(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchListItem holder;
        if (convertView == null) {
            convertView = listContainer.inflate(R.layout.lu_search_list_item, parent, false);
            holder = new SearchListItem();
            holder.name_tv = (TextView) convertView.findViewById(R.id.lu_search_name_tv);
            holder.did_tv = (TextView) convertView.findViewById(R.id.lu_search_did_tv);
            holder.ip_tv = (TextView) convertView.findViewById(R.id.lu_search_ip_tv);
            holder.added_tv = (TextView) convertView.findViewById(R.id.lu_search_added_tv);
            convertView.setTag(holder);
        } else {
            holder = (SearchListItem) convertView.getTag();
        }
        SearchDevItem item = listItems.get(position);
        holder.name_tv.setText(item.name);
        holder.did_tv.setText(item.uuid);
        holder.ip_tv.setText(item.ipAddr);
        holder.added_tv.setVisibility(item.bAdded ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public class SearchDevItem {
        public String name;
        public String uuid;
        public String ipAddr;
        public boolean bAdded;
    }

    private final class SearchListItem {
        TextView name_tv;
        TextView did_tv;
        TextView ip_tv;
        TextView added_tv;
    }
}
