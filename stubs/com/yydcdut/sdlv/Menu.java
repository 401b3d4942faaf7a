/*
 * Stand-in for com.yydcdut.sdlv.Menu of SlideAndDragListView (not served): the buttons a row of a
 * SlideAndDragListView slides open to, for the rows of one adapter view type.
 */
package com.yydcdut.sdlv;

import java.util.ArrayList;
import java.util.List;

public final class Menu {
    /** Returned by onMenuItemClick: the row stays as it is. */
    public static final int ITEM_NOTHING = 0;
    /** Returned by onMenuItemClick: the row slides closed. */
    public static final int ITEM_SCROLL_BACK = 1;

    final boolean wannaOver;
    final int menuViewType;
    final int itemHeight;
    final List<MenuItem> items = new ArrayList<>();

    /**
     * @param wannaOver    whether a row may be dragged open farther than its buttons' width
     * @param menuViewType the adapter view type whose rows get this menu
     * @param itemHeight   height of the buttons in px, 0 for the row's height
     */
    public Menu(boolean wannaOver, int menuViewType, int itemHeight) {
        this.wannaOver = wannaOver;
        this.menuViewType = menuViewType;
        this.itemHeight = itemHeight;
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }

    /** Width of all buttons together, in px. */
    int getWidth() {
        int width = 0;
        for (MenuItem item : items) {
            width += item.width;
        }
        return width;
    }
}
