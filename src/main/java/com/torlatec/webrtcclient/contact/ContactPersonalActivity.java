/*
 * Shows the user's personal contacts, fetched from ContactApi, as a pinyin-sorted list with a
 * letter side bar. In select mode it lets the calling screen pick one contact or several. onCreate
 * reads the mode flags from the intent extras and creates the three lists. It builds
 * contactAdapter over contacts and starts loadContacts, which fills that same list in place when
 * the server replies. contacts, selectedContacts and initialSelectedContacts are shared by the row
 * click handler, the selected-member strip, the search round trip in onActivityResult and the
 * results returned through setResult. A local contactChangeAction broadcast, or a result from the
 * add screen, reloads the list. Swiping a row offers a delete that removes the row once the server
 * reports success.
 */
package com.torlatec.webrtcclient.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.sortlistview.CharacterParser;
import com.torlatec.webrtcclient.sortlistview.PinyinComparator;
import com.torlatec.webrtcclient.sortlistview.SideBar;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back, add, search and OK views. Through onItemClick2 it
 * also handles taps on entries in the selected-member strip.
 */
public class ContactPersonalActivity extends CCIBaseActivity implements View.OnClickListener, SelectedMemberAdapter.OnItemClickListener {

    /**
     * When true, tapping a row selects it instead of opening its detail screen, and the add button
     * is hidden.
     */
    private boolean selectMode = false;
    /**
     * Only read together with selectMode: one tap returns the contact to the caller and finishes.
     */
    private boolean singleSelect = false;
    /**
     * Read from extraIsNewGroup (default true) and only passed on to SearchActivity under the same
     * key.
     */
    private boolean showSearch = true;
    /**
     * Read from extraIsMeeting (default false) and only passed on to SearchActivity under the same
     * key.
     */
    private boolean fromSearchResult = false;
    private LocalBroadcastManager localBroadcastManager = null;
    private BroadcastReceiver contactChangedReceiver;
    private SlideAndDragListView contactListView;
    private TextView noDataText;
    private FrameLayout data_frame;
    private SideBar sideBar;
    /**
     * The same list object is handed to contactAdapter, so it is changed in place and followed by
     * a notify; replacing the reference would detach it from the adapter.
     */
    private ArrayList<Contact> contacts;
    /**
     * Multi-select picks: backs SelectedMemberAdapter and is returned under extraMemberChoosed by
     * confirmSelection and cancelSelection.
     */
    private ArrayList<Contact> selectedContacts;
    /**
     * Contacts passed in under extraExistedContact; rows with a matching id are marked starred and
     * ignore taps in multi-select.
     */
    private ArrayList<Contact> initialSelectedContacts;

    private ContactAdapter contactAdapter;
    private SelectedMemberAdapter selectedMemberAdapter;
    private RecyclerView seleced_member_recycler;

    /**
     * Builds a slide menu with a single delete button, so onMenuItemClick sees it as
     * buttonPosition 0. The menu width is converted from dip to pixels by AppHelper.dipToPx. Needs
     * contactListView, so it runs after initViews.
     */
    private void setupMenu() {
        int width = AppHelper.dipToPx(this, BroadcastActions.requestCodeSearch);
        Menu menu = new Menu(true, 0, width);
        menu.addItem(new MenuItem.Builder().setWidth(206)
                .setBackground(new ColorDrawable(ContextCompat.getColor (this, R.color.ccired)))
                .setText(getString(R.string.str_delete))
                .setDirection(-1)
                .setTextColor(Color.parseColor("#ffffff"))
                .build());
        contactListView.setMenu(menu);
    }

    private void deleteContact(final int position) {
        // ContactApi.cancelRequests is called before the delete request is sent.
        ContactApi.cancelRequests();
        // The id is read now; the index itself is not used again once the reply arrives.
        final String wechat = contacts.get(position).getWechat();
        ContactApi.deletePersonalContact(wechat, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object responseObj) {
                Log.i("apiDeletePersonalContact", "apiDeletePersonalContact Success");
                Log.i("apiDeletePersonalContact", responseObj.toString());

                // The row is removed locally only after the server confirms, matched by the id
                // captured when the menu was tapped.
                for (int i = 0; i < contacts.size(); i++) {
                    if (contacts.get(i).getWechat().equals(wechat)) {
                        contacts.remove(i);
                        break;
                    }
                }
                contactAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String exceptionString) {
                Log.i("apiDeletePersonalContact", "apiDeletePersonalContact Fail" + exceptionString);

                // A toast appears only for an error text that AppHelper.isInvalidString does not
                // reject.
                if (!AppHelper.isInvalidString(exceptionString)) {
                    AppHelper.showToast(getApplicationContext(), exceptionString);
                }
            }
        });
    }

    /**
     * Opens the detail screen with the contact and a flag marking it as coming from the personal
     * list; no result is expected back.
     */
    private void openContactDetail(Contact contact) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.putExtra(BroadcastActions.extraIsContactPersonal, true);
        intent.putExtra(BroadcastActions.extraKeyContact, contact);
        startActivity(intent);
    }

    /**
     * Sets the flag on every row whose id equals chatId, without stopping at the first match. It
     * calls refreshEmptyState for each match, which also notifies the adapter. An id with no row
     * changes nothing.
     */
    private void setContactSelected(String chatId, boolean isSelected) {
        for(int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getWechat().equals(chatId)) {
                contacts.get(i).setSelected(isSelected);

                refreshEmptyState();
            }
        }
    }

    private void loadContacts() {
        // Requests the personal contacts with an empty string argument. The success path casts the
        // response to a JSONArray and builds one Contact per element.
        ContactApi.getPersonalContacts("", new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object responseObj) {

                LogUtils.logInfo("apiGetPersonalContact", responseObj.toString());

                try {
                    JSONArray arrNews = (JSONArray) responseObj;
                    // The list is cleared on every successful response, so an empty response
                    // leaves it empty.
                    contacts.clear();
                    if (arrNews.length() > 0) {
                        refreshEmptyState();

                        PinyinComparator comparator = new PinyinComparator();
                        for (int i=0; i<arrNews.length(); i++) {
                            JSONObject objNews = (JSONObject) arrNews.get(i);

                            Contact contact = new Contact();
                            contact.setWechat(objNews.getString("id"));
                            // userId is optional: it is set only when the key exists and
                            // AppHelper.isInvalidString does not reject its value, otherwise the
                            // Contact keeps its default.
                            if (objNews.has("userId")){
                                String userId = objNews.getString("userId");
                                if (!AppHelper.isInvalidString(userId)) {
                                    contact.setUserId(userId);
                                }
                            }
                            // Each key is read with getString, which throws JSONException when the
                            // key is absent.
                            contact.setName(objNews.getString("name"));
                            contact.setEmail(objNews.getString("email"));
                            contact.setPhoneNumber(objNews.getString("phone"));
                            contact.setCompany(objNews.getString("deptName"));
                            contact.setAvatar(objNews.getString("positionName"));
                            contact.setAvatar(objNews.getString("positionName"));
                            contact.setDepartment(objNews.getString("number"));
                            contact.setAddress(objNews.getString("headImageUrl"));
                            String headImageUrl = objNews.getString("headImageUrl");
                            // The address finally stored is the head_url pattern of the portal
                            // server, with headImageUrl filled in by String.format.
                            contact.setAddress(String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), headImageUrl));
                            // Level "1" is what onItemClick2 checks before changing a row's flag
                            // when its strip entry is removed.
                            contact.setStatus("1");
                            contact.setLevel("1");

                            // Marks the row selected when its id matches any entry already picked,
                            // so picks survive a reload. With an empty selectedContacts the loop
                            // never runs and the flag keeps the Contact default.
                            for (Contact tmp : selectedContacts){
                                if (tmp.getWechat().equals(contact.getWechat())){
                                    contact.setSelected(true);
                                    break;
                                }else {
                                    contact.setSelected(false);
                                }
                            }

                            // Same id match against initialSelectedContacts. Starred rows are
                            // skipped by the multi-select tap handler, so contacts passed in this
                            // way cannot be unpicked from the list.
                            for (Contact tmp : initialSelectedContacts){
                                if (tmp.getWechat().equals(contact.getWechat())){
                                    contact.setStarred(true);
                                    break;
                                }else {
                                    contact.setStarred(false);
                                }
                            }

                            //使联系人按拼音排序
                            String chinesePhoto = objNews.getString("name");
                            // The first pinyin letter becomes the section key stored as sortLetters,
                            // for example "Z" for a name whose pinyin starts "zhang". A key that
                            // is empty or not A–Z becomes "#".
                            String pinyinPhoto = CharacterParser.getInstance().toPinyin(chinesePhoto);
                            if (pinyinPhoto.length() > 0) {
                                String sortStringPhoto = pinyinPhoto.substring(0, 1).toUpperCase();
                                if (sortStringPhoto.matches("[A-Z]")) {
                                    contact.setSortLetters(sortStringPhoto.toUpperCase());
                                } else {
                                    contact.setSortLetters("#");
                                }
                            } else {
                                contact.setSortLetters("#");
                            }

                            contacts.add(contact);
                        }

                        //排序
                        Collections.sort(contacts, comparator);
                    }

                    // Switches between the no-data text and the list and notifies the adapter;
                    // this also covers an empty response, which leaves contacts empty.
                    refreshEmptyState();
                }
                catch (JSONException e) {
                    // A JSONException leaves the contacts added so far in the list, unsorted, and
                    // skips the refreshEmptyState call above.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String exceptionString) {
                // On failure contacts keeps whatever the last successful load or the clear left in
                // it.
                Log.i("apiGetPersonalContact", "apiGetPersonalContact Fail" + exceptionString);

                if (!AppHelper.isInvalidString(exceptionString)) {
                    AppHelper.showToast(getApplicationContext(), exceptionString);
                }
            }
        });
    }

    private void openAddContact() {

        Intent intent = new Intent(this, AddPersonalContactActivity.class);
        intent.putExtra(BroadcastActions.extraIsContactPersonalActivity, true);
        // onActivityResult reloads the list when this screen returns requestCodeDocument with
        // non-null data.
        startActivityForResult(intent, BroadcastActions.requestCodeFileSelect);
    }

    /**
     * Finds and wires the views; contactListView is assigned here, so setupMenu and setAdapter in
     * onCreate must come after this. The selected strip is only built in select mode, which needs
     * selectMode and selectedContacts to be set first.
     */
    private void initViews(){

        noDataText = findViewById(R.id.nodata_text);
        data_frame = findViewById(R.id.data_frame);

        // back
        ImageView back_image = findViewById(R.id.back_image);
        TextView back_text = findViewById(R.id.back_text);
        back_image.setOnClickListener(ContactPersonalActivity.this);
        back_text.setOnClickListener(ContactPersonalActivity.this);

        LinearLayout searchLinear = findViewById(R.id.search_linear);
        searchLinear.setOnClickListener(this);

        TextView dialog = findViewById(R.id.first_letter_text);
        sideBar = findViewById(R.id.letters_sidebar);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String arg0) {

                //该字母首次出现的位置
                int position = contactAdapter.getPositionForSection(arg0.charAt(0));
                if (position != -1) {
                    contactListView.setSelection(position);
                }
            }
        });

        //联系人列表
        contactListView = findViewById(R.id.personal_contact_lv);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position is used directly as an index into contacts, the list that
                // contactAdapter was built with.
                Contact contact = contacts.get(position);
                if (selectMode){
                    if (singleSelect){
                        Intent intent = new Intent();
                        intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
                        // Single select returns the tapped contact with result code
                        // requestCodeContactDetail and closes the screen.
                        setResult(BroadcastActions.requestCodeContactDetail, intent);
                        finish();

                    }else if (!contact.isStarred()){
                        if (contact.isSelected()){

                            // The match is by id rather than by object, because entries that came
                            // from intent extras or search results are separate objects from the
                            // rows.
                            for (int index = 0; index < selectedContacts.size(); index++) {
                                if (selectedContacts.get(index).getWechat().equals(contact.getWechat())) {
                                    contact.setSelected(false);

                                    selectedContacts.remove(index);
                                    refreshEmptyState();
                                    break;
                                }
                            }

                        }else {
                            contact.setSelected(true);

                            refreshEmptyState();
                            selectedContacts.add(contact);
                        }

                        // The strip is refreshed after both adding and removing a pick.
                        notifySelectedChanged();
                    }
                }else {
                    openContactDetail(contact);
                }
            }
        });

        contactListView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                // Only a real row (not -1) and button 0, the single delete button, trigger a
                // delete. The slid row is closed in every case.
                if (itemPosition != -1){
                    if (buttonPosition == 0){
                        deleteContact(itemPosition);
                    }
                }

                contactListView.closeSlidedItem();
                return 0;
            }
        });

        // add click
        RelativeLayout add_relative = findViewById(R.id.add_relative);
        add_relative.setOnClickListener(this);

        // In select mode the add button is hidden and the selected-member strip is set up.
        if (selectMode){
            add_relative.setVisibility(View.GONE);

            initSelectedList();
        }
    }

    /**
     * The guard covers calls that arrive before onCreate has created contacts or initViews has
     * found noDataText. Each call that passes the guard also notifies contactAdapter, which is why
     * callers use it as a redraw after changing row flags.
     */
    private void refreshEmptyState(){

        if (this.contacts == null || this.noDataText == null){
            return;
        }

        if (this.contacts.size() == 0){
            this.noDataText.setVisibility(View.VISIBLE);
            this.data_frame.setVisibility(View.GONE);

        }else {
            this.noDataText.setVisibility(View.GONE);
            this.data_frame.setVisibility(View.VISIBLE);
        }

        this.contactAdapter.notifyDataSetChanged();
    }

    private void initSelectedList() {

        seleced_member_recycler = findViewById(R.id.seleced_member_recycler);
        seleced_member_recycler.setVisibility(View.VISIBLE);
        seleced_member_recycler.setHasFixedSize(true);
        // A span of 1 with horizontal orientation lays out the picked contacts as one scrolling
        // row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        seleced_member_recycler.setLayoutManager(layoutManager);

        selectedMemberAdapter = new SelectedMemberAdapter(selectedContacts);
        selectedMemberAdapter.setOnItemClickListener(this);
        seleced_member_recycler.setAdapter(selectedMemberAdapter);

        TextView ok_text = findViewById(R.id.ok_text);
        ok_text.setOnClickListener(this);

        // initSelectedList is only reached in select mode, so in practice this splits single
        // select, where the strip and OK are hidden, from multi-select, where the preset picks are
        // loaded from the extras.
        if (selectMode && !singleSelect){
            loadSelectedFromExtras();

            seleced_member_recycler.setVisibility(View.VISIBLE);
            ok_text.setVisibility(View.VISIBLE);
        }else {

            seleced_member_recycler.setVisibility(View.GONE);
            ok_text.setVisibility(View.GONE);
        }
    }

    /**
     * Expects both extraAddMemberContact and extraExistedContact in the launching intent. Their
     * entries are appended to the existing lists rather than replacing them.
     */
    private void loadSelectedFromExtras(){

        Bundle bundle = getIntent().getExtras();
        ArrayList<Contact> tempSelectedList = (ArrayList<Contact>) bundle.get(BroadcastActions.extraAddMemberContact);
        if (tempSelectedList.size() > 0){
            selectedContacts.addAll(tempSelectedList);
        }

        ArrayList<Contact> tempInitList = (ArrayList<Contact>) bundle.get(BroadcastActions.extraExistedContact);
        if (tempInitList.size() > 0){
            initialSelectedContacts.addAll(tempInitList);
        }

        notifySelectedChanged();
    }

    private void notifySelectedChanged(){
        selectedMemberAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the current picks with result code requestCodeSelectMember and finishes.
     */
    private void confirmSelection() {

        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedContacts);
        setResult(BroadcastActions.requestCodeSelectMember, intent);
        finish();
    }

    /**
     * Returns the current picks with result code requestCodeEditGroup but does not finish. Its
     * callers finish afterwards, so the caller receives the picks either way and tells confirm
     * from back by the result code.
     */
    private void cancelSelection() {

        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedContacts);
        setResult(BroadcastActions.requestCodeEditGroup, intent);
    }

    /**
     * Forwards the mode flags under the same keys. Single select waits for
     * requestCodeContactSearch, multi-select also passes both lists and waits for
     * requestCodeConference, and browse mode expects no result.
     */
    private void openSearch(){
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, selectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, singleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, showSearch);
        intent.putExtra(BroadcastActions.extraIsMeeting, fromSearchResult);
        intent.putExtra("SEARCH_TYPE", "SEARCH_PERSONAL_CONTACT"); // 设置统一的搜索类型
        if (selectMode){
            if (singleSelect){
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            }else {
                intent.putExtra(BroadcastActions.extraExistedContact, initialSelectedContacts);
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedContacts);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        }else {
            startActivity(intent);
        }
    }

    /**
     * Reloads the whole list whenever a local contactChangeAction broadcast arrives. Registered in
     * onCreate and removed in onDestroy, so it lives as long as the screen.
     */
    private void registerContactReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        contactChangedReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent != null) {
                    String strAction = intent.getAction();
                    if (strAction.equals(BroadcastActions.contactChangeAction)) {
                        Log.i("ContactChanged", "ContactChanged ContactFragment");

                        loadContacts();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.contactChangeAction);
        localBroadcastManager.registerReceiver(contactChangedReceiver, intentFilter);
    }

    /**
     * Releases the receiver registered in registerContactReceiver, using the same
     * localBroadcastManager and receiver.
     */
    private void unregisterContactReceiver() {

        if (this != null) {
            localBroadcastManager.unregisterReceiver(contactChangedReceiver);
        }
    }

    /**
     * Removes the tapped strip entry from selectedContacts. For level "1" entries it first sets
     * the matching list row to the opposite of the entry's own selected flag, so a selected pick
     * clears its row. Entries with any other level are only removed from the strip.
     */
    @Override
    public void onItemClick2(View view, int position) {

        String wechat = selectedContacts.get(position).getWechat();
        if ("1".equalsIgnoreCase(selectedContacts.get(position).getLevel())) {
            boolean isSelect = !selectedContacts.get(position).isSelected();
            setContactSelected(wechat, isSelect);
        }

        selectedContacts.remove(position);
        notifySelectedChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A single choice made inside the search screen is passed straight on to this screen's
        // caller, with the same result code, and this screen finishes.
        if (requestCode == BroadcastActions.requestCodeContactSearch && resultCode == BroadcastActions.requestCodeContactDetail){
            if (data != null){
                Bundle bundle = data.getExtras();
                Contact contact = (Contact) bundle.get(BroadcastActions.extraSingleChooseFromContact);

                Intent intent = new Intent();
                intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
                setResult(BroadcastActions.requestCodeContactDetail, intent);
                finish();
            }
        }else if (requestCode == BroadcastActions.requestCodeConference){

            // The search screen confirmed a multi-selection: its list replaces the picks here, and
            // confirmSelection returns them and finishes.
            if (resultCode == BroadcastActions.requestCodeSelectMember){
                if (data != null){
                    Bundle bundle = data.getExtras();
                    ArrayList<Contact> tempSelectedList = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);

                    //重置选择的联系人
                    selectedContacts.clear();
                    selectedContacts.addAll(tempSelectedList);
                    selectedMemberAdapter.notifyDataSetChanged();

                    confirmSelection();
                }
            }

            // The search screen was left through back, so its list is merged without finishing.
            // Example: picks A,B here and B,C from search. membersToDelete starts as A,B, then C
            // is marked selected and added, giving A,B,C. A is missing from the search list, so it
            // is marked unselected. The rows for A, B and C are then set to those flags, and the
            // picks become B,C.
            if (resultCode == BroadcastActions.requestCodeEditGroup){
                if (data != null){
                    Bundle bundle = data.getExtras();
                    ArrayList<Contact> choiceList = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
                    ArrayList<Contact> membersToDelete = new ArrayList<>();
                    membersToDelete.addAll(selectedContacts);

                    //不在全选元素的列表内就加进去
                    for (Contact contact : choiceList){
                        boolean isExist = false;
                        for (Contact contact1 : selectedContacts){
                            if (contact.getWechat().equals(contact1.getWechat())){
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist){
                            contact.setSelected(true);
                            membersToDelete.add(contact);
                        }
                    }
                    //不在选择元素的列表内就要删除
                    for (Contact contact1 : selectedContacts){
                        boolean isExist = false;
                        for (Contact contact : choiceList){
                            if (contact1.getWechat().equals(contact.getWechat())){
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist){
                            for (Contact contact : membersToDelete){
                                if (contact1.getWechat().equals(contact.getWechat())){
                                    contact.setSelected(false);
                                    break;
                                }
                            }
                        }
                    }
                    for (Contact contact : membersToDelete){
                        setContactSelected(contact.getWechat(), contact.isSelected());
                    }

                    //重置选择的联系人
                    selectedContacts.clear();
                    selectedContacts.addAll(choiceList);
                    selectedMemberAdapter.notifyDataSetChanged();
                }
            }
        }else if (requestCode == BroadcastActions.requestCodeFileSelect){
            // The add screen reported a new contact, so the list is fetched again from the server.
            if (resultCode == BroadcastActions.requestCodeDocument){
                if (data != null){
                    //添加联系人后重新加载联系人列表
                    loadContacts();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Setting the result before super.onBackPressed lets it reach the caller when the activity
        // finishes.
        cancelSelection();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Back from either view returns the current picks with the back result code. OK returns
        // them with the confirm code.
        switch (v.getId()) {
            case R.id.add_relative:
                openAddContact();
                break;

            case R.id.back_image:
            case R.id.back_text:
                cancelSelection();
                finish();
                break;

            case R.id.search_linear:
                openSearch();
                break;

            case R.id.ok_text:
                confirmSelection();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The translucent status bar is set before super.onCreate.
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_personal);

        Intent intent = getIntent();
        // A non-null intent is assumed to carry extras; each mode flag falls back to its default
        // when its key is absent.
        if (intent != null) {

            selectMode = intent.getExtras().getBoolean(BroadcastActions.extraIsChoosed, false);
            singleSelect = intent.getExtras().getBoolean(BroadcastActions.extraIsSingleChoosed, false);

            showSearch = intent.getExtras().getBoolean(BroadcastActions.extraIsNewGroup, true);
            fromSearchResult = intent.getExtras().getBoolean(BroadcastActions.extraIsMeeting, false);
        }

        // The lists are created before the adapter and the first load, which both hold or fill
        // them.
        initialSelectedContacts = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        contacts = new ArrayList<>();

        contactAdapter = new ContactAdapter(this, contacts, selectMode, singleSelect, false);
        loadContacts();

        initViews();
        setupMenu();
        contactListView.setAdapter(contactAdapter);

        registerContactReceiver();
    }

    @Override
    public void onDestroy() {

        unregisterContactReceiver();
        // The receiver is removed before the activity is torn down, so a later broadcast cannot
        // trigger loadContacts on a destroyed screen.
        super.onDestroy();
    }
}
