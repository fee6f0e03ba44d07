/*
 * Inflates a panel of function, editing and arrow keys and forwards every key press to a single
 * listener. The constructor sets this class as the click listener on 27 views: F1 to F12, eleven
 * editing and navigation keys, and four arrows. onClick passes the clicked view through unchanged,
 * so the listener must tell the keys apart by view id. The panel keeps no key state, and clicks
 * made before setInterface is called are dropped.
 */
package com.ixsavo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vallavo.p2pclient.R;

public class YjKeyboardFunctionLinearLayout extends LinearLayout implements View.OnClickListener {

    private View mContext;

    private YjKeyboardFunctionLinearLayoutInterface mInterface = null;

    public interface YjKeyboardFunctionLinearLayoutInterface
    {
        void onClickFunctionListeners(View v);
    }
    public void setInterface(YjKeyboardFunctionLinearLayoutInterface mInterface)
    {
        this.mInterface = mInterface;
    }


    public YjKeyboardFunctionLinearLayout(Context context)
    {
        this(context,null);
    }

    public YjKeyboardFunctionLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With attachToRoot true, inflate returns this layout, so mContext is this view and
        // findViewById searches its inflated children.
        mContext = LayoutInflater.from(context).inflate(R.layout.yj_view_keyboard_function, this, true);

        mContext.findViewById(R.id.tv_f1).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f2).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f3).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f4).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f5).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f6).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f7).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f8).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f9).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f10).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f11).setOnClickListener(this);
        mContext.findViewById(R.id.tv_f12).setOnClickListener(this);
        mContext.findViewById(R.id.tv_prtscr).setOnClickListener(this);
        mContext.findViewById(R.id.tv_scrlk).setOnClickListener(this);
        mContext.findViewById(R.id.tv_pause).setOnClickListener(this);
        mContext.findViewById(R.id.tv_insert).setOnClickListener(this);
        mContext.findViewById(R.id.tv_home).setOnClickListener(this);
        mContext.findViewById(R.id.tv_pgup).setOnClickListener(this);
        mContext.findViewById(R.id.tv_del).setOnClickListener(this);
        mContext.findViewById(R.id.tv_end).setOnClickListener(this);
        mContext.findViewById(R.id.tv_pgdn).setOnClickListener(this);
        mContext.findViewById(R.id.tv_esc).setOnClickListener(this);
        mContext.findViewById(R.id.tv_tab).setOnClickListener(this);
        mContext.findViewById(R.id.iv_left).setOnClickListener(this);
        mContext.findViewById(R.id.iv_up).setOnClickListener(this);
        mContext.findViewById(R.id.iv_down).setOnClickListener(this);
        mContext.findViewById(R.id.iv_right).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mInterface != null) {
            mInterface.onClickFunctionListeners(v);
        }
    }


    /**
     * Clears only the listener on this layout itself; the 27 key views keep this class as their
     * listener.
     */
    public void setClickNull(){
        mContext.setOnClickListener(null);
    }
}
