package com.ixsavo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

/**
 * Main key panel: digits, letters, Del, Enter and Space. It keeps no state: every key is a
 * TextView whose click goes to the listener unchanged, and the listener tells the keys apart by
 * v.getId() or by the key's label.
 */
public class YjKeyboardGroupLinearLayout extends LinearLayout implements View.OnClickListener {

    private View mContext;

    private YjKeyboardGroupLinearLayoutInterface mInterface = null;

    public interface YjKeyboardGroupLinearLayoutInterface
    {
        void onClickGroupListeners(View v);
    }
    public void setInterface(YjKeyboardGroupLinearLayoutInterface mInterface)
    {
        this.mInterface = mInterface;
    }

    public YjKeyboardGroupLinearLayout(Context context)
    {
        this(context,null);
    }

    public YjKeyboardGroupLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With attachToRoot true the returned view is this layout, so mContext is this.
        mContext = LayoutInflater.from(context).inflate(R.layout.yj_view_keyboard_group, this, true);
        setKeyListeners(mContext);
    }

    /**
     * Every TextView under the panel is a key.
     */
    private void setKeyListeners(View v)
    {
        if (v instanceof TextView) {
            v.setOnClickListener(this);
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                setKeyListeners(group.getChildAt(i));
            }
        }
    }

    /**
     * Clicks that arrive before setInterface() is called are dropped.
     */
    @Override
    public void onClick(View v) {
        if (mInterface != null) {
            mInterface.onClickGroupListeners(v);
        }
    }

    /**
     * Clears the listener on this layout only; the keys keep theirs.
     */
    public void setClickNull(){
        mContext.setOnClickListener(null);
    }
}
