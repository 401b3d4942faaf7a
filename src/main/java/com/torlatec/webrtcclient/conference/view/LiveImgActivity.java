/*
 * Shows a swipeable preview of the images passed in through the intent and lets the user delete
 * them one at a time. onCreate binds the views, loadExtras reads the media list and the parallel
 * id list, and setupViews attaches a PreviewPagerAdapter over mediaList plus the page counter and
 * button listeners. A delete removes the current item from mediaList and, when pathList has an
 * entry at the same index, moves that id into deletedList. The back button, or deleting the last
 * image, returns the remaining media and the deleted ids to the caller and finishes.
 */
package com.torlatec.webrtcclient.conference.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.luck.picture.lib.entity.LocalMedia;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.conference.adapter.PreviewPagerAdapter;

import java.util.ArrayList;

public class LiveImgActivity extends CCIBaseActivity implements View.OnClickListener {
    // data
    private ArrayList<LocalMedia> mediaList;
    /**
     * Ids kept in step with mediaList by index; the delete handler only reads it when it has an
     * entry at the current page index.
     */
    private ArrayList<String> pathList;

    // views
    @BindView(R.id.img_viewpager)
    public ViewPager viewPager;

    /**
     * The bound view fields are public because the binder class assigns them directly.
     */
    @BindView(R.id.back_img)
    public ImageView back_btn;

    @BindView(R.id.delete_img)
    public ImageView delete_btn;

    @BindView(R.id.page_text)
    public TextView page_text;

    // adapter
    private PreviewPagerAdapter adapter;

    // list for deleted
    private ArrayList<String> deletedList = new ArrayList<>();

    // butter knife
    private Unbinder unbinder;

    // return code
    public static int resultCode = 875;

    /**
     * get data from intent
     */
    private void loadExtras() {
        // Requires the intent to carry extras; both lists are read back as raw ArrayLists under
        // these keys.
        Bundle bundle = getIntent().getExtras();
        mediaList = (ArrayList) bundle.get(BroadcastActions.extraLocalMediaList);
        pathList = (ArrayList) bundle.get(BroadcastActions.extraImgPidList);
    }

    /**
     * set up ui
     */
    private void setupViews() {
        // Runs before the adapter is attached, when getCurrentItem is 0, so the label starts at
        // 1/N, for example 1/3 for three images.
        updatePageText();
        // set up adapter
        adapter = new PreviewPagerAdapter(this, mediaList);
        // attach adapter
        viewPager.setAdapter(adapter);

        // add listener to view pager
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("viewPager", "onPageScrolled   " + position);
                // Recomputes the counter from getCurrentItem on each scroll callback; the position
                // argument is only logged.
                updatePageText();
            }

            @Override
            public void onPageSelected(int i) {
                Log.d("viewPager", "onPageSelected   " + i);

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                Log.d("viewPager", "onPageScrollStateChanged   " + i);

            }
        });

        back_btn.setOnClickListener(this);
        delete_btn.setOnClickListener(this);
    }

    /**
     * update page text
     */
    private void updatePageText() {
        // Shows a 1-based index: with three images and the second page current, getCurrentItem is
        // 1 and the text is 2/3.
        page_text.setText(viewPager.getCurrentItem() + 1 + "/" + mediaList.size());
    }

    /**
     * refresh adapter
     */
    private void refreshPages() {
        // Guards against a call before setupViews has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * return the result and close the page
     */
    private void returnResult() {
        // Returns mediaList as it stands after any deletions, plus every id removed so far, under
        // resultCode (875).
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraLocalMediaList, mediaList);
        intent.putExtra(BroadcastActions.extraDeletePidList, deletedList);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_img:
                returnResult();
                break;
            // Example: with media [a,b,c], ids [p,q] and page index 2 current, c is removed but no
            // id, since pathList has no index 2; on page index 1, b is removed and q moves to
            // deletedList.
            case R.id.delete_img:
                // remove from local media list
                mediaList.remove(viewPager.getCurrentItem());
                // remove from remote media list
                if (pathList.size() > viewPager.getCurrentItem()) {
                    String deletedPid = pathList.get(viewPager.getCurrentItem());
                    deletedList.add(deletedPid);
                    // Removes by value, so the first equal id in pathList is the one taken out.
                    pathList.remove(deletedPid);
                }

                // return if list is empty
                if (mediaList.size() <= 0) {
                    // Sets the result and finishes once nothing is left; the refresh below still
                    // runs on the emptied list.
                    returnResult();
                }

                // refresh adapter
                refreshPages();
                // Recomputes the counter against the shorter list, for example 2/3 becomes 2/2
                // when the middle of three images is deleted.
                updatePageText();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_img);

        // Must follow setContentView, since the binder looks the views up in the inflated layout.
        unbinder = ButterKnife.bind(this);

        // Extras are read before setupViews because the adapter and the counter both use
        // mediaList.
        loadExtras();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onDestroy that runs without a completed bind.
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }
}
