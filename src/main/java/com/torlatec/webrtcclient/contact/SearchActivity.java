/*
 * Runs one kind of search, chosen by the SEARCH_TYPE extra, over contacts, groups, meetings,
 * conference rooms or cached phone contacts, and shows the hits in a single ListView. onCreate
 * reads the extras, builds the views with the adapter for that type, preloads any earlier
 * multi-choice selection and registers a local broadcast receiver. Each text change calls
 * doSearch, which either filters the cache or calls a remote API. The API callbacks parse JSON
 * into the shared lists searchResults, groupList, meetingList and roomList, then refresh the
 * adapters. Picked contacts and rooms go back to the caller through setResult, and each result
 * code marks a different outcome. A tapped running meeting is joined through the SDK, and a later
 * login broadcast opens the video screen.
 */
package com.torlatec.webrtcclient.contact;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCache;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.conference.ConferenceDetailActivity;
import com.torlatec.webrtcclient.conference.ConferenceFragment;
import com.torlatec.webrtcclient.conference.ConferenceRoom;
import com.torlatec.webrtcclient.conference.ConferenceRoomAdapter;
import com.torlatec.webrtcclient.conference.ConferenceRoomApi;
import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.ConferenceItem;
import com.torlatec.webrtcclient.conference.FloatWindowHelper;
import com.torlatec.webrtcclient.conference.MeetingApi;
import com.torlatec.webrtcclient.conference.MeetingListAdapter;
import com.torlatec.webrtcclient.conference.MyMeetingFragment;
import com.torlatec.webrtcclient.conference.VideoActivity;
import com.torlatec.webrtcclient.sortlistview.CharacterParser;
import com.torlatec.webrtcclient.sortlistview.PinyinComparator;
import com.torlatec.webrtcclient.ui.ClearEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the text watcher, click, scroll and item-click listener, and the listener
 * for meeting-row actions and selected-member taps, so every UI event ends up in a method of this
 * class.
 */
public class SearchActivity extends CCIBaseActivity implements TextWatcher, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MeetingListAdapter.MeetingActionListener, SelectedMemberAdapter.OnItemClickListener {

	// UI控件
	private TextView cancelText;
	private ClearEditText searchEdit;   // 搜索
	private TextView noResultText;
	private ListView resultListView;

	/**
	 * initViews creates only the adapter that matches searchType and leaves the other three null,
	 * which is why notifyAdapters checks each one for null.
	 */
	private ContactAdapter contactAdapter;  // 搜索到的联系人列表
	private GroupAdapter groupAdapter;  //搜索到的群组列表
	private MeetingListAdapter<Conference> meetingAdapter;
	private ConferenceRoomAdapter conferenceRoomAdapter;

	/**
	 * The selected-member strip is set to GONE in initSelectedMembers in every mode.
	 */
	private RecyclerView selectedMemberRecycler;  // 已选择联系人recycleview
	private SelectedMemberAdapter selectedMemberAdapter;     // 已选择联系人 adapter
	/**
	 * Contacts picked in multi-choice mode. They are created in initSelectedMembers, can be seeded
	 * from the intent, and are handed back under extraMemberChoosed.
	 */
	private ArrayList<Contact> selectedMembers;  // 已选择联系人列表

	private RelativeLayout addLayout;  // 新增布局
	private RelativeLayout whetherAddLayout;  // 是否需要新增联系人布局
	private TextView emailAddText;
	private TextView chooseText;
	private TextView addText;
	private TextView addSuccessText;
	private LinearLayout addLinear;

	private RelativeLayout noConferenceRoomLayout;
	private TextView createConferenceRoomText;

	/**
	 * Hint string resource taken from the SEARCH_HINT extra; initViews overrides it for the
	 * contact and phone search types.
	 */
	private int hintResId;

	private String searchApiUrl = "";
	/**
	 * Compared by string literal everywhere, so a value that matches no literal gets the contact
	 * adapter but no search branch in doSearch.
	 */
	private String searchType = "";   // 查询的类型群组/联系人
	private String groupId = "";
	private ArrayList<Contact> searchResults = new ArrayList<Contact>();
	private boolean chooseMode = false;  // 是否为选择联系人模式
	private boolean singleChoice = false; //是否单选
	private boolean showPersonal = false;
	private boolean inviteMode = false; // 是否邀请用户
	private PinyinComparator pinyinComparator = new PinyinComparator();
	private CharacterParser characterParser = CharacterParser.getInstance();
	private ArrayList<Group> groupList = new ArrayList<Group>();
	/**
	 * parseGroups overwrites this for each group, so after a parse it holds the member count of
	 * the last group parsed.
	 */
	private int memberCount = 0;
	/**
	 * Contacts already in the target, from the extraExistedContact extra. parseContacts marks
	 * matching rows as added, and onItemClick ignores taps on added rows.
	 */
	private ArrayList<Contact> existingMembers = new ArrayList<Contact>();
	/**
	 * Shared by meetingAdapter, the one-second countdown handler and queryMeetings, which clears
	 * it on a first page and appends to it on later pages.
	 */
	private ArrayList<Conference> meetingList = new ArrayList<>();  // 会议列表
	/**
	 * Paging state for meeting search: pageNo is the last page requested, maxPage comes from the
	 * server total, isLastItemVisible is set by onScroll, and firstPage decides whether
	 * queryMeetings clears the list.
	 */
	private int pageNo = 1;
	private String encodedKeyword = "";
	private String keyword = "";
	private int maxPage = 0;
	private boolean isLastItemVisible;
	private boolean firstPage = true;
	/**
	 * Starts as the rooms passed in by the caller, if any, and is returned under
	 * extraChoosedConferenceRoom after every room choice.
	 */
	private ArrayList<ConferenceRoom> selectedRooms = new ArrayList<ConferenceRoom>();
	private ArrayList<ConferenceRoom> roomList = new ArrayList<ConferenceRoom>();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * One Timer lives as long as the activity and is cancelled in onDestroy; startRefreshTimer
	 * swaps only the task scheduled on it.
	 */
	private Timer refreshTimer = new Timer();
	private TimerTask refreshTask;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread. Timer ticks from the background thread are therefore turned into adapter
	 * updates on the UI thread.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// 每秒将会议倒计时减一
					for (int i = 0; i < meetingList.size(); i++) {
						// The capacity field carries the countdown seconds that parseConferences
						// computed. Each tick lowers it by one, for example 45 becomes 44, with no
						// lower bound in this loop.
						int second = meetingList.get(i).getCapacity() - 1;
						meetingList.get(i).setCapacity(second);
					}
					// After notifying, control falls into the default case, which only breaks.
					notifyAdapters();
				default:
					break;
			}
		}
	};

	/**
	 * Passed on as extraIsGroup when a contact detail screen is opened.
	 */
	private boolean fromContactFlag = false;
	private BroadcastReceiver contactChangeReceiver;
	/**
	 * Shown by joinConference. It is dismissed by the foreground broadcast handler, by
	 * connectToMeeting when a video screen already exists, and in onDestroy.
	 */
	private Dialog loadingDialog;
	/**
	 * Starts as an empty Conference and is replaced when a running meeting is tapped. After a
	 * login success its number becomes the session key and the meeting is passed to the video
	 * screen.
	 */
	private Conference selectedMeeting = new Conference();
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status bar is set before super.onCreate, so it is in place before the
		// window content is created.
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		app = MyApplication.getInstance();
		// Extras must be read before initViews, because the hint and adapter choice depend on
		// searchType and hintResId. initSelectedMembers then needs both the views and the choice
		// flags.
		readIntentExtras();
		initViews();
		initSelectedMembers();
		registerLocalReceiver();
	}

	/**
	 * getExtras is used without a null check, so the caller must supply extras, and SEARCH_TYPE
	 * must be present because initViews calls equals on it. showPersonal defaults to true when its
	 * extra is absent, while the other flags default to false.
	 */
	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		searchType = bundle.getString("SEARCH_TYPE");
		chooseMode = bundle.getBoolean(BroadcastActions.extraIsChoosed, false);
		singleChoice = bundle.getBoolean(BroadcastActions.extraIsSingleChoosed, false);
		showPersonal = bundle.getBoolean(BroadcastActions.extraIsNewGroup, true);
		inviteMode = bundle.getBoolean(BroadcastActions.extraIsMeeting, false);
		groupId = bundle.getString(BroadcastActions.extraGroupId, "");
		fromContactFlag = bundle.getBoolean(BroadcastActions.extraIsGroup, false);
		hintResId = bundle.getInt("SEARCH_HINT", R.string.str_search_hint);
		// selectedRooms is replaced by the caller's list only when that extra exists; otherwise it
		// stays the empty list made at field initialisation.
		if (bundle.get(BroadcastActions.extraChoosedConferenceRoom) != null) {
			selectedRooms = (ArrayList<ConferenceRoom>) bundle.get(BroadcastActions.extraChoosedConferenceRoom);
		}
	}

	private void initViews() {
		// 取消按钮
		cancelText = findViewById(R.id.cancel_text);
		cancelText.setOnClickListener(this);

		// 搜索框
		searchEdit = findViewById(R.id.search_edit);

		// 设置搜索框显示的提示文字
		searchEdit.setHint(hintResId);
		// The personal and general contact searches show the contact hint, and phone search shows
		// the phone hint, replacing the hintResId hint set just above.
		if (searchType.equals("SEARCH_CONTACT") || searchType.equals("SEARCH_PERSONAL_CONTACT")) {
			searchEdit.setHint(getResources().getString(R.string.str_search_hint_contact));
		} else if (searchType.equals("SEARCH_PHONE")) {
			searchEdit.setHint(getResources().getString(R.string.str_search_hint_phone));
		}
		searchEdit.addTextChangedListener(this);

		// 无搜索结果TextView
		noResultText = findViewById(R.id.noresult_tv);

		// 搜索联系人结果列表
		resultListView = findViewById(R.id.result_lv);
		resultListView.setOnItemClickListener(this);
		resultListView.setOnScrollListener(this);
		// Group, meeting and room searches each get their own adapter and list. Every other type,
		// including SEARCH_PHONE, shares the ContactAdapter over searchResults, which receives the
		// choice flags.
		if (searchType.equals("SEARCH_GROUP")) {
			groupAdapter = new GroupAdapter(this, groupList);
			resultListView.setAdapter(groupAdapter);
		} else if (searchType.equals("SEARCH_MEETING")) {
			meetingAdapter = new MeetingListAdapter<>(this, meetingList);
			meetingAdapter.setClickListener(this);
			resultListView.setAdapter(meetingAdapter);
		} else if (searchType.equals("SEARCH_CONFERENCE_ROOM")) {
			conferenceRoomAdapter = new ConferenceRoomAdapter(this, roomList);
			resultListView.setAdapter(conferenceRoomAdapter);
		} else {
			contactAdapter = new ContactAdapter(this, searchResults, chooseMode, singleChoice, false, true);
			resultListView.setAdapter(contactAdapter);
		}

		// 增加布局对象
		addLayout = findViewById(R.id.add_relative);
		whetherAddLayout = findViewById(R.id.whether_add_relative);
		emailAddText = findViewById(R.id.email_add_text);
		chooseText = findViewById(R.id.choose_text);
		chooseText.setOnClickListener(this);
		addText = findViewById(R.id.add_text);
		addText.setOnClickListener(this);
		addSuccessText = findViewById(R.id.add_success_text);
		addLinear = findViewById(R.id.add_linear);

		// Only the click listener is needed for this view, so it is kept in a local variable
		// rather than a field.
		TextView chooseConferenceRoomText = findViewById(R.id.choose_conferenceroom_text);
		chooseConferenceRoomText.setOnClickListener(this);
		// The no-conference-room layout is shown by searchConferenceRooms when a room search is
		// empty, and is hidden again on empty input.
		noConferenceRoomLayout = findViewById(R.id.noconfenrenroom_relative);
		createConferenceRoomText = findViewById(R.id.create_conferenceroom_text);

	}

	/**
	 * Lays the strip out as a horizontal grid with one row. selectedMembers is created here, so
	 * this must run before loadSelectedFromIntent, parseContacts or any click touches the list.
	 */
	private void initSelectedMembers() {
		selectedMembers = new ArrayList<Contact>();
		selectedMemberRecycler = findViewById(R.id.seleced_member_recycler);
		selectedMemberRecycler.setHasFixedSize(true);
		GridLayoutManager layoutmanager = new GridLayoutManager(this, 1);
		layoutmanager.setOrientation(GridLayoutManager.HORIZONTAL);
		selectedMemberRecycler.setLayoutManager(layoutmanager);
		selectedMemberAdapter = new SelectedMemberAdapter(selectedMembers);
		selectedMemberAdapter.setOnItemClickListener(this);
		selectedMemberRecycler.setAdapter(selectedMemberAdapter);
		TextView okText = findViewById(R.id.ok_text);
		okText.setOnClickListener(this);
		// Only multi-choice mode seeds selections from the intent; single choice returns on the
		// first tap, so nothing needs carrying over.
		if (chooseMode && !singleChoice) {
			loadSelectedFromIntent();
		}
		selectedMemberRecycler.setVisibility(View.GONE);
	}

	/**
	 * Both list extras must be present, because size() is called on each cast result straight
	 * away. Already-selected contacts go to selectedMembers, and contacts already in the target go
	 * to existingMembers.
	 */
	private void loadSelectedFromIntent() {
		Bundle bundle = getIntent().getExtras();
		ArrayList<Contact> alreadySelectedContacts = (ArrayList<Contact>) bundle.get(BroadcastActions.extraAddMemberContact);
		if (alreadySelectedContacts.size() > 0) {
			selectedMembers.addAll(alreadySelectedContacts);
		}
		ArrayList<Contact> existedContacts = (ArrayList<Contact>) bundle.get(BroadcastActions.extraExistedContact);
		if (existedContacts.size() > 0) {
			existingMembers.addAll(existedContacts);
		}
		refreshSelectedMembers();
	}

	private void refreshSelectedMembers() {
		selectedMemberAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the current text, URL-encodes it and sends it to the search for searchType. The server
	 * searches get the encoded form formatted into their URL, while the meeting, room and phone
	 * searches get the raw text.
	 */
	private void doSearch() {
		if (keyword != null) {
			// 搜索关键词
			keyword = searchEdit.getText().toString();
			try {
				// Spaces become '+' and reserved characters are percent-encoded, so "a b@c"
				// becomes "a+b%40c". UTF-8 is a charset Java requires, so the catch does not run
				// in practice.
				encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			// Empty text encodes to an empty string, so clearing the box lands in the else branch
			// instead of sending a query.
			if (!encodedKeyword.isEmpty()) {
				switch (searchType) {
					case "SEARCH_MEETING":
						// Each new meeting search restarts the countdown task and goes back to
						// page 1 with firstPage set, so queryMeetings clears the old list.
						startRefreshTimer();
						pageNo = 1;
						firstPage = true;
						queryMeetings(pageNo, keyword);
						break;
					case "SEARCH_CONFERENCE_ROOM":
						searchConferenceRooms(keyword);
						break;
					case "SEARCH_PHONE":
						searchLocalContacts(keyword);
						break;
					case "SEARCH_PERSONAL_CONTACT":
						// Each URL template gets the encoded keyword and then the user token. The
						// group-member template takes the group id first, so the argument order
						// must match the placeholders in the string resources.
						searchApiUrl = String.format(app.getPortalServerUrl(R.string.api_curuser_getpersonalcontacts), encodedKeyword, app.getUserInfo().getToken());
						searchContacts(searchApiUrl);
						break;
					case "SEARCH_COMPANY_CONTACT":
						searchApiUrl = String.format(app.getPortalServerUrl(R.string.api_contact_company_search), encodedKeyword, app.getUserInfo().getToken());
						searchContacts(searchApiUrl);
						break;
					case "SEARCH_GROUP":
						searchApiUrl = String.format(app.getPortalServerUrl(R.string.api_group), encodedKeyword, app.getUserInfo().getToken());
						searchContacts(searchApiUrl);
						break;
					case "SEARCH_GROUP_MEMBER":
						searchApiUrl = String.format(app.getPortalServerUrl(R.string.api_search_groupbyid), groupId, encodedKeyword, app.getUserInfo().getToken());
						searchContacts(searchApiUrl);
						break;
					case "SEARCH_MY_FAVORITE":
						searchApiUrl = String.format(app.getPortalServerUrl(R.string.api_myfavorites), encodedKeyword, app.getUserInfo().getToken());
						searchContacts(searchApiUrl);
						break;
					case "SEARCH_COMPANY_COMMON":
						searchApiUrl = String.format(app.getPortalServerUrl(R.string.api_company_usually_search), encodedKeyword, app.getUserInfo().getToken());
						searchContacts(searchApiUrl);
						break;
					case "SEARCH_CONTACT":
						searchApiUrl = String.format(app.getPortalServerUrl(R.string.api_usercontact_search), encodedKeyword, app.getUserInfo().getToken());
						searchContacts(searchApiUrl);
						break;
				}
			} else {
				// Empty input empties all four lists and hides the no-result views. The add layout
				// is hidden by updateAddLayout, which runs on the same edit.
				clearResults();
				if (this.noConferenceRoomLayout != null) {
					noConferenceRoomLayout.setVisibility(View.GONE);
				}
				if (this.noResultText != null) {
					noResultText.setVisibility(View.GONE);
				}
			}
		}

	}

	/*调用搜索联系人API*/
	private void searchContacts(String searchApiUrl) {
		ContactApi.cancelRequests();
		ContactApi.search(searchApiUrl, new ApiCallbacks.ApiCallback() {
			@Override
			public void onSuccess(Object response) {
				Log.d("getPersonSearchData response", response.toString());
				JSONArray users = (JSONArray) response;
				if (searchType.equals("SEARCH_GROUP")) {
					groupList.clear();
					groupList.addAll(parseGroups(users));
				} else {
					searchResults.clear();
					searchResults.addAll(parseContacts(users));
				}
				notifyAdapters();
			}

			@Override
			public void onFailure(String error) {
				Log.d("getPersonSearchData error", error);
			}
		});
	}

	/**
	 * Only a personal id of exactly "0" marks the contact as non-personal; any other value, null
	 * included, sends true.
	 */
	private void openContactDetail(Contact contact) {
		Intent intent = new Intent(this, ContactDetailActivity.class);
		if ("0".equals(contact.getPersonalId())) {
			intent.putExtra(BroadcastActions.extraIsContactPersonal, false);
		} else {
			intent.putExtra(BroadcastActions.extraIsContactPersonal, true);
		}
		intent.putExtra(BroadcastActions.extraIsGroup, fromContactFlag);
		intent.putExtra(BroadcastActions.extraKeyContact, contact);
		startActivity(intent);
	}

	/**
	 * The launch mode follows the choice mode. Single choice waits under requestCodeContactSearch,
	 * multi choice passes the existing and selected lists under requestCodeConference, and
	 * browsing just opens the detail screen. onActivityResult handles both results.
	 */
	private void openGroupDetail(int position) {
		Intent intent = new Intent(this, GroupDetailActivity.class);
		intent.putExtra(BroadcastActions.extraGroupId, groupList.get(position).getId());
		intent.putExtra(BroadcastActions.extraIsChoosed, chooseMode);
		intent.putExtra(BroadcastActions.extraIsSingleChoosed, singleChoice);
		if (chooseMode) {
			if (singleChoice) {
				startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
			} else {
				intent.putExtra(BroadcastActions.extraExistedContact, existingMembers);
				intent.putExtra(BroadcastActions.extraAddMemberContact, selectedMembers);
				startActivityForResult(intent, BroadcastActions.requestCodeConference);
			}
		} else {
			startActivity(intent);
		}
	}

	/**
	 * Each group's member count is the length of its userGroupDetails array. The list and
	 * no-result visibility are switched here. A JSONException stops the loop, returns the groups
	 * parsed so far and leaves visibility unchanged.
	 */
	private ArrayList<Group> parseGroups(JSONArray jsonGroups) {
		ArrayList<Group> groups = new ArrayList<Group>();
		try {
			for (int i = 0; i < jsonGroups.length(); i++) {
				JSONObject jsonGroup = (JSONObject) jsonGroups.get(i);
				String name = jsonGroup.getString("name");
				JSONArray userGroupDetails = jsonGroup.getJSONArray("userGroupDetails");
				memberCount = userGroupDetails.length();
				String id = jsonGroup.getString("id");
				Group entity = new Group(name, memberCount, id);
				groups.add(entity);
			}
			if (groups.size() == 0) {
				resultListView.setVisibility(View.GONE);
				noResultText.setVisibility(View.VISIBLE);
			} else {
				resultListView.setVisibility(View.VISIBLE);
				noResultText.setVisibility(View.GONE);
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return groups;
	}

	/*将API HTTP协议中获取到联系人列表信息转成本地Contact列表*/
	private ArrayList<Contact> parseContacts(JSONArray jsonContacts) {
		ArrayList<Contact> contactList = new ArrayList<Contact>();
		try {
			if (jsonContacts.length() > 0) {
				contactList.clear();
				contactAdapter.notifyDataSetChanged();
				for (int i = 0; i < jsonContacts.length(); i++) {
					JSONObject jsonContact = (JSONObject) jsonContacts.get(i);
					Contact tmpContact = new Contact();
					tmpContact.setName(jsonContact.getString("name"));
					tmpContact.setAvatar(jsonContact.getString("positionName"));
					tmpContact.setCompany(jsonContact.getString("deptName"));
					tmpContact.setPhoneNumber(jsonContact.getString("phone"));
					tmpContact.setEmail(jsonContact.getString("email"));
					tmpContact.setDepartment(jsonContact.getString("number"));    // 会议号码
					// Group-member rows use userId as wechat and the row id as personal id. Other
					// rows use the row id as wechat and take userId as personal id only when it is
					// present and non-empty.
					if ("SEARCH_GROUP_MEMBER".equals(searchType)) {
						tmpContact.setWechat(jsonContact.getString("userId"));
						tmpContact.setPersonalId(jsonContact.getString("id"));
					} else {
						tmpContact.setWechat(jsonContact.getString("id"));
						if (jsonContact.has("userId")) {
							String personalId = jsonContact.getString("userId");
							if (!AppHelper.isNullOrEmpty(personalId)) {
								tmpContact.setPersonalId(personalId);
							}
						}
					}
					String headImageUrl = jsonContact.getString("headImageUrl");
					// The stored head image value is placed into the head_url template from the
					// portal server URL.
					tmpContact.setHeadImageUrl(String.format(app.getPortalServerUrl(R.string.head_url), headImageUrl));
					// The first account gives the address and, when present, a status that is kept
					// in remark. If that address comes out empty, the whole accounts value as text
					// is stored as the address.
					if (jsonContact.has("accounts")) {
						JSONArray accounts = jsonContact.getJSONArray("accounts");
						if (accounts.length() > 0) {
							JSONObject jsonContactMethod = (JSONObject) accounts.get(0);
							tmpContact.setAddress(jsonContactMethod.getString("address"));
							if (jsonContactMethod.has("status")) {
								tmpContact.setRemark(jsonContactMethod.getString("status"));
							}
						}
						if (tmpContact.getAddress().isEmpty() || AppHelper.isNullOrEmpty(tmpContact.getAddress())) {
							tmpContact.setAddress(jsonContact.getString("accounts"));
						}
					}
					// As the other lists keep them: the job title in avatar, the video address in position.
					tmpContact.setPosition(tmpContact.getAddress());
					// The source compare ignores case. "1" sets source, status and contact type to
					// "1" and makes the row's own id its personal id, so it opens as the personal
					// list opens it; any other value sets them to "0", as the company lists set status.
					if ("1".equalsIgnoreCase(jsonContact.getString("source"))) {
						tmpContact.setSource("1");
						tmpContact.setContactType("1");
						tmpContact.setPersonalId(jsonContact.getString("id"));
					} else {
						tmpContact.setSource("0");
						tmpContact.setContactType("0");
					}
					// Status repeats the source just set, so it is "1" or "0".
					tmpContact.setStatus(tmpContact.getSource());
					// A row counts as selected when any selected member matches it. In invite mode
					// an address match, ignoring case, is tried first; in every mode an exact
					// email match counts. A miss sets false and the loop goes on, so with selected
					// emails a@x and b@x, a row with b@x is set false and then true before the
					// break.
					if (selectedMembers.size() > 0) {
						for (Contact slctContact : selectedMembers) {
							if (inviteMode) {
								if (!AppHelper.isNullOrEmpty(slctContact.getAddress()) && slctContact.getAddress().equalsIgnoreCase(tmpContact.getAddress())) {
									tmpContact.setSelected(true);
									break;
								}
							}
							if (slctContact.getEmail().equals(tmpContact.getEmail())) {
								tmpContact.setSelected(true);
								break;
							} else {
								tmpContact.setSelected(false);
							}
						}
					} else {
						tmpContact.setSelected(false);
					}
					// Outside invite mode a row is marked added when an existing member has the
					// same address, ignoring case, or the same email. In invite mode the added
					// flag is not set here.
					if (!inviteMode) {
						if (existingMembers.size() > 0) {
							for (Contact addedContact : existingMembers) {
								if (!AppHelper.isNullOrEmpty(addedContact.getAddress()) && addedContact.getAddress().equalsIgnoreCase(tmpContact.getAddress())) {
									tmpContact.setAdded(true);
									break;
								} else if (addedContact.getEmail().equals(tmpContact.getEmail())) {
									tmpContact.setAdded(true);
									break;
								} else {
									tmpContact.setAdded(false);
								}
							}
						} else {
							tmpContact.setAdded(false);
						}
					}
					// The sort letter is the first pinyin character in upper case, kept only if it
					// is A to Z. A name whose pinyin starts with "w" gets "W", while a name
					// starting with a digit or an empty pinyin gets "#".
					String sortKey = characterParser.toPinyin(jsonContact.getString("name"));
					int nameSizeA = sortKey.length();
					if (nameSizeA > 0) {
						String sortString = sortKey.substring(0, 1).toUpperCase();
						if (sortString.matches("[A-Z]")) {
							tmpContact.setSortLetters(sortString.toUpperCase());
						} else {
							tmpContact.setSortLetters("#");
						}
					} else {
						tmpContact.setSortLetters("#");
					}
					contactList.add(tmpContact);
				}
				// Hits were found: the list is shown, and both the no-result text and the add rows
				// are hidden.
				contactAdapter.notifyDataSetChanged();
				resultListView.setVisibility(View.VISIBLE);
				noResultText.setVisibility(View.GONE);
				whetherAddLayout.setVisibility(View.GONE);
				addLayout.setVisibility(View.GONE);
			} else {
				// Zero hits in a contact or personal-contact search show the add row, and the
				// choose button joins it only in choice mode. Every other type just shows "no
				// result". For example, SEARCH_CONTACT outside choice mode shows the add row
				// without the choose button.
				if (!chooseMode && (searchType.equals("SEARCH_CONTACT") || searchType.equals("SEARCH_PERSONAL_CONTACT"))) {
					whetherAddLayout.setVisibility(View.VISIBLE);
					addLayout.setVisibility(View.VISIBLE);
					chooseText.setVisibility(View.GONE);
				} else if (chooseMode && (searchType.equals("SEARCH_CONTACT") || searchType.equals("SEARCH_PERSONAL_CONTACT"))) {
					whetherAddLayout.setVisibility(View.VISIBLE);
					addLayout.setVisibility(View.VISIBLE);
					chooseText.setVisibility(View.VISIBLE);
				} else {
					whetherAddLayout.setVisibility(View.GONE);
					addLayout.setVisibility(View.GONE);
				}
				resultListView.setVisibility(View.GONE);
				noResultText.setVisibility(View.VISIBLE);
			}
		} catch (JSONException ex) {
			// A malformed row ends parsing, and the rows built before it are still returned.
			ex.printStackTrace();
		}

		return contactList;

	}

	// 将会议JSON数组转为会议对象列表
	private ArrayList<Conference> parseConferences(JSONArray confArray) {
		ArrayList<Conference> list = new ArrayList<Conference>();
		try {
			for (int i = 0; i < confArray.length(); i++) {
				JSONObject jsonconf = (JSONObject) confArray.get(i);
				Conference conference = new Conference();
				conference.setRecorded(jsonconf.getBoolean("readed"));    //是否已阅读
				Object obj = jsonconf.get("modifyDatetime");
				// The org.json null marker equals null, so a JSON null skips the setter. Any other
				// value is unboxed through a Long cast, so it has to come out of the parser as a
				// Long.
				if (!obj.equals(null)) {
					conference.setDuration((long) obj);
				}
				conference.setTitle(jsonconf.getString("id"));
				conference.setLocation(jsonconf.getString("name"));
				conference.setSummary(jsonconf.getString("name"));
				JSONObject jObject2 = jsonconf.getJSONObject("createuser");
				conference.setDialIn(jObject2.getString("name"));
				conference.setDialOut(jObject2.getString("id"));    //创建人id
				conference.setRoomCode(jObject2.getString("deptName"));
				conference.setShareCode(jObject2.getString("phone"));
				conference.setOrganizer(jsonconf.getString("number"));//会议号码
				conference.setStartTime(jsonconf.getLong("startTime"));
				conference.setCreateTime(jsonconf.getLong("createDatetime"));
				conference.setMeetingTopic(jsonconf.getString("extractedCode"));    //提取码
				if (jsonconf.has("endTime")) {
					// endTime holds the length rather than the end; a start of 1,000,000 and an
					// end of 4,600,000 ms store 3,600,000.
					conference.setEndTime(jsonconf.getLong("endTime") - conference.getStartTime());    //会议时长
				}
				String agenda = jsonconf.getString("agenda").replace("\r\n", "\n");
				// Windows line breaks are normalised, and an empty agenda or the text "null"
				// leaves the agenda unset.
				if (!(agenda.isEmpty() || agenda.equalsIgnoreCase("null") || agenda.equalsIgnoreCase(null))) {
					conference.setAgenda(agenda);    //会议议程
				}
				conference.setParticipantCount(jsonconf.getInt("duration"));    //会议时长
				long currentTime = System.currentTimeMillis();
				// Status codes map to ready, going, end (3 and 4), cancel and prepare; any other
				// code leaves the status unset. Where set, capacity holds countdown seconds that
				// the refresh handler lowers each second.
				switch (jsonconf.getInt("status")) {
					case 1:
						conference.setStatus(Conference.ConferenceStatus.ready);
						if (app.getUserInfo().getStatus().equals("new")) {
							// Only users whose status is "new" get a ready-meeting count. It is
							// the seconds since creation when created under a minute ago,
							// otherwise the seconds since modifyDatetime (stored as duration) when
							// that is under a minute ago, otherwise -1. For example, a meeting
							// created 20 s ago gets 20.
							if (System.currentTimeMillis() - conference.getCreateTime() < (60 * 1000)) {
								conference.setCapacity((int) ((System.currentTimeMillis() - conference.getCreateTime()) / 1000));
							} else if (System.currentTimeMillis() - conference.getDuration() < (60 * 1000)) {
								conference.setCapacity((int) ((System.currentTimeMillis() - conference.getDuration()) / 1000));
							} else {
								conference.setCapacity(-1);
							}
						}
						break;
					case 2:
						conference.setStatus(Conference.ConferenceStatus.going);
						if (!app.getUserInfo().getStatus().equals("new")) {
							// For users who are not "new", when the start came less than a minute
							// after creation, the count is the seconds left until one minute past
							// the start. A start 15 s ago gives 45.
							if ((conference.getStartTime() - conference.getCreateTime()) < (60 * 1000)) {
								conference.setCapacity((int) ((jsonconf.getLong("startTime") + (60 * 1000) - currentTime) / 1000));    //开始时间
							}
						}
						break;
					case 3:
					case 4:
						conference.setStatus(Conference.ConferenceStatus.end);
						break;
					case 5:
						conference.setStatus(Conference.ConferenceStatus.cancel);
						break;
					case 6:
						conference.setStatus(Conference.ConferenceStatus.prepare);
						if (!app.getUserInfo().getStatus().equals("new")) {
							// For users who are not "new", the count is the seconds until ten
							// minutes before the start, so a start 15 minutes away gives 300.
							conference.setCapacity((int) ((jsonconf.getLong("startTime") - currentTime - (10 * 60 * 1000)) / 1000));
						}
						break;
				}
				conference.setJoinUrl(jsonconf.getString("type"));    //会议类别
				String guestPin = jsonconf.getString("guestPin");
				String pin = jsonconf.getString("pin");
				// && binds tighter than ||. The guest pin is used when it is non-blank and not the
				// text "null", or whenever the user's status is anything but "old"; otherwise the
				// pin is used. So an "old" user with a blank guest pin gets the pin, while a "new"
				// user gets the guest pin even when it is blank.
				if (!guestPin.trim().isEmpty() && !guestPin.trim().equals(null) && !guestPin.trim().equals("null") || !app.getUserInfo().getStatus().equals("old")) {
					conference.setPassword(guestPin);
				} else {
					conference.setPassword(pin);
				}
				// meetingId always holds the host pin, and connectConference falls back to it when
				// the guest password is not chosen.
				conference.setMeetingId(pin);
				conference.setPin(jsonconf.getString("mcpin"));
				conference.setVenue(jsonconf.getString("transactionNo"));//会议唯一标识
				conference.setEnabled(jsonconf.getBoolean("mobile"));
				JSONArray participantArray = jsonconf.getJSONArray("participants");
				ArrayList<Contact> participantList = new ArrayList<Contact>();
				for (int j = 0; j < participantArray.length(); j++) {
					Contact tmpParticipant = new Contact();
					JSONObject participantObject = (JSONObject) participantArray.get(j);
					tmpParticipant.setName(participantObject.getString("name"));
					tmpParticipant.setWechat(participantObject.getString("id"));
					tmpParticipant.setEmail(participantObject.getString("email"));
					tmpParticipant.setPhoneNumber(participantObject.getString("phone"));
					tmpParticipant.setNote(participantObject.getString("imPhone"));
					tmpParticipant.setCompany(participantObject.getString("deptName"));
					tmpParticipant.setPosition(participantObject.getString("positions"));
					tmpParticipant.setEnabled(participantObject.getBoolean("guest"));
					JSONArray participantsArray = participantObject.getJSONArray("accounts");
					// When a participant is the current user, that participant's guest flag
					// becomes the conference's visible flag, which connectConference reads.
					if (MyApplication.getInstance().getUserInfo().getUserId().equals(participantObject.getString("id"))) {
						conference.setVisible(participantObject.getBoolean("guest"));
					}
					if (participantsArray.length() > 0) {
						JSONObject jsonContactMethod = (JSONObject) participantsArray.get(0);
						tmpParticipant.setAddress(jsonContactMethod.getString("address"));
						tmpParticipant.setStatus(jsonContactMethod.getString("status"));
					}
					participantList.add(tmpParticipant);
				}
				JSONArray terminalArray = jsonconf.getJSONArray("terminals");
				for (int k = 0; k < terminalArray.length(); k++) {
					JSONObject terminalObject = (JSONObject) terminalArray.get(k);
					// For the current user's terminal, a connected terminal copies its guest flag
					// and any other status counts as guest. If several terminals match, the last
					// one wins.
					if (MyApplication.getInstance().getUserInfo().getUserId().equals(terminalObject.getString("userId"))) {
						if ("connected".equals(terminalObject.getString("status"))) {
							conference.setTerminalGuest(terminalObject.getBoolean("guest"));
						} else {
							conference.setTerminalGuest(true);
						}
					}
				}
				conference.setInvitees(participantList);
				// Rooms come from two sources. confRooms objects become existing rooms with ids,
				// and the comma-separated "rooms" text adds id-less added rooms, so "A,B" adds
				// two.
				JSONArray confRoomArray = jsonconf.getJSONArray("confRooms");
				ArrayList<ConferenceRoom> confRoomList = new ArrayList<ConferenceRoom>();
				for (int m = 0; m < confRoomArray.length(); m++) {
					JSONObject tempConfRoom = (JSONObject) confRoomArray.get(m);
					ConferenceRoom room = new ConferenceRoom();
					room.setName(tempConfRoom.getString("name"));
					room.setId(tempConfRoom.getString("id"));
					room.setState(ConferenceRoom.RoomState.rtExisted);
					confRoomList.add(room);
				}
				String roomStr = jsonconf.getString("rooms");
				if (!TextUtils.isEmpty(roomStr) && !roomStr.equals("null") && !roomStr.equals(null)) {
					String[] stArray = roomStr.split(",");
					for (int p = 0; p < stArray.length; p++) {
						ConferenceRoom room = new ConferenceRoom();
						room.setName(stArray[p]);
						room.setState(ConferenceRoom.RoomState.rtAdded);
						confRoomList.add(room);
					}
				}
				conference.setFiles(confRoomList);
				// confFiles is optional and is stored through setMembers. The size is parsed only
				// when its text form is not null or empty.
				if (jsonconf.has("confFiles")) {
					JSONArray confFileArray = jsonconf.getJSONArray("confFiles");
					ArrayList<ConferenceItem> confFileList = new ArrayList<ConferenceItem>();
					for (int n = 0; n < confFileArray.length(); n++) {
						JSONObject tempConfFile = (JSONObject) confFileArray.get(n);
						ConferenceItem confFile = new ConferenceItem();
						confFile.setId(tempConfFile.getString("id"));
						confFile.setCreateTime(tempConfFile.getString("createDatetime"));
						if (!AppHelper.isNullOrEmpty(tempConfFile.getString("modifyDatetime"))) {
							confFile.setModifyTime(tempConfFile.getString("modifyDatetime"));
						}
						confFile.setFilePath(tempConfFile.getString("filePath"));
						confFile.setFileName(tempConfFile.getString("fileName"));
						confFile.setUploader(tempConfFile.getString("uploader"));
						confFile.setFileType(tempConfFile.getString("confFileType"));
						if (!AppHelper.isNullOrEmpty(tempConfFile.getString("size"))) {
							confFile.setSize(tempConfFile.getLong("size"));
						}
						confFileList.add(confFile);
					}
					conference.setMembers(confFileList);
				}

				list.add(conference);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Runs synchronously on the cached phone contacts, so there is no request to cancel. It shows
	 * or hides the no-result text itself.
	 */
	private void searchLocalContacts(String keyword) {
		searchResults.clear();
		searchResults.addAll(filterLocalContacts(keyword));
		if (searchResults.size() > 0) {
			noResultText.setVisibility(View.GONE);
		} else {
			noResultText.setVisibility(View.VISIBLE);
		}
		notifyAdapters();
	}

	/**
	 * Sets every result with the given email to the opposite of the passed flag. onItemClick2
	 * passes the removed member's selected flag, so a true flag unselects the matching rows.
	 */
	private void updateSelectionByEmail(final String email, final boolean selected) {
		for (int i = 0; i < searchResults.size(); i++) {
			if (searchResults.get(i).getEmail().equals(email)) {
				searchResults.get(i).setSelected(!selected);
				contactAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks for the single top running task and compares its top activity's class name with this
	 * class's full name. An empty or null task list gives an empty name, so the result is false.
	 */
	private boolean isTopActivity(Context context) {
		Log.i("getTopApp", "getTopApp");
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
		String className = "";
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			className = runningTaskInfos.get(0).topActivity.getClassName();
		}

		String releventActivity = "com.torlatec.webrtcclient.contact.SearchActivity";

		return releventActivity.equals(className);
	}

	/*
	* 本地联系人搜索包括三个内容（姓名，公司，电话号码）
	 */
	private ArrayList<Contact> filterLocalContacts(String keyWords) {
		ArrayList<Contact> searchContacts = new ArrayList<>();
		ArrayList<Contact> contacts = (ArrayList<Contact>) ApiCache.getInstance(this).getObject(BroadcastActions.extraContactPhone);
		if (keyWords != null && keyWords.length() > 0) {
			for (Contact contact : contacts) {
				// Matching is case-sensitive substring search on the name's pinyin, the phone and
				// the phone account.
				if (CharacterParser.getInstance().toPinyin(contact.getName()).trim().contains(keyWords) || contact.getPhoneNumber().trim().contains(keyWords)
						|| contact.getPhoneAccount().trim().contains(keyWords)) {
					// 加一个已选校验
					for (Contact selectedMember : selectedMembers) {
						// A row counts as selected only when a selected member of contact type "2"
						// has the same phone account, ignoring case. With no selected members the
						// loop body never runs, and the cached selected flag stays as it was.
						if ("2".equalsIgnoreCase(selectedMember.getContactType()) && selectedMember.getPhoneAccount().equalsIgnoreCase(contact.getPhoneAccount())) {
							contact.setSelected(true);
							break;
						} else {
							contact.setSelected(false);
						}
					}
					searchContacts.add(contact);
				}
			}
		} else {
			searchContacts = new ArrayList<Contact>();
		}
		return searchContacts;
	}

	/**
	 * The meeting number saved here is what onMeetingAction compares with when deciding whether
	 * the floating call is the same meeting.
	 */
	private void saveCurrentVmr(String vmr) {
		app.setSessionKey(vmr);
	}

	/**
	 * Empties all four lists, because the adapter on screen could be any of them.
	 */
	private void clearResults() {
		searchResults.clear();
		groupList.clear();
		meetingList.clear();
		roomList.clear();
		notifyAdapters();
	}

	private void notifyAdapters() {
		if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		}
		if (groupAdapter != null) {
			groupAdapter.notifyDataSetChanged();
		}
		if (meetingAdapter != null) {
			meetingAdapter.notifyDataSetChanged();
		}
		if (conferenceRoomAdapter != null) {
			conferenceRoomAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a new room from the typed text, appends it to the rooms passed in and returns the
	 * whole list. The result uses requestCodeLogin, the same code as a room tap, so the caller
	 * tells them apart only by the extra's content.
	 */
	private void chooseNewConferenceRoom() {
		Intent intent = new Intent();
		ConferenceRoom tmpConferenceRoom = new ConferenceRoom(searchEdit.getText().toString(), true);
		tmpConferenceRoom.setState(ConferenceRoom.RoomState.rtAdded);
		selectedRooms.add(tmpConferenceRoom);
		intent.putExtra(BroadcastActions.extraChoosedConferenceRoom, selectedRooms);
		setResult(BroadcastActions.requestCodeLogin, intent);
		finish();
	}

	private void addContact() {
		addPersonalContact();
	}

	/**
	 * Name and email are both the typed text. On success the server's msg is toasted, a
	 * contact-change broadcast is sent and the success text replaces the add row. That broadcast
	 * reaches this activity's own receiver, which reruns the search only when the activity is not
	 * on top.
	 */
	private void addPersonalContact() {
		Contact contact = new Contact();
		String name = searchEdit.getText().toString();
		String accountNumber = searchEdit.getText().toString();
		if (!AppHelper.isEmail(accountNumber)) {
			AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_email));
		} else {
			contact.setName(name);
			contact.setEmail(accountNumber);
			ContactApi.addPersonalContact(contact, new ApiCallbacks.ApiCallback() {
				@Override
				public void onSuccess(Object response) {
					Log.i("apiAddPersonalContact", "apiAddPersonalContact Success");
					Log.i("apiAddPersonalContact", response.toString());
					JSONObject addContactResponse = (JSONObject) response;
					try {
						String msg = addContactResponse.getString("msg");
						AppHelper.showToast(getApplicationContext(), msg);
						sendContactChangedBroadcast();
						addSuccessText.setVisibility(View.VISIBLE);
						addLinear.setVisibility(View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(String error) {
					Log.i("apiAddPersonalContact", "apiAddPersonalContact Fail");
					AppHelper.showToast(getApplicationContext(), error);
				}
			});
		}

	}

	/**
	 * Takes the mirrored text from emailAddText and stores it as phone number or email depending
	 * on which format it passes; the raw text is also the name. The sort letter is derived from
	 * the phone number field.
	 */
	private void chooseTypedAccount() {
		Contact contact = new Contact();
		String accountNumber = emailAddText.getText().toString().trim();
		if (AppHelper.isPhoneNumber(accountNumber)) {
			contact.setPhoneNumber(accountNumber);
		} else if (AppHelper.isEmail(accountNumber)) {
			contact.setEmail(accountNumber);
		}
		String name = accountNumber;
		contact.setName(name);
		String sortKey = getSortLetter(contact.getPhoneNumber());
		contact.setSortLetters(sortKey);
		// Single choice returns the contact under requestCodeContactDetail. Multi choice adds it
		// as selected and returns the updated list. Outside choice mode no result is set, and the
		// activity finishes in every case.
		if (chooseMode && singleChoice) {
			Intent returnIntent = new Intent();

			returnIntent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
			setResult(BroadcastActions.requestCodeContactDetail, returnIntent);
		} else if (chooseMode && !singleChoice) {
			contact.setSelected(true);
			selectedMembers.add(contact);
			contactAdapter.notifyDataSetChanged();
			setSelectionResult();
		}
		finish();
	}

	/**
	 * Returns "#" unless the first pinyin character, in upper case, is A to Z, so a number such as
	 * "138…" gives "#".
	 */
	private String getSortLetter(String number) {
		String sortStringResult = "#";
		String sortKey = CharacterParser.getInstance().toPinyin(number);
		int nameSizeA = sortKey.length();
		if (nameSizeA > 0) {
			String sortString = sortKey.substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				sortStringResult = sortString.toUpperCase();
			}
		}
		return sortStringResult;
	}

	/**
	 * Returns the selection under requestCodeSelectMember and finishes. setSelectionResult returns
	 * the same list under requestCodeEditGroup without finishing, so the result code tells the
	 * caller whether the user confirmed.
	 */
	private void confirmSelection() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(BroadcastActions.extraMemberChoosed, selectedMembers);
		setResult(BroadcastActions.requestCodeSelectMember, returnIntent);
		finish();
	}

	private void setSelectionResult() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(BroadcastActions.extraMemberChoosed, selectedMembers);
		setResult(BroadcastActions.requestCodeEditGroup, returnIntent);
	}

	@Override

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/**
	 * addRequestTags is called unchanged on every edit.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each edit updates the add row and cancels the pending requests of both APIs.
		// afterTextChanged then searches, so every keystroke starts a new search.
		updateAddLayout(s);
		ContactApi.cancelRequests();
		MeetingApi.addRequestTags();
	}

	@Override
	public void afterTextChanged(Editable s) {
		doSearch();
	}

	/**
	 * Mirrors the typed text into the add row. The choose and add buttons are enabled and blue
	 * only when the text is a valid email or phone number, and grey and disabled otherwise. Choice
	 * mode relabels the choose button as invite or choose. Empty text hides the row, which only
	 * parseContacts makes visible.
	 */
	private void updateAddLayout(CharSequence s) {
		String accountNumber = s.toString();
		if (accountNumber.length() > 0) {
			if (!chooseMode) {
				chooseText.setVisibility(View.GONE);
			} else {
				if (inviteMode) {
					chooseText.setText(getResources().getString(R.string.str_invite));
				} else {
					chooseText.setText(getResources().getString(R.string.str_choose));
				}
			}
			emailAddText.setText(accountNumber);
			if (AppHelper.isEmail(accountNumber) || AppHelper.isPhoneNumber(accountNumber)) {
				chooseText.setEnabled(true);
				chooseText.setClickable(true);
				chooseText.setTextColor(getResources().getColor(R.color.cciblue));
				addText.setEnabled(true);
				addText.setClickable(true);
				addText.setTextColor(getResources().getColor(R.color.cciblue));
			} else {
				chooseText.setEnabled(false);
				chooseText.setClickable(false);
				chooseText.setTextColor(getResources().getColor(R.color.ccidarkgray));
				addText.setEnabled(false);
				addText.setClickable(false);
				addText.setTextColor(getResources().getColor(R.color.ccidarkgray));
			}
		} else {
			addLayout.setVisibility(View.GONE);
		}
	}

	/*软件键盘隐藏*/
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter is consumed for both key down and key up, after hiding the keyboard. No Enter
		// event reaches the search box, which keeps searching driven only by text changes.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			return true;
		}

		return super.dispatchKeyEvent(event);

	}

	@Override
	public void onBackPressed() {
		// The current selection is set as the result even outside multi-choice mode, so the caller
		// always gets extraMemberChoosed on back.
		setSelectionResult();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel_text:
				// Cancel returns the selection only in multi-choice mode; single-choice and
				// browsing callers get no result data.
				if (chooseMode && !singleChoice) {
					setSelectionResult();
				}
				finish();
				break;
			case R.id.choose_text:
				chooseTypedAccount();
				break;
			case R.id.add_text:
				// The typed text is checked as an email here and checked again in
				// addPersonalContact.
				if (AppHelper.isEmail(searchEdit.getText().toString().trim())) {
					addContact();
				} else {
					AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_email));
				}
				break;
			case R.id.ok_text:
				confirmSelection();
				break;
			case R.id.choose_conferenceroom_text:
				chooseNewConferenceRoom();
				break;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BroadcastActions.requestCodeContactSearch && resultCode == BroadcastActions.requestCodeContactDetail && null != data) {
			Bundle bundle = data.getExtras();
			Contact contact = (Contact) bundle.get(BroadcastActions.extraSingleChooseFromContact);
			Intent returnIntent = new Intent();
			returnIntent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
			setResult(BroadcastActions.requestCodeContactDetail, returnIntent);
			finish();
		}
		if (requestCode == BroadcastActions.requestCodeConference) {
			// The group screen's codes mean the same as this screen's. requestCodeSelectMember
			// confirms and finishes, while requestCodeEditGroup only updates the selection and
			// stays.
			if (resultCode == BroadcastActions.requestCodeSelectMember && null != data) {
				Bundle bundle = data.getExtras();
				ArrayList<Contact> allContacts = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
				selectedMembers.clear();
				selectedMembers.addAll(allContacts);
				selectedMemberAdapter.notifyDataSetChanged();
				confirmSelection();
			}
			if (resultCode == BroadcastActions.requestCodeEditGroup && null != data) {
				Bundle bundle = data.getExtras();
				ArrayList<Contact> allContacts = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
				selectedMembers.clear();
				selectedMembers.addAll(allContacts);
				selectedMemberAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == BroadcastActions.requestCodeHistory && resultCode == BroadcastActions.requestCodeRegister) {
			// data is read without a null check, so this result must carry an intent.
			Bundle bundle = data.getExtras();
			ConferenceRoom tmpConferenceRoom = (ConferenceRoom) bundle.get(BroadcastActions.extraChoosedConferenceRoomAlt);
			selectedRooms.add(tmpConferenceRoom);
			data.putExtra(BroadcastActions.extraChoosedConferenceRoom, selectedRooms);
			setResult(BroadcastActions.requestCodeLogin, data);
			finish();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last adapter row is on screen, for example rows 0 to 9 of 10. An empty
		// list also counts, since 0 + 0 equals 0.
		isLastItemVisible = (firstVisibleItem + visibleItemCount == totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change in scroll state hides the keyboard.
		AppHelper.hideSoftInput(this, cancelText);
		// When scrolling stops with the end in view and pageNo is at most maxPage, the next page
		// is requested. firstPage is cleared first so the response is appended: with pageNo 1 and
		// maxPage 3, page 2 is fetched and added below.
		if (isLastItemVisible && scrollState == SCROLL_STATE_IDLE) {
			firstPage = false;
			Log.d("page", " mPage   " + pageNo + "    maxPage   " + maxPage);
			if (pageNo <= maxPage) {
				Log.d("Page", "mPage  " + pageNo);
				Log.d("Page", "maxPage  " + maxPage);
				queryMeetings(++pageNo, keyword);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (searchType) {
			case "SEARCH_CONTACT":
			case "SEARCH_COMPANY_CONTACT":
			case "SEARCH_GROUP_MEMBER":
			case "SEARCH_PERSONAL_CONTACT":
			case "SEARCH_MY_FAVORITE":
			case "SEARCH_COMPANY_COMMON":
			case "SEARCH_PHONE": {
				// position indexes searchResults directly, which matches because every type in
				// this group shows the ContactAdapter over that list.
				Contact contact = searchResults.get(position);
				if (chooseMode) {
					if (singleChoice) {
						// 单选是多个activity， 向上一级传递联系人数据
						Intent returnIntent = new Intent();
						returnIntent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
						setResult(BroadcastActions.requestCodeContactDetail, returnIntent);
						finish();
					} else {  //否则即为多选
						// Rows marked added do nothing, and the activity stays open. Any other tap
						// toggles the contact: it is added to selectedMembers when unselected, or
						// the first selected entry matching by address (ignoring case) or email is
						// removed. Then the updated list is returned and the activity finishes.
						if (!contact.isAdded()) {
							if (!contact.isSelected()) {
								if (!contact.isAdded()) {
									contact.setSelected(true);
									contactAdapter.notifyDataSetChanged();
									selectedMembers.add(contact);
								}
							} else {
								for (int i = 0; i < selectedMembers.size(); i++) {
									Contact tmpSelected = selectedMembers.get(i);
									if (contact.getAddress().equalsIgnoreCase(tmpSelected.getAddress()) || tmpSelected.getEmail().equals(contact.getEmail())) {
										contact.setSelected(false);
										selectedMembers.remove(i);
										contactAdapter.notifyDataSetChanged();
										break;
									}
								}
							}
							refreshSelectedMembers();
							setSelectionResult();
							finish();
						}
					}
				} else {
					openContactDetail(contact);
				}
				break;
			}
			case "SEARCH_GROUP":
				openGroupDetail(position);
				break;
			case "SEARCH_MEETING":
				Intent intent = new Intent(this, ConferenceDetailActivity.class);
				// The meeting detail screen receives the parsed Conference itself under its action
				// key.
				intent.putExtra(ConferenceFragment.CONFERENCE_DETAIL_ACTION, meetingList.get(position));
				startActivity(intent);
				break;
			case "SEARCH_CONFERENCE_ROOM":
				ConferenceRoom selectedConferenceRoom = roomList.get(position);
				// Tapping a selected room removes every selected entry with the same id. Tapping
				// an unselected room marks it and appends it. Either way the full room list is
				// returned with requestCodeLogin and the activity finishes.
				if (selectedConferenceRoom.isSelected()) {
					for (Iterator<ConferenceRoom> iterator = selectedRooms.iterator(); iterator.hasNext(); ) {
						ConferenceRoom tmpConferenceRoom = iterator.next();
						if (selectedConferenceRoom.getId().equals(tmpConferenceRoom.getId())) {
							iterator.remove();
						}
					}
				} else {
					// In this branch the flag is false, so the expression sets it to true.
					selectedConferenceRoom.setSelected(!selectedConferenceRoom.isSelected() ? true : false);
					selectedRooms.add(selectedConferenceRoom);

				}

				Intent intentConferenceRoom = new Intent();
				intentConferenceRoom.putExtra(BroadcastActions.extraChoosedConferenceRoom, selectedRooms);
				setResult(BroadcastActions.requestCodeLogin, intentConferenceRoom);
				finish();
				break;
		}

	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		refreshTimer.cancel();
		unregisterLocalReceiver();
		super.onDestroy();
	}

	/*
	* 处理搜索返回的会议列表，显示到搜索结果
	 */
	private void queryMeetings(int pageNO, String keyword) {
		if (firstPage) {
			meetingList.clear();
		}
		MeetingApi.queryMeetList(pageNO, keyword, new ApiCallbacks.ApiCallback() {
			@Override
			public void onSuccess(Object response) {
				Log.d("getQueryMeetDatas response", response.toString());
				try {
					JSONObject getQueryConfResponseObj = new JSONObject(response.toString());
					if (getQueryConfResponseObj.getBoolean("success")) {
						JSONObject jsonObject1 = getQueryConfResponseObj.getJSONObject("data");
						// Rounding up makes a partly filled last page count as a whole page.
						maxPage = (int) Math.ceil(jsonObject1.getInt("total") / 10.0f);
						JSONArray confArray = jsonObject1.getJSONArray("rows");
						if (firstPage && confArray.length() == 0) {
							resultListView.setVisibility(View.GONE);
							noResultText.setVisibility(View.VISIBLE);
						} else {
							if (confArray.length() > 0) {
								meetingList.addAll(parseConferences(confArray));
								notifyAdapters();
								resultListView.setVisibility(View.VISIBLE);
								noResultText.setVisibility(View.GONE);
							}
						}
					} else {
						AppHelper.showToast(SearchActivity.this, getQueryConfResponseObj.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String error) {
				Log.d("getPersonSearchData error", error);
			}
		});
	}

	private void searchConferenceRooms(final String keyword) {
		// Room search always asks for page 1, and each result replaces the contents of roomList.
		ConferenceRoomApi.fetchConferenceRooms(1, keyword, new ApiCallbacks.ApiCallback() {
			@Override
			public void onSuccess(Object response) {
				try {
					Log.d("apiGetConferenceRoom response", response.toString());
					JSONObject responseObj = new JSONObject(response.toString());
					JSONArray roomsArray = responseObj.getJSONArray("rows");
					if (roomsArray.length() > 0) {
						ArrayList<ConferenceRoom> tmpRoomList = new ArrayList<ConferenceRoom>();

						for (int i = 0; i < roomsArray.length(); i++) {
							ConferenceRoom tmpConferenceRoom = new ConferenceRoom();
							JSONObject roomObject = (JSONObject) roomsArray.get(i);
							tmpConferenceRoom.setName(roomObject.getString("name"));
							tmpConferenceRoom.setId(roomObject.getString("id"));
							for (ConferenceRoom selectedConferenceRoom : selectedRooms) {
								if (selectedConferenceRoom.getId().equals(tmpConferenceRoom.getId())) {
									tmpConferenceRoom.setSelected(true);
									break;
								} else {
									tmpConferenceRoom.setSelected(false);
								}
							}
							tmpRoomList.add(tmpConferenceRoom);
						}
						roomList.clear();
						roomList.addAll(tmpRoomList);
						conferenceRoomAdapter.notifyDataSetChanged();
						resultListView.setVisibility(View.VISIBLE);
						noConferenceRoomLayout.setVisibility(View.GONE);
					} else {
						// With no hits the list is hidden, but roomList keeps its old rows. The
						// no-room layout shows the typed text as the name a new room would get.
						resultListView.setVisibility(View.GONE);
						noResultText.setVisibility(View.VISIBLE);
						noConferenceRoomLayout.setVisibility(View.VISIBLE);
						createConferenceRoomText.setText(searchEdit.getText().toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String error) {
				// An empty error is not shown, and a non-empty one is toasted.
				if (!AppHelper.isNullOrEmpty(error)) {
					AppHelper.showToast(getApplicationContext(), error);
				}
			}
		});
	}

	/**
	 * Cancels the previous task and schedules a new one that posts message 1 every 1000 ms after a
	 * 1000 ms delay. The task runs on the Timer's thread, so it only sends a message and leaves
	 * the list changes to the main-thread handler. The task stays scheduled until another meeting
	 * search or onDestroy.
	 */
	private void startRefreshTimer() {
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = 1;
				refreshHandler.sendMessage(msg);
			}
		};
		refreshTimer.schedule(refreshTask, 1000, 1000);
	}

	@Override
	public void onItemClick2(View view, int position) {
		String smallMember = selectedMembers.get(position).getEmail();
		boolean smallMemberSelected = selectedMembers.get(position).isSelected();
		updateSelectionByEmail(smallMember, smallMemberSelected);
		selectedMembers.remove(position);
		refreshSelectedMembers();
	}

	@Override
	public void onMeetingAction(Conference conference) {
		if (conference.getStatus() == Conference.ConferenceStatus.going) {
			selectedMeeting = conference;
			if (app.inCall) {
				AppHelper.showToast(this, getResources().getString(R.string.str_call_warning));
			} else if (FloatWindowHelper.getInstance().isShowing()) {
				if (MyApplication.getInstance().getSessionKey().equals(conference.getOrganizer())) {
					FloatWindowHelper.getInstance().returnToCall();
				} else {
					showMeetingAlreadyDialog(conference);
				}
			} else {
				joinConference(conference);
			}
		} else if (conference.getStatus() == Conference.ConferenceStatus.ready) {
			showStartInAdvanceDialog(conference);
		}
	}

	private void showStartInAdvanceDialog(final Conference conference) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		String positiveButton = getString(R.string.str_OK);
		String startMeetingTimeWarnning = getString(R.string.str_start_meeting_in_advance);
		builder.setMessage(startMeetingTimeWarnning);
		builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startMeetingInAdvance(conference);
			}
		});
		builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Sends the meeting id held in title. A success only shows a toast, a failure is silent, and
	 * the list is not reloaded.
	 */
	private void startMeetingInAdvance(Conference conference) {
		MeetingApi.startOrEndMeeting(R.string.api_start_meeting, conference.getTitle(), new ApiCallbacks.ApiCallback() {
			@Override
			public void onSuccess(Object response) {
				JSONObject startResponse = (JSONObject) response;
				try {
					if (startResponse.getBoolean("success")) {
						AppHelper.showToast(SearchActivity.this, "提前开始会议成功");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String error) {

			}
		});
	}

	private void showMeetingAlreadyDialog(final Conference conference) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		String positiveButton = getString(R.string.str_continue);
		String meetingAlreadyWarnning = getString(R.string.str_meeting_already);
		builder.setMessage(meetingAlreadyWarnning);
		builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Continuing ends the floating call first, then asks for camera and audio
				// permission. The new meeting is joined only once permission is granted.
				FloatWindowHelper.getInstance().endCall();
				PermissionActivity.requestPermissions(SearchActivity.this, getResources().getString(R.string.str_permission_camera_audio), PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
					@Override
					public void onGranted(String... permission) {
						joinConference(conference);
					}
				});
			}
		});
		builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * The loading dialog stays up until a login broadcast reaches handleForegroundBroadcast while
	 * this activity is on top.
	 */
	private void joinConference(Conference conference) {
		loadingDialog = DialogUtils.showLoadingDialog(this);
		connectConference(conference);
	}

	private void connectConference(Conference conference) {
		// The guest password is used only when the user did not create the meeting and both the
		// participant and terminal guest flags are set. Otherwise the host pin in meetingId is
		// used. The user's mobile number serves as the display name.
		if (!conference.getDialOut().equals(app.getUserInfo().getUserId()) && conference.isVisible() && conference.isTerminalGuest()) {
			connectToMeeting(app.getUserInfo().getMobile(), conference.getOrganizer(), conference.getPassword());
		} else {
			connectToMeeting(app.getUserInfo().getMobile(), conference.getOrganizer(), conference.getMeetingId());
		}
	}

	/**
	 * While a video screen exists, only a wait toast is shown. Otherwise the name and meeting
	 * number are checked: a number containing "@" must be a valid email, and one without it gets
	 * the default domain text appended, so 123456 becomes 123456 followed by that text.
	 * sdk.connect returns no result here; the outcome is handled by the login broadcasts.
	 */
	public void connectToMeeting(final String displayName, final String vmr, String pin) {
		if (VideoActivity.getInstance() != null) {
			AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_wait));
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} else {
			if (AppHelper.isNullOrEmpty(displayName)) {
				AppHelper.showToast(this, getResources().getString(R.string.err_emptydisplayname));
			} else if (vmr.contains("@")) {
				if (!AppHelper.isEmail(vmr)) {
					AppHelper.showToast(this, getResources().getString(R.string.err_badvmrformat));
				} else {
					final CCIWebRTCSdk sdk = app.getSdk();
					String vmrStr = vmr;
					if (!vmr.contains("@")) {
						vmrStr = vmrStr.concat(app.getDefaultDomain());
					}
					String pinStr = pin;
					String nameStr = displayName;
					Log.d("meetinginfo", "vmrmeetingsearch" + vmrStr + "displaynamemeetingsearch" + displayName);
					sdk.connect(vmrStr, pinStr, nameStr);
				}
			} else if (AppHelper.isNullOrEmpty(vmr)) {
				AppHelper.showToast(this, getResources().getString(R.string.err_emptyvmr));
			} else {
				final CCIWebRTCSdk sdk = app.getSdk();
				String vmrStr = vmr;
				if (!vmr.contains("@")) {
					vmrStr = vmrStr.concat(app.getDefaultDomain());
				}
				String pinStr = pin;
				String nameStr = displayName;
				Log.d("meetinginfo", "vmrmeetingsearch" + vmrStr + "displaynamemeetingsearch" + displayName);
				sdk.connect(vmrStr, pinStr, nameStr);
			}
		}

	}

	/*register locBroadCast*/
	private void registerLocalReceiver() {
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		contactChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					if (isTopActivity(SearchActivity.this)) {
						handleForegroundBroadcast(intent);
					} else {
						handleBackgroundBroadcast(intent);
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BroadcastActions.loginFailureAction);
		intentFilter.addAction(BroadcastActions.loginSuccessAction);
		intentFilter.addAction(BroadcastActions.contactChangeAction);
		localBroadcastManager.registerReceiver(contactChangeReceiver, intentFilter);
	}

	private void unregisterLocalReceiver() {
		if (this != null) {
			localBroadcastManager.unregisterReceiver(contactChangeReceiver);
		}

	}

	/**
	 * Passes the chosen meeting and the extraction code kept in its meetingTopic field to the
	 * video screen.
	 */
	private void startVideoActivity() {
		if (this != null) {
			Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, selectedMeeting);
			intent.putExtra(MyMeetingFragment.EXTRA_EXTRACTED_CODE, selectedMeeting.getMeetingTopic());
			startActivity(intent);
		}
	}

	/**
	 * Sent through the same local manager, so this activity's own receiver also gets it.
	 */
	public void sendContactChangedBroadcast() {
		Intent intent = new Intent();
		intent.setAction(BroadcastActions.contactChangeAction);
		localBroadcastManager.sendBroadcast(intent);
	}

	protected void handleForegroundBroadcast(Intent intent) {
		// The loading dialog is closed for every action received, the contact-change action
		// included.
		DialogUtils.dismissDialog(loadingDialog);
		if (intent != null) {
			if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginSuccessAction)) {
				Log.i("BROADCAST_LOGIN_SUCCESS SearchActivity", "BROADCAST_LOGIN_SUCCESS");
				// The meeting number is saved as the session key before the video screen opens, so
				// a later tap on the same meeting can return to this call.
				saveCurrentVmr(selectedMeeting.getOrganizer());
				startVideoActivity();
			} else if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginFailureAction)) {
				Bundle bundle = intent.getExtras();
				Log.i("BROADCAST_LOGIN_FAILURE myMeetingFragment", "BROADCAST_LOGIN_FAILURE");
				int errorCode = bundle.getInt("ERRORCODE");
				// Codes 63003 and 63004 map to the pin-required and guest-only messages, and no
				// toast is shown for them here.
				if (errorCode != 63004 && errorCode != 63003) {
					showLoginFailure(errorCode);
				}
			}
		}
	}

	protected void handleBackgroundBroadcast(Intent intent) {
		if (intent != null) {
			if (intent.getAction().equalsIgnoreCase(BroadcastActions.contactChangeAction)) {
				Log.i("ContactChanged", "ContactChanged SearchActivity");
				// Reruns the search with the current text so that a contact added or changed
				// elsewhere shows up.
				doSearch();
			}
		}
	}

	/**
	 * Known SDK codes map to string resources, and any other code is shown as its number, so 63010
	 * becomes "63010".
	 */
	private String getErrorMessage(int errorCode) {
		String errorToastContent;
		switch (errorCode) {
			case 0:/*无错误*/
				errorToastContent = getString(R.string.err_NoError);
				break;
			case 63001:/*无效的会议号码*/
				errorToastContent = getString(R.string.err_InvalidConference);
				break;
			case 63002:/*无效的密码*/
				errorToastContent = getString(R.string.err_PinInvalid);
				break;
			case 63003:/*需要密码*/
				errorToastContent = getString(R.string.err_PinRequired);
				break;
			case 63004:/*仅限来宾*/
				errorToastContent = getString(R.string.err_GuestOnly);
				break;
			case 63005:
				errorToastContent = getString(R.string.err_ExtRequired);
				break;
			case 63006:/*会议尚未准备就绪*/
				errorToastContent = getString(R.string.err_NotReady);
				break;
			case 63007:/*未知错误*/
				errorToastContent = getString(R.string.err_Unknown);
				break;
			default:
				errorToastContent = String.valueOf(errorCode);
				break;
		}
		return errorToastContent;
	}

	private void showLoginFailure(int errorCode) {
		// The failure text is the generic login-failure string followed directly by the code's
		// message.
		AppHelper.showToast(app, getResources().getString(R.string.err_LoginFailure) + getErrorMessage(errorCode));
	}
}
