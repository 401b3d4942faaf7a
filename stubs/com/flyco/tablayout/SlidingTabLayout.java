/* Stand-in for FlycoTabLayout 2.x's SlidingTabLayout: one tab per ViewPager page. */
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    private static final int TEXT_SELECT_COLOR = Color.WHITE;
    private static final int TEXT_UNSELECT_COLOR = Color.parseColor("#AAFFFFFF");
    private static final int MSG_COLOR = Color.parseColor("#FFF63130");

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager viewPager;
    private int currentTab;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        // The XML attributes reach only the scroll view, and this stub always uses its fixed
        // colors. The library instead reads its tl_ attributes for colors, indicator and text
        // sizes.
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        indicatorPaint.setColor(TEXT_SELECT_COLOR);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager vp) {
        if (vp == null || vp.getAdapter() == null) {
            throw new IllegalStateException("setViewPager needs a ViewPager with an adapter");
        }
        viewPager = vp;
        viewPager.removeOnPageChangeListener(this);
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = dp2px(20);
        for (int i = 0; i < adapter.getCount(); i++) {
            RelativeLayout tab = new RelativeLayout(getContext());
            tab.setPadding(padding, 0, padding, 0);
            TextView title = new TextView(getContext());
            title.setId(View.generateViewId());
            title.setText(adapter.getPageTitle(i));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            tab.addView(title, titleParams);

            TextView msg = new TextView(getContext());
            msg.setTextColor(Color.WHITE);
            msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            msg.setGravity(Gravity.CENTER);
            msg.setMinWidth(dp2px(16));
            msg.setMinHeight(dp2px(16));
            msg.setPadding(dp2px(4), 0, dp2px(4), 0);
            GradientDrawable msgBackground = new GradientDrawable();
            msgBackground.setColor(MSG_COLOR);
            msgBackground.setCornerRadius(dp2px(8));
            msg.setBackground(msgBackground);
            msg.setVisibility(View.GONE);
            RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            msgParams.addRule(RelativeLayout.RIGHT_OF, title.getId());
            msgParams.addRule(RelativeLayout.ALIGN_TOP, title.getId());
            tab.addView(msg, msgParams);

            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        selectTab(viewPager.getCurrentItem());
    }

    /** A count (99+ above 99), or a dot for 0 or less. */
    public void showMsg(int position, int num) {
        TextView msg = msgView(position);
        if (msg == null) {
            return;
        }
        boolean dot = num <= 0;
        ViewGroup.LayoutParams params = msg.getLayoutParams();
        params.width = dot ? dp2px(6) : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = params.width;
        msg.setLayoutParams(params);
        msg.setText(dot ? "" : num > 99 ? "99+" : String.valueOf(num));
        msg.setVisibility(View.VISIBLE);
    }

    public void hideMsg(int position) {
        TextView msg = msgView(position);
        if (msg != null) {
            msg.setVisibility(View.GONE);
        }
    }

    /** Margins in dp: right of the title's end, above its top. */
    public void setMsgMargin(int position, float leftPadding, float bottomPadding) {
        TextView msg = msgView(position);
        if (msg != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) msg.getLayoutParams();
            params.leftMargin = dp2px(leftPadding);
            params.topMargin = -dp2px(bottomPadding);
            msg.setLayoutParams(params);
        }
    }

    /**
     * This stub leaves the body empty, so the indicator jumps to a tab only when a page is
     * selected, whereas the library moves it along with the swipe offset.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void selectTab(int position) {
        currentTab = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView title = (TextView) ((ViewGroup) tabsContainer.getChildAt(i)).getChildAt(0);
            title.setTextColor(i == position ? TEXT_SELECT_COLOR : TEXT_UNSELECT_COLOR);
        }
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentTab);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - dp2px(2), tab.getRight(), getHeight(), indicatorPaint);
        }
    }

    private TextView msgView(int position) {
        ViewGroup tab = (ViewGroup) tabsContainer.getChildAt(position);
        return tab == null ? null : (TextView) tab.getChildAt(1);
    }

    private int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
