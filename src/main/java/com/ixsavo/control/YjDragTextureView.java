/*
 * A TextureView that pans and pinch-zooms by rewriting its own layout bounds, and turns
 * single-finger swipes into direction events for a PTZ listener. onLayout records the first
 * accepted bounds as the start_* reference. setViewTreeObserver or setWidthAndHright supply the
 * screen size and the zoom limits. onTouchEvent routes gestures to onTouchDown, onPointerDown and
 * onTouchMove, which either report directions or move the view through setPosition. setScale
 * resizes the view around its center and sets isControl_H/isControl_V, which decide whether a drag
 * pans the view or reports a direction; after a shrink, lifting one of two fingers runs
 * MyAsyncTask to step the bounds back out.
 */
package com.ixsavo.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;

/**
 * Zoom and pan are shown by calling layout() with new bounds, so the view itself grows, shrinks
 * and shifts inside its parent rather than transforming its texture.
 */
public class YjDragTextureView extends TextureView {

    private static final String TAG = "DragTextureView";
    private ViewTreeObserver viewTreeObserver;
    /**
     * screen_W/screen_H stay 0 until the global layout listener or setWidthAndHright sets them.
     * w_h_ratio is an integer width/height, so 1920x1080 gives 1 and 1080x1920 gives 0. MAX_* cap
     * zoom-in and MIN_W caps zoom-out.
     */
    private int screen_W = 0, screen_H = 0, MAX_W, MAX_H, w_h_ratio, MIN_W, MIN_H;//分别代表屏幕的宽和高
    /**
     * beforeLenght is reset to afterLenght after every ZOOM move, so each gap is the change since
     * the previous event.
     */
    private float beforeLenght, afterLenght;//两触点距离
    private float scale_temp;
    /**
     * Pixels per animation step horizontally; MyAsyncTask scales the vertical step by
     * height/width.
     */
    private float STEP = 1.0f;
    /**
     * start_x/start_y hold the touch offset inside the view; current_x/current_y hold the raw
     * screen position stored by the previous event.
     */
    private int start_x, start_y, current_x, current_y;//位移
    /**
     * -1 means "not recorded yet"; the next accepted onLayout fills all four, and resetStart_Top
     * clears them again.
     */
    private int start_Top = -1,start_Right = -1 , start_Bottom = -1 , start_Left = -1;//初始位置
    private int current_Top, current_Right , current_Bottom , current_Left;
    private MyAsyncTask myAsyncTask;
    private Activity mActivity;
    private MODE mode = MODE.NONE;
    private ScaleAnimation scaleAnimation;
    /**
     * isControl_V/isControl_H become true when a zoom-in makes the view cover its start bounds on
     * that axis, and then a drag pans the view instead of reporting a direction. isScaleAnim is
     * set when a shrink leaves both false, so the next pointer lift runs doScaleAnim.
     */
    private boolean isControl_V = false , isControl_H = false , isScaleAnim = false;
    private OnPtzOrientationListener mOnPtzOrientationListener = null;
    /**
     * Holds the last direction reported with start=true, so each start callback can later be
     * paired with a stop callback.
     */
    private OrienAction mOrienAction = new OrienAction();
    /**
     * Raw-pixel distance from touch-down that a drag must exceed before it counts as a direction;
     * it is separate from the 20 pixel click range in isRealMove.
     */
    public final int CONTROL_THREHOLD = 30;
    private int mTouchDownX ;
    private int mTouchDownY ;
    /**
     * Two-finger midpoints. The currentTwo_* values come from getRawX(int)/getRawY(int), which are
     * only read on API 29 and above; below that they keep their earlier values, starting at 0.
     */
    private int startTwo_x, startTwo_y, currentTwo_x, currentTwo_Y;
    /**
     * Refreshed in onLayout and resetStart_Top. In portrait only horizontal panning is kept; in
     * landscape only vertical panning is kept.
     */
    private boolean  isScreenPortrait;
    private OnPointerMoveListener onPointerMoveListener ;

    public interface OnPointerMoveListener{
        public void onPointerMoveListener(MotionEvent event);
    }

    /*
     * 用来描述方向
     */
    public static final int PTZ_ORIENT_UP = 0;

    public static final int PTZ_ORIENT_DOWN = 1;

    public static final int PTZ_ORIENT_LEFT = 2;

    public static final int PTZ_ORIENT_RIGHT = 3;

    public static final int PTZ_TOUCH_DOWN = 4;

    public static final int PTZ_TOUCH_UP = 5;

    /*
     * OrienAction 用于描述抬起落下动作
     */
    public class OrienAction{
        /**
         * orientation is one of the PTZ_ORIENT_* codes; start is true while that direction is
         * held.
         */
        public int orientation;
        public boolean start;
    }

    /*
     * 设置PTZ事件监听
     */
    private boolean isPointer = false;
    /**
     * start is true when a direction begins and false when it ends; the PTZ_TOUCH_* codes are
     * always sent with false.
     */
    public static interface OnPtzOrientationListener {
        void OnPtzOrientation(View v, int orientation, boolean start);
    }

    /**
     * Must be set before doScaleAnim runs, because MyAsyncTask posts its layout changes through
     * this activity's runOnUiThread.
     */
    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setScreen_W(int screen_W) {
        this.screen_W = screen_W;
    }

    public void setScreen_H(int screen_H) {
        this.screen_H = screen_H;
    }

    //模式 DRAG：拖动  ZOOM：缩放
    private enum MODE {
        /**
         * DRAG is set by the first finger and ZOOM only when exactly two pointers are down. Any
         * lift resets the mode to NONE, so a remaining finger does not drag until a new down
         * event.
         */
        NONE,
        DRAG,
        ZOOM
    }

    public YjDragTextureView(Context context) {
        super(context);
    }

    public YjDragTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YjDragTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Some passes return before super.onLayout, and in those passes neither start_* nor
     * isScreenPortrait is updated. In portrait these are passes at top 0 whose bottom equals
     * start_Bottom; in landscape, passes where left is 0 and equals start_Left.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(isScreenPortrait && bottom == start_Bottom && top == 0){
            return;
        }
        if(!isScreenPortrait && left == start_Left && left == 0){
            return;
        }
        // This integer check also rejects passes while the ratio differs from the measured one;
        // w_h_ratio 0 means it has not been measured, so the check is skipped.
        if(getWidth()/getHeight() != w_h_ratio && w_h_ratio !=0){
            return;
        }
        super.onLayout(changed, left, top, right, bottom);
        // Only the first accepted pass records the reference bounds; later passes keep them until
        // resetStart_Top.
        if (start_Top == -1) {
            start_Top = top;
            start_Left = left;
            start_Bottom = bottom;
            start_Right = right;
        }
        isScreenPortrait = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }


    public void setIsPinter(boolean isPointer){
        this.isPointer = isPointer;
    }


    //重置初始边界位置
    public void resetStart_Top(){
        // With start_Top at -1, the next accepted onLayout records all four start bounds again and
        // the orientation is read once more.
        start_Top = -1;
        isScreenPortrait = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    //设置最大缩放值
    public void setMaxWH(int maxw, int maxh) {
        // setScale grows the view only while its height is at most MAX_H in portrait, or its width
        // is at most MAX_W in landscape.
        MAX_W = maxw;
        MAX_H = maxh;
    }

    //全局监听：屏幕某些属性变化后执行的操作
    public void setViewTreeObserver() {
        // The listener stays registered. Because of the screen_H == 0 check it acts only once, on
        // the first layout with a non-zero height, and not at all if setWidthAndHright already
        // ran. For example, 1080x608 gives w_h_ratio 1, MIN_W 540 and MIN_H 304.
        viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // 在这里，你就可以获取到相关的宽度和高度信息
            int left,top,right,bottom;
            @Override
            public void onGlobalLayout() {
                if (screen_H == 0 && getHeight() != 0) {
                    // 宽度和高度
                    int width = getWidth();
                    int height = getHeight();
                    w_h_ratio = width/height;
                    MIN_W = width/2;
                    MIN_H = height/2;
                    setScreen_H(height);
                    setScreen_W(width);
                }
            }
        });
    }

    /**
     * True when the raw pointer has moved more than 20 px on either axis since touch-down. For
     * example, going from (100,100) to (115,125) gives abs_y 25, so it is true.
     */
    private boolean isRealMove(MotionEvent event){
        int rawX = (int)event.getRawX();
        int rawY = (int)event.getRawY();
        int diff_x = rawX - mTouchDownX;
        int diff_y = rawY - mTouchDownY;
        int abs_x = Math.abs(diff_x);
        int abs_y = Math.abs(diff_y);
        int range = 20;
        if(abs_x > range || abs_y > range){
            return true ;
        }
        return false;
    }

    /**
     * Set on each down, cleared by the first real move, and checked on the final lift to decide
     * whether to call performClick.
     */
    private boolean isClickAction = false;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are forwarded before any handling, whatever the action; the method always returns
        // true so it keeps receiving the rest of the gesture.
        if(isPointer && onPointerMoveListener != null){
            onPointerMoveListener.onPointerMoveListener(event);
        }
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN://第一个手指按下屏幕
                onTouchDown(event);
                isClickAction = true ;
                if(mOnPtzOrientationListener != null){
                    mOnPtzOrientationListener.OnPtzOrientation(this, PTZ_TOUCH_DOWN, false);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN://又一个手指按下屏幕
                onPointerDown(event);
                // Because this is reset, a two-finger tap with no real movement still ends in
                // performClick.
                isClickAction = true ;
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                if(isRealMove(event)){
                    isClickAction = false ;
                }
                break;
            case MotionEvent.ACTION_UP://最后一个手指离开屏幕时触发
                mode = MODE.NONE;
                if(mOnPtzOrientationListener != null){
                    // Exactly one callback is sent per final lift: it closes the active direction,
                    // or else reports PTZ_TOUCH_UP.
                    if(mOrienAction.start ){
                        mOnPtzOrientationListener.OnPtzOrientation(this, mOrienAction.orientation, false);
                        mOrienAction.start = false;
                    }else{
                        mOnPtzOrientationListener.OnPtzOrientation(this, PTZ_TOUCH_UP, false);
                    }
                }
                if (isClickAction){
                    performClick();
                }
                // Clearing these lets the next two-finger gesture choose again between pan and
                // scale on its first move.
                isTwoMove = false;
                isTwoScale = false;
                Log.e("DragTextureView", "ZOOM: 5555");
                break;
            case MotionEvent.ACTION_POINTER_UP://非最后一个手指离开屏幕就会触发
                mode = MODE.NONE;
                // A shrink that left the view smaller than its start bounds sets isScaleAnim, so
                // lifting one finger of the pinch starts the restore animation.
                if(isScaleAnim)doScaleAnim();
                Log.e("DragTextureView", "ZOOM: 66666");
                isTwoMove = false;
                isTwoScale = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel closes any active direction but sends no PTZ_TOUCH_UP and calls no
                // performClick.
                mode = MODE.NONE;
                if(mOnPtzOrientationListener != null && mOrienAction.start){
                    mOnPtzOrientationListener.OnPtzOrientation(this, mOrienAction.orientation, false);
                }
                mOrienAction.start = false;
                isTwoMove = false;
                isTwoScale = false;
                break;
            default:
                break;
        }
        return true;

    }

    /**
     * isFirst is set when the second finger goes down. On the first ZOOM move, a distance change
     * under 2 px chooses pan (isTwoMove) and anything larger chooses scale (isTwoScale); that
     * choice holds until a pointer lifts.
     */
    private boolean isFirst = false ,isTwoMove = false, isTwoScale = false;

    /*手指按下屏幕*/
    void onTouchDown(MotionEvent event) {
        mode = MODE.DRAG;//拖动模式

        current_x = (int) event.getRawX();
        current_y = (int) event.getRawY();

        mTouchDownX = (int) event.getRawX();
        mTouchDownY = (int) event.getRawY();
        // start_y is the raw Y minus the view's top in its parent, so on the first move current_y
        // - start_y gives back getTop().
        start_x = (int) event.getX();//记录触摸点坐标

        start_y = current_y - getTop();

    }

    /*又一个手指按下屏幕*/
    void onPointerDown(MotionEvent event) {
        Log.d(TAG, "onPointerDown");
        // Only exactly two pointers enter ZOOM; a third pointer leaves the mode unchanged.
        if (event.getPointerCount() == 2) {
            mode = MODE.ZOOM;
            beforeLenght = getDistance(event);//获取两点的距离
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                currentTwo_x = ((int) event.getRawX(0)+(int) event.getRawX(1))/2;
                currentTwo_Y = ((int) event.getRawY(0)+(int) event.getRawY(1))/2;
            }
            // startTwo_* are worked out the same way as start_x/start_y, but from the midpoint of
            // the two fingers.
            startTwo_x = ((int) event.getX(0)+(int) event.getX(1))/2;
            startTwo_y = currentTwo_Y - getTop();
            isFirst = true;
        }
    }
    /*手指在屏幕上滑动*/
    void onTouchMove(MotionEvent event) {

        //左右滑动才会允许有最右 最左的边界值偏移
        //只有上下滑动才会允许有最上 最下的边界值偏移
        if (mode == MODE.DRAG && !isPointer) {
            // These candidate bounds come from the raw position stored by the previous event;
            // current_x/current_y are updated only afterwards, so each move applies the previous
            // event's position.
            int left = current_x - start_x;
            int right = current_x + getWidth() - start_x;

            int top = current_y - start_y ;//这一步移动（位移）的距离
            int bottom = current_y - start_y + getHeight();
            if(isScreenPortrait){
                isControl_V = false;
            }else{
                isControl_H = false;
            }
            // While zoomed horizontally, the view must keep covering start_Left..start_Right. For
            // example, with start 0..1080 and width 2160, a candidate left of 50 is clamped to 0
            // and right becomes 2160. When not zoomed, the current horizontal bounds are kept.
            if (isControl_H){
                if (left >= start_Left){
                    left = start_Left;
                    right = left + getWidth();
                }
                if (right <= start_Right){
                    right = start_Right;
                    left = right - getWidth();
                }
            }else{
                left = this.getLeft();
                right = this.getRight();
            }
            // Vertical counterpart: top cannot go past start_Top and bottom cannot rise above
            // start_Bottom.
            if (isControl_V) {
                if (top >= start_Top){
                    top = start_Top;
                    bottom = top + getHeight();
                }
                if (bottom <= start_Bottom){
                    bottom = start_Bottom;
                    top = bottom - getHeight();
                }
            }else{
                top = this.getTop();
                bottom = this.getBottom();
            }
            current_x = (int) event.getRawX();
            current_y = (int) event.getRawY();
            // When the view is not zoomed on either axis, the drag is reported as a direction
            // instead of moving the view.
            if(!isControl_H && !isControl_V){
                if(mOnPtzOrientationListener != null){
                    int diff_x = current_x - mTouchDownX ;
                    int diff_y = current_y - mTouchDownY ;
                    int abs_x = Math.abs(diff_x);
                    int abs_y = Math.abs(diff_y);
                    // For example, down at (500,500) and now at (540,510): abs_x 40 is above 30
                    // and greater than abs_y 10, and diff_x is positive, so the direction is
                    // RIGHT.
                    if(abs_x > CONTROL_THREHOLD || abs_y > CONTROL_THREHOLD){
                        OrienAction action = new OrienAction();
                        if(abs_x > abs_y){
                            // 动作在左右
                            if(diff_x > 0){
                                action.orientation = PTZ_ORIENT_RIGHT;
                                action.start = true;
                            }else{
                                action.orientation = PTZ_ORIENT_LEFT;
                                action.start = true;
                            }
                        }else{
                            // 动作在上下
                            if(diff_y > 0){
                                action.orientation = PTZ_ORIENT_DOWN;
                                action.start = true;
                            }else{
                                action.orientation = PTZ_ORIENT_UP;
                                action.start = true;
                            }
                        }
                        // If the same direction is already active, nothing is sent, so one swipe
                        // yields a single start callback.
                        if (mOrienAction.start == action.start && action.orientation == mOrienAction.orientation) {
                            return ;
                        }
                        // A change of direction first ends the old one with start false, then
                        // starts the new one.
                        if(mOrienAction.start == true && action.orientation != mOrienAction.orientation){
                            mOnPtzOrientationListener.OnPtzOrientation(this, mOrienAction.orientation, false);
                        }
                        mOrienAction = action;
                        mOnPtzOrientationListener.OnPtzOrientation(this, action.orientation, true);
                    }
                }
            }else{
                setPosition(left, top, right, bottom);
            }
        } else if (mode == MODE.ZOOM) {
            afterLenght = getDistance(event);//获取两点的距离
            float gapLenght = afterLenght - beforeLenght;//两点距离之差
            Log.e(TAG, "ZOOM12312312312312 = "+gapLenght);
            Log.e(TAG, "ZOOM: "+(Math.abs(gapLenght) < 4.0f)+ ", isFirst = "+isFirst+",isTwoMove = "+isTwoMove+",isTwoScale = "+isTwoScale);
            Log.e(TAG, "ZOOM12312312312312 = "+( (isFirst && Math.abs(gapLenght) < 3f)||(!isFirst && isTwoMove) )+","+( isFirst && Math.abs(gapLenght) >= 4f && !isFirst && isTwoScale  ));
            // Only the first move after the second finger goes down tests the gap against 2 px;
            // later moves follow the branch already chosen, whatever the gap.
            if ((isFirst && Math.abs(gapLenght) < 2f)||(!isFirst && isTwoMove) ){
                int left = currentTwo_x - startTwo_x;
                int right = currentTwo_x + getWidth() - startTwo_x;

                int top = currentTwo_Y - startTwo_y ;//这一步移动（位移）的距离
                int bottom = currentTwo_Y - startTwo_y + getHeight();
                if(isScreenPortrait){
                    isControl_V = false;
                }else{
                    isControl_H = false;
                }

                if (isControl_H){
                    if (left >= start_Left){
                        left = start_Left;
                        right = left + getWidth();
                    }
                    if (right <= start_Right){
                        right = start_Right;
                        left = right - getWidth();
                    }
                }else{
                    left = this.getLeft();
                    right = this.getRight();
                }
                if (isControl_V) {
                    if (top >= start_Top){
                        top = start_Top;
                        bottom = top + getHeight();
                    }
                    if (bottom <= start_Bottom){
                        bottom = start_Bottom;
                        top = bottom - getHeight();
                    }
                }else{
                    top = this.getTop();
                    bottom = this.getBottom();
                }
                // As in the single-finger drag, the midpoint is updated after the bounds are
                // computed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    currentTwo_x = ((int) event.getRawX(0)+(int) event.getRawX(1))/2;
                    currentTwo_Y = ((int) event.getRawY(0)+(int) event.getRawY(1))/2;
                }
                setPosition(left, top, right, bottom);
                isTwoMove = true;
                isFirst = false;
            }else if((isFirst && Math.abs(gapLenght) >= 2f)||(!isFirst && isTwoScale) ){
                // The ratio to the previous event's distance, for example 210/200 = 1.05, so
                // setScale grows the view slightly on each event.
                scale_temp = afterLenght / beforeLenght;
                Log.d(TAG, "scale_temp:"+scale_temp);
                setScale(scale_temp, true);
                isTwoScale = true;
                isFirst = false;
            }
            // This runs whichever branch was taken, including when neither runs.
            beforeLenght = afterLenght;//将此时的距离赋值给beforeLenght
        }
    }

    //创建获取两触点距离的方法，利用的是平面上两点距离公式
    float getDistance(MotionEvent event) {
        // Uses pointers 0 and 1 in view coordinates. ZOOM is set only with two pointers down and
        // is cleared on any lift, so both indices exist.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);//两点间的公式

    }

    /**
     * 设置边界值
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    private void setPosition(int left, int top, int right, int bottom){
        Log.e(TAG, "bottom = "+getHeight()+", maxh = "+MAX_H+(getWidth()/getHeight() != w_h_ratio));
        // Bounds are dropped without effect when top is at or below 0 in portrait, when left is at
        // or below 0 in landscape, or while the integer width/height ratio differs from w_h_ratio.
        if (isScreenPortrait && top <=0){
            return;
        }
        if ( !isScreenPortrait && left <=0){
            return;
        }
        if (( getWidth()/getHeight() != w_h_ratio)){
            return;
        }
        // layout() applies the bounds directly; the next onLayout then runs its own guards.
        this.layout(left, top, right, bottom);
    }

    public void setScale(float scale, boolean anim){
        // Each side moves a quarter of the size times |1 - scale|. For example, width 1000 and
        // scale 1.08 give 20, so left moves -20 and right +20, making the width 1040.
        int _w_Pan = (int) (getWidth() * Math.abs((1 - scale))) / 4;//横向移动距离
        int _h_Pan = (int) (getHeight() * Math.abs((1 - scale))) / 4;//纵向移动距离
        Log.d(TAG, "getWidth():" + getWidth() +" MAX_W:" + MAX_H);
        if (scale > 1 && (isScreenPortrait? getHeight() <= MAX_H : getWidth() <= MAX_W)) {
            current_Left = getLeft() - _w_Pan;
            current_Top = getTop() - _h_Pan;

            current_Right = getRight() + _w_Pan;
            current_Bottom = getBottom() + _h_Pan;
            setPosition(current_Left, current_Top, current_Right, current_Bottom);
            // The flags follow the computed bounds even when setPosition rejected them.
            if (current_Top <= start_Top && current_Bottom >= start_Bottom){
                isControl_V = true;
            }else{
                isControl_V = false;
            }
            if (current_Left <= start_Left && current_Right >= start_Right){
                isControl_H = true;
            }else{
                isControl_H = false;
            }
            Log.e(TAG, "放大手势：" +
                    "current_Top = " + current_Top +",current_Bottom = " + current_Bottom +",current_Left = " + current_Left +",current_Right = " + current_Right
                    + ",screen_W = " +screen_W);
        } else if (scale <= 1 && ((scale < 1 && anim) ? getWidth() >= MIN_W : getWidth() > screen_W)) {

            current_Left = getLeft() + _w_Pan;
            current_Top = getTop() + _h_Pan;
            current_Right = getRight() - _w_Pan;
            current_Bottom = getBottom() - _h_Pan;
            Log.e(TAG, "缩小手势:" + current_Bottom +"," +screen_H + "," +current_Top+","+start_Top);
            // When zoomed vertically and the top would pass start_Top, the top is pinned and the
            // whole vertical shrink (2*_h_Pan) comes off the bottom. If that leaves the bottom
            // above start_Bottom, it is pinned too and vertical cover ends.
            if (isControl_V && current_Top > start_Top){
                current_Top = start_Top;
                current_Bottom = getBottom() - 2*_h_Pan;
                if (current_Bottom < start_Bottom){
                    current_Bottom = start_Bottom;
                    isControl_V = false;
                }
            }
            if (isControl_V && current_Bottom <= start_Bottom){
                current_Bottom = start_Bottom;
                current_Top = getTop() + 2*_h_Pan;
                if (current_Top > start_Top){
                    current_Top = start_Top;
                    isControl_V = false;
                }
            }
            // The same pinning on the horizontal axis, first for the left edge and then for the
            // right.
            if (isControl_H && current_Left >= start_Left){
                current_Left = start_Left;
                current_Right = getRight() - 2*_w_Pan;
                if (current_Right <= start_Right){
                    current_Right = start_Right;
                    isControl_H = false;
                }
            }
            if (isControl_H && current_Right <= start_Right){
                current_Right = start_Right;
                current_Left = getLeft() + 2*_w_Pan;
                if (current_Left >= start_Left){
                    current_Left = start_Left;
                    isControl_H = false;
                }
            }
            // Both paths apply the bounds, but only losing cover on both axes arms isScaleAnim for
            // the next pointer lift.
            if (!isControl_H && !isControl_V) {
                setPosition(current_Left, current_Top, current_Right, current_Bottom);
                isScaleAnim = true;
            }else{
                setPosition(current_Left, current_Top, current_Right, current_Bottom);
            }
        }
    }

    //用户手指离开后执行这里
    public void doScaleAnim() {
        // Each call creates a new task from a snapshot of the current size and bounds, with
        // screen_W as the target width.
        myAsyncTask = new MyAsyncTask(screen_W, getWidth() , getHeight());//做一个跟随动画
        myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
        // isScaleAnim is cleared so a later pointer lift does not start another task unless a new
        // shrink sets it again.
        myAsyncTask.execute();
        isScaleAnim = false;
    }

    //恢复原状动画
    class MyAsyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * These fields shadow the outer screen_W; start_Bottom, screen_H and STEP are read from
         * the outer view.
         */
        private int screen_W, current_Width, current_Height, top, left, right, bottom;
        private float scale_WH, step_H, step_V;

        public void setLTRB(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public MyAsyncTask(int screen_W, int current_Width, int current_Height) {
            super();
            this.screen_W = screen_W;
            this.current_Width = current_Width;
            this.current_Height = current_Height;
            // For example, 1080x608 gives scale_WH of about 0.563, so with STEP 1 the vertical
            // step is about 0.563.
            scale_WH = current_Height / (float) current_Width;
            step_H = STEP;//宽度
            step_V = scale_WH * STEP;//高度
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each pass moves left and top toward 0, right toward screen_W, and bottom toward
            // start_Bottom (by step_H). Compound assignment casts back to int, so a top of 100
            // minus 0.563 becomes 99.
            while ((current_Width < screen_W || current_Height < start_Bottom)) {
                if (left > 0) {
                    left -= step_H;
                }
                if (top > 0) {
                    top -= step_V;
                }

                if (right < screen_W) {
                    right += step_H;
                }
                if (bottom < start_Bottom) {
                    bottom += step_H;
                }
                current_Width = right - left;
                current_Height = bottom - top;
                /*主线程的UI更新通过这个执行*/
                onProgressUpdate(left, top, right, bottom);

            }
            // After the loop, a bottom still above screen_H is snapped to it.
            if (bottom < screen_H){
                bottom = screen_H;
                onProgressUpdate(left, top, right, bottom);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            /*更新位置*/
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int left_value = values[0];
                    int top_value = values[1];
                    int right_value = values[2];
                    int bottom_value = values[3];
                    // Since && binds tighter than ||, an update is replaced by the recorded start
                    // bounds in portrait whenever its height is non-zero, and in landscape
                    // whenever left or top is 0 or the width is non-zero.
                    if (top_value != bottom_value && isScreenPortrait || !isScreenPortrait && left_value == 0 || !isScreenPortrait && top_value == 0 || left_value != right_value && !isScreenPortrait){
                        top_value = start_Top;
                        bottom_value = start_Bottom;
                        left_value = start_Left;
                        right_value = start_Right;
                    }
                    setPosition(left_value, top_value, right_value, bottom_value);
                }
            });

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the limits from the given size instead of the global layout listener. For example,
     * 1080x1920 gives MAX_W 5400, MAX_H 9600 and MIN_W 540. Because screen_H becomes non-zero,
     * that listener then does nothing, and w_h_ratio is not set here.
     */
    public void setWidthAndHright(int width, int height) {
        MAX_W = width * 5 ;
        MAX_H = height* 5;
        MIN_W = width/2;
        MIN_H = height/2;
        setScreen_H(height);
        setScreen_W(width);
    }

    public void setOnPtzOrientationListener(
            OnPtzOrientationListener onPtzOrientationListener) {
        // With no listener, an unzoomed drag neither reports a direction nor moves the view.
        this.mOnPtzOrientationListener = onPtzOrientationListener;
    }

    public OnPointerMoveListener getOnPointerMoveListener() {
        return onPointerMoveListener;
    }

    /**
     * The listener receives events only while setIsPinter(true) is in effect.
     */
    public void setOnPointerMoveListener(OnPointerMoveListener onPointerMoveListener) {
        this.onPointerMoveListener = onPointerMoveListener;
    }
}
