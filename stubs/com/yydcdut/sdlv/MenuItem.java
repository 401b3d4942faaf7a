/* Stand-in for SlideAndDragListView's MenuItem: one slide-menu button. */
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public final class MenuItem {
    /** At the row's right end, uncovered by a swipe to the left. */
    public static final int DIRECTION_RIGHT = -1;

    final int width;
    final Drawable background;
    final String text;
    final int direction;
    final int textColor;

    private MenuItem(Builder builder) {
        width = builder.width;
        background = builder.background;
        text = builder.text;
        direction = builder.direction;
        textColor = builder.textColor;
    }

    public static class Builder {
        private int width;
        private Drawable background;
        private String text;
        private int direction = DIRECTION_RIGHT;
        private int textColor;

        /** Width in px. */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * Any value is stored, but the list in this stub always puts buttons at the row's right
         * end; the library puts DIRECTION_LEFT buttons on the left.
         */
        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
