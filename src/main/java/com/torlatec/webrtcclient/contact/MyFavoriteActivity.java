/*
 * Shows the user's favorite contacts, fetched from the server, as a letter-sectioned list with a
 * sidebar for jumping to a letter, and either opens a contact's detail page or, when started in a
 * select mode, lets the caller pick one or many contacts. onCreate reads the mode flags from the
 * launch intent, builds the views and the selection strip, then loadFavorites fills the shared
 * favorites list that the list adapter renders, with refreshEmptyState as the common step after a
 * change to that list. In multi-choice mode selectedContacts holds the picks shown in a horizontal
 * strip, and the selected flags on favorite rows are kept in step with it by wechat id. Results go
 * back to the caller through setResult codes, and a broadcast receiver reloads the list when
 * favorites change elsewhere.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavoriteActivity extends CCIBaseActivity
        implements View.OnClickListener, SelectedMemberAdapter.OnItemClickListener {
    /**
     * Loaded favorites, sorted by sort letter; this same list object is handed to ContactAdapter,
     * so it is cleared and refilled in place rather than replaced, and a row position in the list
     * view is an index into it.
     */
    private ArrayList<Contact> favorites;

    private SlideAndDragListView listView;
    private SideBar sideBar;
    private TextView noDataText;
    private FrameLayout dataFrame;
    private ContactAdapter adapter;

    /**
     * Read from the launch intent in onCreate: selectMode with singleChoice returns one tapped
     * contact at once, selectMode alone enables the multi-choice strip and OK button, and without
     * selectMode a tap opens the detail page.
     */
    private boolean selectMode = false;
    private boolean singleChoice = false;
    /**
     * Contacts from the extraExistedContact extra; loadFavorites marks a favorite with the same
     * wechat id as starred, and starred rows ignore taps in multi-choice mode.
     */
    private ArrayList<Contact> preselected;

    private RecyclerView selectedRecycler;
    private SelectedMemberAdapter selectedAdapter;
    /**
     * Current multi-choice picks, shared with SelectedMemberAdapter which draws them; entries are
     * matched to favorite rows by wechat id, not by object.
     */
    private ArrayList<Contact> selectedContacts;

    private BroadcastReceiver refreshReceiver;

    /**
     * Only forwarded to SearchActivity in openSearch; these initial values stay when there is no
     * launch intent.
     */
    private boolean searchEnabled = true;
    private boolean groupSearchEnabled = false;
    /**
     * Builds the single swipe button, red with white text; its button index 0 is what the menu
     * click listener in initViews checks before calling deleteFavorite.
     */
    private void setupMenu() {
        int menuHeight = AppHelper.dipToPx(MyFavoriteActivity.this,
                BroadcastActions.requestCodeSearch);
        Menu menu = new Menu(true, 0, menuHeight);
        MenuItem deleteItem = new MenuItem.Builder().setWidth(206)
                .setBackground(new ColorDrawable(
                        ContextCompat.getColor(MyFavoriteActivity.this, R.color.ccired)))
                .setText(getString(R.string.str_favorite_cancel)).setDirection(-1)
                .setTextColor(Color.parseColor("#ffffff")).build();
        menu.addItem(deleteItem);
        listView.setMenu(menu);
    }

    /**
     * Asks the server to remove one favorite, sent as a one-element JSON array holding its wechat
     * id, after cancelling ContactApi's pending requests. The local row is removed only on
     * success; on failure the list stays as it is and a toast shows the error unless
     * AppHelper.isInvalidString rejects it.
     */
    private void deleteFavorite(final int position) {
        ContactApi.cancelRequests();
        // Captured before the request, so the callback can match by id even if the position no
        // longer points at this contact when the reply arrives.
        final Contact person = favorites.get(position);
        JSONArray wechats = new JSONArray();
        wechats.put(person.getWechat());
        ContactApi.deleteMyFavorites(wechats, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiDeletePersonalContact", "apiDeletePersonalContact Success");
                Log.i("apiDeletePersonalContact", result.toString());
                // The row is found again by wechat id, since favorites may have been changed or
                // reloaded before the reply arrives.
                for (int i = 0; i < favorites.size(); i++) {
                    if (favorites.get(i).getWechat().equals(person.getWechat())) {
                        favorites.remove(i);
                        break;
                    }
                }
                // Switches to the no-data text if the last favorite was removed and tells the
                // adapter to redraw, so the removed row disappears.
                refreshEmptyState();
                AppHelper.showToast(getApplicationContext(), result.toString());
            }

            @Override
            public void onFailure(String error) {
                Log.i("apiDeletePersonalContact", "apiDeletePersonalContact Fail" + error);
                if (!AppHelper.isInvalidString(error)) {
                    AppHelper.showToast(getApplicationContext(), error);
                }
            }
        });
    }

    /**
     * Opens the detail page with the contact passed as an extra and flagged as not personal.
     */
    private void openContactDetail(Contact person) {
        Intent intent = new Intent(MyFavoriteActivity.this, ContactDetailActivity.class);
        intent.putExtra(BroadcastActions.extraIsContactPersonal, false);
        intent.putExtra(BroadcastActions.extraKeyContact, person);
        startActivity(intent);
    }

    /**
     * Sets the selected flag on every favorite whose wechat id matches, without stopping at the
     * first match, and redraws after each match; when nothing matches, nothing is redrawn.
     */
    private void updateSelectedState(String wechat, boolean selected) {
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getWechat().equals(wechat)) {
                favorites.get(i).setSelected(selected);
                refreshEmptyState();
            }
        }
    }

    /**
     * Fetches favorites with an empty string argument and rebuilds the list in the callback,
     * mapping each JSON object to a Contact whose selected flag comes from selectedContacts and
     * starred flag from preselected, both matched by wechat id. A JSONException, such as a missing
     * "name" key, ends parsing with the stack trace printed, leaving the contacts added so far
     * unsorted and skipping the final refresh.
     */
    private void loadFavorites() {
        ContactApi.getMyFavoritesContacts("", new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiGetMyFavorites", "apiGetMyFavorites Success");
                Log.i("apiGetMyFavorites", result.toString());
                // The reply is cast to JSONArray; any other result type throws ClassCastException,
                // which the JSONException handler does not catch.
                JSONArray jsonArray = (JSONArray) result;
                try {
                    // Every reply replaces the list, so an empty reply empties it.
                    favorites.clear();
                    if (jsonArray.length() > 0) {
                        refreshEmptyState();
                        PinyinComparator comparator = new PinyinComparator();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = (JSONObject) jsonArray.get(i);
                            Contact contact = new Contact();
                            contact.setWechat(object.getString("id"));
                            // userId is optional: it is stored only when present and
                            // AppHelper.isInvalidString does not reject it.
                            if (object.has("userId")) {
                                String sortKey = object.getString("userId");
                                if (!AppHelper.isInvalidString(sortKey)) {
                                    contact.setUserId(sortKey);
                                }
                            }
                            contact.setName(object.getString("name"));
                            contact.setEmail(object.getString("email"));
                            contact.setPhoneNumber(object.getString("phone"));
                            contact.setCompany(object.getString("deptName"));
                            contact.setAvatar(object.getString("positionName"));
                            contact.setAvatar(object.getString("positionName"));
                            contact.setDepartment(object.getString("number"));
                            contact.setAddress(object.getString("headImageUrl"));
                            String headUrlStr = object.getString("headImageUrl");
                            // The stored address is the head image path substituted into the
                            // format string that getPortalServerUrl builds from the head_url
                            // resource.
                            contact.setAddress(String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), headUrlStr));
                            contact.setStatus("0");
                            contact.setLevel("0");
                            // A match sets selected and breaks; otherwise the last mismatch leaves
                            // it false. With an empty selectedContacts the body never runs and the
                            // flag keeps the new Contact's initial value.
                            for (Contact person : selectedContacts) {
                                if (person.getWechat().equals(contact.getWechat())) {
                                    contact.setSelected(true);
                                    break;
                                } else {
                                    contact.setSelected(false);
                                }
                            }
                            // Same pattern for starred against preselected, again leaving the
                            // initial value when preselected is empty.
                            for (Contact person : preselected) {
                                if (person.getWechat().equals(contact.getWechat())) {
                                    contact.setStarred(true);
                                    break;
                                } else {
                                    contact.setStarred(false);
                                }
                            }
                            // sortLetters holds the section letter used by the sidebar: the
                            // uppercased first pinyin letter, e.g. a name converting to "li" gives
                            // "L"; a non A-Z first character or an empty conversion gives "#".
                            String pinyin = CharacterParser.getInstance().toPinyin(object.getString("name"));
                            if (pinyin.length() > 0) {
                                String sortString = pinyin.substring(0, 1).toUpperCase();
                                if (sortString.matches("[A-Z]")) {
                                    contact.setSortLetters(sortString.toUpperCase());
                                } else {
                                    contact.setSortLetters("#");
                                }
                            } else {
                                contact.setSortLetters("#");
                            }
                            favorites.add(contact);
                        }
                        // Sort letters
                        Collections.sort(favorites, comparator);
                    }
                    // Runs for both empty and non-empty replies, so an empty reply switches to the
                    // no-data text.
                    refreshEmptyState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.i("apiGetMyFavorites", "callApiMyFavorites Fail" + error);
                if (!AppHelper.isInvalidString(error)) {
                    AppHelper.showToast(getApplicationContext(), error);
                }
            }
        });
    }

    /**
     * Binds views and listeners. A row tap in single-choice mode returns the contact with result
     * code requestCodeContactDetail and closes; in multi-choice mode it toggles the contact in
     * selectedContacts unless it is starred; otherwise it opens the detail page.
     */
    private void initViews() {
        noDataText = findViewById(R.id.nodata_text);
        dataFrame = findViewById(R.id.data_frame);

        ImageView backImg = findViewById(R.id.back_image);
        backImg.setOnClickListener(this);
        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(this);

        LinearLayout search = findViewById(R.id.search_linear);
        search.setOnClickListener(this);

        TextView firstLetterText = findViewById(R.id.first_letter_text);
        sideBar = findViewById(R.id.letters_sidebar);
        sideBar.setTextView(firstLetterText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 該字母首次出現的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // getPositionForSection gives -1 when no row has that letter, and then the list is
                // left where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        listView = findViewById(R.id.myfavorite_lv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is used directly as an index into favorites, matching the adapter's rows one
                // to one.
                Contact contact = favorites.get(i);
                if (selectMode) {
                    if (singleChoice) {
                        Intent intent = new Intent();
                        intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
                        setResult(BroadcastActions.requestCodeContactDetail, intent);
                        finish();
                    } else {
                        if (!contact.isStarred()) {
                            // Deselect removes the entry by wechat id rather than by object, since
                            // picks loaded from the intent or returned by search can be different
                            // objects from the row's contact.
                            if (contact.isSelected()) {
                                for (int j = 0; j < selectedContacts.size(); j++) {
                                    if (selectedContacts.get(j).getWechat()
                                            .equals(contact.getWechat())) {
                                        contact.setSelected(false);
                                        selectedContacts.remove(j);
                                        refreshEmptyState();
                                        break;
                                    }
                                }
                            } else {
                                contact.setSelected(true);
                                refreshEmptyState();
                                selectedContacts.add(contact);
                            }
                            // Redraws the strip after either branch so it matches
                            // selectedContacts.
                            notifySelectedChanged();
                        }
                    }
                } else {
                    openContactDetail(contact);
                }
            }
        });

        listView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                // itemPosition -1 means no row was hit; only button 0, the cancel item from
                // setupMenu, deletes. The slid row is closed in every case.
                if (itemPosition != -1) {
                    if (buttonPosition == 0) {
                        deleteFavorite(itemPosition);
                    }
                }
                listView.closeSlidedItem();
                return 0;
            }
        });
    }

    /**
     * Shows the no-data text when favorites is empty and the list frame otherwise, then redraws
     * the list. The null checks cover the lists and views, but not the adapter, so this must only
     * run after onCreate has created the adapter.
     */
    private void refreshEmptyState() {
        if (favorites != null && noDataText != null) {
            if (favorites.size() == 0) {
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
     * Sets up a horizontal one-row strip of picks backed by selectedContacts, with this activity
     * receiving its item taps. The strip and OK button are shown only in multi-choice mode, and
     * only then are the intent's picks and existing members loaded.
     */
    private void initSelectedRecycler() {
        selectedRecycler = findViewById(R.id.seleced_member_recycler);
        selectedRecycler.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(MyFavoriteActivity.this, 1);
        layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(layoutManager);
        selectedAdapter = new SelectedMemberAdapter(selectedContacts);
        selectedAdapter.setOnItemClickListener(this);
        selectedRecycler.setAdapter(selectedAdapter);
        TextView okText = findViewById(R.id.ok_text);
        okText.setOnClickListener(this);
        if (selectMode && !singleChoice) {
            // Runs before loadFavorites is called in onCreate, so both lists are filled before a
            // reply marks matching rows selected or starred.
            loadSelectedFromIntent();
            selectedRecycler.setVisibility(View.VISIBLE);
            okText.setVisibility(View.VISIBLE);
        } else {
            selectedRecycler.setVisibility(View.GONE);
            okText.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the caller's current picks and existing members from the launch extras; both are cast
     * unchecked and used without null checks, so a multi-choice caller has to supply both lists,
     * empty ones included.
     */
    private void loadSelectedFromIntent() {
        Bundle extras = getIntent().getExtras();
        ArrayList<Contact> selected
                = (ArrayList<Contact>) extras.get(BroadcastActions.extraAddMemberContact);
        if (selected.size() > 0) {
            selectedContacts.addAll(selected);
        }
        ArrayList<Contact> existed
                = (ArrayList<Contact>) extras.get(BroadcastActions.extraExistedContact);
        if (existed.size() > 0) {
            preselected.addAll(existed);
        }
        notifySelectedChanged();
    }

    private void notifySelectedChanged() {
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the picks to the caller under result code requestCodeSelectMember and closes.
     */
    private void confirmSelection() {
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedContacts);
        setResult(BroadcastActions.requestCodeSelectMember, intent);
        finish();
    }

    /**
     * Same payload as confirmSelection but under requestCodeEditGroup, and it does not finish; the
     * caller can tell a back exit from an OK by the result code.
     */
    private void returnSelectionOnBack() {
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedContacts);
        setResult(BroadcastActions.requestCodeEditGroup, intent);
    }

    /**
     * Starts the search screen with this screen's mode flags and a search type naming the
     * favorites search. Single choice waits for one contact under requestCodeContactSearch;
     * multi-choice also sends existing members and current picks and waits under
     * requestCodeConference; browsing mode awaits no result.
     */
    private void openSearch() {
        Intent intent = new Intent(MyFavoriteActivity.this, SearchActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, selectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, singleChoice);
        intent.putExtra(BroadcastActions.extraIsNewGroup, searchEnabled);
        intent.putExtra(BroadcastActions.extraIsMeeting, groupSearchEnabled);
        intent.putExtra("SEARCH_TYPE", "SEARCH_MY_FAVORITE");
        if (selectMode) {
            if (singleChoice) {
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            } else {
                intent.putExtra(BroadcastActions.extraExistedContact, preselected);
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedContacts);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        } else {
            startActivity(intent);
        }
    }

    /**
     * Reloads favorites when a favoriteChangeAction broadcast arrives while registered, from
     * onCreate until onDestroy.
     */
    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action.equals(BroadcastActions.favoriteChangeAction)) {
                        loadFavorites();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.favoriteChangeAction);
        registerReceiver(refreshReceiver, filter);
    }

    private void unregisterRefreshReceiver() {
        if(this != null) {
            unregisterReceiver(refreshReceiver);
        }
    }


    /**
     * Tapping a pick in the strip removes it. Matching favorite rows get the negation of that
     * pick's own selected flag, e.g. a pick whose flag is true clears the row's selection, and
     * then the entry leaves selectedContacts.
     */
    @Override
    public void onItemClick2(View view, int position) {
        updateSelectedState(selectedContacts.get(position).getWechat(),
                !selectedContacts.get(position).isSelected());
        selectedContacts.remove(position);
        notifySelectedChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Single choice: the contact chosen in search is passed on unchanged to this screen's
        // caller, and this screen closes as well.
        if (requestCode == BroadcastActions.requestCodeContactSearch) {
            if (resultCode == BroadcastActions.requestCodeContactDetail) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    Contact singleChoosed
                            = (Contact) bundle.get(BroadcastActions.extraSingleChooseFromContact);
                    Intent intent = new Intent();
                    intent.putExtra(BroadcastActions.extraSingleChooseFromContact, singleChoosed);
                    setResult(BroadcastActions.requestCodeContactDetail, intent);
                    finish();
                }
            }
        }
        // requestCodeSelectMember means the search screen was confirmed, so its list becomes the
        // selection and is returned to the caller at once.
        if (requestCode == BroadcastActions.requestCodeConference) {
            if (resultCode == BroadcastActions.requestCodeSelectMember) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    ArrayList<Contact> changedSelected
                            = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
                    // Replace the current selection with the one returned by the search
                    selectedContacts.clear();
                    selectedContacts.addAll(changedSelected);
                    selectedAdapter.notifyDataSetChanged();
                    confirmSelection();
                }
            }
            // requestCodeEditGroup means the user backed out of search with a possibly changed
            // selection; this screen stays open and its rows are brought into line.
            if (resultCode == BroadcastActions.requestCodeEditGroup) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    ArrayList<Contact> changedSelected
                            = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
                    // totalSelected is the union of old and returned picks: returned-only entries
                    // are flagged selected, old-only entries unselected, then each entry's flag is
                    // pushed to matching favorite rows. Example: old picks {A,B}, returned {B,C}:
                    // A becomes false, C true, B keeps its flag.
                    ArrayList<Contact> totalSelected = new ArrayList<>();
                    totalSelected.addAll(selectedContacts);
                    for (Contact person : changedSelected) {
                        boolean existed = false;
                        for (Contact contact : selectedContacts) {
                            if (person.getWechat().equals(contact.getWechat())) {
                                existed = true;
                                break;
                            }
                        }
                        if (!existed) {
                            person.setSelected(true);
                            totalSelected.add(person);
                        }
                    }
                    for (Contact person : selectedContacts) {
                        boolean existed = false;
                        for (Contact contact : changedSelected) {
                            if (person.getWechat().equals(contact.getWechat())) {
                                existed = true;
                                break;
                            }
                        }
                        if (!existed) {
                            for (Contact contact : totalSelected) {
                                if (person.getWechat().equals(contact.getWechat())) {
                                    contact.setSelected(false);
                                    break;
                                }
                            }
                        }
                    }
                    for (Contact person : totalSelected) {
                        updateSelectedState(person.getWechat(), person.isSelected());
                    }
                    // The returned list, not the union, becomes the new selection.
                    selectedContacts.clear();
                    selectedContacts.addAll(changedSelected);
                    selectedAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the back result first, since super.onBackPressed finishes the activity.
        returnSelectionOnBack();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                // The on-screen back arrow and text return the same result as the system back key,
                // then close.
                returnSelectionOnBack();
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
        // Runs before super.onCreate, so the translucent status bar is in place before any content
        // view is set.
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorite);
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent without extras gives a null bundle here, so callers are expected to
            // always pass the mode flags.
            Bundle bundle = intent.getExtras();
            selectMode = bundle.getBoolean(BroadcastActions.extraIsChoosed, false);
            singleChoice = bundle.getBoolean(BroadcastActions.extraIsSingleChoosed, false);
            searchEnabled = bundle.getBoolean(BroadcastActions.extraIsNewGroup, true);
            groupSearchEnabled = bundle.getBoolean(BroadcastActions.extraIsMeeting, false);
        }
        // Created before initViews and initSelectedRecycler, which hand them to listeners and the
        // strip adapter.
        preselected = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        favorites = new ArrayList<>();

        initViews();
        setupMenu();
        initSelectedRecycler();

        // Created before loadFavorites because its callback calls refreshEmptyState, which redraws
        // through the adapter.
        adapter = new ContactAdapter(MyFavoriteActivity.this, favorites,
                selectMode, singleChoice, false);
        loadFavorites();

        listView.setAdapter(adapter);
        registerRefreshReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, before the activity is torn down.
        unregisterRefreshReceiver();
        super.onDestroy();
    }
}
