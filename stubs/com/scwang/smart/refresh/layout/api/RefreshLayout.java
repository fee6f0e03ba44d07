/*
 * Stand-in for com.scwang.smart.refresh.layout.api.RefreshLayout of SmartRefreshLayout (the
 * served build needs the old android.support library, which fails beside androidx). Only the
 * members the project calls.
 */
package com.scwang.smart.refresh.layout.api;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    /**
     * With auto load-more on, pulling up at the end of the list loads more at once, without
     * waiting for the release.
     */
    void setEnableAutoLoadMore(boolean enabled);

    void setEnableLoadMore(boolean enabled);

    void setRefreshHeader(ClassicsHeader header);

    void setRefreshFooter(ClassicsFooter footer);

    void setOnRefreshListener(OnRefreshListener listener);

    void setOnLoadMoreListener(OnLoadMoreListener listener);

    /**
     * Ends a refresh: the header closes after its finish duration.
     */
    void finishRefresh();

    /**
     * Ends a load-more: the footer closes after its finish duration.
     */
    void finishLoadMore();
}
