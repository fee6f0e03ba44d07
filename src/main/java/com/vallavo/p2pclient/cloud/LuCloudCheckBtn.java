/*
 * Selectable option card for the cloud screens. It inflates its layout into itself and exposes
 * setters for title, subtitle, price and an optional extra-offer line. Selection is kept in its
 * own flag and shown only by making a border view visible or gone. showPrice switches the card
 * from the title to the price layout.
 */
package com.vallavo.p2pclient.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallavo.p2pclient.LocalAlbum.LuBasicView;
import com.vallavo.p2pclient.R;

public class LuCloudCheckBtn extends LuBasicView {

    private Context m_context = null;
    private TextView mTitleTextView = null;
    private TextView mSubTitleTextview = null;
    private TextView mPriceTextview = null;
    private TextView mGiveTextview = null;
    private View mSelectedBorderView = null;

    /**
     * Holds the selection separately from View's own selected state, because setSelected below
     * does not call super.
     */
    private boolean isSelected = false;

    public LuCloudCheckBtn(Context context) {
        super(context);
        Init(context);
    }

    public LuCloudCheckBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuCloudCheckBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    /**
     * Every constructor calls this, so the child views exist before any setter is used.
     */
    private void Init(Context context) {
        m_context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_cloud_check_btn, this, true);
        mTitleTextView = view.findViewById(R.id.title_textview);
        mSelectedBorderView = view.findViewById(R.id.selected_border_view);
        mSubTitleTextview = view.findViewById(R.id.sub_title_textview);
        mPriceTextview = view.findViewById(R.id.price_textview);
        mGiveTextview = view.findViewById(R.id.give_textview);
    }
    @Override
    public void setSelected(boolean selected){
        isSelected = selected;

        if (isSelected){
            mSelectedBorderView.setVisibility(View.VISIBLE);
        }else{
            mSelectedBorderView.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean isSelected(){
        return isSelected;
    }


    public String getTitleText() {
        return mTitleTextView.getText().toString();
    }

    public void setTitleText(int id) {
        mTitleTextView.setText(id);
    }

    public void setTitleText(String text) {
        mTitleTextView.setText(text);
    }

    public void setSubtitleText(String text){
        mSubTitleTextview.setText(text);
    }

    public void setPrice(String price){
        mPriceTextview.setText(price);
    }

    public void setGiveText(String text){
        // Passing null hides the extra-offer line entirely, and any other text shows it again.
        if (text == null){
            mGiveTextview.setVisibility(GONE);
        }else{
            mGiveTextview.setVisibility(VISIBLE);
            mGiveTextview.setText(text);
        }
    }
    /**
     * Turns on the price layout and hides the title. Nothing here switches the card back.
     */
    public void showPrice(){
        findViewById(R.id.price_layout).setVisibility(VISIBLE);
        mTitleTextView.setVisibility(GONE);
    }

}
