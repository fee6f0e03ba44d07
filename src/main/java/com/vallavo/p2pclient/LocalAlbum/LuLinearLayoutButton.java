package com.vallavo.p2pclient.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Button made of the views the layout puts in it, usually an icon and a title. The title is the
 * first TextView inside; setSelected reaches every child, so selector icons show the state.
 */
public class LuLinearLayoutButton extends LinearLayout {

    private TextView mTitleTextView = null;

    public LuLinearLayoutButton(Context context) {
        super(context);
    }

    public LuLinearLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleTextView = findTitle(this);
    }

    private static TextView findTitle(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup) {
                TextView ret = findTitle((ViewGroup) child);
                if (ret != null) return ret;
            }
        }
        return null;
    }

    /**
     * A button without a TextView gets one at its end.
     */
    private TextView titleTextView() {
        if (mTitleTextView == null) {
            mTitleTextView = findTitle(this);
        }
        if (mTitleTextView == null) {
            mTitleTextView = new TextView(getContext());
            mTitleTextView.setDuplicateParentStateEnabled(true);
            addView(mTitleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        return mTitleTextView;
    }

    public void setTitleText(int id) {
        titleTextView().setText(id);
    }

    public void setTitleText(String text) {
        titleTextView().setText(text);
    }
}
