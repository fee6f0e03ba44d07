package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Holder of a cloud order row (celltype 6): order state and the order's values, each beside its
 * label in the row layout.
 */
public class LuCloudHistoryItemViewHolde {
    public TextView stateTextView;
    public TextView devidValueTextView;
    public TextView rectypeValueTextView;
    public TextView serviceValueTextView;
    public TextView expireValueTextView;
    public TextView cycleValueTextView;
    public TextView beginTimeValueTextView;
    public TextView orderidValueTextView;

    public LuCloudHistoryItemViewHolde(View rowView) {
        stateTextView = (TextView) rowView.findViewById(R.id.lu_cloud_state_tv);
        devidValueTextView = (TextView) rowView.findViewById(R.id.lu_cloud_devid_tv);
        rectypeValueTextView = (TextView) rowView.findViewById(R.id.lu_cloud_rectype_tv);
        serviceValueTextView = (TextView) rowView.findViewById(R.id.lu_cloud_service_tv);
        expireValueTextView = (TextView) rowView.findViewById(R.id.lu_cloud_expire_tv);
        cycleValueTextView = (TextView) rowView.findViewById(R.id.lu_cloud_cycle_tv);
        beginTimeValueTextView = (TextView) rowView.findViewById(R.id.lu_cloud_begin_tv);
        orderidValueTextView = (TextView) rowView.findViewById(R.id.lu_cloud_orderid_tv);
    }
}
