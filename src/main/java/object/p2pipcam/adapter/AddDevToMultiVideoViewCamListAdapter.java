/*
 * Shows a list of cameras where the user can tick several entries, and returns the ticked cameras.
 * Each CameraParamsBean is wrapped in a row item that holds its selection flag and the views last
 * bound for it. getView fills those views, and setSelected toggles the flag and updates the tick
 * image in place. getSelectedList reads the flags back in list order.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.CameraParamsBean;

public class AddDevToMultiVideoViewCamListAdapter extends BaseAdapter {
	private final static String TAG = "AddDevToMultiVideoViewCamListAdapter";
	private LayoutInflater					listContainer = null;
	private Context							context=null;
	
	/**
	 * One item per camera, in the order given; positions match the constructor's list until
	 * ClearAll empties it.
	 */
	private List<AddDevMultiVideoDevListItem> 	listItems = new ArrayList<AddDevMultiVideoDevListItem>();
	
	public AddDevToMultiVideoViewCamListAdapter(Context context,List<CameraParamsBean> cpbList){
		this.context = context;
		listContainer = LayoutInflater.from(context);
		for(CameraParamsBean cpb : cpbList){
			AddDevMultiVideoDevListItem item = new AddDevMultiVideoDevListItem();
			item.cpb = cpb;
			listItems.add(item);
		}
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int item) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AddDevMultiVideoDevListItem item = listItems.get(position) ;
		// A new row is inflated on every call instead of reusing convertView, and the item is
		// pointed at the new views so setSelected changes the row now on screen.
		convertView = listContainer.inflate(R.layout.add_dev_to_multi_video_view_list_item, null);
		item.devName = (TextView)convertView.findViewById(R.id.dev_name_tv);
		item.devID = (TextView)convertView.findViewById(R.id.uuid_tv);
		item.dev_choose_imv = (ImageView) convertView.findViewById(R.id.dev_choose_imv);
		convertView.setTag(item);
		CameraParamsBean cpb = item.cpb;
		convertView.setBackgroundResource(R.drawable.listitem_pressed_selector);
		item.devName.setText(cpb.name);
		item.devID.setText(cpb.did);
		item.dev_choose_imv.setBackgroundResource(item.selected ? R.drawable.dev_choose_pressed : R.drawable.dev_choose_normal);
		return convertView; 
	}
	
	public final class AddDevMultiVideoDevListItem {
		public CameraParamsBean cpb;
		public TextView devName;
		public TextView devID;
		public ImageView dev_choose_imv;
		public boolean selected = false;
	}
	
	public void ClearAll() {
		listItems.clear();
	}

	/**
	 * Expects getView to have bound this position already, because it writes straight to the
	 * item's image view.
	 */
	public void setSelected(int postion) {
		AddDevMultiVideoDevListItem item = listItems.get(postion);
		if(item != null) {
			item.selected = !item.selected;
			item.dev_choose_imv.setBackgroundResource(item.selected ? R.drawable.dev_choose_pressed : R.drawable.dev_choose_normal);
		}
	}

	public ArrayList<CameraParamsBean> getSelectedList() {
		ArrayList<CameraParamsBean> selectedList = new ArrayList<>();
		for (AddDevMultiVideoDevListItem item : listItems) {
			if (item.selected) {
				selectedList.add(item.cpb);
			}
		}
		// Returns null rather than an empty list when nothing is ticked, so callers must check for
		// null.
		return selectedList.size()==0 ? null : selectedList;
	}
}
