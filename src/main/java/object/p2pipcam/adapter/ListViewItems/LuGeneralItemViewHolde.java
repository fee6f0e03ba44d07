package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Holder of a general row (celltype 0): optional icon, title, detail text, arrow and bottom line.
 */
public class LuGeneralItemViewHolde {
    public ImageView iconImgView;
    public TextView titleTextView;
    public TextView detailTextView;
    public View bottomLine;

    public LuGeneralItemViewHolde(View rowView) {
        iconImgView = (ImageView) rowView.findViewById(R.id.lu_cell_icon);
        titleTextView = (TextView) rowView.findViewById(R.id.lu_cell_title);
        detailTextView = (TextView) rowView.findViewById(R.id.lu_cell_detail);
        bottomLine = rowView.findViewById(R.id.lu_cell_bottom_line);
    }

    public void showBottomLint(boolean show) {
        bottomLine.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The icon stays hidden until a resource is set.
     */
    public void setIconResource(int resId) {
        iconImgView.setImageResource(resId);
        iconImgView.setVisibility(View.VISIBLE);
    }
}
