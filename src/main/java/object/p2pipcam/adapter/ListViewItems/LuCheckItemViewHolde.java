package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Holder of a check row (celltype 5): icon (hidden until the host shows it), title and a check
 * mark.
 */
public class LuCheckItemViewHolde {
    public ImageView iconImgView;
    public TextView titleTextView;
    public ImageView checkImgView;
    public View bottomLine;

    public LuCheckItemViewHolde(View rowView) {
        iconImgView = (ImageView) rowView.findViewById(R.id.lu_cell_icon);
        titleTextView = (TextView) rowView.findViewById(R.id.lu_cell_title);
        checkImgView = (ImageView) rowView.findViewById(R.id.lu_cell_check);
        bottomLine = rowView.findViewById(R.id.lu_cell_bottom_line);
    }

    public void showBottomLint(boolean show) {
        bottomLine.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setChecked(boolean checked) {
        checkImgView.setSelected(checked);
        checkImgView.setImageResource(checked ? R.drawable.dev_choose_pressed : R.drawable.dev_choose_normal);
    }
}
