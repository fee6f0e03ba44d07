/*
 * Builds a bar of keyboard menu buttons above a text field and tracks which mode and which
 * modifier keys are selected. Every button click goes to the registered listener first.
 * keyboardType then moves the highlight between the system, function and shortcuts modes. The win,
 * ctrl, shift and alt buttons each toggle a flag and add or remove their name in a shared list.
 * getKeyboardGroup hands that list out, emptied whenever the current type is a mode rather than a
 * modifier. setKeyboardState, reached from several buttons and from Enter, hides the soft keyboard
 * and the text field; systemBtnAction and systemBtnClick show the field again.
 */
package com.ixsavo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavo.p2pclient.R;

import java.util.ArrayList;
import java.util.List;

public class YjKayboardMenuLinearLayout extends LinearLayout implements View.OnClickListener {
    /**
     * Values for keyboardType: the first three are panel modes and the next four record the last
     * modifier pressed; close is passed in but never stored, because keyboardType maps it back to
     * system.
     */
    private static final int keyboardType_system    = 0x01;
    private static final int keyboardType_function  = 0x02;
    private static final int keyboardType_shortcuts = 0x03;
    private static final int keyboardType_win      = 0x04;
    private static final int keyboardType_ctrl     = 0x05;
    private static final int keyboardType_shift    = 0x06;
    private static final int keyboardType_alt      = 0x07;
    private static final int keyboardType_close    = 0x08;

    /**
     * Names of the modifiers currently toggled on, in press order; for example, ctrl then alt
     * gives [left-ctrl, left-alt]. getKeyboardGroup returns this same instance.
     */
    private List<String> list;
    /**
     * Holds the view returned by inflate with attachToRoot true, which is this layout itself, so
     * lookups through it search this layout's children.
     */
    private View mContext;
    private TextView tv_keyboard_shortcuts, tv_keyboard_ctrl, tv_keyboard_shift, tv_keyboard_alt;
    private ImageView iv_keyboard_function, iv_keyboard_win, iv_keyboard_system;
    private EditText et_text;

    private YjKayboardMenuLinearLayoutInterface mInterface = null;
    /**
     * Receives every button click from this bar before the bar updates its own selection state, so
     * a callback that reads getKeyboardGroup sees the state from before the click.
     */
    public interface YjKayboardMenuLinearLayoutInterface
    {
        void onClickKeyMenuListeners(View v);
    }
    public void setInterface(YjKayboardMenuLinearLayoutInterface mInterface)
    {
        this.mInterface = mInterface;
    }

    public YjKayboardMenuLinearLayout(Context context)
    {
        this(context,null);
    }

    public YjKayboardMenuLinearLayout(Context context,AttributeSet attrs)
    {
        super(context, attrs);
        mContext = LayoutInflater.from(context).inflate(R.layout.yj_view_keyboard_menu, this, true);

        this.tv_keyboard_shortcuts = mContext.findViewById(R.id.tv_keyboard_shortcuts);
        this.tv_keyboard_ctrl = mContext.findViewById(R.id.tv_keyboard_ctrl);
        this.tv_keyboard_shift = mContext.findViewById(R.id.tv_keyboard_shift);
        this.tv_keyboard_alt = mContext.findViewById(R.id.tv_keyboard_alt);

        this.iv_keyboard_function = mContext.findViewById(R.id.iv_keyboard_function);
        this.iv_keyboard_win = mContext.findViewById(R.id.iv_keyboard_win);
        this.iv_keyboard_system = mContext.findViewById(R.id.iv_keyboard_system);

        this.et_text = mContext.findViewById(R.id.et_text);
        // Keeps the input method from switching to its full-screen extracted editing view, so the
        // field is edited in place.
        this.et_text.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // The close button is not kept in a field; onClick matches it by id and routes it to
        // keyboardDelBtnAction.
        mContext.findViewById(R.id.iv_keyboard_close).setOnClickListener(this);

        this.tv_keyboard_shortcuts.setOnClickListener(this);
        this.tv_keyboard_ctrl.setOnClickListener(this);
        this.tv_keyboard_shift.setOnClickListener(this);
        this.tv_keyboard_alt.setOnClickListener(this);

        this.iv_keyboard_function.setOnClickListener(this);
        this.iv_keyboard_win.setOnClickListener(this);
        this.iv_keyboard_system.setOnClickListener(this);

        list = new ArrayList<>();
    }

    /**
     * Enter is consumed here for both down and up events, so children such as et_text never
     * receive it; each Enter event instead hides the soft keyboard and the field through
     * setKeyboardState.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            setKeyboardState();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setEditText(String s){
        et_text.setText(s);
    }

    public String getEditText(){
        return this.et_text.getText().toString();
    }
    /**
     * Mirror the selected state of the four modifier buttons; keyboardType resets all four
     * together when a mode button or close follows a modifier.
     */
    private boolean isWin = false,isCtrl = false,isAlt = false,isShift = false;
    /**
     * The most recent button type, starting at system; keyboardType compares against it to find
     * which highlight to remove.
     */
    private int keyboardType = keyboardType_system;

    /**
     * Routes each of the eight buttons wired in the constructor to its handler by view id.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_keyboard_close://删除键
                keyboardDelBtnAction(v);
                break;
            case R.id.tv_keyboard_shortcuts://快捷键
                keyboardShortcutsBtnAction(v);
                break;
            case R.id.tv_keyboard_alt://alt键
                keyboardAltBtnAction(v);
                break;
            case R.id.tv_keyboard_ctrl://ctrl键
                keyboardCtrlBtnAction(v);
                break;
            case R.id.tv_keyboard_shift://shift键
                keyboardShiftBtnAction(v);
                break;
            case R.id.iv_keyboard_function://功能键
                keyboardFunctionBtnAction(v);
                break;
            case R.id.iv_keyboard_win://win键
                winBtnAction(v);
                break;
            case R.id.iv_keyboard_system://系统键
                systemBtnAction(v);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the text field again after setKeyboardState hid it, then selects system mode; if the
     * stored type is already system, keyboardType returns early and leaves the highlight as it is.
     */
    private void systemBtnAction(View v)
    {
        if (mInterface != null) {
            mInterface.onClickKeyMenuListeners(v);
        }
        et_text.setVisibility(VISIBLE);
        keyboardType(keyboardType_system);
    }

    /**
     * Hides the soft keyboard, then passes close to keyboardType, which deselects every button,
     * clears all four modifier flags and stores system as the current type.
     */
    private void keyboardDelBtnAction(View v)
    {
        if (mInterface != null) {
            mInterface.onClickKeyMenuListeners(v);
        }
        setKeyboardState();
        keyboardType(keyboardType_close);
    }

    /**
     * Switching here from a modifier deselects all modifiers, and getKeyboardGroup then returns an
     * empty list.
     */
    private void keyboardShortcutsBtnAction(View v)
    {
        if (mInterface != null) {
            mInterface.onClickKeyMenuListeners(v);
        }
        keyboardType(keyboardType_shortcuts);
        setKeyboardState();
    }

    private void keyboardFunctionBtnAction(View v)
    {
        if (mInterface != null) {
            mInterface.onClickKeyMenuListeners(v);
        }
        setKeyboardState();
        keyboardType(keyboardType_function);
    }

    /**
     * Records win as the last type before toggling, so a later mode switch knows to clear the
     * modifiers. The toggle flips isWin, the highlight and the left-meta entry together: a first
     * press adds left-meta and a second press removes it. Switching from another modifier keeps
     * that modifier on.
     */
    private void winBtnAction(View v)
    {
        if (mInterface != null) {
            mInterface.onClickKeyMenuListeners(v);
        }
        keyboardType(keyboardType_win);
        if(isWin){
            list.remove("left-meta");
            iv_keyboard_win.setSelected(false);
            isWin =false;
        }else{
            list.add("left-meta");
            iv_keyboard_win.setSelected(true);
            isWin =true;
        }
        setKeyboardState();
    }

    /**
     * Toggles ctrl the same way as win, but hides the soft keyboard first; setKeyboardState
     * touches neither isCtrl nor the list, so the toggle does not depend on that call.
     */
    private void keyboardCtrlBtnAction(View v)
    {
        if (mInterface != null) {
            mInterface.onClickKeyMenuListeners(v);
        }
        keyboardType(keyboardType_ctrl);
        setKeyboardState();
        if(isCtrl){
            list.remove("left-ctrl");
            tv_keyboard_ctrl.setSelected(false);
            isCtrl =false;
        }else{
            list.add("left-ctrl");
            tv_keyboard_ctrl.setSelected(true);
            isCtrl =true;
        }
    }

    private void keyboardAltBtnAction(View v)
    {
        if (mInterface != null) {
            mInterface.onClickKeyMenuListeners(v);
        }
        keyboardType(keyboardType_alt);
        setKeyboardState();
        if(isAlt){
            list.remove("left-alt");
            tv_keyboard_alt.setSelected(false);
            isAlt =false;
        }else{
            list.add("left-alt");
            tv_keyboard_alt.setSelected(true);
            isAlt =true;
        }
    }

    private void keyboardShiftBtnAction(View v)
    {
        if (mInterface != null) {
            mInterface.onClickKeyMenuListeners(v);
        }
        keyboardType(keyboardType_shift);

        if(isShift){
            list.remove("left-shift");
            tv_keyboard_shift.setSelected(false);
            isShift =false;
        }else{
            list.add("left-shift");
            tv_keyboard_shift.setSelected(true);
            isShift =true;
        }
        setKeyboardState();
    }

    /**
     * Moves the selected highlight from the stored type to the given one. It returns early when
     * the two are equal; for example, pressing ctrl twice in a row changes nothing here, and only
     * the caller's toggle runs.
     */
    private void keyboardType(int keyboardType)
    {
        if(this.keyboardType == keyboardType){
            return;
        }else{
            // This first switch removes the previous type's highlight.
            switch (this.keyboardType){
                case keyboardType_system:
                    iv_keyboard_system.setSelected(false);
                    break;
                case keyboardType_function:
                    iv_keyboard_function.setSelected(false);
                    break;
                case keyboardType_shortcuts:
                    tv_keyboard_shortcuts.setSelected(false);
                    break;
                case keyboardType_win:
                case keyboardType_ctrl:
                case keyboardType_shift:
                case keyboardType_alt:
                    // Moving between two modifiers, for example ctrl then shift, keeps every
                    // modifier flag and highlight so that combinations can be built; only a move
                    // to system, function or shortcuts clears them.
                    if(keyboardType == keyboardType_system || keyboardType == keyboardType_function ||
                    keyboardType == keyboardType_shortcuts){
                        iv_keyboard_win.setSelected(false);
                        tv_keyboard_ctrl.setSelected(false);
                        tv_keyboard_shift.setSelected(false);
                        tv_keyboard_alt.setSelected(false);
                        this.isShift = false;
                        this.isAlt = false;
                        this.isCtrl = false;
                        this.isWin = false;
                    }
                    break;
            }
            // This second switch highlights the new type; the modifier types have no case here
            // because their handlers set the highlight during the toggle.
            switch (keyboardType){
                case keyboardType_system:
                    iv_keyboard_system.setSelected(true);
                    break;
                case keyboardType_function:
                    iv_keyboard_function.setSelected(true);
                    break;
                case keyboardType_shortcuts:
                    tv_keyboard_shortcuts.setSelected(true);
                    break;
                // Close resets every highlight and all four flags whatever the previous type was,
                // but leaves the list for getKeyboardGroup to clear.
                case keyboardType_close:
                    iv_keyboard_system.setSelected(false);
                    iv_keyboard_function.setSelected(false);
                    tv_keyboard_shortcuts.setSelected(false);
                    iv_keyboard_win.setSelected(false);
                    tv_keyboard_ctrl.setSelected(false);
                    tv_keyboard_shift.setSelected(false);
                    tv_keyboard_alt.setSelected(false);
                    this.isShift = false;
                    this.isAlt = false;
                    this.isCtrl = false;
                    this.isWin = false;
                    break;
            }
            // Close is never stored: it becomes system, so getKeyboardGroup empties the list
            // afterwards, and a following system press returns early from this method.
            if(keyboardType == keyboardType_close){
                this.keyboardType = keyboardType_system;
            }else{
                this.keyboardType = keyboardType;
            }
        }
    }

    /**
     * Shows the field and highlights the system button directly, without changing keyboardType,
     * the modifier flags or the list.
     */
    public void systemBtnClick(){
        et_text.setVisibility(VISIBLE);
        iv_keyboard_system.setSelected(true);
    }

    /**
     * Highlights only the win button; isWin and the list stay unchanged, so the next win press
     * still adds left-meta.
     */
    public void winBtnClick(){
        iv_keyboard_win.setSelected(true);
    }

    public void editRequestFocus(){
        et_text.requestFocus();
    }

    /**
     * Focus moves to et_text first, then the soft keyboard is hidden for this layout's window. The
     * field becomes GONE only when the input method reports itself active; with no active input,
     * the field stays visible.
     */
    public void setKeyboardState(){
        et_text.requestFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            et_text.setVisibility(GONE);
        }
    }

    /**
     * Returns the live modifier list. In system, shortcuts or function mode the list is cleared
     * first and comes back empty; after ctrl then alt it holds [left-ctrl, left-alt]. Callers
     * share this instance, so any change they make shows up here.
     */
    public List getKeyboardGroup(){
        if(keyboardType == keyboardType_system || keyboardType == keyboardType_shortcuts ||
                this.keyboardType == keyboardType_function || this.keyboardType == keyboardType_close){
            list.clear();
        }
        return list;
    }

    /**
     * Because mContext is this layout, this removes a click listener set on the bar itself; the
     * listeners on the child buttons stay in place.
     */
    public void setClickNull()
    {
        mContext.setOnClickListener(null);
    }


}
