package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Holder of a switch row (celltype 2): title, detail text and an on/off switch. The switch only
 * reports taps; the host decides the new state and shows it with openSwitcher.
 */
public class LuSwitcherItemViewHolde {
    public TextView titleTextView;
    public TextView detailTextView;
    public ImageButton switcherBtn;
    public View bottomLine;

    public LuSwitcherItemViewHolde(View rowView) {
        titleTextView = (TextView) rowView.findViewById(R.id.lu_cell_title);
        detailTextView = (TextView) rowView.findViewById(R.id.lu_cell_detail);
        switcherBtn = (ImageButton) rowView.findViewById(R.id.lu_cell_switcher);
        bottomLine = rowView.findViewById(R.id.lu_cell_bottom_line);
    }

    public void showBottomLint(boolean show) {
        bottomLine.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSwitcherOnClicked(View.OnClickListener listener) {
        switcherBtn.setOnClickListener(listener);
    }

    /**
     * Shows the state without calling the click listener.
     */
    public void openSwitcher(boolean on) {
        switcherBtn.setSelected(on);
        switcherBtn.setBackgroundResource(on ? R.drawable.btn_enable : R.drawable.btn_disable);
    }
}
