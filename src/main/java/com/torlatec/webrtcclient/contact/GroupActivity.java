/*
 * Lists the user's groups in a swipeable list loaded through GroupApi, either for browsing or for
 * picking contacts through them, depending on boolean flags read from the launching Intent.
 * onCreate reads the flags, starts the fetch, builds the strip of selected members and the list
 * adapter, then registers a local broadcast receiver that refetches the list whenever a
 * group-change action arrives. Tapping a row or the search bar opens GroupDetailActivity or
 * SearchActivity with the same flags; in multi-select mode the current selections go along too.
 * Their results come back through onActivityResult, which either updates selectedUsers or finishes
 * with a result for this screen's caller. The groups list is shared with GroupAdapter, so each
 * change to it ends in updateEmptyState, which notifies the adapter.
 */
package com.torlatec.webrtcclient.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends CCIBaseActivity implements View.OnClickListener,
        SelectedMemberAdapter.OnItemClickListener {

    /**
     * Overwritten for every group parsed in fetchGroups, so after a fetch it holds the member
     * count of the last group in the response.
     */
    private int memberCount = 0;
    /**
     * This same instance is handed to GroupAdapter in onCreate, so fetches and deletes change it
     * in place instead of replacing it.
     */
    private ArrayList<Group> groups = new ArrayList<Group>();
    private SlideAndDragListView groupList;
    /**
     * Set to the tapped row index in openGroupDetail; stays -1 until a row has been opened.
     */
    private int selectedIndex = -1;
    private RecyclerView memberRecycler;
    private SelectedMemberAdapter memberAdapter;
    private BroadcastReceiver receiver = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * selectMode turns on picking and singleSelect makes a pick return one contact. allowMenu and
     * hideMenu only choose the empty-list text or are forwarded to the detail and search screens.
     */
    private boolean selectMode = false;
    private boolean singleSelect = false;
    private boolean allowMenu = false;
    private boolean hideMenu = false;
    /**
     * Created in onCreate before initMemberRecycler, because the member adapter is built on this
     * list instance. Entries are removed by onItemClick2 and replaced by child results.
     */
    private ArrayList<Contact> selectedUsers;
    /**
     * Filled only from the launching extras and forwarded unchanged to child screens.
     */
    private ArrayList<Contact> selectedGroups;
    private TextView emptyText;

    private GroupAdapter groupAdapter;

    private ImageView addButton;

    /**
     * Runs before onCreate reads the mode flags, so nothing here may depend on them. addButton is
     * stored because initMemberRecycler later toggles its visibility, so this method must run
     * first.
     */
    private void initViews(){
        ImageView back_image = findViewById(R.id.back_image);
        back_image.setOnClickListener(this);
        TextView back_text = findViewById(R.id.back_text);
        back_text.setOnClickListener(this);
        addButton = findViewById(R.id.add_text);
        addButton.setOnClickListener(this);

        LinearLayout search_linear = findViewById(R.id.search_linear);
        search_linear.setOnClickListener(this);

        emptyText = findViewById(R.id.nodata_text);

        groupList = findViewById(R.id.groups_list);
        groupList.setOnItemClickListener(new SlideAndDragListView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                openGroupDetail(position);
            }
        });

        groupList.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {

            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                // A position of -1 means no row. The slid item is closed in either case, and
                // nothing is deleted until the dialog is confirmed.
                if(itemPosition!= -1) {
                    final int position = itemPosition;
                    //delete
                    showDeleteDialog(position);
                    groupList.closeSlidedItem();

                } else {
                    groupList.closeSlidedItem();
                }
                return 0;
            }
        });
    }

    /**
     * OK passes the row index to deleteGroup; Cancel only dismisses, leaving the list unchanged.
     */
    private void showDeleteDialog(final int position){
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.str_del_group)).setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                deleteGroup(position);
            }
        }).setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Passes the query key straight through as the name filter for the group fetch.
     */
    private void refreshGroups(String queryKey){
        fetchGroups(queryKey);
    }

    /**
     * Needs selectedUsers and addButton to exist already. A GridLayoutManager with span count 1
     * and horizontal orientation gives one row that scrolls sideways.
     */
    private void initMemberRecycler(){
        memberRecycler = findViewById(R.id.seleced_member_recycler);
        memberRecycler.setHasFixedSize(true);
        // single-row horizontal grid
        GridLayoutManager mLayoutManager = new GridLayoutManager(GroupActivity.this, 1);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        memberRecycler.setLayoutManager(mLayoutManager);

        memberAdapter = new SelectedMemberAdapter(selectedUsers);
        memberAdapter.setOnItemClickListener(this);
        memberRecycler.setAdapter(memberAdapter);

        TextView ok_text = findViewById(R.id.ok_text);
        ok_text.setOnClickListener(this);

        // Only multi-select mode shows the strip and the OK button. Single-select and browse modes
        // show the add button instead.
        if(selectMode && !singleSelect) {
            //show selecte box and ok button, hide + button
            loadSelectedMembers();
            memberRecycler.setVisibility(View.VISIBLE);
            ok_text.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        } else {
            //hide selecte box and hide ok button, show + button
            memberRecycler.setVisibility(View.GONE);
            ok_text.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The index is used only to read the id. Removal then matches by id, so if a broadcast refetch
     * reorders the list before the server answers, the right group still goes. If that id is no
     * longer present, the loop removes nothing.
     */
    private void deleteGroup(final int position){
        // The position must still be a valid index into groups when the dialog is confirmed.
        final String groupId = groups.get(position).getId();
        GroupApi.deleteGroup(groupId, new ApiCallbacks.ApiCallback(){
            @Override
            public void onSuccess(Object result) {
                Log.i("callApiDeleteGroup", "callApiDeleteGroup Success");
                Log.i("callApiDeleteGroup", result.toString());
                // The server's result text is shown to the user as a toast.
                AppHelper.showToast(getApplicationContext(), result.toString());
                // Removes the group with the id captured when the delete was confirmed, and only
                // after the server reports success.
                for (int i = 0; i < groups.size(); i++) {
                    if (groupId.equals(groups.get(i).getId())) {
                        groups.remove(i);
                        break;
                    }
                }
                updateEmptyState();
            }

            @Override
            public void onFailure(String message) {
                Log.i("callApiDeleteGroup", "callApiDeleteGroup Fail" + message);
                // A failure message is shown only when AppHelper accepts it as a valid string;
                // otherwise it is only logged.
                if(!AppHelper.isInvalidString(message)) {
                    AppHelper.showToast(getApplicationContext(), message);
                }
            }
        });
    }

    /**
     * Expects a JSONArray of objects, each with name, id and a userGroupDetails array. All entries
     * are parsed into a temporary list, and groups is swapped only after that, so a JSONException
     * on any entry leaves the previous list and the adapter untouched.
     */
    private void fetchGroups(String name){
        GroupApi.getGroupContacts(name, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object responseObj) {
                Log.i("apiGetGroup", "apiGetGroup Success");
                Log.i("apiGetGroup", responseObj.toString());
                JSONArray response = (JSONArray)responseObj;
                try {
                    ArrayList<Group> g = new ArrayList<Group>();
                    for (int i=0; i<response.length();i++) {
                        JSONObject g_obj = (JSONObject)response.get(i);
                        String name = g_obj.getString("name");
                        JSONArray users = g_obj.getJSONArray("userGroupDetails");
                        // The member count is the length of userGroupDetails; for example, an
                        // entry with three detail objects becomes a Group with count 3.
                        memberCount = users.length();
                        String id = g_obj.getString("id");
                        g.add(new Group(name, memberCount, id));
                    }
                    groups.clear();
                    groups.addAll(g);

                    updateEmptyState();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message) {
                Log.i("apiGetGroup", "apiGetGroup Fail" + message);
                if(!AppHelper.isInvalidString(message)) {
                    AppHelper.showToast(getApplicationContext(), message);
                }
            }
        });
    }

    /**
     * Appends both extras to the existing lists instead of replacing them. It is called only from
     * initMemberRecycler in multi-select mode and reads both extras without a presence check.
     */
    private void loadSelectedMembers(){
        //get selected users and groups passed in by the caller
        Intent it = getIntent();
        Bundle b_members = it.getExtras();
        ArrayList<Contact> members = (ArrayList<Contact>)(b_members.get(BroadcastActions.extraAddMemberContact));
        if(members.size()>0) {
            selectedUsers.addAll(members);
        }
        ArrayList<Contact> oldgroups = (ArrayList<Contact>)(b_members.get(BroadcastActions.extraExistedContact));
        if(oldgroups.size()>0)
        {
            selectedGroups.addAll(oldgroups);
        }
        notifyMembersChanged();
    }

    /**
     * The request code follows the mode. Single-select uses requestCodeContactSearch, multi-select
     * uses requestCodeConference and sends both selections, and browse mode expects no result.
     */
    private void openGroupDetail(int index){
        selectedIndex = index;
        Intent intent = new Intent(this, GroupDetailActivity.class);
        Group group = groups.get(index);
        String uid = group.getId();
        intent.putExtra(BroadcastActions.extraGroupId, uid);
        intent.putExtra(BroadcastActions.extraIsChoosed, selectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, singleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, allowMenu);
        intent.putExtra(BroadcastActions.extraIsMeeting,hideMenu);
        if (selectMode) {
            if (singleSelect) {
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            }
            else {
                intent.putExtra(BroadcastActions.extraExistedContact,selectedGroups); //select existed group
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedUsers);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * Every change to the strip's contents, whether loaded, removed or replaced, goes through here
     * so the strip redraws.
     */
    private void notifyMembersChanged() {
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a menu with one delete item 206 wide, direction -1, white text on the ccired color,
     * and attaches it to every row of the group list.
     */
    private void setupSlideMenu(){
        Menu menu = new Menu(false, 0, 0);
        MenuItem deleteItem = new MenuItem.Builder().setWidth(206)
                .setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.ccired)))
                .setText(getString(R.string.str_delete)).setDirection(-1)
                .setTextColor(Color.parseColor("#ffffff")).build();

        menu.addItem(deleteItem);
        groupList.setMenu(menu);
    }

    private void updateEmptyState(){
        // Bails out if the views or the list are not set up yet.
        if(null == groups || null == emptyText) return;

        if(groups.size() == 0) {
            String emptyString = "";

            // The empty message differs between select mode and browse mode.
            if(selectMode) {
                emptyString = getResources().getString(R.string.str_nodata_group2);
            } else {
                emptyString = getResources().getString(R.string.str_nodata_group);
            }

            emptyText.setText(emptyString);
            emptyText.setVisibility(View.VISIBLE);
            groupList.setVisibility(View.GONE);
        }

        else {
            emptyText.setVisibility(View.GONE);
            groupList.setVisibility(View.VISIBLE);
        }

        // The adapter is notified in both branches, so the list redraws after either a fetch or a
        // delete.
        groupAdapter.notifyDataSetChanged();
    }
    /**
     * Returns selectedUsers under requestCodeSelectMember and finishes. A parent GroupActivity
     * that receives this code calls confirmSelection too, so the whole chain of screens closes
     * back to the first caller.
     */
    private void confirmSelection(){
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedUsers);
        setResult(BroadcastActions.requestCodeSelectMember, intent);
        finish();
    }
    /**
     * Uses the same extra but under requestCodeEditGroup and does not finish. A parent receiving
     * this code only replaces its strip and stays open, so edits survive going back.
     */
    private void saveResult() {
        //save the selected list to parent
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedUsers);
        setResult(BroadcastActions.requestCodeEditGroup, intent);
    }

    private void openAddGroup(){
        Intent intent = new Intent(this, AddGroupActivity.class);
        startActivity(intent);
    }

    /**
     * Mirrors openGroupDetail's flag and request-code handling, and also sets SEARCH_TYPE so the
     * search screen searches groups.
     */
    private void openSearch(){
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, selectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, singleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, allowMenu);
        intent.putExtra("SEARCH_TYPE", "SEARCH_GROUP");
        intent.putExtra(BroadcastActions.extraIsMeeting, hideMenu);

        if (selectMode) {
            if (singleSelect) {
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            }
            else {
                intent.putExtra(BroadcastActions.extraExistedContact, selectedGroups); //select existed group
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedUsers);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        }
        else {
            startActivity(intent);
        }
    }
    /**
     * Registered at the end of onCreate and removed in onDestroy, so a group change made on any
     * other screen refetches this list while the activity is alive.
     */
    private void registerReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null and action checks keep other broadcasts from triggering a fetch.
                if (intent != null && intent.getAction().equals(BroadcastActions.groupChangeAction)) {
                    fetchGroups("");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.groupChangeAction);
        broadcastManager.registerReceiver(receiver, filter);
    }
    private void unregisterReceiver(){
        if(this != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Tapping a chip in the strip removes that contact by its position.
     */
    @Override
    public void onItemClick2(final View view, final int position) {
        selectedUsers.remove(position);

        notifyMembersChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Single-select chain: a child returns one contact under requestCodeContactDetail, and
        // this screen passes it on with the same code and finishes.
        if (requestCode == BroadcastActions.requestCodeContactSearch) {
            if(resultCode == BroadcastActions.requestCodeContactDetail) {
                if(data!=null) {
                    Contact user = (Contact) data.getExtras().get(BroadcastActions.extraSingleChooseFromContact);
                    //close myself all
                    Intent intent = new Intent();
                    intent.putExtra(BroadcastActions.extraSingleChooseFromContact, user);
                    setResult(BroadcastActions.requestCodeContactDetail, intent);
                    finish();
                }
            }
        }

        // Multi-select results: requestCodeSelectMember replaces the selection and finishes, while
        // requestCodeEditGroup only replaces it and stays open.
        if (requestCode == BroadcastActions.requestCodeConference) {

            if (resultCode == BroadcastActions.requestCodeSelectMember) {
                if (data != null) {
                    Bundle b_users = data.getExtras();
                    ArrayList<Contact> users = (ArrayList<Contact>) (b_users.get((BroadcastActions.extraMemberChoosed)));
                    // Clearing before addAll replaces the selection instead of merging. The child
                    // already received the full current list, so its result is complete.
                    selectedUsers.clear();
                    selectedUsers.addAll(users);
                    notifyMembersChanged();

                    confirmSelection();
                }
            }

            if(resultCode == BroadcastActions.requestCodeEditGroup) {
                if(data!=null) {
                    Bundle b_users = data.getExtras();
                    ArrayList<Contact> users = (ArrayList<Contact>) (b_users.get((BroadcastActions.extraMemberChoosed)));
                    selectedUsers.clear();
                    selectedUsers.addAll(users);
                    notifyMembersChanged();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The selection is recorded before the activity finishes, so the parent receives it with
        // requestCodeEditGroup.
        saveResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The back text and the back arrow behave the same: both save the result and then
            // finish.
            case R.id.back_text:
            case R.id.back_image:
                saveResult();
                finish();
                break;
            case R.id.add_text:
                openAddGroup();
                break;
            case R.id.ok_text:
                confirmSelection();
                break;
            case R.id.search_linear:
                openSearch();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. Views and the slide menu come first, then the flags. The selection lists
     * are created before initMemberRecycler, and the group adapter is set before the receiver can
     * trigger a fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        initViews();
        setupSlideMenu();

        Intent it = getIntent();
        if (it != null) {
            Bundle bundle = it.getExtras();
            selectMode = bundle.getBoolean(BroadcastActions.extraIsChoosed, false);
            singleSelect = bundle.getBoolean(BroadcastActions.extraIsSingleChoosed,false);
            // allowMenu defaults to true when the extra is missing; the other flags default to
            // false.
            allowMenu = bundle.getBoolean(BroadcastActions.extraIsNewGroup, true);
            hideMenu = bundle.getBoolean(BroadcastActions.extraIsMeeting, false);

        }

        refreshGroups("");
        selectedGroups = new ArrayList<Contact>();
        selectedUsers = new ArrayList<Contact>();
        initMemberRecycler(); //selected member list
        groupAdapter = new GroupAdapter(this, groups);
        groupList.setAdapter(groupAdapter);

        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        // Drops the receiver registered in onCreate so broadcasts no longer reach this finished
        // activity.
        unregisterReceiver();
        super.onDestroy();
    }
}
