package com.vallavo.p2pclient.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallavo.p2pclient.R;

/**
 * Title bar of the album and message pages: back button, title, edit/cancel button, a select-all
 * button shown while editing, and an optional segment row. The edit and select-all buttons only
 * propose the opposite state through the callback; the host applies it with setEdit/setSelectAll.
 */
public class LuAlbumActionBar extends RelativeLayout {

    public interface LuAlbumActionBarCallback {
        void willEnterEditMode(boolean isEdit);

        void willSelectAll(boolean isAll);

        void willReturnBack();

        void willSelectSegmentIndex(int index);
    }

    private LuAlbumActionBarCallback mInterface = null;
    private View mBackBtn;
    private TextView mTitleTextView;
    private TextView mEditBtn;
    private TextView mSelectAllBtn;
    private LinearLayout mSegmentLayout;
    private boolean isEdit = false;
    private boolean isSelectAll = false;

    public LuAlbumActionBar(Context context) {
        super(context);
        Init(context);
    }

    public LuAlbumActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    private void Init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lu_album_action_bar, this, true);
        mBackBtn = findViewById(R.id.lu_album_back_btn);
        mTitleTextView = (TextView) findViewById(R.id.lu_album_title_textview);
        mEditBtn = (TextView) findViewById(R.id.lu_album_edit_btn);
        mSelectAllBtn = (TextView) findViewById(R.id.lu_album_select_all_btn);
        mSegmentLayout = (LinearLayout) findViewById(R.id.lu_album_segment_layout);

        mBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) mInterface.willReturnBack();
            }
        });
        mEditBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) mInterface.willEnterEditMode(!isEdit);
            }
        });
        mSelectAllBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) mInterface.willSelectAll(!isSelectAll);
            }
        });
        setEdit(false);
    }

    public void setInterface(LuAlbumActionBarCallback anInterface) {
        this.mInterface = anInterface;
    }

    public void showBackBtn(boolean show) {
        mBackBtn.setVisibility(show ? VISIBLE : GONE);
    }

    public void setNormalTitle(String title) {
        mTitleTextView.setText(title);
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * Leaving edit mode also clears the select-all state.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        mEditBtn.setText(edit ? R.string.str_cancel : R.string.lu_album_edit);
        mSelectAllBtn.setVisibility(edit ? VISIBLE : GONE);
        if (!edit) {
            setSelectAll(false);
        }
    }

    public void setSelectAll(boolean selectAll) {
        isSelectAll = selectAll;
        mSelectAllBtn.setText(selectAll ? R.string.lu_album_unselect_all : R.string.lay_sc_select_all);
    }

    /**
     * Shows a row of segments under the title, the first one selected. A tapped segment becomes
     * the selected one and its index goes to willSelectSegmentIndex.
     */
    public void setSegmentTitles(String... titles) {
        mSegmentLayout.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView item = new TextView(getContext());
            item.setText(titles[i]);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSegment(index);
                    if (mInterface != null) mInterface.willSelectSegmentIndex(index);
                }
            });
            mSegmentLayout.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        mSegmentLayout.setVisibility(titles.length > 0 ? VISIBLE : GONE);
        selectSegment(0);
    }

    private void selectSegment(int index) {
        int barColor = ContextCompat.getColor(getContext(), R.color.color_top_bg);
        int white = ContextCompat.getColor(getContext(), R.color.white);
        for (int i = 0; i < mSegmentLayout.getChildCount(); i++) {
            TextView item = (TextView) mSegmentLayout.getChildAt(i);
            boolean selected = i == index;
            item.setBackgroundColor(selected ? white : barColor);
            item.setTextColor(selected ? barColor : white);
        }
    }
}
