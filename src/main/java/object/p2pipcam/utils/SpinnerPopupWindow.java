package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.AdapterItemClick;

/**
 * Drop-down list of texts under a view (same list look as ComboBox). A tap on a row reports its
 * position and text; the listener decides whether to close the list.
 */
public class SpinnerPopupWindow extends PopupWindow {

    private List<String> mDataList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    public SpinnerPopupWindow(Context context, final AdapterItemClick itemClick) {
        super(context);
        View content = LayoutInflater.from(context).inflate(R.layout.lu_combobox_list, null);
        ListView listView = (ListView) content.findViewById(R.id.lu_combobox_lv);
        mAdapter = new ArrayAdapter<String>(context, R.layout.lu_combobox_item, mDataList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemClick != null) {
                    itemClick.itemClick(position, mDataList.get(position));
                }
            }
        });
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void addData(String text) {
        mDataList.add(text);
        mAdapter.notifyDataSetChanged();
    }
}
