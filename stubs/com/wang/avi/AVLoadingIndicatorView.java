/*
 * Stand-in for the unserved library view com.wang.avi.AVLoadingIndicatorView (not on Maven
 * Central). Own small version with the members the project calls: it makes the Indicator named
 * by class, colours it, and draws its animation centred in a square while shown.
 */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private static final String TAG = "AVLoadingIndicatorView";

    private Indicator mIndicator;
    private int mIndicatorColor = 0xFFFFFFFF;
    private final int mDefaultSize;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDefaultSize = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * className is the full name of an Indicator subclass with a public no-argument constructor.
     * A name that cannot be made leaves the current indicator in place.
     */
    public void setIndicator(String className) {
        try {
            Object object = Class.forName(className).getConstructor().newInstance();
            setIndicator((Indicator) object);
        } catch (Exception e) {
            Log.e(TAG, "no indicator " + className + ": " + e);
        }
    }

    private void setIndicator(Indicator indicator) {
        boolean running = mIndicator != null && mIndicator.isRunning();
        if (mIndicator != null) {
            mIndicator.stop();
            mIndicator.setCallback(null);
        }
        mIndicator = indicator;
        mIndicator.setColor(mIndicatorColor);
        mIndicator.setCallback(this);
        updateBounds(getWidth(), getHeight());
        if (running) {
            mIndicator.start();
        }
        postInvalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        if (mIndicator != null) {
            mIndicator.setColor(color);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        if (mIndicator != null) {
            mIndicator.start();
        }
    }

    public void hide() {
        if (mIndicator != null) {
            mIndicator.stop();
        }
        setVisibility(GONE);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mIndicator || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mDefaultSize, widthMeasureSpec), resolveSize(mDefaultSize, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds(w, h);
    }

    private void updateBounds(int w, int h) {
        if (mIndicator == null) {
            return;
        }
        int contentW = w - getPaddingLeft() - getPaddingRight();
        int contentH = h - getPaddingTop() - getPaddingBottom();
        int size = Math.max(0, Math.min(contentW, contentH));
        int left = getPaddingLeft() + (contentW - size) / 2;
        int top = getPaddingTop() + (contentH - size) / 2;
        mIndicator.setBounds(left, top, left + size, top + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIndicator != null) {
            mIndicator.draw(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mIndicator != null) {
            mIndicator.stop();
        }
        super.onDetachedFromWindow();
    }
}
