package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Holder of a row with one centred text (celltype 4).
 */
public class LuCenterTextItemViewHolde {
    public TextView titleTextView;
    public View bottomLine;

    public LuCenterTextItemViewHolde(View rowView) {
        titleTextView = (TextView) rowView.findViewById(R.id.lu_cell_title);
        bottomLine = rowView.findViewById(R.id.lu_cell_bottom_line);
    }

    public void showBottomLint(boolean show) {
        bottomLine.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
