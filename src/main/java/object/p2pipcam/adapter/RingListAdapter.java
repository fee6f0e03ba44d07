/*
 * Backs a list view of ring names, with each row showing the name and a check image that reflects
 * a per-entry selected flag. addRingItem appends entries and clearRingList drops them, and neither
 * one redraws the list. The setSelected overloads rewrite every flag and then call
 * notifyDataSetChanged. getView reuses row views through a ViewHolder kept in the view's tag, and
 * it stores on each entry the holder last used to draw it.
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

public class RingListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<RingNameBean> list;
    private ViewHolder holder;
    private View.OnClickListener mOnClickListener = null;

    public void setOnSettingClickListener(View.OnClickListener listener){
        mOnClickListener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int arg0) {
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    public RingListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        list = new ArrayList<>();
    }

    private class ViewHolder {
        TextView ring_filename_tv;
        ImageView ring_choose_iv;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.ring_list_item, null);
            holder = new ViewHolder();

            holder.ring_choose_iv = (ImageView)view.findViewById(R.id.ring_choose_iv);
            holder.ring_filename_tv=(TextView)view.findViewById(R.id.ring_filename_tv);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        RingNameBean info = list.get(i);
        // The entry keeps a reference to the holder of the row that last showed it, and that
        // reference stays even after a recycled row shows another entry.
        info.holder=holder;

        holder.ring_filename_tv.setText(info.ringName);
        holder.ring_choose_iv.setImageResource(info.selected?
                R.drawable.dev_choose_pressed : R.drawable.dev_choose_normal);

         return view;
    }
    /**
     * Exactly one entry ends up selected: index 1 in a three-item list gives false, true, false.
     * An index at or past the end returns without touching any flag or redrawing.
     */
    public void setSelected(int index){
        if(index >= list.size())
            return;
        int iIndex = 0;
        for(RingNameBean info: list){
            if(index == iIndex){
                info.selected = true;
            }else{
                info.selected = false;
            }
            iIndex++;
        }
        notifyDataSetChanged();
    }
    /**
     * Marks every entry whose name contains the given text, so several entries or none may end up
     * selected.
     */
    public void setSelected(String szPath){
        for(RingNameBean info: list){
            if(info.ringName.contains(szPath))
                info.selected = true;
            else
                info.selected = false;
        }
        notifyDataSetChanged();
    }
    static public class RingNameBean{
        ViewHolder holder;
        String ringName;
        boolean selected = false;

        RingNameBean() {}
    }

    public void addRingItem(String szPath){
        RingNameBean info = new RingNameBean();
        info.holder = null;
        info.ringName = szPath;
        list.add(info);

    }
    public void clearRingList(){
        list.clear();
    }
    public String getRingName(int index){
        return list.get(index).ringName;
    }
}
