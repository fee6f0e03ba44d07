/*
 * Shows an on-screen mouse over the video view in one of two modes chosen by setMode. In pointer
 * mode, iv_pointer_arrow is placed by layout margins through setStart, offsetXY and setFinalXY,
 * and its position is clamped to the move scope. In mouse mode, the draggable fl_mouse panel opens
 * from iv_mouse, and touching a screen edge swaps its arrow and close icons. getMouseX and
 * getMouseY turn either position into coordinates relative to the picture origin from setVideoXY.
 * Clicks, panel moves and wheel motion from the embedded YjPTZControlView go to the registered
 * YjMouseRelativeLayoutInterface.
 */
package com.ixsavo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallavo.p2pclient.R;

public class YjMouseRelativeLayout extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, YjPTZControlView.LuPTZControlViewCallback {
    private static final String TAG = "YjMouseRelativeLayout";
    private View view;
    private YjFloatLayout fl_mouse;
    private ImageView iv_left, iv_pulley, iv_right, iv_mouse_close, iv_mouse, iv_touch,iv_arrow,iv_arrow_leftbottom,iv_pointer_pulley,iv_pointer_arrow;
    private RelativeLayout rl_pulley,rl_updown;
    private   YjPTZControlView ptzView;
    private boolean isPointer = true;//是否是指针模式
    /**
     * Picture origin that getMouseX and getMouseY subtract; it stays 0 until setVideoXY is called.
     */
    private int picX, picY;//显示画面的x、y坐标
    private boolean isScreenLandscape;
    /**
     * Upper bounds for the clamping in offsetXY and setFinalXY, and the edges tested in onTouch;
     * they stay 0 until setMoveScope is called, which pins the pointer to 0.
     */
    private int screenWidth, screenHeight;//触屏屏幕X轴、Y轴的范围（屏幕可移动范围）

    public YjMouseRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = LayoutInflater.from(context).inflate(R.layout.yj_view_mouse, this, true);
        fl_mouse = view.findViewById(R.id.fl_mouse);
        iv_left = view.findViewById(R.id.iv_left);
        iv_pulley = view.findViewById(R.id.iv_pulley);
        iv_right = view.findViewById(R.id.iv_right);
        iv_mouse_close = view.findViewById(R.id.iv_mouse_close);
        iv_mouse = view.findViewById(R.id.iv_mouse);
        iv_touch = view.findViewById(R.id.iv_touch);
        iv_arrow=view.findViewById(R.id.iv_arrow);
        iv_arrow_leftbottom=view.findViewById(R.id.iv_arrow_leftbottom);
        iv_pointer_pulley = view.findViewById(R.id.iv_pointer_pulley);
        rl_pulley = view.findViewById(R.id.rl_pulley);
        rl_updown = view.findViewById(R.id.rl_updown);
        ptzView=view.findViewById(R.id.ptz_control_view);
        iv_pointer_arrow=view.findViewById(R.id.iv_pointer_arrow);
        // The layout starts with the panel and the wheel controls hidden, so only the iv_mouse
        // launcher is shown.
        rl_updown.setVisibility(GONE);
        fl_mouse.setVisibility(GONE);
        iv_mouse.setVisibility(VISIBLE);
        fl_mouse.enableSide(false);
        fl_mouse.setFinalOffsets(0);

        fl_mouse.requestLayout();
        fl_mouse.invalidate();
        iv_mouse.setOnClickListener(this);
        iv_left.setOnClickListener(this);
        iv_pulley.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        iv_mouse_close.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);

        // onTouch always returns false, so these views still receive their click callbacks after
        // the touch handling.
        iv_left.setOnTouchListener(this);
        iv_right.setOnTouchListener(this);
        iv_pulley.setOnTouchListener(this);
        iv_mouse_close.setOnTouchListener(this);
        iv_touch.setOnTouchListener(this);
        fl_mouse.setOnTouchListener(this);

        ptzView.setInterface(this);

        iv_pointer_pulley.setOnClickListener(this);

        // Measures the pointer arrow with no limits to get its natural size before any layout
        // pass; onTouch uses the size as drag offsets, and getMouseY uses arrowHeight for its
        // bottom-edge correction.
        iv_pointer_arrow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        arrowWidth = iv_pointer_arrow.getMeasuredWidth();
        arrowHeight = iv_pointer_arrow.getMeasuredHeight();
    }

    private YjMouseRelativeLayoutInterface mInterface = null;

    public void setInterface(YjMouseRelativeLayoutInterface anInterface) {
        mInterface = anInterface;
    }

    public YjMouseRelativeLayout(Context context) {
        this(context, null);
    }

    /**
     * 设置模式：触屏模式
     */
    public void setMode(boolean isPointerOpen) {
        Log.e(TAG,",isPointerOpen"+isPointerOpen);
        this.isPointer = isPointerOpen;
        // Pointer mode puts the arrow back at (0,0) and clears both wheel flags, so the next tap
        // on iv_pointer_pulley opens rl_updown.
        if( this.isPointer){
            /*触屏模式*/
            iv_pointer_arrow.setVisibility(VISIBLE);
            rl_pulley.setVisibility(VISIBLE);
            setStart(0,0);
            isOpenUpDown = false;
            fl_mouse.setVisibility(GONE);
            iv_mouse.setVisibility(GONE);
            iv_pulley.setSelected(false);
            isPulley = false;
        }else{
            /*鼠标模式*/
            fl_mouse.setVisibility(GONE);
            iv_mouse.setVisibility(VISIBLE);
            rl_pulley.setVisibility(GONE);
            closeBtnAction();
            isOpenUpDown = true;
            iv_pointer_arrow.setVisibility(GONE);
        }
        /*摇杆时关闭*/
        iv_pointer_pulley.setSelected(false);
        // In either mode the joystick panel ends up hidden and its toggle unselected.
        rl_updown.setVisibility(GONE);
    }

    /**
     * 设置显示画面的宽、高（指的是默认的竖屏宽、高,固定不变）
     */
    public void setVideoXY(int picX, int picY, boolean isScreenLandscape) {
        this.picX = picX;
        this.picY = picY;
        this.isScreenLandscape = isScreenLandscape;
    }

    /**
     * 设置莱单可移动范围（指的是默认的竖屏宽、高，固定不变）触屏模式（竖屏：视频画面、横屏：全屏）
     */

    public void setMoveScope(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_mouse:
                mouseBtnAction(v);
                break;
            // No break here: iv_arrow falls through to closeBtnAction. It is enabled only while it
            // shows the close icon at the right or bottom edge.
            case R.id.iv_arrow:

            case R.id.iv_mouse_close:
                closeBtnAction();
                break;
            // No break here: left and right both reach onClickMouseListeners, which gets the view
            // to tell them apart.
            case R.id.iv_left:

            case R.id.iv_right:
                if (mInterface != null) {
                    mInterface.onClickMouseListeners(v);
                }
                break;
            case R.id.iv_pulley:
               pulleyBtnAction(v);
                break;
            case R.id.iv_pointer_pulley:
               pulleyPointerBtnAction();
                break;
        }
    }
    public  boolean isPulley=false;//滚轮是否打开
     /**
      * Toggles only rl_pulley. The joystick panel is always opened and isOpenUpDown set true, so a
      * later iv_pointer_pulley tap closes it.
      */
     private void pulleyBtnAction(View v) {
         isPulley = !isPulley;
        iv_pulley.setSelected(isPulley);
        rl_pulley.setVisibility(isPulley?VISIBLE:GONE);
        iv_pointer_pulley.setSelected(true);
        rl_updown.setVisibility(VISIBLE);
         isOpenUpDown = true;
    }

    /**
     * 滚轮触屏点击事件
     **/

    private  boolean isOpenUpDown=false;//判断滚轮是否打开
     /**
      * Flips the joystick panel and its selected state together, so the two always agree after a
      * tap.
      */
     private void pulleyPointerBtnAction(){
         isOpenUpDown =!isOpenUpDown;
        iv_pointer_pulley.setSelected(isOpenUpDown);
        rl_updown.setVisibility(isOpenUpDown?VISIBLE:GONE);
    }

     private void mouseBtnAction(View v) {
        fl_mouse.setVisibility(VISIBLE);
        iv_mouse.setVisibility(GONE);
        rl_pulley.setVisibility(GONE);
    }

    /**
     * Besides hiding the panel, this clears the wheel toggle; setMode(false) depends on it to
     * start mouse mode with the wheel closed.
     */
    public void closeBtnAction(){
        fl_mouse.setVisibility(GONE);
        iv_mouse.setVisibility(VISIBLE);
        rl_pulley.setVisibility(GONE);
        isPulley = false;
        iv_pulley.setSelected(false);
    }


    /**
     * 设置控件位置(x,y)
     */
    public void setMousePlace(int x, int y, boolean isScreenLandscape) {
        // Resets the panel to its left/top state, with the arrow on iv_arrow (disabled) and the
        // close button on iv_mouse_close (enabled), whatever edge it touched before.
        move_place = moveLeftOrTop;
        iv_arrow.setImageResource(R.mipmap.yj_ic_mouse_arrow);
        iv_arrow.setEnabled(false);

        iv_mouse_close.setVisibility(VISIBLE);
        iv_mouse_close.setImageResource(R.drawable.yj_btn_mouse_close_selector);
        iv_mouse_close.setEnabled(true);

        iv_arrow_leftbottom.setImageResource(R.color.clearColor);


        fl_mouse.setChildPlace(x, y);
        setStart(x,y);
        this.isScreenLandscape=isScreenLandscape;

        //修改滚轮位置
        RelativeLayout.LayoutParams liveViewLaout = (RelativeLayout.LayoutParams) rl_pulley.getLayoutParams();
        // In portrait the wheel is pinned to the parent's end. In landscape that rule is removed
        // and the wheel is placed by start and top margins.
        if(!isScreenLandscape)
        {
            liveViewLaout.addRule(RelativeLayout.ALIGN_PARENT_END);
        }else
        {
            liveViewLaout.removeRule(RelativeLayout.ALIGN_PARENT_END);
            liveViewLaout.setMarginStart((int)getResources().getDimension(R.dimen.general_margin_16));
            liveViewLaout.topMargin = (int)getResources().getDimension(R.dimen.general_margin_60);
        }
        rl_pulley.setLayoutParams(liveViewLaout);

    }

    /**
     * 根据摄像机是横竖屏来改变 鼠标界面
     * @param isScreenLandscape
     */
    public void screenChange(Boolean isScreenLandscape)
    {
        // Moves the iv_mouse launcher to the start side in landscape and to the end side in
        // portrait, with a shared top margin.
        RelativeLayout.LayoutParams liveViewLaout = (RelativeLayout.LayoutParams) iv_mouse.getLayoutParams();
        if (isScreenLandscape)
        {
            liveViewLaout.removeRule(RelativeLayout.ALIGN_PARENT_END);
            liveViewLaout.setMarginStart((int)getResources().getDimension(R.dimen.general_margin_16));
        }else{
            liveViewLaout.addRule(RelativeLayout.ALIGN_PARENT_END);
            liveViewLaout.setMarginEnd((int)getResources().getDimension(R.dimen.general_margin_16));
        }
        liveViewLaout.topMargin = (int)getResources().getDimension(R.dimen.general_margin_60);
        iv_mouse.setLayoutParams(liveViewLaout);
    }

    /**
     * Which edge the panel last touched; getMouseX and getMouseY use it to choose which corner
     * holds the arrow.
     */
    private static final int moveRight = 2;
    private static final int moveLeftOrTop = 1;
    private static final int moveBottom = 3;
    private int move_place = moveLeftOrTop;//判断鼠标移动的方向

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.fl_mouse:
                // Edges are checked only while dragging. If no branch matches, move_place and the
                // icons keep their last state.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Right edge in portrait only. For example, with screenWidth 1080, littleWidth
                    // 200 and mouseX 880, 880+200 >= 1080 matches, and the arrow and close icons
                    // trade places.
                    if ((fl_mouse.getMouseX() + fl_mouse.getLittleWidth() >= screenWidth && !isScreenLandscape)) { //右
                        move_place = moveRight;
                        iv_arrow.setImageResource(R.drawable.yj_btn_mouse_close_selector);
                        iv_arrow.setEnabled(true);

                        iv_mouse_close.setVisibility(VISIBLE);
                        iv_mouse_close.setImageResource(R.mipmap.yj_ic_mouse_arrow);
                        iv_mouse_close.setEnabled(false);

                        iv_arrow_leftbottom.setVisibility(GONE);
                        Log.e("TAG", "右");
                    } else if ((fl_mouse.getMouseX() <= 0 && !isScreenLandscape) || (fl_mouse.getMouseY() <= 0 && isScreenLandscape)) { //左或上
                        move_place = moveLeftOrTop;
                        iv_arrow.setImageResource(R.mipmap.yj_ic_mouse_arrow);
                        iv_arrow.setEnabled(false);

                        iv_mouse_close.setVisibility(VISIBLE);
                        iv_mouse_close.setImageResource(R.drawable.yj_btn_mouse_close_selector);
                        iv_mouse_close.setEnabled(true);

                        iv_arrow_leftbottom.setVisibility(GONE);
                        Log.e("TAG", "左或上");
                    } else if (fl_mouse.getMouseY() + fl_mouse.getLittleHeight() >= screenHeight && isScreenLandscape) { //下
                        move_place = moveBottom;
                        iv_arrow.setImageResource(R.drawable.yj_btn_mouse_close_selector);
                        iv_arrow.setEnabled(true);

                        iv_mouse_close.setVisibility(GONE);
                        iv_arrow_leftbottom.setVisibility(VISIBLE);
                        iv_arrow_leftbottom.setImageResource(R.mipmap.yj_ic_mouse_arrow);
                        iv_arrow_leftbottom.setEnabled(false);
                        Log.e("TAG", "下"+(iv_arrow_leftbottom.getVisibility()==VISIBLE));
                    }
                    // Reports the position on every move event, whether or not an edge changed.
                    if (mInterface != null) {
                        mInterface.onMouseMove(getMouseX(), getMouseY());
                    }
                    Log.e("TAG","获取实时位置："+getMouseX()+","+getMouseY());
                }
                break;
            case R.id.iv_touch:
                Log.e("TAG", "横竖屏切换：" + isScreenLandscape);
                // Touching the drag handle sets drag offsets from the arrow's measured size, using
                // both dimensions in landscape and only the width in portrait, then turns dragging
                // on.
                if (isScreenLandscape) {
                    fl_mouse.setFinalDragOffsets(0, 0, fl_mouse.getLittleWidth(), arrowHeight);
                } else {
                    fl_mouse.setFinalDragOffsets(0, 0, arrowWidth, 0);
                }
                fl_mouse.enableDrag(true);
                break;
            // Touching any other listened view, such as the buttons, turns dragging off.
            default:
                fl_mouse.enableDrag(false);
                break;
        }

        return false;
    }

    /**
     * 获取Mouse相对于视频画面实时位置x 坐标
     */
    public int getMouseX() {
        int result=0;
        // Pointer mode gives the clamped pointer position minus the picture origin, e.g. finalX
        // 300 with picX 50 gives 250.
        if(isPointer){//触屏
            result = finalX-picX;
        }else {//鼠标
            result = fl_mouse.getMouseX() - picX;
            // At the right edge the arrow sits at the panel's right side, so the point moves
            // there. For example, mouseX 880, littleWidth 200 and arrow width 40 give 880+200-40 =
            // 1040 before picX is subtracted.
            if (move_place == moveRight) {
                result += fl_mouse.getLittleWidth();
                result -= iv_arrow.getWidth();
            }
        }
        return result;
    }

    /**
     * 获取Mouse相对于视频画面实时位置 y 坐标
     */
    public int getMouseY() {
        int result=0;
        if(isPointer){//触屏
            result = finalY-picY;
        }else {//鼠标
            result = fl_mouse.getMouseY() - picY;
            // At the bottom edge the arrow sits in the lower corner, so the panel height is added
            // and arrowHeight taken off.
            if (move_place == moveBottom) {
                result += fl_mouse.getLittleHeight();
                result -= arrowHeight;
            }
        }
        return result;
    }




    /**
     * Callbacks this layout sends to its host; every call site checks first that one is set.
     */
    public interface YjMouseRelativeLayoutInterface {
        void onClickMouseListeners(View v);

        void onMouseMove(int mouseX, int mouseY);

        /**
         * isUp comes from the last joystick direction and disTime is the negated rocker pulley
         * distance; see onMove below.
         */
        void onMovePointer(boolean isUp, int disTime);
    }

    private int arrowWidth, arrowHeight;
    /**滚轮是否向上移动*/
    private boolean isUp = false;
    /**
     * Code 4 clears isUp and code 8 sets it. Other codes, such as the 0 sent before any direction,
     * leave it unchanged, and isMove is not used.
     */
    @Override
    public void willStartPTZ(boolean isMove, int direction) {
        // 4：向下，8：向上
        if(direction==4){
            isUp=false;
        }else if(direction==8){
            isUp=true;
        }
    }

    @Override
    public void onMove(int pulleyDistance) {
            if (mInterface != null) {
                // The pulley distance is passed on with its sign reversed.
                mInterface.onMovePointer(isUp, -pulleyDistance);
            } }

/*
 * 指针模式XY设置  以屏幕左上角为坐标点（0,0）
 * */
    /**指针模式下开始显示指针位置*/
    private int mouseStartX, mouseStartY, startX, startY;
    /**指针模式实时位置X,Y*/
    private int finalX, finalY;

    /**是否是第一次按下指针*/
    private boolean isFirst=true;

    /**
     * Sets the pointer's base position and marks the next offsetXY call as the first, which fixes
     * the gesture's start point.
     */
    public void setStart(int xi, int yi){
        isFirst=true;
        startX=xi;
        startY=yi;
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(iv_pointer_arrow.getLayoutParams());
        margin.leftMargin=xi;
        margin.topMargin=yi;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(margin);
        iv_pointer_arrow.setLayoutParams(params);
    }

    /**
     * Offsets are measured from mouseStartX/Y, which change only on the first call after setStart
     * and in setFinalXY. For example, with startX 100, a first offset of 10 gives 110, and a later
     * offset of 30 gives 140.
     */
    public void offsetXY(int ixOfOffset, int  iyOfOffset){
        if(isFirst){
            finalX= mouseStartX = startX+ixOfOffset;
            finalY= mouseStartY =startY +iyOfOffset;
            isFirst=false;
        }else {
            finalX = mouseStartX + ixOfOffset;
            finalY = mouseStartY + iyOfOffset;
        // Clamping to [0, screenWidth] and [0, screenHeight] runs only on later calls, not on the
        // first one.
        if(finalX<=0){
            finalX=0;
        }else if(finalX>=screenWidth){
            finalX=screenWidth;
        }
        if(finalY<=0){
            finalY=0;
        }else if(finalY>=screenHeight){
            finalY=screenHeight;
        }
        }
        Log.e(TAG,"设置指针模式下鼠标位置："+"x = "+finalX +",y = "+finalY +","+screenWidth);
        // Rebuilds the arrow's layout params with the new margins, so the arrow is drawn at
        // finalX, finalY.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(iv_pointer_arrow.getLayoutParams());
        margin.leftMargin = finalX;
        margin.topMargin = finalY;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(margin);
        iv_pointer_arrow.setLayoutParams(params);
    }
    /**
     * Adds a delta to the base position and clamps it into the move scope; later offsetXY calls
     * are measured from the result.
     */
    public void setFinalXY(int ixOfOffset, int  iyOfOffset){
        mouseStartX += ixOfOffset;
        mouseStartY  += iyOfOffset;
        if(mouseStartX<0){
            mouseStartX=0;
        }else if(mouseStartX>screenWidth){
            mouseStartX=screenWidth;
        }
        if(mouseStartY<0){
            mouseStartY=0;
        }else if(mouseStartY>screenHeight){
            mouseStartY=screenHeight;
        }
    }


    /**
     * Reads the arrow view's laid-out position, which can lag finalX/finalY until the layout pass
     * after offsetXY.
     */
    public int getXOfScreen(){
        return (int) iv_pointer_arrow.getX();
    }
    public int getYOfScreen(){
        return (int) iv_pointer_arrow.getY();
    }
}
