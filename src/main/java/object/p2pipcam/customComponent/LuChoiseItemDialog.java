package object.p2pipcam.customComponent;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.ListViewItems.LuCenterTextItemViewHolde;
import object.p2pipcam.adapter.LuSettingAdapter;
import object.p2pipcam.adapter.LuSettingItem;

/**
 * Titled list of texts to pick one from. A tap closes the dialog and reports the row; the list
 * has a single section, 0.
 */
public class LuChoiseItemDialog extends Dialog {

    public interface LuChoiseItemDialogCallback {
        void didSelectItem(int section, int row);
    }

    private LuChoiseItemDialogCallback mInterface = null;

    public LuChoiseItemDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setInterface(LuChoiseItemDialogCallback callback) {
        mInterface = callback;
    }

    public static class Builder {
        private Context m_context;
        private String mTitle;
        private List<String> mItems;

        public Builder(Context context, String title, List<String> items) {
            this.m_context = context;
            this.mTitle = title;
            this.mItems = items == null ? new ArrayList<String>() : items;
        }

        public LuChoiseItemDialog create() {
            final LuChoiseItemDialog dialog = new LuChoiseItemDialog(m_context, R.style.MyDialogStyle);
            View layout = LayoutInflater.from(m_context).inflate(R.layout.lu_choise_item_dialog, null);
            ((TextView) layout.findViewById(R.id.lu_choise_title)).setText(mTitle);

            final List<LuSettingItem> itemList = new ArrayList<>();
            for (int i = 0; i < mItems.size(); i++) {
                itemList.add(new LuSettingItem(4, String.valueOf(i), i < mItems.size() - 1));
            }
            ListView listView = (ListView) layout.findViewById(R.id.lu_choise_lv);
            LuSettingAdapter adapter = new LuSettingAdapter(m_context);
            adapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
                @Override
                public Object createHolder(int position, View convertView) {
                    return new LuCenterTextItemViewHolde(convertView);
                }

                @Override
                public void updateHolder(int position, Object holder) {
                    LuCenterTextItemViewHolde h = (LuCenterTextItemViewHolde) holder;
                    h.titleTextView.setText(mItems.get(position));
                    h.showBottomLint(itemList.get(position).bHasBottomLine);
                }
            });
            listView.setAdapter(adapter);
            adapter.setDataList(itemList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    if (dialog.mInterface != null) {
                        dialog.mInterface.didSelectItem(0, position);
                    }
                }
            });

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            if (window != null) {
                int width = (int) (m_context.getResources().getDisplayMetrics().widthPixels * 0.8f);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }
}
