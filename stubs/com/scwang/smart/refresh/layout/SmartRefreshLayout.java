/*
 * Stand-in for com.scwang.smart.refresh.layout.SmartRefreshLayout (the served build needs the old
 * android.support library, which fails beside androidx). A layout around one scrolling content
 * view: pulling down at its top shows the header and, released far enough, refreshes; pulling up
 * at its end shows the footer and loads more.
 */
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /**
     * The content follows the finger at half its speed.
     */
    private static final float g_drag_rate = 0.5f;

    private View mContent = null;
    private ClassicsHeader mHeader = null;
    private ClassicsFooter mFooter = null;
    private OnRefreshListener mRefreshListener = null;
    private OnLoadMoreListener mLoadMoreListener = null;
    private boolean mEnableLoadMore = true;
    private boolean mEnableAutoLoadMore = true;

    private RefreshState mState = RefreshState.None;
    /**
     * Content offset: above 0 the header shows, below 0 the footer.
     */
    private int mOffset = 0;
    private int mTouchSlop;
    private float mDownY;
    private boolean mDragging = false;

    private Runnable mCloseRunnable = new Runnable() {
        @Override
        public void run() {
            setState(RefreshState.None);
            moveTo(0);
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The first child that is neither header nor footer is the content.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (mContent == null && child != mHeader && child != mFooter) {
            mContent = child;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == mContent) {
            mContent = null;
        }
    }

    @Override
    public void setEnableAutoLoadMore(boolean enabled) {
        mEnableAutoLoadMore = enabled;
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        if (!enabled && mOffset < 0 && mState != RefreshState.Loading) {
            setState(RefreshState.None);
            moveTo(0);
        }
    }

    @Override
    public void setRefreshHeader(ClassicsHeader header) {
        if (mHeader != null) {
            removeView(mHeader);
        }
        mHeader = header;
        if (header != null) {
            addView(header);
        }
    }

    @Override
    public void setRefreshFooter(ClassicsFooter footer) {
        if (mFooter != null) {
            removeView(mFooter);
        }
        mFooter = footer;
        if (footer != null) {
            addView(footer);
        }
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    @Override
    public void finishRefresh() {
        if (mDragging || mOffset < 0) {
            return;
        }
        close(mHeader == null ? 0 : mHeader.getFinishDuration());
    }

    @Override
    public void finishLoadMore() {
        if (mDragging || mOffset > 0) {
            return;
        }
        close(mFooter == null ? 0 : mFooter.getFinishDuration());
    }

    private void close(int delay) {
        removeCallbacks(mCloseRunnable);
        if (delay > 0 && mOffset != 0) {
            postDelayed(mCloseRunnable, delay);
        } else {
            mCloseRunnable.run();
        }
    }

    private void setState(RefreshState state) {
        if (mState == state) {
            return;
        }
        mState = state;
        if (mHeader != null) {
            mHeader.onStateChanged(state);
        }
        if (mFooter != null) {
            mFooter.onStateChanged(state);
        }
    }

    private int headerHeight() {
        return mHeader == null ? 0 : mHeader.getMeasuredHeight();
    }

    private int footerHeight() {
        return mFooter == null ? 0 : mFooter.getMeasuredHeight();
    }

    private boolean contentCanScroll(int direction) {
        return mContent != null && mContent.getVisibility() == VISIBLE && mContent.canScrollVertically(direction);
    }

    private boolean isBusy() {
        return mState == RefreshState.Refreshing || mState == RefreshState.Loading;
    }

    /**
     * Starts a drag when the finger has moved past the touch slop in a direction the content
     * cannot scroll any further.
     */
    private boolean checkStartDrag(float y) {
        if (mDragging || isBusy()) {
            return mDragging;
        }
        float dy = y - mDownY;
        if (dy > mTouchSlop && mHeader != null && !contentCanScroll(-1)) {
            mDragging = true;
            mDownY += mTouchSlop;
            setState(RefreshState.PullDownToRefresh);
        } else if (dy < -mTouchSlop && mEnableLoadMore && mFooter != null && !contentCanScroll(1)) {
            if (mEnableAutoLoadMore) {
                // Loads at once; the finger keeps scrolling the content.
                startLoading();
                return false;
            }
            mDragging = true;
            mDownY -= mTouchSlop;
            setState(RefreshState.PullUpToLoad);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkStartDrag(ev.getY());
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkStartDrag(ev.getY()) && !isBusy()) {
                    dragTo(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    private void dragTo(float y) {
        int offset = (int) ((y - mDownY) * g_drag_rate);
        if (mState == RefreshState.PullDownToRefresh || mState == RefreshState.ReleaseToRefresh) {
            offset = Math.max(0, offset);
            setState(offset >= headerHeight() ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
        } else {
            offset = Math.min(0, offset);
            setState(-offset >= footerHeight() ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
        }
        moveTo(offset);
    }

    private void release() {
        if (mState == RefreshState.ReleaseToRefresh) {
            setState(RefreshState.Refreshing);
            moveTo(headerHeight());
            if (mRefreshListener != null) {
                mRefreshListener.onRefresh(this);
            }
        } else if (mState == RefreshState.ReleaseToLoad) {
            startLoading();
        } else if (!isBusy()) {
            setState(RefreshState.None);
            moveTo(0);
        }
    }

    private void startLoading() {
        setState(RefreshState.Loading);
        moveTo(-footerHeight());
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore(this);
        }
    }

    private void moveTo(int offset) {
        if (mOffset == offset) {
            return;
        }
        mOffset = offset;
        layoutChildren();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mContent != null && mContent.getVisibility() != GONE) {
            measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                width = mContent.getMeasuredWidth();
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                height = mContent.getMeasuredHeight();
            }
        }
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (mHeader != null) {
            mHeader.measure(childWidthSpec, childHeightSpec);
        }
        if (mFooter != null) {
            mFooter.measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (mContent != null && mContent.getVisibility() != GONE) {
            mContent.layout(0, mOffset, mContent.getMeasuredWidth(), mOffset + mContent.getMeasuredHeight());
        }
        if (mHeader != null) {
            mHeader.layout(0, mOffset - headerHeight(), width, mOffset);
        }
        if (mFooter != null) {
            mFooter.layout(0, height + mOffset, width, height + mOffset + footerHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
