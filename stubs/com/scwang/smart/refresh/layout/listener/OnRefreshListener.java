/*
 * Stand-in for com.scwang.smart.refresh.layout.listener.OnRefreshListener of SmartRefreshLayout
 * (the served build needs the old android.support library, which fails beside androidx).
 */
package com.scwang.smart.refresh.layout.listener;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
