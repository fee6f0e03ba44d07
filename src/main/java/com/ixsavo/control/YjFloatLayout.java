package com.ixsavo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one floating child (the mouse panel) that the finger can drag while dragging is enabled.
 * The child keeps its place across layout passes. The drag offsets say how far the child may
 * overhang each edge of this layout; with the side mode on, the child snaps to the nearer left
 * or right edge when the finger lifts.
 */
public class YjFloatLayout extends FrameLayout {

    private boolean isDragEnabled = false;
    private boolean isSideEnabled = false;
    /** Gap to the edge the child snaps to */
    private int finalOffsets = 0;
    private int dragOffsetLeft = 0, dragOffsetTop = 0, dragOffsetRight = 0, dragOffsetBottom = 0;

    /** Child's left and top in this layout */
    private int childX = 0, childY = 0;

    private final int touchSlop;
    private boolean isDragging = false;
    private float downRawX, downRawY;
    private int downChildX, downChildY;

    public YjFloatLayout(Context context) {
        this(context, null);
    }

    public YjFloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void enableSide(boolean enable) {
        isSideEnabled = enable;
    }

    public void setFinalOffsets(int offsets) {
        finalOffsets = offsets;
    }

    /**
     * A drag already under way goes on until the finger lifts; the setting counts from the next
     * touch.
     */
    public void enableDrag(boolean enable) {
        isDragEnabled = enable;
    }

    public void setFinalDragOffsets(int left, int top, int right, int bottom) {
        dragOffsetLeft = left;
        dragOffsetTop = top;
        dragOffsetRight = right;
        dragOffsetBottom = bottom;
    }

    /**
     * Puts the child's top-left corner at (x, y) of this layout, as given.
     */
    public void setChildPlace(int x, int y) {
        childX = x;
        childY = y;
        placeChild();
    }

    public int getMouseX() {
        return childX;
    }

    public int getMouseY() {
        return childY;
    }

    public int getLittleWidth() {
        View child = getFloatChild();
        if (child == null) {
            return 0;
        }
        return child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
    }

    public int getLittleHeight() {
        View child = getFloatChild();
        if (child == null) {
            return 0;
        }
        return child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
    }

    private View getFloatChild() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void placeChild() {
        View child = getFloatChild();
        if (child == null) {
            return;
        }
        child.layout(childX, childY, childX + child.getMeasuredWidth(), childY + child.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeChild();
    }

    private boolean isOnChild(MotionEvent event) {
        View child = getFloatChild();
        return child != null && child.getVisibility() == VISIBLE
                && event.getX() >= child.getLeft() && event.getX() < child.getRight()
                && event.getY() >= child.getTop() && event.getY() < child.getBottom();
    }

    private void startDrag(MotionEvent event) {
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        downChildX = childX;
        downChildY = childY;
    }

    /**
     * Touches go to the child's own views until the finger has moved past the touch slop with
     * dragging enabled; from then on the drag belongs to this layout.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                startDrag(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragEnabled && (Math.abs(event.getRawX() - downRawX) > touchSlop || Math.abs(event.getRawY() - downRawY) > touchSlop)) {
                    isDragging = true;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Reached when no child view took the touch, or after onInterceptTouchEvent took the drag.
     * A touch outside the child is left to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isDragEnabled || !isOnChild(event)) {
                    return false;
                }
                isDragging = true;
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    moveChild(downChildX + Math.round(event.getRawX() - downRawX), downChildY + Math.round(event.getRawY() - downRawY));
                }
                return isDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging && isSideEnabled) {
                    toSide();
                }
                isDragging = false;
                return true;
        }
        return isDragging;
    }

    /**
     * The child's left stays within -dragOffsetLeft .. width - childWidth + dragOffsetRight, and
     * its top likewise.
     */
    private void moveChild(int x, int y) {
        int minX = -dragOffsetLeft;
        int maxX = getWidth() - getLittleWidth() + dragOffsetRight;
        int minY = -dragOffsetTop;
        int maxY = getHeight() - getLittleHeight() + dragOffsetBottom;
        childX = Math.max(minX, Math.min(x, maxX));
        childY = Math.max(minY, Math.min(y, maxY));
        placeChild();
    }

    private void toSide() {
        int center = childX + getLittleWidth() / 2;
        if (center < getWidth() / 2) {
            childX = finalOffsets;
        } else {
            childX = getWidth() - getLittleWidth() - finalOffsets;
        }
        placeChild();
    }
}
