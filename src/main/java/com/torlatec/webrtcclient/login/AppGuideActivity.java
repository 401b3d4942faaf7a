/*
 * Shows a swipeable guide of four pages, each with an image, a title and a description, and a row
 * of dots that marks the current page. The pager reports an effectively endless page count and
 * maps each position onto the four views by modulo, starting far from zero so the user can swipe
 * either way. A task that reschedules itself advances one page every three seconds; touching the
 * pager stops it, lifting the finger schedules it again, and onDestroy removes it. onCreate must
 * run initViews, initPages and setupViewPager in that order, because each one uses views or arrays
 * filled by the one before it.
 */
package com.torlatec.webrtcclient.login;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

import java.util.ArrayList;

public class AppGuideActivity extends CCIBaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {
    private MyApplication app;
    private int[] imageResIds;
    private ArrayList<ImageView> pointViews;
    private ArrayList<View> pageViews;
    private Runnable autoScrollTask;
    private String[] titles;
    private String[] descriptions;
    private int pointLarge;
    private int pointSmall;
    /**
     * Index of the enabled dot; it starts at 0 to match the dot that setupViewPager enables.
     */
    private int currentPoint = 0;
    private ViewPager viewPager;
    private LinearLayout pointContainer;
    private TextView titleText;
    private TextView descText;
    private ImageView closeImage;
    private Handler handler = new Handler();
    private void initViews(){
        // Dot sizes in pixels: 5 dp for inactive dots and 8 dp for the dot of the current page.
        pointSmall = AppHelper.dipToPx(this, 5.0F);
        pointLarge = AppHelper.dipToPx(this, 8.0F);
        viewPager = findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOnTouchListener(this);
        pointContainer = findViewById(R.id.group_point);

        titleText = findViewById(R.id.pic_text);
        descText = findViewById(R.id.pic_text2);
        closeImage = findViewById(R.id.close_img);
        closeImage.setOnClickListener(this);
    }
    /**
     * Sizes dot i by its enabled state, which onPageSelected uses to mark the current page.
     */
    private void updatePointSize(int i){
        if (pointContainer.getChildAt(i).isEnabled()) {
            ViewGroup.LayoutParams layoutParams = pointContainer.getChildAt(i).getLayoutParams();
            layoutParams.width = pointLarge;//设置当前点占据的宽度
            layoutParams.height = pointLarge;// 设置当前点占据的高度
            pointContainer.getChildAt(i).setLayoutParams(layoutParams);// 重新设置布局参数

        }else{
            ViewGroup.LayoutParams layoutParams = pointContainer.getChildAt(i).getLayoutParams();
            layoutParams.width = pointSmall;//设置当前点占据的宽度
            layoutParams.height = pointSmall;// 设置当前点占据的高度
            pointContainer.getChildAt(i).setLayoutParams(layoutParams);// 重新设置布局参数
        }
    }
    private void initPages() {
        imageResIds = new int[]{
                R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four
        };
        pointViews = new ArrayList<ImageView>();
        pageViews = new ArrayList<View>();
        // titles and descriptions are indexed by page, so both must have as many entries as
        // imageResIds.
        titles = new String[] {
                getResources().getString(R.string.str_experience_conference),
                getResources().getString(R.string.str_simple_control),
                getResources().getString(R.string.str_variety_notices),
                getResources().getString(R.string.str_free_attend)
        };
        descriptions = new String[] {
                "",
                "",
                getResources().getString(R.string.str_noticeby),
                getResources().getString(R.string.str_attendby)
        };
        for (int i = 0; i < imageResIds.length; i++) {
            View pageView = (View)getLayoutInflater().inflate(R.layout.layout_register_viewpage,null);
            ImageView img = pageView.findViewById(R.id.register_guide_img);
            TextView title = pageView.findViewById(R.id.pic_text);
            TextView desc = pageView.findViewById(R.id.pic_text2);
            img.setImageResource(imageResIds[i]);
            title.setText(titles[i]);
            desc.setText(descriptions[i]);

            View pointView = new View(this);
            pointView.setBackgroundResource(R.drawable.shape_point);
            // Every dot starts disabled but laid out at 8 dp; setupViewPager enables the first
            // one, and the dots keep that size until onPageSelected resizes them.
            pointView.setEnabled(false);
            pageViews.add(pageView);
            int DotSizePx = AppHelper.dipToPx(this, 5.0F);
            int pointSizePx = AppHelper.dipToPx(this, 8.0F);
            int pointMarginPx = AppHelper.dipToPx(this, 8.0F);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pointSizePx, pointSizePx);
            // Adds a left margin to every dot whose image differs from the first, which spaces
            // each dot after the first from its neighbour.
            if (imageResIds[i] != imageResIds[0]){
                layoutParams.leftMargin = pointMarginPx;
            }
            pointContainer.addView(pointView, layoutParams);
        }

    }
    private void setupViewPager(){
        PagerAdapter pagerAdapter = new GuidePagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        pointContainer.getChildAt(0).setEnabled(true);
        titleText.setText(titles[0]);
        descText.setText(descriptions[0]);

        // 4 pages × 1000 = 4000, and 4000 % 4 = 0, so the pager opens on the first page, matching
        // the dot enabled above, with thousands of pages left to swipe back through.
        int location = imageResIds.length * 1000;
        viewPager.setCurrentItem(location);
    }
    private class GuidePagerAdapter extends PagerAdapter {
        private ArrayList<View> pages;
        // 重写构造方法，在实例化适配器时，传入pages集合作为实参 (实例化适配器-->适配器构造函数)
        public GuidePagerAdapter(ArrayList<View> pages){
            this.pages = pages;
        }
        // 页面循环复用，这里不移除页面
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        // 返回极大值，实现无限循环滑动
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // container ViewPager
            // 1.1根据pages集合的长度生成一个假的position（position % pages.size()），然后根据最终的position获得指定的View
            int newPosition = position % pages.size();
            if (newPosition<0){
                newPosition = newPosition +pages.size();
            }

            View childView = pages.get(newPosition);

            // Only four views exist, neighbouring positions can map to the same one, and a view
            // can have only one parent, so it is detached from wherever it sits before being added
            // here.
            ViewGroup parent = (ViewGroup)childView.getParent();
            // 1.3将要返回的View从ViewGroup parent中删除
            if (parent!=null){
                parent.removeView(childView);
            }
            // 2.将整理好的View添加到viewpager中
            container.addView(childView);
            return childView;
        }

        // 重写isViewFromObject()方法，判断page View（由instantiateItem()方法返回）与Object对象（也是由instantiateItem()方法返回），是否是同一个对象，一般直接返回view==object
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    /**
     * Ends the guide with no other state change; the close icon is the only control wired to it.
     */
    private void closeGuide(){
        finish();
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.close_img:
                closeGuide();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_guide);
        app = MyApplication.getInstance();
        initViews();
        initPages();
        setupViewPager();
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                // Moves forward one position and reposts itself, so it runs every 3000 ms until
                // its callbacks are removed.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                handler.postDelayed(autoScrollTask, 3000);
            }
        };
        // The first run is scheduled three seconds after the guide opens.
        handler.postDelayed(autoScrollTask, 3000);
    }
    @Override
    protected void onDestroy() {
        // Removes pending runs so the task does not keep posting itself after the activity is
        // gone.
        handler.removeCallbacks(autoScrollTask);
        super.onDestroy();
    }
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // Disables the previous dot and enables the one for the new position (for example,
        // position 4005 % 4 = 1 selects the second dot), then resizes all dots and remembers the
        // index for the next change.
        pointContainer.getChildAt(currentPoint).setEnabled(false);
        int position = arg0 % imageResIds.length;
        pointContainer.getChildAt(position).setEnabled(true);
        int pointSizePx = AppHelper.dipToPx(this, 8.0F);

        for (int i = 0; i < imageResIds.length; i++) {
            updatePointSize(i);
        }
        currentPoint = position;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // 触摸时
            case MotionEvent.ACTION_DOWN:
                // 停止自动滚动
                handler.removeCallbacks(autoScrollTask);
                break;

            // 离开时
            case MotionEvent.ACTION_UP:
                // 延迟3秒钟，重新启动自动滚动
                handler.postDelayed(autoScrollTask, 3000);
                break;

            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the pager still handles the swipe.
        return false;
    }
}
