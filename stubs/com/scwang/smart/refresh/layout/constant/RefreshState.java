/*
 * Stand-in for com.scwang.smart.refresh.layout.constant.RefreshState of SmartRefreshLayout (the
 * served build needs the old android.support library, which fails beside androidx). The states
 * the stand-in layout passes to its header and footer.
 */
package com.scwang.smart.refresh.layout.constant;

public enum RefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    Refreshing,
    PullUpToLoad,
    ReleaseToLoad,
    Loading
}
