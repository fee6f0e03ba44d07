/*
 * Stand-in for the unserved library class com.xujiaji.happybubble.BubbleDialog (not on Maven
 * Central). Only the members the project calls: a dialog that shows a content view in a rounded
 * bubble next to the view that was tapped.
 */
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BubbleDialog extends Dialog {

    public enum Position {
        LEFT, TOP, RIGHT, BOTTOM
    }

    private FrameLayout mBubbleLayout;
    private View mClickedView = null;
    private Position mPosition = Position.BOTTOM;
    private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mMargin = 0;
    private boolean mCalBar = false;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBubbleLayout = new FrameLayout(context);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.WHITE);
        bubble.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        bubble.setStroke(1, 0xFFDDDDDD);
        mBubbleLayout.setBackground(bubble);
        int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
        mBubbleLayout.setPadding(pad, pad, pad, pad);
        setContentView(mBubbleLayout);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public BubbleDialog setBubbleContentView(View view) {
        mBubbleLayout.removeAllViews();
        mBubbleLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    /**
     * The bubble is placed beside this view.
     */
    public BubbleDialog setClickedView(View view) {
        mClickedView = view;
        return this;
    }

    public BubbleDialog setPosition(Position position) {
        mPosition = position;
        return this;
    }

    /**
     * No dimming behind the bubble.
     */
    public BubbleDialog setTransParentBackground() {
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return this;
    }

    /**
     * Bubble size in pixels and its gap to the tapped view.
     */
    public BubbleDialog setLayout(int width, int height, int margin) {
        mWidth = width;
        mHeight = height;
        mMargin = margin;
        return this;
    }

    /**
     * Whether the status bar height is taken off the vertical position (window positions start
     * below the status bar while screen positions do not).
     */
    public BubbleDialog calBar(boolean cal) {
        mCalBar = cal;
        return this;
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = mWidth;
            params.height = mHeight;
            if (mClickedView != null) {
                int[] loc = new int[2];
                mClickedView.getLocationOnScreen(loc);
                int vw = mClickedView.getWidth();
                int vh = mClickedView.getHeight();
                int bw = mWidth > 0 ? mWidth : 0;
                int bh = mHeight > 0 ? mHeight : 0;
                int x;
                int y;
                switch (mPosition) {
                    case LEFT:
                        x = loc[0] - bw - mMargin;
                        y = loc[1] + (vh - bh) / 2;
                        break;
                    case RIGHT:
                        x = loc[0] + vw + mMargin;
                        y = loc[1] + (vh - bh) / 2;
                        break;
                    case TOP:
                        x = loc[0] + (vw - bw) / 2;
                        y = loc[1] - bh - mMargin;
                        break;
                    default:
                        x = loc[0] + (vw - bw) / 2;
                        y = loc[1] + vh + mMargin;
                        break;
                }
                if (mCalBar) {
                    y -= statusBarHeight();
                }
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = Math.max(0, x);
                params.y = Math.max(0, y);
            }
            window.setAttributes(params);
        }
        super.show();
    }

    private int statusBarHeight() {
        int id = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getContext().getResources().getDimensionPixelSize(id) : 0;
    }
}
