/*
 * Lists video source channels, each row showing the source name, a "Video source" label with its
 * index and a check image for its Selected flag. The layout's settings button is hidden. The
 * adapter holds the caller's channel list by reference, so flags changed on its entries show on
 * the next redraw and are what IsAnySelect scans. getView reuses rows through a CViewHolder kept
 * in the view's tag. IPCNetVideoSourceChannel_st is the row model, defaulting to index 0,
 * interface "Digital" and name "HDMI".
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

public class VideoChannelListAdapter extends BaseAdapter
{
    public final String TAG = getClass().getName();
    
    public Context m_context = null;
    
    private LayoutInflater Inflater = null;
    
    private ArrayList<IPCNetVideoSourceChannel_st> mViList = new ArrayList<IPCNetVideoSourceChannel_st>();
    private class CViewHolder {
        TextView devName;
        TextView devIP;
        TextView url_s0;
        TextView url_s1;
        ImageView selectImg;
    }
    
    public VideoChannelListAdapter(Context context, ArrayList<IPCNetVideoSourceChannel_st> mViList) 
    {
        // With no context, the constructor leaves the inflater null and keeps the empty default
        // list instead of the one passed in.
        if (null == context) {  
            return;  
        }  
  
        m_context = context;  
        Inflater = LayoutInflater.from(m_context);  
        this.mViList = mViList;
    }
    
    @Override
    public int getCount() 
    {
        return mViList.size();
    }

    @Override
    public Object getItem(int position) 
    {
        // Out-of-range positions give null here rather than an exception.
        if (position < 0 || position >= mViList.size()) {  
            return null;  
        }  
  
       return mViList.get(position);  
    }

    @Override
    public long getItemId(int position) 
    {
        return  position;
    }
    
    /**
     * All rows share one layout and so one view type; a recycled row view may come from any
     * position.
     */
    @Override
    public int getViewTypeCount() 
    {
        return 1;
    }
    
    @Override  
    public int getItemViewType(int position) 
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        CViewHolder viewHolder = null;
        View vConvertView = convertView;

        if (vConvertView == null) {  
            LayoutInflater viInflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vConvertView = viInflater.inflate(R.layout.onvif_dev_list_item, null);
            viewHolder = new CViewHolder();
            
            viewHolder.devName = (TextView)vConvertView.findViewById(R.id.devName);
            viewHolder.devIP = (TextView)vConvertView.findViewById(R.id.devIP);
            
            // The button is hidden once at inflation, so a recycled row already has it hidden.
            vConvertView.findViewById(R.id.settingBtn).setVisibility(View.GONE);
            viewHolder.selectImg = (ImageView)vConvertView.findViewById(R.id.selectImg);
            vConvertView.setTag(viewHolder); 
        } else {  
            viewHolder = (CViewHolder) vConvertView.getTag();  
        }  
        
        IPCNetVideoSourceChannel_st vChannelInfo = mViList.get(position);  
        // A null entry leaves the row's views untouched, so a recycled row keeps whatever it
        // showed before.
        if(vChannelInfo != null)
        {
            viewHolder.devName.setText(vChannelInfo.VideoSourceName);
            // Index 2 is shown as "Video source 2".
            viewHolder.devIP.setText("Video source " + vChannelInfo.Index);
            
            if(vChannelInfo.Selected)
                viewHolder.selectImg.setImageResource(R.drawable.dev_choose_pressed);
            else
                viewHolder.selectImg.setImageResource(R.drawable.dev_choose_normal);
        }
        
        return vConvertView;
    }
    public IPCNetVideoSourceChannel_st getVideoSourceChannel(int nPosition)
    {
        // Positions at or past the end give null, while ArrayList.get throws for a negative one.
        if (nPosition >= mViList.size()) {
            return null;
        }
        return mViList.get(nPosition);
    }
    /**
     * Returns true as soon as one channel is selected; an empty list gives false.
     */
    public boolean IsAnySelect()
    {
        for(IPCNetVideoSourceChannel_st T:mViList){
            if(T.Selected == true)
                return true;
        }
        return false;
    }
    public static class IPCNetVideoSourceChannel_st {
        public int Index = 0;
        public String Interface = "Digital";
        public String VideoSourceName = "HDMI";
        public boolean Selected = false;
    }
}
