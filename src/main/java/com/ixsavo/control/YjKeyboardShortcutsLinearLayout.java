/*
 * Inflates a panel of shortcut buttons and relays their clicks. The constructor sets this class as
 * the click listener on 16 views. onClick hands each clicked view to the listener given to
 * setInterface, or drops it while none is set. The panel holds no state of its own; the listener
 * decides which shortcut was pressed from the view id.
 */
package com.ixsavo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vallavo.p2pclient.R;

public class YjKeyboardShortcutsLinearLayout extends LinearLayout implements View.OnClickListener {

    private View mContext;

    private YjKeyboardShortcutsLinearLayoutInterface mInterface = null;

    public interface YjKeyboardShortcutsLinearLayoutInterface
    {
        void onClickShortcutsListeners(View v);
    }
    public void setInterface(YjKeyboardShortcutsLinearLayoutInterface mInterface)
    {
        this.mInterface = mInterface;
    }

    public YjKeyboardShortcutsLinearLayout(Context context)
    {
        this(context,null);
    }

    public YjKeyboardShortcutsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // inflate returns this layout because attachToRoot is true, so the lookups below search
        // its inflated children.
        mContext = LayoutInflater.from(context).inflate(R.layout.yj_view_keyboard_shortcuts, this, true);


        mContext.findViewById(R.id.tv_copy).setOnClickListener(this);
        mContext.findViewById(R.id.tv_paste).setOnClickListener(this);
        mContext.findViewById(R.id.tv_cut).setOnClickListener(this);
        mContext.findViewById(R.id.tv_checkall).setOnClickListener(this);
        mContext.findViewById(R.id.tv_revocation).setOnClickListener(this);
        mContext.findViewById(R.id.tv_save).setOnClickListener(this);
        mContext.findViewById(R.id.tv_desktop).setOnClickListener(this);
        mContext.findViewById(R.id.tv_switchwindow).setOnClickListener(this);
        mContext.findViewById(R.id.tv_closewindow).setOnClickListener(this);
        mContext.findViewById(R.id.tv_operation).setOnClickListener(this);
        mContext.findViewById(R.id.tv_anchoragesystem).setOnClickListener(this);
        mContext.findViewById(R.id.tv_resourcemanager).setOnClickListener(this);
        mContext.findViewById(R.id.tv_taskmanager).setOnClickListener(this);
        mContext.findViewById(R.id.tv_openwin).setOnClickListener(this);
        mContext.findViewById(R.id.tv_screenshot).setOnClickListener(this);
        mContext.findViewById(R.id.tv_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mInterface != null) {
            mInterface.onClickShortcutsListeners(v);
        }
    }

    /**
     * Removes a listener from this layout only; the 16 shortcut views keep theirs.
     */
    public void setClickNull(){
        mContext.setOnClickListener(null);
    }
}
