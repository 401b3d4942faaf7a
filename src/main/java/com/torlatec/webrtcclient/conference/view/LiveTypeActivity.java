/*
 * Lets the user pick a live content type from a single-choice list and hands the updated LiveInfo
 * back to the caller. readIntent takes the LiveInfo and derives the checked index from its content
 * type, buildTypes fills typeList with six items with that one checked, and initRecycler shows
 * them through LiveTypeAdapter. A tap moves the check and writes the new type into liveInfo; the
 * back button sets the result with resultCode 77 and finishes.
 */
package com.torlatec.webrtcclient.conference.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.conference.LiveInfo;
import com.torlatec.webrtcclient.conference.adapter.LiveTypeAdapter;
import com.torlatec.webrtcclient.conference.model.LiveTypeItem;

import java.util.ArrayList;

public class LiveTypeActivity extends CCIBaseActivity implements com.chad.library.adapter.base.BaseQuickAdapter.OnItemClickListener {
    // data
    private ArrayList<LiveTypeItem> typeList = new ArrayList<>();
    /**
     * Index in typeList of the checked item; it must match the item buildTypes checked, or
     * onItemClick unchecks the wrong row.
     */
    private int selectedIndex = 0;
    /**
     * Replaced by the intent's LiveInfo in readIntent; this instance is used only until then.
     */
    private LiveInfo liveInfo = new LiveInfo();

    // views
    @BindView(R.id.content_recyview)
    public RecyclerView content_recyview;

    @BindView(R.id.title_text)
    public TextView title_text;

    // adapter
    private LiveTypeAdapter typeAdapter;

    // butter knife
    private Unbinder unbinder;

    /**
     * Result code this page reports together with its LiveInfo.
     */
    public static int resultCode = 77;

    /**
     * get data from intent
     */
    private void readIntent() {
        // read the intent
        Bundle bundle = getIntent().getExtras();
        // Requires extras carrying a LiveInfo with a non-null content type, since ordinal() is
        // called on it next.
        liveInfo = (LiveInfo) bundle.get(BroadcastActions.extraLiveBean);
        // buildTypes lists the types in the enum's order, so this is the item it checks.
        selectedIndex = liveInfo.getContentType().ordinal();
    }

    /**
     * build live type data
     */
    private void buildTypes() {
        // add conference
        LiveTypeItem typeItem;
        // Each block builds one item: the constructor form with true marks it checked, and setType
        // records which enum value a tap on it selects; for Training, only the second item is
        // checked.
        if (liveInfo.getContentType() == LiveInfo.ContentType.Conference) {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_conf), true);
        } else {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_conf));
        }
        typeItem.setType(LiveInfo.ContentType.Conference);
        typeList.add(typeItem);

        // training
        if (liveInfo.getContentType() == LiveInfo.ContentType.Training) {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_training), true);
        } else {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_training));
        }
        typeItem.setType(LiveInfo.ContentType.Training);
        typeList.add(typeItem);

        // lecture
        if (liveInfo.getContentType() == LiveInfo.ContentType.Lecture) {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_lecture), true);
        } else {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_lecture));
        }
        typeItem.setType(LiveInfo.ContentType.Lecture);
        typeList.add(typeItem);

        // release
        if (liveInfo.getContentType() == LiveInfo.ContentType.Release) {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_release), true);
        } else {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_release));
        }
        typeItem.setType(LiveInfo.ContentType.Release);
        typeList.add(typeItem);
        // bbs
        if (liveInfo.getContentType() == LiveInfo.ContentType.BBS) {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_bbs), true);
        } else {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_bbs));
        }
        typeItem.setType(LiveInfo.ContentType.BBS);
        typeList.add(typeItem);
        // other
        if (liveInfo.getContentType() == LiveInfo.ContentType.Other) {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_other), true);
        } else {
            typeItem = new LiveTypeItem(getString(R.string.str_live_type_other));
        }
        typeItem.setType(LiveInfo.ContentType.Other);
        typeList.add(typeItem);
    }

    /**
     * set up the recycler view
     */
    private void initRecycler() {
        title_text.setText(getString(R.string.str_live_content));

        // layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        content_recyview.setLayoutManager(linearLayoutManager);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relaying itself out.
        content_recyview.setHasFixedSize(true);
        // adapter
        typeAdapter = new LiveTypeAdapter(typeList);
        content_recyview.setAdapter(typeAdapter);

        // click listener
        typeAdapter.setOnItemClickListener(this);
    }

    /**
     * put the selected type into the result
     */
    private void returnResult() {
        // liveInfo carries the type chosen by the last tap, or the original type if nothing was
        // tapped.
        Intent intent = new Intent();

        intent.putExtra(BroadcastActions.extraLiveBean, liveInfo);

        // Only sets the result; the back handler finishes the page afterwards.
        setResult(resultCode, intent);
    }

    /**
     * refresh list
     */
    private void refreshAdapter() {
        if (typeAdapter != null) {
            typeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * close the page
     */
    private void closePage() {
        finish();
    }

    @Override
    public void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view, int position) {
        // Example: with Lecture checked at index 2, a tap on row 0 unchecks 2, checks 0, sets
        // selectedIndex to 0 and the type to Conference; tapping the checked row unchecks and
        // rechecks it, so it stays selected.
        typeList.get(selectedIndex).setChecked(false);
        typeList.get(position).setChecked(true);
        selectedIndex = position;
        liveInfo.setContentType(typeList.get(position).getType());
        // A full refresh redraws both the old and the new checked rows.
        refreshAdapter();
    }

    @OnClick({R.id.back_button})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // The result is set before finishing so the caller receives it.
                returnResult();
                closePage();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_type);

        // Binds the views and the back button's click handler; must follow setContentView.
        unbinder = ButterKnife.bind(this);

        // readIntent must run before buildTypes, which reads liveInfo's type, and buildTypes
        // before initRecycler, which hands typeList to the adapter; typeList is only appended to,
        // so buildTypes runs once.
        readIntent();
        buildTypes();
        initRecycler();
    }

    @Override
    protected void onDestroy() {
        // No null check: this relies on onCreate having bound, and unbinding twice would throw.
        unbinder.unbind();
        super.onDestroy();
    }
}
