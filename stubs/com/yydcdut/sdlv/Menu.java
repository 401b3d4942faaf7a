/* Stand-in for SlideAndDragListView's Menu: the buttons for one adapter view type. */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

public final class Menu {
    public static final int ITEM_NOTHING = 0;
    public static final int ITEM_SCROLL_BACK = 1;

    final boolean wannaOver;
    final int menuViewType;
    final int itemHeight;
    final List<MenuItem> items = new ArrayList<>();

    /** wannaOver: a row may open farther than its buttons; itemHeight in px, 0 for the row's height. */
    public Menu(boolean wannaOver, int menuViewType, int itemHeight) {
        this.wannaOver = wannaOver;
        this.menuViewType = menuViewType;
        this.itemHeight = itemHeight;
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }

    int getWidth() {
        int width = 0;
        for (MenuItem item : items) {
            width += item.width;
        }
        return width;
    }
}
