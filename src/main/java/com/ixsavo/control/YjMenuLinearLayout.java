/*
 * Floating control menu that inflates its item layout into itself and tracks the selected state of
 * its toggle items. Pointer and touch are mutually exclusive: selecting one clears the other, and
 * tapping the selected one clears it. Network and record toggle independently, and the close icon
 * hides the menu. After any local state change, every click is passed on to the registered
 * YjMenuLinearLayoutInterface, including clicks on items with no local action.
 */
package com.ixsavo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

public class YjMenuLinearLayout extends LinearLayout implements View.OnClickListener {
    private View view;
    private ImageView iv_pointer;
    private TextView tv_pointer;
    private ImageView iv_touch;
    private TextView tv_touch;
    private ImageView iv_network;
    private TextView tv_network;
    private ImageView iv_menu_record;
    private TextView tv_record;


    private YjMenuLinearLayoutInterface mInterface = null;

    /**
     * Each flag mirrors the selected state of its icon and label, and is changed only through the
     * item actions below.
     */
    private boolean isPointer = false;
    private boolean isTouch = false;
    private boolean isNetwork = false;
    private boolean isRecord = false;

    public YjMenuLinearLayout(Context context) {
        this(context, null);
    }

    public YjMenuLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, inflate returns this layout itself, so hiding view in onClick
        // hides the whole menu.
        view = LayoutInflater.from(context).inflate(R.layout.yj_view_menu, this, true);

        iv_pointer = view.findViewById(R.id.iv_pointer);
        tv_pointer = view.findViewById(R.id.tv_pointer);

        iv_touch = view.findViewById(R.id.iv_touch);
        tv_touch = view.findViewById(R.id.tv_touch);

        iv_menu_record = view.findViewById(R.id.iv_menu_record);
        tv_record = view.findViewById(R.id.tv_record);

        iv_network = view.findViewById(R.id.iv_network);
        tv_network = view.findViewById(R.id.tv_network);

        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.ll_pointer).setOnClickListener(this);
        view.findViewById(R.id.ll_touch).setOnClickListener(this);
        view.findViewById(R.id.ll_screenshot).setOnClickListener(this);
        view.findViewById(R.id.ll_record).setOnClickListener(this);
        view.findViewById(R.id.ll_keyboard).setOnClickListener(this);
        view.findViewById(R.id.ll_switchscreen).setOnClickListener(this);
        view.findViewById(R.id.ll_network).setOnClickListener(this);
        view.findViewById(R.id.ll_help).setOnClickListener(this);
        view.findViewById(R.id.ll_finish).setOnClickListener(this);
    }

    public void setInterface(YjMenuLinearLayoutInterface inter) {
        mInterface = inter;
    }

    @Override
    public void onClick(View v) {
        // Screenshot, keyboard, switch-screen, help and finish have no local action and only reach
        // the listener.
        switch (v.getId()) {
            case R.id.iv_close:
                view.setVisibility(View.GONE);
                break;
            case R.id.ll_pointer: {
                pointerBtnAction();
                break;
            }
            case R.id.ll_touch: {
                touchBtnAction();
                break;
            }
            case R.id.ll_network: {
                networkBtnAction();
                break;
            }
            case R.id.ll_record: {
                recordBtnAction();
                break;
            }
        }
        // The listener runs after the local state has changed, so it sees the new selection; it is
        // also called for the close icon.
        if (mInterface != null) {
            mInterface.onClickMenuListeners(v);
        }
    }

    /**
     * Tapping the selected pointer clears it. Otherwise touch is cleared first and pointer is
     * selected, so at most one of the two is ever selected.
     */
    private void pointerBtnAction() {
        if (isPointer) {
            pointerOrTouch(true);
        } else {
            if (isTouch) {
                pointerOrTouch(false);
            }
            iv_pointer.setSelected(true);
            tv_pointer.setSelected(true);
            isPointer = true;
        }
    }

    /**
     * true clears the pointer selection and false clears the touch selection.
     */
    private void pointerOrTouch(Boolean isPoint) { // true 鼠标 false触摸
        if (isPoint) {
            iv_pointer.setSelected(false);
            tv_pointer.setSelected(false);
            isPointer = false;
        } else {
            iv_touch.setSelected(false);
            tv_touch.setSelected(false);
            isTouch = false;
        }
    }

    private void touchBtnAction() {
        if (isTouch) {
            pointerOrTouch(false);
        } else {
            if (isPointer) {
                pointerOrTouch(true);
            }
            iv_touch.setSelected(true);
            tv_touch.setSelected(true);
            isTouch = true;
        }
    }

    private void networkBtnAction() {
        isNetwork = !isNetwork;
        iv_network.setSelected(isNetwork);
        tv_network.setSelected(isNetwork);

    }

    private void recordBtnAction() {
        isRecord = !isRecord;
        iv_menu_record.setSelected(isRecord);
        tv_record.setSelected(isRecord);
    }

    /**
     * Sets the record icon and label to the opposite of the argument without changing isRecord, so
     * the next tap toggles from the stored flag and not from this value.
     */
    public void getRecordState(Boolean isRecord) {
        iv_menu_record.setSelected(!isRecord);
        tv_record.setSelected(!isRecord);
    }

    /**
     * Removes only the listener set on the root layout; the item listeners registered in the
     * constructor remain.
     */
    public void setClickNull(){
        view.setOnClickListener(null);
    }

    /**
     * 布局点击监听
     */
    public interface YjMenuLinearLayoutInterface {
        /**
         * Receives the clicked child view, whose id identifies the menu item.
         */
        void onClickMenuListeners(View view);
    }
}
