/*
 * Stand-in for com.scwang.smartrefresh.layout.api.RefreshLayout of SmartRefreshLayout 1.x (not served
 * for the support library): the interface a refresh layout is used through.
 */
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    /** Disables or enables the pull up that loads more. */
    RefreshLayout setEnableLoadMore(boolean enabled);

    /** Ends a running refresh; {@code success} tells whether it brought data. */
    RefreshLayout finishRefresh(boolean success);

    /** Ends a running refresh after {@code delayed} milliseconds. */
    RefreshLayout finishRefresh(int delayed);
}
