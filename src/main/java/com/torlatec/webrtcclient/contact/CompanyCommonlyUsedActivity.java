/*
 * Shows the company's common contacts in a letter-sectioned list and, depending on intent flags,
 * either opens a contact's detail or lets the user pick one or many contacts to return to the
 * caller. onCreate reads the flags, builds the shared lists and starts an asynchronous load. Its
 * callback fills contacts, marks rows selected or starred by matching email against
 * selectedMembers and initialMembers, sorts them, and calls refreshView. In multi-select mode,
 * taps on rows and on the horizontal strip of chosen members keep the row flags and
 * selectedMembers in step. The pick goes back through setResult on confirm, on back, or after the
 * search screen hands back its own choice.
 */
package com.torlatec.webrtcclient.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.sortlistview.CharacterParser;
import com.torlatec.webrtcclient.sortlistview.PinyinComparator;
import com.torlatec.webrtcclient.sortlistview.SideBar;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyCommonlyUsedActivity extends CCIBaseActivity implements View.OnClickListener, SelectedMemberAdapter.OnItemClickListener {

    /**
     * Set from the launching intent in onCreate: selectMode turns row taps into picking, and
     * singleSelect makes one tap return that contact at once; both stay false when the intent does
     * not set them.
     */
    private boolean selectMode = false;
    private boolean singleSelect = false;
    /**
     * searchEnabled and searchSelectable are only read to be forwarded to the search screen in
     * openSearch; the defaults here apply when the intent carries no value.
     */
    private boolean searchEnabled = true, searchSelectable = false;
    private RecyclerView selectedRecycler;
    private SelectedMemberAdapter selectedAdapter;
    /**
     * initialMembers holds contacts the caller already has, shown starred and not togglable;
     * selectedMembers is the current pick, shared with selectedAdapter and sent back as the
     * result. Both are filled from the intent only in multi-select mode.
     */
    private ArrayList<Contact> initialMembers, selectedMembers;

    private ListView listView;
    private ContactAdapter adapter;
    /**
     * Backing list of the ListView adapter; row positions reported by the list index it directly,
     * so it must stay in the order the adapter shows.
     */
    private ArrayList<Contact> contacts;
    private TextView noDataText;
    private FrameLayout dataFrame;

    /**
     * 加载公司常用联系人
     */
    private void loadCompanyContacts() {
        // The callback replaces contacts only when the server returns at least one entry; an empty
        // array leaves the current list as it is and just refreshes.
        ContactApi.getCompanyCommonContacts(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object returnData) {
                Log.i("callApiCompanyCommon", "callApiCompanyCommon Success");
                Log.i("callApiCompanyCommon", returnData.toString());
                try {

                    // returnData is cast to a JSONArray, and each key below is read with
                    // getString, so an entry missing any of them throws JSONException; the loop
                    // then stops, the contacts added so far stay unsorted, and the final
                    // refreshView is skipped.
                    JSONArray jsonArray = (JSONArray) returnData;
                    if (jsonArray.length() > 0) {
                        contacts.clear();
                        refreshView();
                        PinyinComparator pinyinComparator = new PinyinComparator();
                        JSONObject jsonObject;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = (JSONObject) jsonArray.get(i);
                            Contact contact = new Contact();
                            // The server's "id" is kept in the wechat field, which updateSelection
                            // and onItemClick2 later use as the row key.
                            contact.setWechat(jsonObject.getString("id"));
                            contact.setName(jsonObject.getString("name"));
                            contact.setEmail(jsonObject.getString("email"));
                            contact.setPhoneNumber(jsonObject.getString("phone"));
                            contact.setCompany(jsonObject.getString("deptName"));
                            contact.setAvatar(jsonObject.getString("positionName"));
                            contact.setDepartment(jsonObject.getString("number"));
                            if (jsonObject.has("userId")) {
                                String id = jsonObject.getString("userId");
                                if (!AppHelper.isInvalidString(id)) {
                                    contact.setUserId(id);
                                }
                            }
                            contact.setAddress(jsonObject.getString("headImageUrl"));
                            contact.setStatus("0");
                            contact.setLevel("0");
                            // The raw image name is formatted into the portal head_url pattern,
                            // and this full address replaces the one set a few lines above.
                            String headImageUrl = jsonObject.getString("headImageUrl");
                            headImageUrl = String.format(MyApplication.getInstance()
                                    .getPortalServerUrl(R.string.head_url), headImageUrl);
                            contact.setAddress(headImageUrl);
                            // A row counts as selected when any member of selectedMembers has the
                            // same email; with an empty selectedMembers the loop never runs and
                            // the flag keeps Contact's default.
                            for (Contact contact1 : selectedMembers) {
                                if (contact1.getEmail().equals(contact.getEmail())) {
                                    contact.setSelected(true);
                                    break;
                                } else {
                                    contact.setSelected(false);
                                }
                            }

                            //设置联系人状态
                            for (Contact contact1 : initialMembers) {
                                // Rows whose email matches an initial member are starred, and the
                                // tap handler refuses to toggle starred rows.
                                if (contact1.getEmail().equals(contact.getEmail())) {
                                    contact.setStarred(true);
                                    break;
                                } else {
                                    contact.setStarred(false);
                                }
                            }

                            // The first pinyin letter, upper-cased, is kept in sortLetters as the
                            // section key. A name whose pinyin starts "zhang" gives "Z"; an empty
                            // pinyin or a non-letter start gives "#".
                            String pinyin = CharacterParser.getInstance().toPinyin(jsonObject.getString("name"));//获取拼音
                            if (pinyin.length() > 0) {
                                String sortString = pinyin.substring(0, 1).toUpperCase();// 获得首字母
                                // 正则表达式，判断首字母是否是英文字母
                                if (sortString.matches("[A-Z]")) {
                                    contact.setSortLetters(sortString.toUpperCase());
                                } else {
                                    contact.setSortLetters("#");
                                }
                            } else {
                                contact.setSortLetters("#");
                            }
                            contacts.add(contact);
                        }
                        // Sorting runs once, after every entry is added, so side-bar section
                        // lookups only see the final order.
                        Collections.sort(contacts, pinyinComparator);// 根据a-z进行排序
                    }
                    refreshView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // On failure nothing in the list changes; a toast appears only when the message
                // passes AppHelper.isInvalidString.
                Log.i("callApiCompanyCommon", "callApiCompanyCommon Fail" + errorMessage);
                if (!AppHelper.isInvalidString(errorMessage)) {
                    AppHelper.showToast(getApplicationContext(),
                            errorMessage);
                }
            }
        });
    }

    private void openContactDetail(Contact contact) {
        Intent intent = new Intent(CompanyCommonlyUsedActivity.this, ContactDetailActivity.class);
        // The false flag marks this as a company contact rather than a personal one for the detail
        // screen.
        intent.putExtra(BroadcastActions.extraIsContactPersonal, false);
        intent.putExtra(BroadcastActions.extraKeyContact, contact);
        startActivity(intent);
    }

    /**
     * Sets the selected flag of every row whose wechat equals contactId to the opposite of
     * selected, refreshing once per match. Callers pass a member's old state: true clears the row,
     * while false, as onActivityResult passes, marks it selected.
     */
    private void updateSelection(String contactId, boolean selected) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getWechat().equals(contactId)) {
                contacts.get(i).setSelected(!selected);
                refreshView();
            }
        }
    }

    /**
     * 刷新视图
     */
    private void refreshView() {
        // Skipped until both contacts and the views exist; with zero rows the no-data text
        // replaces the list frame.
        if (contacts != null && noDataText != null) {
            if (contacts.size() == 0) {
                noDataText.setVisibility(View.VISIBLE);
                dataFrame.setVisibility(View.GONE);
            } else {
                noDataText.setVisibility(View.GONE);
                dataFrame.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        noDataText = findViewById(R.id.nodata_text);
        dataFrame = findViewById(R.id.data_frame);
        ImageView backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(this);
        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(this);
        LinearLayout searchLinear = findViewById(R.id.search_linear);
        searchLinear.setOnClickListener(this);
        // 侧边字母栏
        TextView firstLetterText = findViewById(R.id.first_letter_text);
        SideBar side_bar = findViewById(R.id.letters_sidebar);
        side_bar.setTextView(firstLetterText);
        side_bar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String word) {
                // The first character of the touched sidebar letter is looked up as a section; -1
                // means no row starts with it, so the list is not moved.
                int position = adapter.getPositionForSection(word.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        listView = findViewById(R.id.company_commom_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes contacts directly because the adapter was built over that same
                // list.
                Contact contact = contacts.get(position);
                if (selectMode) {
                    // A single pick returns the tapped contact to the caller with
                    // requestCodeContactDetail as the result code and closes this screen.
                    if (singleSelect) {
                        Intent intent = new Intent();
                        intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
                        setResult(BroadcastActions.requestCodeContactDetail, intent);
                        finish();
                    } else if (!contact.isStarred()) {
                        if (contact.isSelected()) {
                            for (int i = 0; i < selectedMembers.size(); i++) {
                                if (selectedMembers.get(i).getEmail().equals(contact.getEmail())) {
                                    contact.setSelected(false);
                                    selectedMembers.remove(i);
                                    refreshView();
                                    break;
                                }
                            }
                        } else {
                            contact.setSelected(true);
                            refreshView();
                            // The row object itself goes into selectedMembers, so later flag
                            // changes made through the member also show on its row.
                            selectedMembers.add(contact);
                        }
                        notifySelectedChanged();
                    }
                } else {
                    openContactDetail(contact);
                }
            }
        });
    }

    private void initSelectedView() {
        selectedRecycler = findViewById(R.id.seleced_member_recycler);
        selectedRecycler.setHasFixedSize(true);
        // A one-row grid turned horizontal gives a single scrolling strip of chosen members.
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(manager);
        selectedAdapter = new SelectedMemberAdapter(selectedMembers);
        selectedAdapter.setOnItemClickListener(this);
        selectedRecycler.setAdapter(selectedAdapter);

        TextView okText = findViewById(R.id.ok_text);
        okText.setOnClickListener(this);
        // The strip and OK button appear only in multi-select mode, and only then are the starting
        // lists read from the intent.
        if (selectMode && !singleSelect) {
            loadSelectedFromIntent();
            selectedRecycler.setVisibility(View.VISIBLE);
            okText.setVisibility(View.VISIBLE);
        } else {
            selectedRecycler.setVisibility(View.GONE);
            okText.setVisibility(View.GONE);
        }
    }

    /**
     * Both extras are read without checks, so a multi-select launch needs both lists:
     * extraAddMemberContact preloads the pick and extraExistedContact the starred members. This
     * runs from onCreate before the contact load starts, so the load callback can mark rows from
     * these lists.
     */
    private void loadSelectedFromIntent() {
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        ArrayList<Contact> initialSelected = (ArrayList<Contact>) extras.get(BroadcastActions.extraAddMemberContact);
        if (initialSelected.size() > 0) {
            selectedMembers.addAll(initialSelected);
        }
        initialSelected = (ArrayList<Contact>) extras.get(BroadcastActions.extraExistedContact);
        if (initialSelected.size() > 0) {
            initialMembers.addAll(initialSelected);
        }
        notifySelectedChanged();
    }

    private void notifySelectedChanged() {
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the pick with requestCodeSelectMember and closes the screen.
     */
    private void confirmSelection() {
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedMembers);
        this.setResult(BroadcastActions.requestCodeSelectMember, intent);
        finish();
    }

    /**
     * Sends the same list as confirmSelection but with requestCodeEditGroup, and leaves closing to
     * its caller, so back navigation still delivers the current pick.
     */
    private void saveSelectionResult() {
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedMembers);
        this.setResult(BroadcastActions.requestCodeEditGroup, intent);
    }

    /**
     * Only the picking modes open search for a result: a single pick expects a contact back under
     * requestCodeContactSearch, and a multi pick passes both member lists and expects them back
     * under requestCodeConference.
     */
    private void openSearch() {
        Intent intent = new Intent(CompanyCommonlyUsedActivity.this, SearchActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, selectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, singleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, searchEnabled);
        intent.putExtra(BroadcastActions.extraIsMeeting, searchSelectable);
        intent.putExtra("SEARCH_TYPE", "SEARCH_COMPANY_COMMON");
        if (selectMode) {
            if (singleSelect) {
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            } else {
                intent.putExtra(BroadcastActions.extraExistedContact, initialMembers);
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedMembers);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        } else {
            startActivity(intent);
        }
    }


    @Override
    public void onItemClick2(View view, int position) {
        // Tapping a chosen member in the strip drops it. updateSelection gets the member's own
        // selected flag, so a member picked by tapping a row (flag true) clears that row. The
        // lookup must run before remove, which shifts the later positions.
        updateSelection(selectedMembers.get(position).getWechat(), selectedMembers.get(position).isSelected());
        selectedMembers.remove(position);
        notifySelectedChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A single pick made in search is passed straight on to this screen's caller, and this
        // screen closes.
        if (requestCode == BroadcastActions.requestCodeContactSearch && resultCode == BroadcastActions.requestCodeContactDetail
                && data != null) {
            Bundle bundle = data.getExtras();
            Contact contact = (Contact) bundle.get(BroadcastActions.extraSingleChooseFromContact);
            Intent intent = new Intent();
            intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
            setResult(BroadcastActions.requestCodeContactDetail, intent);
            finish();
        }

        if (requestCode == BroadcastActions.requestCodeConference) {
            // A confirmed multi pick from search replaces the local pick and is returned at once.
            if (resultCode == BroadcastActions.requestCodeSelectMember && data != null) {
                Bundle bundle = data.getExtras();
                ArrayList<Contact> members = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
                selectedMembers.clear();
                selectedMembers.addAll(members);
                selectedAdapter.notifyDataSetChanged();
                confirmSelection();
            }
            // When search only saved its pick, members dropped there have their flag cleared, the
            // pick is replaced, and each returned member's row is marked selected through
            // updateSelection with false, which inverts to true. Example: local pick {A, B},
            // returned {B, C}: A is cleared, and B and C end selected.
            if (resultCode == BroadcastActions.requestCodeEditGroup && data != null) {
                Bundle bundle = data.getExtras();
                ArrayList<Contact> members = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
                for (Contact contact : selectedMembers) {
                    boolean hasExisted = false;
                    for (Contact contact1 : members) {
                        if (contact1.getEmail().equals(contact.getEmail())) {
                            hasExisted = true;
                        }
                    }
                    if (!hasExisted) {
                        contact.setSelected(false);
                        refreshView();
                    }
                }
                selectedMembers.clear();
                selectedMembers.addAll(members);
                selectedAdapter.notifyDataSetChanged();
                for (Contact contact : members) {
                    updateSelection(contact.getWechat(), false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key always leaves the current pick as the result, coded
        // requestCodeEditGroup, before closing.
        saveSelectionResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                // The back arrow and back text behave like the system back key: they save the
                // pick, then close.
                saveSelectionResult();
                finish();
                break;
            case R.id.search_linear:
                openSearch();
                break;
            case R.id.ok_text:
                confirmSelection();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_commonly_used);
        initViews();
        // Flags are read after initViews because the listeners it wires only read them at tap
        // time.
        Intent intent = this.getIntent();
        if (intent != null) {
            selectMode = intent.getExtras().getBoolean(BroadcastActions.extraIsChoosed, false);
            singleSelect = intent.getExtras().getBoolean(BroadcastActions.extraIsSingleChoosed, false);
            searchEnabled = intent.getExtras().getBoolean(BroadcastActions.extraIsNewGroup, true);
            searchSelectable = intent.getExtras().getBoolean(BroadcastActions.extraIsMeeting, false);
        }
        // The lists are created before initSelectedView, which hands selectedMembers to its
        // adapter and may fill both lists from the intent.
        initialMembers = new ArrayList<>();
        selectedMembers = new ArrayList<>();
        initSelectedView();
        contacts = new ArrayList<>();
        // The adapter gets the same contacts list that the load callback fills, so
        // notifyDataSetChanged in refreshView shows the new rows.
        adapter = new ContactAdapter(this, contacts, selectMode, singleSelect, false);
        loadCompanyContacts();
        listView.setAdapter(adapter);
    }
}
