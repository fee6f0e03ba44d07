package object.p2pipcam.customComponent;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Drop-down selector. It shows the text of the current item; a tap (when enabled) opens the item
 * list under it, and choosing a row makes it current and reports it to the listener.
 */
public class ComboBox extends TextView {

    public interface ListViewItemClickListener {
        void onItemClick(int position);
    }

    private String[] mItems = new String[0];
    private int mCurPos = 0;
    private boolean isEnable = true;
    private ListViewItemClickListener mListener = null;
    private PopupWindow mPopupWindow = null;

    public ComboBox(Context context) {
        super(context);
        init();
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComboBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Text sits in the vertical middle unless the layout gives a gravity of its own.
        if (getGravity() == (Gravity.TOP | Gravity.START)) {
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lu_combobox_arrow, 0);
        setCompoundDrawablePadding(6);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnable && mItems.length > 0) {
                    showList();
                }
            }
        });
    }

    /**
     * Replaces the items. The current position is kept when it still fits, else it goes back to 0.
     */
    public void setData(String[] items) {
        mItems = items == null ? new String[0] : items;
        if (mCurPos >= mItems.length) {
            mCurPos = 0;
        }
        if (mItems.length > 0) {
            setText(mItems[mCurPos]);
        } else {
            setText("");
        }
    }

    /**
     * Shows the item at pos without calling the listener. A position outside the items is ignored.
     */
    public void setCurPos(int pos) {
        if (pos < 0 || pos >= mItems.length) {
            return;
        }
        mCurPos = pos;
        setText(mItems[pos]);
    }

    public int getCurPos() {
        return mCurPos;
    }

    /**
     * A disabled box is greyed and opens no list.
     */
    public void setEnable(boolean enable) {
        isEnable = enable;
        setAlpha(enable ? 1.0f : 0.4f);
        if (!enable && mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public void setListViewOnClickListener(ListViewItemClickListener listener) {
        mListener = listener;
    }

    private void showList() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.lu_combobox_list, null);
        ListView listView = (ListView) content.findViewById(R.id.lu_combobox_lv);
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.lu_combobox_item, mItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPopupWindow.dismiss();
                mCurPos = position;
                setText(mItems[position]);
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        });
        // A long list gets a fixed height and scrolls.
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (mItems.length > 6) {
            height = (int) (300 * getResources().getDisplayMetrics().density);
        }
        mPopupWindow = new PopupWindow(content, Math.max(getWidth(), 200), height, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAsDropDown(this);
    }
}
