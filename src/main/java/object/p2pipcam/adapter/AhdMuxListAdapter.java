/*
 * Lists channel numbers for a camera viewer, labelling each entry with the setting_channel string
 * followed by its number plus one. The list lives in a static field that each new adapter
 * replaces, so every instance reads the most recently passed list.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallavo.p2pclient.CameraViewerActivity;
import com.vallavo.p2pclient.R;

import java.util.ArrayList;

public class AhdMuxListAdapter extends BaseAdapter {
	
	public static ArrayList<Integer> mMorePtzSettingList = new ArrayList<Integer>();
	
	private Context context;
	private CameraViewerActivity playactivity;
	private String strDID;
	
	public AhdMuxListAdapter(Context context,String strDID,ArrayList<Integer> morePtzSettingList){
		super();
		this.context = context;
		this.strDID = strDID;
		// The context must be a CameraViewerActivity, or this cast throws ClassCastException.
		this.playactivity = (CameraViewerActivity)context;
		AhdMuxListAdapter.mMorePtzSettingList = morePtzSettingList;
	}

	@Override
	public int getCount() {
		
		return mMorePtzSettingList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return mMorePtzSettingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	public ViewHolder holder = null;
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	// Rows reuse convertView and its ViewHolder tag; the shared holder field is assigned and
    	// used under this lock.
    	synchronized(this){
    		if(convertView == null)//当缓冲的convertView没有时，进行创建
            {
            	holder = new ViewHolder();
            	convertView = LayoutInflater.from(context).inflate(R.layout.more_ptz_setting_cell, null);
            	holder.ptzSettingName = (TextView)convertView.findViewById(R.id.ptz_setting_name);
            	convertView.setTag(holder);
            }else//当缓冲的convertView有数据的时，直接获取ViewHolder
            {
            	holder = (ViewHolder)convertView.getTag();
            }

            // Channel values are zero-based: a stored 0 is shown as the channel string followed by
            // 1.
            String strPtzName = context.getResources().getString(R.string.setting_channel) + ( mMorePtzSettingList.get(position)+1 );
            		
            holder.ptzSettingName.setText(strPtzName);
    		
    		return convertView;
		}
    }

    public final class ViewHolder{
    	TextView ptzSettingName;
    }
}
