package com.vallavo.p2pclient.Playback;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.util.List;

/**
 * List picker that slides up from the bottom of the screen. It shows itself when created; tapping a
 * row closes it and reports the row's index, the cancel button only closes it.
 */
public class LuSheepPopupDialog extends Dialog {

    public interface LuSheepPopupDialogInterface {
        void didSelectValue(int index);
    }

    /**
     * title may be null for none.
     */
    public LuSheepPopupDialog(Context context, List<String> items, String title, final LuSheepPopupDialogInterface callback) {
        super(context, R.style.MyDialogStyle);
        setContentView(R.layout.lu_sheep_popup_dialog);

        TextView titleView = (TextView) findViewById(R.id.sheep_title_tv);
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);

        ListView listView = (ListView) findViewById(R.id.sheep_list);
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.lu_sheep_popup_item, R.id.sheep_item_tv, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (callback != null) {
                    callback.didSelectValue(position);
                }
            }
        });
        findViewById(R.id.sheep_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
        show();
    }
}
