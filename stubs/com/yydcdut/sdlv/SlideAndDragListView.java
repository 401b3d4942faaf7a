/* Stand-in for SlideAndDragListView: a ListView whose rows slide open to menu buttons; no dragging. */
package com.yydcdut.sdlv;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlideAndDragListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns Menu.ITEM_NOTHING to leave the row open, Menu.ITEM_SCROLL_BACK to close it. */
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    private final int touchSlop;
    private List<Menu> menus = Collections.emptyList();
    private OnMenuItemClickListener menuItemClickListener;
    private OnSlideListener slideListener;
    private int openPosition = INVALID_POSITION;
    private ItemLayout slidingRow;
    private float downX;
    private float downY;
    private float startOffset;

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(Menu menu) {
        setMenu(Collections.singletonList(menu));
    }

    /** Matched by the menu's view type. */
    public void setMenu(List<Menu> menus) {
        this.menus = new ArrayList<>(menus);
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        slideListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    public void closeSlidedItem() {
        int position = openPosition;
        if (position == INVALID_POSITION) {
            return;
        }
        openPosition = INVALID_POSITION;
        ItemLayout row = rowAt(position);
        if (row != null) {
            row.animateTo(0);
        }
        if (slideListener != null) {
            // The direction is always DIRECTION_RIGHT in this stub, where the library reports the
            // side that opened.
            slideListener.onSlideClose(row, this, position, MenuItem.DIRECTION_RIGHT);
        }
    }

    /** Closes any other; a row out of sight opens when shown. */
    public void openSlideItem(int position, boolean animate) {
        if (openPosition != position) {
            closeSlidedItem();
        }
        openPosition = position;
        ItemLayout row = rowAt(position);
        if (row != null) {
            if (animate) {
                row.animateTo(-row.menuWidth());
            } else {
                row.setOffset(-row.menuWidth());
            }
        }
        if (slideListener != null) {
            slideListener.onSlideOpen(row, this, position, MenuItem.DIRECTION_RIGHT);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return startsSlide(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (slidingRow != null) {
            slide(ev);
            return true;
        }
        if (startsSlide(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** True when the gesture has just become a sideways swipe of a row with a menu. */
    private boolean startsSlide(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            ItemLayout row = rowUnder(downX, downY);
            if (openPosition != INVALID_POSITION && (row == null || row.position != openPosition)) {
                closeSlidedItem();
            }
            return false;
        }
        float dx = ev.getX() - downX;
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || slidingRow != null
                || Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(ev.getY() - downY)) {
            return false;
        }
        ItemLayout row = rowUnder(downX, downY);
        if (row == null || row.menuWidth() == 0) {
            return false;
        }
        slidingRow = row;
        startOffset = row.offset;
        downX = ev.getX();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void slide(MotionEvent ev) {
        ItemLayout row = slidingRow;
        int menuWidth = row.menuWidth();
        int maxSlide = row.menu.wannaOver ? row.getWidth() : menuWidth;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is clamped to zero or below, so rows open only to the left in this
                // stub; the library also opens rows to the right to uncover DIRECTION_LEFT
                // buttons.
                row.setOffset(Math.max(-maxSlide, Math.min(0, startOffset + ev.getX() - downX)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                slidingRow = null;
                if (row.offset < -menuWidth / 2f) {
                    if (openPosition == row.position) {
                        row.animateTo(-menuWidth);
                    } else {
                        openSlideItem(row.position, true);
                    }
                } else if (openPosition == row.position) {
                    closeSlidedItem();
                } else {
                    row.animateTo(0);
                }
                break;
            default:
                break;
        }
    }

    private ItemLayout rowUnder(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        return child instanceof ItemLayout ? (ItemLayout) child : null;
    }

    private ItemLayout rowAt(int adapterPosition) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ItemLayout && ((ItemLayout) child).position == adapterPosition) {
                return (ItemLayout) child;
            }
        }
        return null;
    }

    private Menu menuFor(ListAdapter adapter, int position) {
        if (menus.size() == 1) {
            return menus.get(0);
        }
        int viewType = adapter.getItemViewType(position);
        for (Menu menu : menus) {
            if (menu.menuViewType == viewType) {
                return menu;
            }
        }
        return null;
    }

    private void onButtonClick(View button, ItemLayout row, int buttonPosition, MenuItem item) {
        // Only ITEM_SCROLL_BACK acts here and any other return leaves the row open; the library
        // also has ITEM_DELETE_FROM_BOTTOM_TO_TOP, which animates the row away.
        if (menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(button, row.position, buttonPosition, item.direction)
                == Menu.ITEM_SCROLL_BACK) {
            closeSlidedItem();
        }
    }

    /** A row: the adapter's view (child 0) slid over the menu buttons (child 1). */
    private class ItemLayout extends FrameLayout {
        private final LinearLayout buttons;
        private View content;
        private Menu menu;
        private int position;
        private float offset;
        private ValueAnimator animator;

        ItemLayout(Context context) {
            super(context);
            buttons = new LinearLayout(context);
            addView(buttons);
        }

        void bind(View view, int adapterPosition, Menu rowMenu) {
            if (view != content) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(view, 0);
            }
            position = adapterPosition;
            if (rowMenu != menu) {
                menu = rowMenu;
                buildButtons();
            }
            if (animator != null) {
                animator.cancel();
            }
            setOffset(position == openPosition ? -menuWidth() : 0);
        }

        private void buildButtons() {
            buttons.removeAllViews();
            int height = menu == null || menu.itemHeight <= 0 ? LayoutParams.MATCH_PARENT : menu.itemHeight;
            buttons.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, height, Gravity.END | Gravity.CENTER_VERTICAL));
            if (menu == null) {
                return;
            }
            for (int i = 0; i < menu.items.size(); i++) {
                final MenuItem item = menu.items.get(i);
                final int buttonPosition = i;
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setText(item.text);
                button.setTextColor(item.textColor);
                Drawable background = item.background;
                if (background != null && background.getConstantState() != null) {
                    background = background.getConstantState().newDrawable();
                }
                button.setBackground(background);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonClick(v, ItemLayout.this, buttonPosition, item);
                    }
                });
                buttons.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        int menuWidth() {
            return menu == null ? 0 : menu.getWidth();
        }

        /** Shifts the content left by -{@code value} px, the buttons following it in from the right. */
        void setOffset(float value) {
            offset = value;
            content.setTranslationX(value);
            buttons.setTranslationX(Math.max(0, menuWidth() + value));
            buttons.setVisibility(value == 0 ? INVISIBLE : VISIBLE);
        }

        void animateTo(float target) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(offset, target);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Float) animation.getAnimatedValue());
                }
            });
            animator.start();
        }
    }

    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemLayout row = convertView instanceof ItemLayout ? (ItemLayout) convertView : new ItemLayout(getContext());
            row.bind(adapter.getView(position, row.content, row), position, menuFor(adapter, position));
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
