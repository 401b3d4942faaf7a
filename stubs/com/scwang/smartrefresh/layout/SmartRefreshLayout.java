/* Stand-in for SmartRefreshLayout 1.x: a pull past the content's end refreshes (or loads more) until finished. */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_DOWN = 1;
    private static final int STATE_PULL_UP = 2;
    private static final int STATE_REFRESHING = 3;
    private static final int STATE_LOADING = 4;

    private final int touchSlop;
    /** In px. */
    private final int triggerDistance;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private int state = STATE_IDLE;
    private float downX;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = (int) (60 * getResources().getDisplayMetrics().density);
    }

    @Override
    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        refreshListener = listener;
        loadMoreListener = listener;
        return this;
    }

    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    public SmartRefreshLayout finishRefresh() {
        return finishRefresh(true);
    }

    @Override
    public SmartRefreshLayout finishRefresh(boolean success) {
        finish(STATE_REFRESHING);
        return this;
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(STATE_REFRESHING);
            }
        }, delayed);
        return this;
    }

    /**
     * success is ignored here too; the library's footer can show a failed load.
     */
    public SmartRefreshLayout finishLoadMore(boolean success) {
        finish(STATE_LOADING);
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return startsPull(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state == STATE_PULL_DOWN || state == STATE_PULL_UP) {
            float pulled = (ev.getY() - downY) / 2;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Only child 0 moves and nothing is drawn in the gap in this stub; the library
                    // shows a header view above the content on a pull down and a footer below it
                    // on a pull up.
                    getChildAt(0).setTranslationY(state == STATE_PULL_DOWN ? Math.max(0, pulled) : Math.min(0, pulled));
                    break;
                case MotionEvent.ACTION_UP:
                    release();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    state = STATE_IDLE;
                    getChildAt(0).animate().translationY(0);
                    break;
                default:
                    break;
            }
            return true;
        }
        // From the gesture's start, so a content that ignores touches can still be pulled.
        return startsPull(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private boolean startsPull(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            return false;
        }
        View content = getChildAt(0);
        float dy = ev.getY() - downY;
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || state != STATE_IDLE || content == null
                || Math.abs(dy) < touchSlop || Math.abs(dy) < Math.abs(ev.getX() - downX)) {
            return false;
        }
        if (dy > 0 && enableRefresh && refreshListener != null && !content.canScrollVertically(-1)) {
            state = STATE_PULL_DOWN;
        } else if (dy < 0 && enableLoadMore && loadMoreListener != null && !content.canScrollVertically(1)) {
            state = STATE_PULL_UP;
        } else {
            return false;
        }
        downY = ev.getY();
        return true;
    }

    private void release() {
        View content = getChildAt(0);
        if (Math.abs(content.getTranslationY()) < triggerDistance) {
            state = STATE_IDLE;
            content.animate().translationY(0);
        } else if (state == STATE_PULL_DOWN) {
            state = STATE_REFRESHING;
            content.animate().translationY(triggerDistance);
            refreshListener.onRefresh(this);
        } else {
            state = STATE_LOADING;
            content.animate().translationY(-triggerDistance);
            loadMoreListener.onLoadMore(this);
        }
    }

    private void finish(int busyState) {
        if (state == busyState) {
            state = STATE_IDLE;
            getChildAt(0).animate().translationY(0);
        }
    }
}
