/*
 * Shows the meetings screen: a two-page pager of "my meetings" and "meeting history" fragments
 * under a sliding tab bar, a search button, and a full-screen "more" menu for starting, joining or
 * opening meeting rooms. onCreateView builds the views and then registers a broadcast receiver on
 * the host activity; onDestroyView unregisters it, so the receiver lives only as long as the view.
 * Broadcasts drive the fragment from outside. They switch to the first tab, open the menu, set
 * per-tab badge counts and refresh the tab titles after a language change. Menu choices go through
 * the shared onClick, which starts the chosen screen, closes the popup and records an analytics
 * event for three of the four entries.
 */
package com.torlatec.webrtcclient.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.flyco.tablayout.SlidingTabLayout;
import com.torlatec.webrtcclient.BaseFragment;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.contact.SearchActivity;
import com.torlatec.webrtcclient.login.MeetingLoginActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Serves as click listener for its own buttons and for the popup entries, and onClick dispatches
 * all of them by view id.
 */
public class ConferenceFragment extends BaseFragment implements View.OnClickListener {

    private ViewPager mViewPager;
    private SlidingTabLayout mTabLayout;
    private ConferencePagerAdapter mPagerAdapter;
    /**
     * This list is a field that survives view recreation. initViews clears it before filling it,
     * so afterwards it holds exactly the two page fragments.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Holds the popup currently shown, or null before the first one. showMorePopup replaces it and
     * dismissPopup closes it.
     */
    private PopupWindow mMorePopup;
    /**
     * Registered in onCreateView and unregistered in onDestroyView; the two calls must stay
     * paired.
     */
    private BroadcastReceiver changeReceiver = null;
    public static String CONFERENCE_DETAIL_ACTION = "CONFERENCE_DETAIL";
    private ViewGroup mMoreButton;

    /**
     * Opens NewMeetingActivity in the given mode, with an empty participant list and this screen's
     * menu title as the back text. Results come back under request code 61, and onClick passes 2
     * or 3 as the model.
     */
    private void startMeetingActivity(int model) {
        Intent newIntent = new Intent(getActivity(), NewMeetingActivity.class);
        newIntent.putExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, model);
        newIntent.putExtra(NewMeetingActivity.PERSON_LIST_EXTRA, new ArrayList<>());
        newIntent.putExtra(NewMeetingActivity.BACK_TEXT_EXTRA, getResources().getString(R.string.str_menu_meeting));
        startActivityForResult(newIntent, 61);
    }

    /**
     * A count of 0 hides the badge on that tab, and any other count shows it. For example,
     * selectTab(1, 5) shows 5 on the history tab with a 60 by 10 margin.
     */
    private void selectTab(int position, int num) {
        if (num == 0) {
            mTabLayout.hideMsg(position);
        } else {
            mTabLayout.showMsg(position, num);
            mTabLayout.setMsgMargin(position, 60.0F, 10.0F);
        }
    }

    /**
     * Set in initViews and rebuilt on a language change, so the titles come from the current
     * locale's resources.
     */
    private String tabTitles[] = null;

    private void initViews(View view) {
        ViewGroup searchButton = view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
        tabTitles = new String[]{getActivity().getResources().getString(R.string.str_my_meeting), getActivity().getResources().getString(R.string.str_history_meeting)};
        mTabLayout = view.findViewById(R.id.tablayout);
        mViewPager = view.findViewById(R.id.viewpager);
        // Without this clear, a second onCreateView would append two more fragments to the list.
        mFragments.clear();
        mFragments.add(new MyMeetingFragment());
        mFragments.add(new MeetingHistoryFragment());
        mPagerAdapter = new ConferencePagerAdapter(getChildFragmentManager(), mFragments);
        mPagerAdapter.setTitles(tabTitles);
        // The adapter is set on the pager before the tab bar is attached, because the tab bar
        // takes its tabs from the pager's adapter.
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setViewPager(mViewPager);
        mMoreButton = view.findViewById(R.id.more_button);
        mMoreButton.setOnClickListener(ConferenceFragment.this);
    }

    /**
     * Page 0 is MyMeetingFragment, the first fragment added in initViews.
     */
    public void selectMyMeetingTab() {
        mViewPager.setCurrentItem(0);
    }

    private void dismissPopup(PopupWindow popupWindow) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Wires the popup's four entries to onClick. It must run for every popup, because
     * showMorePopup inflates a fresh layout each time.
     */
    private void bindPopupActions(View menuView) {
        ViewGroup commonMeetingButton = menuView.findViewById(R.id.common_meeting_relative);
        ViewGroup immediateMeetingButton = menuView.findViewById(R.id.immediate_meeting_relative);
        ViewGroup joinMeetingButton = menuView.findViewById(R.id.join_meeting_relative);
        ViewGroup meetingRoomButton = menuView.findViewById(R.id.meeting_room_relative);
        commonMeetingButton.setOnClickListener(this);
        immediateMeetingButton.setOnClickListener(this);
        joinMeetingButton.setOnClickListener(this);
        meetingRoomButton.setOnClickListener(this);
        MyApplication applicationInstance = MyApplication.getInstance();
        String user = applicationInstance.getUserInfo().getGroupName();
        // Keeps the trimmed text after the first '@', so "team@corp " gives "corp". Without an
        // '@', indexOf returns -1 and the whole trimmed name is kept. A null group name would
        // throw here, and the result is only logged.
        String domain = user.substring(user.indexOf('@') + 1).trim();
        Log.d("substring", domain);
    }

    private void registerReceivers() {
        changeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // This check sits outside the else-if chain below, so a new-meeting broadcast
                    // switches to tab 0 and then matches none of the other actions.
                    if (BroadcastActions.extraNewMeetingAdd.equalsIgnoreCase(intent.getAction())) {
                        ConferenceFragment.this.selectMyMeetingTab();
                    }
                    if (BroadcastActions.conferenceShowPopupWindowAction.equalsIgnoreCase(intent.getAction())) {
                        showMorePopup();
                    } else if (BroadcastActions.conferenceAngleNumberAction.equalsIgnoreCase(intent.getAction())) {
                        // Extras must be present, since a badge broadcast without them would throw
                        // on getInt. "type" is compared case-insensitively to "myMeeting" and
                        // "historyMeeting", and any other value is ignored.
                        Bundle bundle = intent.getExtras();
                        int num = bundle.getInt("angleNum", 0);
                        if (bundle.getString("type", "").equalsIgnoreCase("myMeeting")) {
                            ConferenceFragment.this.selectTab(0, num);
                        } else if (bundle.getString("type", "").equalsIgnoreCase("historyMeeting")) {
                            ConferenceFragment.this.selectTab(1, num);
                        }
                    } else if (BroadcastActions.languageChangeAction.equalsIgnoreCase(intent.getAction())) {
                        tabTitles = new String[]{getActivity().getResources().getString(R.string.str_my_meeting), getActivity().getResources().getString(R.string.str_history_meeting)};
                        // Both the adapter and the tab bar are notified, so the tab bar rebuilds
                        // its tabs with the new titles.
                        if (mPagerAdapter != null && mTabLayout != null) {
                            mPagerAdapter.setTitles(tabTitles);
                            mPagerAdapter.notifyDataSetChanged();
                            mTabLayout.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(BroadcastActions.conferenceShowPopupWindowAction);
        timeFilter.addAction(BroadcastActions.conferenceAngleNumberAction);
        timeFilter.addAction(BroadcastActions.languageChangeAction);
        timeFilter.addAction(BroadcastActions.extraNewMeetingAdd);
        // The receiver is registered on the activity rather than the fragment, so it must be
        // unregistered through that same activity.
        getActivity().registerReceiver(changeReceiver, timeFilter);
    }

    private void openMeetingRoom() {
        startActivity(new Intent(getActivity(), MeetingRoomActivity.class));
    }

    private void openMeetingLogin() {
        startActivity(new Intent(getActivity(), MeetingLoginActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                searchIntent.putExtra("SEARCH_TYPE", "SEARCH_MEETING");
                searchIntent.putExtra("SEARCH_HINT", R.string.str_search_meet_hint);
                startActivity(searchIntent);
                break;
            case R.id.more_button:
                showMorePopup();
                break;
            case R.id.common_meeting_relative:
                // Mode 2 is used for the common-meeting entry and mode 3 for the immediate one.
                // Each popup entry closes the popup after starting its screen.
                startMeetingActivity(2);
                dismissPopup(mMorePopup);
                MobclickAgent.onEvent(ConferenceFragment.this.getActivity(), "create_now_meet");

                break;
            case R.id.immediate_meeting_relative:
                startMeetingActivity(3);
                dismissPopup(mMorePopup);
                MobclickAgent.onEvent(ConferenceFragment.this.getActivity(), "create_order_meet");
                break;
            case R.id.join_meeting_relative:
                openMeetingLogin();
                dismissPopup(mMorePopup);
                MobclickAgent.onEvent(ConferenceFragment.this.getActivity(), "join_meet");

                break;
            case R.id.meeting_room_relative:
                openMeetingRoom();
                dismissPopup(mMorePopup);
                break;
            default:
                break;
        }
    }

    /**
     * Closes any popup already showing before replacing mMorePopup, so at most one is on screen
     * and the old one is not left open without a reference.
     */
    private void showMorePopup() {
        dismissPopup(mMorePopup);
        View menuView = getActivity().getLayoutInflater().inflate(R.layout.popup_meetingfragment_more, null, false);
        mMorePopup = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The backdrop 0xB0000000 is black with alpha 0xB0, which is 176 of 255, so the screen
        // behind shows through dimmed.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        mMorePopup.setBackgroundDrawable(dw);
        mMorePopup.setFocusable(true);
        mMorePopup.setOutsideTouchable(true);
        bindPopupActions(menuView);
        mMorePopup.showAtLocation(menuView, Gravity.BOTTOM, 0, 0);
        // Touches that no child entry consumes reach this listener, so tapping the dimmed area
        // dismisses the popup. Returning false leaves the event unconsumed.
        menuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopup(mMorePopup);
                return false;
            }
        });
    }

    private void unregisterReceivers() {
        // When the fragment is already detached there is no activity to unregister from, so the
        // call is skipped.
        if (null != getActivity()) {
            getActivity().unregisterReceiver(changeReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meeting, container, false);
        // The views must exist before the receiver is registered, because its handlers use
        // mViewPager, mTabLayout and mPagerAdapter.
        initViews(view);
        registerReceivers();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered before the superclass teardown, while the activity is still
        // reachable.
        unregisterReceivers();
        super.onDestroyView();
    }

}
