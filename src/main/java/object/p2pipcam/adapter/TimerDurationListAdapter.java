/*
 * Shows editable time periods whose Start and End are packed HHMMSS integers, one row per period
 * with start and end labels and a delete button. Tapping a label opens MyTimePickerDialog seeded
 * with that time and writes the chosen time back into the same period object. That object is the
 * caller's list entry when a list was passed in. Delete taps report the row position to the
 * registered OnItemDeleteClickListener, while delTimeDurationItem and AddTimerDuration change the
 * list without redrawing it. getMostLikelyDurationSetting proposes the first free period of the
 * day.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;

import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.utils.MyTimePickerDialog;
import object.p2pipcam.utils.OnItemDeleteClickListener;
import object.p2pipcam.utils.TimePicker;

public class TimerDurationListAdapter extends BaseAdapter implements View.OnClickListener{
    private static final String TAG = "IPCNetPeriod_st";

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<IPCNetPeriod_st> list;
    private ViewHolder holder;
    private View.OnClickListener mOnClickListener = null;

    /**
     * A non-null list is used by reference, so additions, deletions and time edits made here show
     * up in the caller's list.
     */
    public TimerDurationListAdapter(Context context, ArrayList<IPCNetPeriod_st> ArrayList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        if(ArrayList == null)
            list = new ArrayList<>();
        else
            list =  ArrayList;
    }

    private OnItemDeleteClickListener mOnItemDeleteClick;
    public void setOnItemDeleteClick(final OnItemDeleteClickListener l){
        mOnItemDeleteClick = l;
    }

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


    private class ViewHolder {
        TextView start_tv;
        TextView end_tv;
        ImageButton delete_btn;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.time_duration_list_item, null);
            holder = new ViewHolder();

            holder.start_tv = (TextView)view.findViewById(R.id.start_tv);
            holder.end_tv=(TextView)view.findViewById(R.id.end_tv);
            holder.delete_btn = (ImageButton)view.findViewById(R.id.delete_btn);
            // The listener is attached once per inflated row and reads the position from the
            // button's tag. Every bind resets that tag, so a recycled row reports its current
            // position.
            holder.delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int nPosition = (int) v.getTag();
                    if(mOnItemDeleteClick != null)
                        mOnItemDeleteClick.onClick(nPosition);
                }
            });
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Log.e(TAG, "position:" + i);
        IPCNetPeriod_st duration = list.get(i);
        String szTime;

        // times are packed as HHMMSS integers
        int hour = duration.Start/10000;
        int minute = (duration.Start%10000)/100;
        int second = duration.Start%100;

        // A Start of 93015 splits into hour 9, minute 30 and second 15, shown as 09:30:15.
        szTime = String.format("%02d:%02d:%02d",hour,minute,second);

        holder.start_tv.setText(szTime);

        hour = duration.End/10000;
        minute = (duration.End%10000)/100;
        second = (duration.End%100);

        szTime = String.format("%02d:%02d:%02d",hour,minute,second);
        holder.end_tv.setText(szTime);

        holder.delete_btn.setTag(i);
        holder.start_tv.setOnClickListener(this);
        holder.end_tv.setOnClickListener(this);

        // The labels carry the period object itself, so onClick can edit it without looking up the
        // position.
        holder.start_tv.setTag(duration);
        holder.end_tv.setTag(duration);

        return view;
    }

    /**
     * Appends without notifyDataSetChanged, so the caller must redraw the list.
     */
    public void AddTimerDuration(IPCNetPeriod_st object){
        Log.e(TAG, "list.size:" + list.size());
        list.add(object);
    }
    /**
     * Only indexes at or past the end are refused with false.
     */
    public  boolean delTimeDurationItem(int nPos){
        if(nPos>=list.size())
            return false;

        list.remove(nPos);
        return true;
    }

    // finds the first gap between consecutive periods, or the rest of the day
    public IPCNetPeriod_st getMostLikelyDurationSetting(){
        // With periods ordered by Start, a moves to one second after each period's end while each
        // next period starts exactly at a. The first period that starts elsewhere sets b to one
        // second before it; otherwise b stays at the day's last second. Periods 0 to 80000 and
        // 120000 to 130000 give 80001 to 115959.
        int a = 0;
        int b = 235959;
        for(IPCNetPeriod_st T:list){
            if(a != T.Start){
                // Stepping back mirrors the forward step: 103000 minus 41 is 102959, and 100000
                // minus 4041 is 95959.
                b = T.Start%100 > 0 ? T.Start-1 : T.Start%10000 > 0 ? T.Start-41 : T.Start-4041;
                break;
            }else{
                // Seconds below 59 step by one. Otherwise +41 rolls into the next minute (102959
                // to 103000) and +4041 rolls into the next hour (95959 to 100000).
                a = T.End%100 < 59 ? T.End+1 : T.End%10000 < 5959 ? T.End+41 : T.End+4041;
            }
        }
        IPCNetPeriod_st mostLike = new IPCNetPeriod_st();
        mostLike.Start = a;
        mostLike.End = b;
        return mostLike;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()){
            case R.id.start_tv:
                IPCNetPeriod_st startTime = (IPCNetPeriod_st)v.getTag();
                MyTimePickerDialog timePickerDialog = new MyTimePickerDialog(context, new MyTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute, int second) {
                        // The tag is read again when the time is set, so the edit goes to whatever
                        // period this label is bound to at that moment.
                        IPCNetPeriod_st curTime = (IPCNetPeriod_st)v.getTag();
                        if(curTime != null){
                            // Packs the time back to HHMMSS, so 9, 30, 15 becomes 93015. The label
                            // is updated directly because the list is not redrawn.
                            curTime.Start  = hourOfDay*10000+minute*100+second;
                            Log.d(TAG,"set start:"+curTime.Start);
                            ((TextView)v).setText(String.format("%02d:%02d:%02d",hourOfDay,minute,second));
                        }
                    }
                }, startTime.Start/10000, (startTime.Start/100)%100, startTime.Start%100, true);
                timePickerDialog.show();

                break;
            case R.id.end_tv:
                IPCNetPeriod_st endTime = (IPCNetPeriod_st)v.getTag();
                MyTimePickerDialog timePickerDialog2 = new MyTimePickerDialog(context, new MyTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute, int second) {
                        IPCNetPeriod_st curTime = (IPCNetPeriod_st)v.getTag();
                        if(curTime != null){
                            curTime.End = hourOfDay*10000+minute*100+second;
                            Log.d(TAG,"set end:"+curTime.End);
                            ((TextView)v).setText(String.format("%02d:%02d:%02d",hourOfDay,minute,second));
                        }
                    }
                }, endTime.End/10000, (endTime.End/100)%100, endTime.End%100, true);
                timePickerDialog2.show();
                break;
        }
    }
}
