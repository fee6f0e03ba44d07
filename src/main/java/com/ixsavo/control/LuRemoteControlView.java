/*
 * Inflates a remote-control overlay and turns taps on it into calls on a host-supplied
 * yjRemoteControlInterface listener. The overlay has a compact toolbar, a full menu, a mouse layer
 * and several keyboard panels. Child panels report clicks back to this view through their own
 * interfaces. onClick and the onClick*Listeners methods dispatch by view id to private *BtnAction
 * methods, which swap panel visibility and forward screenshot, record, pointer, help, exit, key
 * and mouse events. Shared state is the mode flags, plus the picture size from setMouseMove and
 * the device size from setVideoSize, which together scale on-screen mouse positions into device
 * coordinates.
 */
package com.ixsavo.control;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavo.p2pclient.LocalAlbum.LuBasicView;
import com.vallavo.p2pclient.R;

import java.util.List;

/**
 * The view implements each child panel's callback interface, so one object receives clicks from
 * the menu, mouse layer, keyboard menu, key group, shortcuts and function panels. Panel visibility
 * is the main UI state, and it is changed only by the action methods below.
 */
public class LuRemoteControlView extends LuBasicView implements View.OnClickListener, YjMouseRelativeLayout.YjMouseRelativeLayoutInterface, YjKayboardMenuLinearLayout.YjKayboardMenuLinearLayoutInterface, YjKeyboardFunctionLinearLayout.YjKeyboardFunctionLinearLayoutInterface, YjKeyboardGroupLinearLayout.YjKeyboardGroupLinearLayoutInterface, YjKeyboardShortcutsLinearLayout.YjKeyboardShortcutsLinearLayoutInterface, YjMenuLinearLayout.YjMenuLinearLayoutInterface {
    private String TAG = "LuRemoteControlView";

    /**
     * Host activity whose requested orientation is locked while the soft keyboard is up or
     * recording runs, and released again afterwards. The host must assign it before those paths
     * run, because it is used directly.
     */
    public LuRemoteControlActivity mActivity;

    private Context m_context = null;

    private RelativeLayout rl_parent;

    //返回
    private LinearLayout ll_simple_menu;
    private ImageView iv_screenshot;
    private ImageView iv_record;
    private ImageView iv_keyboard;
    private ImageView iv_menu;

    //菜单
    private YjMenuLinearLayout ll_menu;

    //鼠标
    private YjMouseRelativeLayout rl_mouse;
    private YjKayboardMenuLinearLayout ll_keyboard_menu;
    private YjKeyboardGroupLinearLayout ll_group;
    private YjKeyboardShortcutsLinearLayout ll_shortcuts;
    private YjKeyboardFunctionLinearLayout ll_function;
    private ImageView iv_keyboard_win;
    /**
     * On-screen size of the shown picture, stored by setMouseMove. It is the divisor when mouse
     * positions are scaled to device pixels, so it must be set before any click or getFinal call.
     */
    private int picWidth;
    private int picHeight;

    //网络
    private LinearLayout ll_network_info;
    private TextView tv_network_speed;

    //录屏
    private LinearLayout ll_record_info;
    private Chronometer ct_record_duration;
    /**
     * Text written back into the keyboard menu's edit box each time the system soft keyboard
     * opens.
     */
    private String text = "";

    private int mScreenWidth;

    //跟设备相关的宽高
    public int devWidth = 1080;
    public int devHeight = 675;
    private yjRemoteControlInterface mInterface = null;
    /**
     * isRecord mirrors the state confirmed through setSelectRecordState. isPointer and isTouch are
     * the two mutually exclusive mouse modes. isNetwork tracks the speed panel. isPortrait is set
     * by setScreenOrientation.
     */
    private boolean isRecord = false;
    public boolean isPointer = false;
    private boolean isTouch = false;
    private boolean isNetwork = false;
    private boolean isPortrait = false;

    public LuRemoteControlView(Context context) {
        super(context);
        Init(context);
    }

    public LuRemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        Init(context);
    }

    public LuRemoteControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        Init(context);
    }

    /**
     * The layout is attached to this view, with attachToRoot set to true, so that the findViewById
     * calls in initView can reach its children; inflation therefore has to come first.
     */
    private void Init(Context context) {
        m_context = context;
        LayoutInflater.from(context).inflate(R.layout.lu_remote_control_view, this, true);
        initView();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
    }

    /**
     * 初始化View
     */
    private void initView() {
        // Each lookup depends on the ids in the inflated layout; a missing id leaves the field
        // null and the listener wiring below would then throw.
        rl_parent = findViewById(R.id.rl_parent);
        ll_network_info = findViewById(R.id.ll_network_info);
        tv_network_speed = findViewById(R.id.tv_network_speed);
        ll_record_info = findViewById(R.id.ll_record_info);
        ct_record_duration = findViewById(R.id.ct_record_duration);
        ll_simple_menu = findViewById(R.id.ll_simple_menu);
        iv_screenshot = findViewById(R.id.iv_screenshot);
        iv_record = findViewById(R.id.iv_record);
        iv_keyboard = findViewById(R.id.iv_keyboard);
        iv_menu = findViewById(R.id.iv_menu);
        ll_menu = findViewById(R.id.ll_menu);
        rl_mouse = findViewById(R.id.rl_mouse);
        ll_keyboard_menu = findViewById(R.id.ll_keyboard_menu);
        ll_group = findViewById(R.id.ll_group);
        ll_shortcuts = findViewById(R.id.ll_shortcuts);
        ll_function = findViewById(R.id.ll_function);
        iv_keyboard_win = findViewById(R.id.iv_keyboard_win);

        iv_screenshot.setOnClickListener(this);
        iv_record.setOnClickListener(this);
        iv_keyboard.setOnClickListener(this);
        iv_menu.setOnClickListener(this);
        // Registers this view as the callback of each custom panel, so their clicks arrive in the
        // onClick*Listeners methods.
        ll_menu.setInterface(this);
        ll_shortcuts.setInterface(this);
        ll_group.setInterface(this);
        ll_function.setInterface(this);
        ll_keyboard_menu.setInterface(this);
        rl_mouse.setInterface(this);


        // Starting state: the network info, record info and keyboard menu are hidden, and the
        // other views keep their layout defaults.
        ll_network_info.setVisibility(GONE);

        ll_record_info.setVisibility(GONE);

        ll_keyboard_menu.setVisibility(GONE);
    }

    public void setInterface(yjRemoteControlInterface listener) {
        mInterface = listener;
    }

    /**
     * Ignores a zero width or height so the stored device size never becomes zero. Example:
     * setVideoSize(1920, 1080) replaces 1080x675 with 1920x1080, while setVideoSize(0, 1080)
     * leaves the old pair in place.
     */
    public void setVideoSize(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        // Both values are replaced when width or height differs from the stored pair. Zero in
        // either is ignored by the check above.
        if (width != devWidth || height != devHeight) {
            devWidth = width;
            devHeight = height;
        }
    }

    /**
     * 键盘事件
     */
    private void keyboardAction() {
        // Watches rl_parent for the system soft keyboard appearing or disappearing and keeps the
        // custom keyboard menu in step with it.
        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(rl_parent, m_context);
        softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                Log.e(TAG, "系统键盘打开" + keyboardHeightInPx);
                // Orientation is locked while the IME is up, so a rotation cannot rearrange the
                // layout under it; keyboardDelBtnAction releases the lock later.
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                ll_keyboard_menu.editRequestFocus();
                ll_keyboard_menu.setEditText(text);
                ll_keyboard_menu.setVisibility(VISIBLE);
                ll_keyboard_menu.setClickNull();
                ll_menu.setVisibility(GONE);
                if (!isPortrait) {
                    rl_mouse.screenChange(false);
                }
                // The cast requires the keyboard menu's parent to be a LinearLayout. Setting
                // bottomMargin to the keyboard height places the menu directly above the IME; for
                // example, 700 px raises it by 700 px.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_keyboard_menu.getLayoutParams();
                layoutParams.bottomMargin = keyboardHeightInPx;
                ll_keyboard_menu.setLayoutParams(layoutParams);
            }

            @Override
            public void onSoftKeyboardClosed() {
                Log.e(TAG, "系统键盘关闭");
                ll_keyboard_menu.getEditText();
                // Closing the IME only tears the keyboard UI down when none of the key group,
                // shortcuts or function panels is showing. This lets the IME hide while one of
                // those panels takes its place.
                if (ll_group.getVisibility() == GONE && ll_shortcuts.getVisibility() == GONE && ll_function.getVisibility() == GONE) {
                    keyboardDelBtnAction();
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                }
            }
        });
    }


    /**
     * 点击事件
     *
     * @param v
     */
    @Override

    public void onClick(View v) {
        // Toolbar buttons: the keyboard icon opens the key group panel instead of the system
        // keyboard.
        switch (v.getId()) {
            case R.id.iv_screenshot:   //截屏
                screenshotBtnAction();
                break;
            case R.id.iv_record:    //录屏
                recordBtnAction();
                break;
            case R.id.iv_keyboard:    //键盘
                groupBtnAction();
                break;
            case R.id.iv_menu:  //菜单
                menuBtnAction();
                break;
        }
    }


    /**
     * 键盘快捷键监听事件
     *
     * @param v
     */
    @Override
    public void onClickShortcutsListeners(View v) {
        // Every shortcut puts a modifier first (left-ctrl, left-meta or left-alt) and then one or
        // two keys. Example: tv_taskmanager sends setKeyboard("left-ctrl", "left-shift", "esc",
        // null, null, null).
        switch (v.getId()) {
            case R.id.tv_taskmanager:  //任务管理器
                keyboardShortcutsCtrlValue("left-shift", "esc");
                break;
            case R.id.tv_openwin:  //PowerShell
                // Sends the left-ctrl, left-alt, del combination.
                keyboardShortcutsCtrlValue("left-alt", "del");
                break;
            case R.id.tv_copy:  //复制
                keyboardShortcutsCtrlValue("c", null);
                break;
            case R.id.tv_revocation:  //撤销
                keyboardShortcutsCtrlValue("z", null);
                break;
            case R.id.tv_cut:  //剪切
                keyboardShortcutsCtrlValue("x", null);
                break;
            case R.id.tv_save:  //保存
                keyboardShortcutsCtrlValue("s", null);
                break;
            case R.id.tv_paste:  //粘贴
                keyboardShortcutsCtrlValue("v", null);
                break;
            case R.id.tv_checkall:  //全选
                keyboardShortcutsCtrlValue("a", null);
                break;
            case R.id.tv_resourcemanager:  //资源管理器
                // The Win shortcuts are sent under the name left-meta.
                keyboardShortcutsWinValue("e");
                break;
            case R.id.tv_desktop:  //桌面
                keyboardShortcutsWinValue("d");
                break;
            case R.id.tv_search:  //搜索
                keyboardShortcutsWinValue("q");
                break;
            case R.id.tv_switchwindow:  //切换窗口
                keyboardShortcutsWinValue("tab");
                break;
            case R.id.tv_anchoragesystem:  //停靠系统
                keyboardShortcutsWinValue("l");
                break;
            case R.id.tv_operation:  //运行
                keyboardShortcutsWinValue("r");
                break;
            case R.id.tv_screenshot:  //屏幕截图
                // The Alt shortcuts send left-alt plus one key, such as prtscr or f4.
                keyboardShortcutsAltValue("prtscr");
                break;
            case R.id.tv_closewindow:  //关闭窗口
                keyboardShortcutsAltValue("f4");
                break;
        }
    }

    /**
     * 点击位置和菜单界面的监听事件
     *
     * @param v
     */
    @Override
    public void onClickMenuListeners(View v) {
        // Full menu items. Several of them reuse the toolbar actions, so the toolbar and the menu
        // behave the same way.
        switch (v.getId()) {

            case R.id.ll_switchscreen:  //切换视频屏幕
                switchscreenBtnAction();
                break;
            case R.id.ll_pointer:  //指针模式
                pointerBtnAction();
                break;
            case R.id.ll_touch:  //触摸模式
                touchBtnAction();
                break;
            case R.id.ll_keyboard:  //键盘
                groupBtnAction();
                break;
            case R.id.ll_record:  //录屏
                recordBtnAction();
                break;
            case R.id.ll_screenshot:  //截屏
                screenshotBtnAction();
                break;
            case R.id.ll_network:  //网络
                networkBtnAction();
                break;
            case R.id.ll_help:  //帮助
                helpBtnAction();
                break;
            case R.id.ll_finish:  //退出
                finishBtnAction();
                break;
            case R.id.iv_close:  //菜单界面的关闭按钮
                closeBtnAction();
                break;
        }
    }

    @Override
    public void onClickMouseListeners(View v) {
        // Ids here come from the mouse layer. The function panel reuses iv_left and iv_right as
        // arrow keys, but that panel reports through a separate callback, so the two never meet in
        // one switch.
        switch (v.getId()) {
            case R.id.iv_left:   //左键
                mouseLeftBtnAction();
                break;
            case R.id.iv_right: //右键
                mouseRightBtnAction();
                break;
        }
    }


    @Override
    public void onMouseMove(int x, int y) {
        // Positions outside 0..picWidth and 0..picHeight are dropped; both ends of each range are
        // accepted.
        if (mInterface == null)
            return;
        if (x < 0 || x > picWidth || y < 0 || y > picHeight) {
            return;
        }
        // 这里是将鼠标在固定屏幕上的坐标缩放到设备分辨率范围内
        int finalX = x * devWidth / picWidth;
        // Example: x = 540 with picWidth 1080 and devWidth 1920 gives 540 * 1920 / 1080 = 960. The
        // multiplication happens first, so integer division only truncates the final result.
        int finalY = y * devHeight / picHeight;
        Log.e(TAG, "触摸模式移动，最终相对于图片的横坐标：" + finalX + ", 纵坐标：" + finalY);
    }

    /**
     * 输入法菜单界面监听事件
     *
     * @param v
     */
    @Override
    public void onClickKeyMenuListeners(View v) {
        // The Win, Ctrl, Shift and Alt buttons all go through groupBtnAction. That method returns
        // at once while getKeyboardGroup holds entries, so these taps only open the group panel
        // when no modifier is held.
        switch (v.getId()) {
            case R.id.iv_keyboard_function:  //功能按键
                keyboardFunctionBtnAction();
                break;
            case R.id.iv_keyboard_system:  //系统
                systemBtnAction();
                break;
            case R.id.iv_keyboard_close:  //关闭
                keyboardDelBtnAction();
                break;
            case R.id.iv_keyboard_win:  //win
            case R.id.tv_keyboard_ctrl:
            case R.id.tv_keyboard_shift:
            case R.id.tv_keyboard_alt:
                groupBtnAction();
                break;
            case R.id.tv_keyboard_shortcuts:  //键盘快捷键
                keyboardShortcutsBtnAction();
                break;

        }
    }

    /**
     * 功能按键监听事件
     *
     * @param v
     */
    @Override
    public void onClickFunctionListeners(View v) {
        // Function keys are sent alone. Modifiers held in the keyboard menu are not added here,
        // unlike keyValue.
        switch (v.getId()) {
            case R.id.tv_pgup:  //Page Up
                if (mInterface != null) {
                    mInterface.setKeyboard("pageup", null, null, null, null, null);
                    Log.e(TAG, "当前按下按键：pageup");
                }
                break;
            case R.id.tv_pgdn:  //Page Down
                if (mInterface != null) {
                    mInterface.setKeyboard("pagedown", null, null, null, null, null);
                    Log.e(TAG, "当前按下按键：pagedown");
                }
                break;
            case R.id.iv_up:  //向上箭头
                if (mInterface != null) {
                    mInterface.setKeyboard("up", null, null, null, null, null);
                    Log.e(TAG, "当前按下按键：up");
                }
                break;
            case R.id.iv_left:  //向左箭头
                if (mInterface != null) {
                    mInterface.setKeyboard("left", null, null, null, null, null);
                    Log.e(TAG, "当前按下按键：left");
                }
                break;
            case R.id.iv_right:  //向右箭头
                if (mInterface != null) {
                    mInterface.setKeyboard("right", null, null, null, null, null);
                    Log.e(TAG, "当前按下按键：right");
                }
                break;
            case R.id.iv_down:  //向下箭头
                if (mInterface != null) {
                    mInterface.setKeyboard("down", null, null, null, null, null);
                    Log.e(TAG, "当前按下按键：down");
                }
                break;
        }
    }

    /**
     * 键盘监听事件
     *
     * @param v
     */
    @Override
    public void onClickGroupListeners(View v) {
        // Special keys map to the key names the listener expects, and any other key falls through
        // to its label.
        switch (v.getId()) {
            case R.id.tv_del:  //删除
                keyValue("bckspc");
                break;
            case R.id.tv_enter:  //回车
                keyValue("return");
                break;
            case R.id.tv_space:  //空格
                keyValue("spacebar");
                break;
            default:
                // The default case assumes every other id in the group panel belongs to a TextView
                // whose label is the key. The label is lowercased, so "A" is sent as "a".
                TextView tv = findViewById(v.getId());
                String value = tv.getText().toString().toLowerCase();
                keyValue(value);
                break;
        }
    }


    /**
     * 录屏
     */
    private void recordBtnAction() {
        // Requests the opposite of the current recording state. isRecord itself changes only when
        // the host calls setSelectRecordState, so the icon and timer follow what the host
        // confirms.
        if (mInterface != null) {
            mInterface.willStartRecord(!isRecord);
        }
    }

    /**
     * 键盘功能
     */
    private void keyboardBtnAction() {
        // The edit box gets focus before the IME is toggled, so typed text lands in it.
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
        ll_keyboard_menu.editRequestFocus();
        ll_keyboard_menu.systemBtnClick();

        InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 打开菜单
     */
    private void menuBtnAction() {
        // The mouse layer is told about the menu opening only in landscape, where the menu takes
        // half the screen width.
        ll_simple_menu.setVisibility(GONE);
        ll_menu.setVisibility(VISIBLE);
        if (!isPortrait) {
            rl_mouse.screenChange(true);
        }
    }

    /**
     * 关闭菜单
     */
    private void closeBtnAction() {
        // Restores the compact toolbar and, in landscape, gives the mouse layer back its full
        // width.
        ll_simple_menu.setVisibility(VISIBLE);
        if (!isPortrait) {
            rl_mouse.screenChange(false);
        }
    }

    /**
     * 指针模式
     */
    private void pointerBtnAction() {
        // Pressing again while pointer mode is on switches it off and hides the mouse layer.
        // Otherwise it leaves touch mode if active, closes the menu and shows the mouse layer in
        // pointer mode.
        if (isPointer) {
            rl_mouse.setVisibility(GONE);
            isPointer = false;
        } else {
            if (isTouch) {
                rl_mouse.setVisibility(VISIBLE);
                isTouch = false;
            }
            ll_menu.setVisibility(GONE);
            if (!isPortrait) {
                rl_mouse.screenChange(false);
            }
            ll_simple_menu.setVisibility(VISIBLE);
            rl_mouse.setVisibility(VISIBLE);


            rl_mouse.setMode(true);
            isPointer = true;
            Toast.makeText(m_context, "指针模式", Toast.LENGTH_SHORT).show();
        }
        Log.e(TAG, "是撒大大" + isPointer);
        if (mInterface != null) {
            // The listener receives !isPointer, so turning pointer mode on sends false and turning
            // it off sends true.
            mInterface.willPointerBtnAction(!isPointer);
        }
    }

    /**
     * 触摸模式
     */
    private void touchBtnAction() {
        // Mirrors pointerBtnAction for touch mode, with setMode(false) selecting touch behaviour
        // on the mouse layer.
        if (isTouch) {
            rl_mouse.setVisibility(GONE);
            isTouch = false;
        } else {
            if (isPointer) {
                rl_mouse.setVisibility(VISIBLE);
                isPointer = false;
            }
            ll_menu.setVisibility(GONE);
            if (!isPortrait) {
                rl_mouse.screenChange(false);
            }
            ll_simple_menu.setVisibility(VISIBLE);
            rl_mouse.setVisibility(VISIBLE);

            rl_mouse.setMode(false);
            isTouch = true;
            Toast.makeText(m_context, "触摸模式", Toast.LENGTH_SHORT).show();
        }
        if (mInterface != null) {
            // The flag passed is still !isPointer. Entering touch mode from pointer mode clears
            // isPointer first and so sends true.
            mInterface.willPointerBtnAction(!isPointer);
        }
    }

    /**
     * Stores the picture size used by every scaling step, then moves the on-screen cursor. The
     * third argument is true when the view is in landscape.
     */
    public void setMouseMove(int x, int y, int width, int height) {
        picWidth = width;
        picHeight = height;
        rl_mouse.setVideoXY(x, y, !isPortrait);
    }

    /**
     * The isPortrait parameter goes only to the mouse layer; the view's own isPortrait field keeps
     * the value set by setScreenOrientation.
     */
    public void setMoveScope(int x, int y, boolean isPortrait) {
        rl_mouse.setMousePlace(x, y, isPortrait);
    }

    /**
     * 网络
     */
    private void networkBtnAction() {
        // Each tap flips the speed panel between shown and hidden.
        ll_network_info.setVisibility(isNetwork ? GONE : VISIBLE);
        isNetwork = !isNetwork;
    }

    /**
     * The host pushes the text shown in the network speed panel.
     */
    public void setNetworkInfo(String strText) {
        tv_network_speed.setText(strText);
    }

    /**
     * 帮助
     */
    private void helpBtnAction() {
        // Closes the full menu and restores the compact toolbar before asking the host to show
        // help.
        ll_menu.setVisibility(GONE);
        if (!isPortrait) {
            rl_mouse.screenChange(false);
        }
        ll_simple_menu.setVisibility(VISIBLE);
        if (mInterface != null) {
            mInterface.showHelpInfo();
        }
    }

    /**
     * 打开键盘键值
     */
    private void groupBtnAction() {
        // Held modifiers are read from the keyboard menu. If any are present, the panels stay as
        // they are.
        List<String> strList = ll_keyboard_menu.getKeyboardGroup();
        if (strList.size() > 0) {

            return;
        }
        ll_menu.setVisibility(GONE);
        if (!isPortrait) {
            rl_mouse.screenChange(false);
        }
        ll_group.setVisibility(VISIBLE);
        ll_group.setClickNull();

        ll_keyboard_menu.setVisibility(VISIBLE);
        ll_keyboard_menu.setClickNull();
        ll_function.setVisibility(GONE);
        ll_shortcuts.setVisibility(GONE);
        // In touch mode the mouse layer's own close action also runs when the key panel opens.
        if (isTouch) {
            rl_mouse.closeBtnAction();
        }
    }

    /**
     * 系统
     */
    private void systemBtnAction() {

        // Hides every custom panel except the keyboard menu, then hands input to the system soft
        // keyboard.
        ll_keyboard_menu.setVisibility(VISIBLE);
        ll_keyboard_menu.setClickNull();
        ll_shortcuts.setVisibility(GONE);
        ll_group.setVisibility(GONE);
        ll_function.setVisibility(GONE);

        keyboardBtnAction();
    }

    /**
     * 关闭键盘
     */
    private void keyboardDelBtnAction() {
        // Releases the orientation lock, hides every keyboard panel and brings back the compact
        // toolbar. This is the single teardown path, used both by the close button and by the IME
        // closing.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        ll_group.setVisibility(GONE);
        ll_shortcuts.setVisibility(GONE);
        ll_function.setVisibility(GONE);
        ll_keyboard_menu.setVisibility(GONE);
        ll_simple_menu.setVisibility(VISIBLE);
    }

    /**
     * 键盘快捷键
     */
    private void keyboardShortcutsBtnAction() {
        // Shows the shortcuts panel together with the keyboard menu and hides the other two
        // panels, so only one key panel is visible at a time.
        ll_shortcuts.setVisibility(VISIBLE);
        ll_shortcuts.setClickNull();
        ll_keyboard_menu.setVisibility(VISIBLE);
        ll_keyboard_menu.setClickNull();
        ll_group.setVisibility(GONE);
        ll_function.setVisibility(GONE);
    }

    /**
     * 功能按键
     */
    private void keyboardFunctionBtnAction() {
        // Same pattern for the function panel: it and the keyboard menu are shown, while the
        // shortcuts and group panels are hidden.
        ll_function.setVisibility(VISIBLE);
        ll_function.setClickNull();
        ll_keyboard_menu.setVisibility(VISIBLE);
        ll_keyboard_menu.setClickNull();
        ll_shortcuts.setVisibility(GONE);
        ll_group.setVisibility(GONE);
    }

    /**
     * Sends the held modifiers first, in the order getKeyboardGroup returns them, followed by the
     * pressed key; unused slots are null. Example: the group ["left-ctrl", "left-shift"] with key
     * "t" sends setKeyboard("left-ctrl", "left-shift", "t", null, null, null). A group of five or
     * more entries matches no branch, so nothing is sent.
     */
    private void keyValue(String key) {

        List<String> strList = ll_keyboard_menu.getKeyboardGroup();
        if (strList.size() == 0) {
            if (mInterface != null) {
                mInterface.setKeyboard(key, null, null, null, null, null);
                Log.e(TAG, "当前按下按键00：" + key);
            }
            return;
        }

        if (strList.size() == 1) {
            if (mInterface != null) {
                mInterface.setKeyboard(strList.get(0), key, null, null, null, null);
                Log.e(TAG, "当前按下按键11：" + key + strList);
            }
            return;
        }

        if (strList.size() == 2) {
            if (mInterface != null) {
                mInterface.setKeyboard(strList.get(0), strList.get(1), key, null, null, null);
                Log.e(TAG, "当前按下按键22：" + key + strList);
            }
            return;
        }

        if (strList.size() == 3) {
            if (mInterface != null) {
                mInterface.setKeyboard(strList.get(0), strList.get(1), strList.get(2), key, null, null);
                Log.e(TAG, "当前按下按键33：" + key + strList);
            }
            return;
        }

        if (strList.size() == 4) {
            if (mInterface != null) {
                mInterface.setKeyboard(strList.get(0), strList.get(1), strList.get(2), strList.get(3), key, null);
                Log.e(TAG, "当前按下按键44：" + key + strList);
            }
            return;
        }

    }

    /**
     * key2 may be null for single-letter combinations, such as ctrl+c, which sends left-ctrl, c.
     */
    private void keyboardShortcutsCtrlValue(String key1, String key2) {
        if (mInterface != null) {
            mInterface.setKeyboard("left-ctrl", key1, key2, null, null, null);
            Log.e(TAG, "当前按下快捷按键：ctrl, " + key1 + " ," + key2);
        }
    }

    private void keyboardShortcutsWinValue(String key) {
        if (mInterface != null) {
            mInterface.setKeyboard("left-meta", key, null, null, null, null);
            Log.e(TAG, "当前按下快捷按键：win, " + key);
        }
    }

    private void keyboardShortcutsAltValue(String key) {
        if (mInterface != null) {
            mInterface.setKeyboard("left-alt", key, null, null, null, null);
            Log.e(TAG, "当前按下快捷按键：alt, " + key);
        }
    }

    /**
     * The cursor position from the mouse layer is range-checked and scaled like onMouseMove. It is
     * then sent with wheel 0 and only the right flag set.
     */
    private void mouseRightBtnAction() {
        int x = rl_mouse.getMouseX();
        int y = rl_mouse.getMouseY();
        if (mInterface == null || x < 0 || x > picWidth || y < 0 || y > picHeight) {
            return;
        }
        // 这里是将鼠标在固定屏幕上的坐标缩放到设备分辨率范围内
        int finalX = x * devWidth / picWidth;
        int finalY = y * devHeight / picHeight;
        // Example: the cursor at (270, 300) with picture 1080x600 and device 1920x1080 gives (480,
        // 540).
        mInterface.setMouseData(finalX, finalY, 0, false, true);
        Log.e(TAG, "右键，最终相对于图片的横坐标：" + finalX + ", 纵坐标：" + finalY);
    }

    private void mouseLeftBtnAction() {
        int x = rl_mouse.getMouseX();
        int y = rl_mouse.getMouseY();
        Log.e(TAG, "mouseY= " + y + ",picHeight=" + picHeight);
        if (mInterface == null || x < 0 || x > picWidth || y < 0 || y > picHeight) {
            return;
        }
        // 这里是将鼠标在固定屏幕上的坐标缩放到设备分辨率范围内
        int finalX = x * devWidth / picWidth;
        int finalY = y * devHeight / picHeight;
        // Same as the right click except that only the left flag is true.
        mInterface.setMouseData(finalX, finalY, 0, true, false);
        Log.e(TAG, "左键，最终相对于图片的横坐标：" + finalX + ", 纵坐标：" + finalY);
    }

    /**
     * 结束
     */
    private void finishBtnAction() {
        Log.e(TAG, "点击了结束按钮");
        if (mInterface != null) {
            // Exit is left entirely to the host; this view changes no state of its own.
            mInterface.exitRemoteControl();
        }
    }

    /**
     * 截屏
     */
    private void screenshotBtnAction() {
        if (mInterface != null) {
            // The screenshot itself is taken by the host through the listener.
            mInterface.willSnapshot();
        }
    }

    /**
     * 切换屏幕
     */
    private void switchscreenBtnAction() {
        // The toast shows before the host is asked to change the screen, and it shows even when no
        // listener is set.
        Toast.makeText(m_context, "切换屏幕", Toast.LENGTH_SHORT).show();
        if (mInterface != null) {
            mInterface.changeScreen();
        }
    }

    /**
     * 设置屏幕方向
     */
    public void setScreenOrientation(boolean isPortrait) {
        // The menu width is derived from the current display width. Example: a 2400 px wide
        // display gives a 1200 px landscape menu and a 2400 px portrait menu.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = wm.getDefaultDisplay().getWidth();
        this.isPortrait = isPortrait;
        if (!isPortrait) {
            // Landscape: the menu gets half the width, pinned to the end edge, and all three key
            // panels share the 200 dimension.
            ll_menu.setBackgroundResource(R.drawable.yj_menu_landscape_bg);
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) ll_menu.getLayoutParams();
            layoutParams1.width = mScreenWidth / 2;
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_END);
            ll_menu.setLayoutParams(layoutParams1);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_group.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.general_margin_200);
            ll_group.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) ll_shortcuts.getLayoutParams();
            layoutParams2.height = (int) getResources().getDimension(R.dimen.general_margin_200);
            ll_shortcuts.setLayoutParams(layoutParams2);

            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) ll_function.getLayoutParams();
            layoutParams3.height = (int) getResources().getDimension(R.dimen.general_margin_200);
            ll_function.setLayoutParams(layoutParams3);
        } else {
            // Portrait: the end alignment is removed so the full-width menu fills the row. The
            // group and function panels use the 300 dimension and the shortcuts panel uses 240.
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) ll_menu.getLayoutParams();
            layoutParams1.width = mScreenWidth;
            layoutParams1.removeRule(RelativeLayout.ALIGN_PARENT_END);
            ll_menu.setLayoutParams(layoutParams1);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ll_group.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.general_margin_300);
            ll_group.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) ll_shortcuts.getLayoutParams();
            layoutParams2.height = (int) getResources().getDimension(R.dimen.general_margin_240);
            ll_shortcuts.setLayoutParams(layoutParams2);

            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) ll_function.getLayoutParams();
            layoutParams3.height = (int) getResources().getDimension(R.dimen.general_margin_300);
            ll_function.setLayoutParams(layoutParams3);

            ll_menu.setBackgroundResource(R.drawable.yj_menu_bg);
        }
    }

    @Override
    public void onMovePointer(boolean isLeft, int times) {
        // Unlike the click methods, the coordinates are sent as the mouse layer reports them,
        // without scaling to the device size. times becomes the wheel value and both button flags
        // are false.
        int x = rl_mouse.getMouseX();
        int y = rl_mouse.getMouseY();
        if (mInterface != null) {
            mInterface.setMouseData(x, y, times, false, false);

            Log.e(TAG, "最终相对于图片的横坐标:" + x + "  ;最终相对于图片的纵坐标:" + y + " ;滚轮距离:" + times);
        }
    }

    /**
     * 设置视频是否在录屏
     *
     * @param is
     */
    public void setSelectRecordState(boolean is) {
        // Stopping resets the icon, hides the timer and releases orientation. Starting restarts
        // the chronometer from the current elapsed time and locks orientation while recording
        // runs.
        if (!is) {
            isRecord = false;
            iv_record.setImageResource(R.mipmap.yj_btn_record);
            ll_record_info.setVisibility(GONE);

            ct_record_duration.stop();
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            isRecord = true;
            iv_record.setImageResource(R.mipmap.yj_btn_record_press);
            ll_record_info.setVisibility(VISIBLE);

            ct_record_duration.setBase(SystemClock.elapsedRealtime());
            ct_record_duration.start();
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        // The menu is told whether recording is currently off, so its record item can update to
        // match.
        ll_menu.getRecordState(!isRecord);
    }

    //根据显示框的坐标，绘制坐标跟实际屏幕的坐标
    public void setPointerScope(int width, int height) {
        // Passes the display area's size to the mouse layer, which bounds cursor movement with it.
        rl_mouse.setMoveScope(width, height);
    }

    //获取最终的坐标
    public int getFinalX() {
        // Scales without any range check, so out-of-range cursor values scale proportionally past
        // devWidth or below zero. picWidth must already be set by setMouseMove.
        int x = rl_mouse.getMouseX();
        int finalX = x * devWidth / picWidth;
        return finalX;
    }

    /**
     * Vertical counterpart of getFinalX, scaled by devHeight / picHeight.
     */
    public int getFinalY() {
        int y = rl_mouse.getMouseY();
        int finalY = y * devHeight / picHeight;
        return finalY;
    }

    //偏移图片的坐标
    public void offsetXY(int offsetX, int offsetY) {
        rl_mouse.offsetXY(offsetX, offsetY);
    }

    //统一坐标
    public void setFinalXY(int offsetX, int offsetY) {
        rl_mouse.setFinalXY(offsetX, offsetY);
    }

    //判断是否在显示区域内
    public boolean isValidXY(int left, int top, int right, int bottom) {
        // The check is inclusive on all four edges and uses the cursor's screen position, not its
        // picture-relative position.
        Log.e(TAG, "箭头是否在视频区域内" + rl_mouse.getYOfScreen() + "," + top + "," + bottom + "," + left + "," + right + ","
                + ((rl_mouse.getXOfScreen() >= left
                && rl_mouse.getYOfScreen() >= top
                && rl_mouse.getXOfScreen() <= right
                && rl_mouse.getYOfScreen() <= bottom
        )));
        return (rl_mouse.getXOfScreen() >= left
                && rl_mouse.getYOfScreen() >= top
                && rl_mouse.getXOfScreen() <= right
                && rl_mouse.getYOfScreen() <= bottom
        );

    }

    /**
     * Host callbacks. setKeyboard carries up to six key names, with modifiers first and unused
     * slots null. setMouseData carries device-scaled or raw coordinates, a wheel amount and
     * left/right button flags.
     */
    public interface yjRemoteControlInterface {

        /**
         * 点击帮助按钮
         */
        void showHelpInfo();

        /**
         * 点击截屏按钮
         */
        void willSnapshot();

        /**
         * 切换屏幕
         */
        void changeScreen();

        /**
         * 点击录屏按钮
         */
        void willStartRecord(boolean isStart);

        /**
         * 点击指针模式和触摸模式按钮
         */
        void willPointerBtnAction(boolean is);

        /**
         * 点击离开按钮
         */
        void exitRemoteControl();

        /**
         * 通知鼠标的滑动事件
         *
         * @param x
         * @param y
         * @param wheel
         * @param left
         * @param right
         */
        void setMouseData(int x, int y, int wheel, boolean left, boolean right);

        /**
         * 通知键盘的key值
         *
         * @param key1
         * @param key2
         * @param key3
         * @param key4
         * @param key5
         * @param key6
         */
        void setKeyboard(String key1, String key2, String key3, String key4, String key5, String key6);
    }
}
