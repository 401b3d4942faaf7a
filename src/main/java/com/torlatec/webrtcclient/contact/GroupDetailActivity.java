/*
 * Shows the members of one server-side group as a letter-sorted list and either manages the group
 * (rename, delete, add or remove members, start a meeting) or, when the launching intent asks for
 * select mode, lets the user pick members and returns them as the activity result. onCreate reads
 * the mode flags and group id from the extras, builds the views, fills selectedMembers and
 * excludedMembers from the extras in multi-select mode, then fetches the group. fetchGroupDetail
 * rebuilds groupMembers from the response and flags each row selected or already existing against
 * those two lists. Row taps, the select-all icon, the selected-members strip and results from the
 * picker and search screens all change groupMembers and selectedMembers, and each change reaches
 * the adapters through notifyDataSetChanged. Server changes to the group end with a local
 * groupChangeAction broadcast.
 */
package com.torlatec.webrtcclient.contact;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.conference.NewMeetingActivity;
import com.torlatec.webrtcclient.sortlistview.CharacterParser;
import com.torlatec.webrtcclient.sortlistview.PinyinComparator;
import com.torlatec.webrtcclient.sortlistview.SideBar;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailActivity extends CCIBaseActivity implements View.OnClickListener, SelectedMemberAdapter.OnItemClickListener{

    private TextView groupNameText;
    private SlideAndDragListView memberListView;
    /**
     * Built in onCreate over groupMembers, after the fetch has been started; the fetch callback
     * and every selection helper call notifyDataSetChanged on it.
     */
    private ContactAdapter memberAdapter;
    private SideBar letterSideBar;
    /**
     * Shared by the member popup and the more menu, so at most one of them is tracked at a time
     * and dismissPopup closes whichever was shown last.
     */
    private PopupWindow popupWindow;
    private ImageView moreImage;
    /**
     * Rows shown in the list, kept sorted by addSortedMember. Its contents are replaced with clear
     * and addAll rather than by assigning a new list, so the adapter built over this object keeps
     * seeing the current rows.
     */
    private ArrayList<Contact> groupMembers = new ArrayList<>();
    /**
     * Sent to the contact picker as its add-member extra.
     */
    private ArrayList<Contact> presetMembers = new ArrayList<>();
    /**
     * Contacts that count as already in the target, filled from the intent extras in multi-select
     * mode or from the old member list before an add; markSelectedState flags matching rows as
     * existed.
     */
    private ArrayList<Contact> excludedMembers = new ArrayList<>();
    private String groupId = "";
    /**
     * isSelectMode, isSingleSelect, hasPermission and isSearchEnabled are read once from the
     * extras in onCreate. hasPermission defaults to true there, the others to false; hasPermission
     * and isSearchEnabled are only forwarded to the search screen.
     */
    private boolean isSelectMode = false;
    private boolean isSingleSelect = false;
    private boolean isSearchEnabled = false;
    private boolean hasPermission = false;

    /**
     * Contacts picked so far in multi-select mode. Created in onCreate before initSelectedList,
     * because the strip adapter is built over this same list and loadIntentMembers adds to it.
     */
    private ArrayList<Contact> selectedMembers;

    private RecyclerView selectedMembersRecycler;
    private SelectedMemberAdapter selectedMembersAdapter;

    private ImageView selectAllImage;
    private TextView personsText;
    /**
     * Cached result of the last updateSelectAllState call; selectAll refreshes it before using it.
     */
    private boolean allSelected;
    /**
     * Set in onCreate; sendRefreshBroadcast needs it.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * The modal value is passed through unchanged as the meeting model extra; onClick passes 3 or
     * 2 depending on which more-menu entry was tapped. The whole current member list and the group
     * name, used as the back text, go to the new screen.
     */
    private void startMeeting(int modal) {
        Intent intent = new Intent(this, NewMeetingActivity.class);
        intent.putExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, modal);
        intent.putExtra(NewMeetingActivity.PERSON_LIST_EXTRA, groupMembers);
        intent.putExtra(BroadcastActions.extraIsGroup, true);
        intent.putExtra(NewMeetingActivity.BACK_TEXT_EXTRA, groupNameText.getText().toString());
        startActivity(intent);
    }

    /**
     * Appends without a duplicate check, so callers only call it for rows whose selected flag is
     * false.
     */
    private void selectMember(Contact selectedContact) {
        selectedContact.setSelected(true);
        memberAdapter.notifyDataSetChanged();
        selectedMembers.add(selectedContact);
    }

    /**
     * Does nothing while a popup is already showing. The popup is full-screen, and touching its
     * root layout dismisses it; onTouch returns false, so the event is not consumed. The remove
     * entry's click listener is set twice, and the later one, which removes this member, is the
     * one that stays.
     */
    private void showMemberPopup(final Contact contact, View anchor) {
        if (popupWindow != null && popupWindow.isShowing()) {
        } else {
            View layout = getLayoutInflater().inflate(R.layout.popup_group_member, null, false);
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, false);
            RelativeLayout cancelRelative = layout.findViewById(R.id.cancel_relative);
            cancelRelative.setOnClickListener(this);
            RelativeLayout removeRelative = layout.findViewById(R.id.group_member_remove_relative);
            removeRelative.setOnClickListener(this);
            RelativeLayout memberRelative = layout.findViewById(R.id.group_member_relative);
            memberRelative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContactDetail(contact);
                    dismissPopup();
                }
            });

            removeRelative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeMember(contact);
                    dismissPopup();
                }
            });
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismissPopup();
                    return false;
                }
            });
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            AppHelper.getNavigationBarSize(this);
            popupWindow.showAtLocation(layout, Gravity.TOP, 0, 0);
        }
    }

    private void loadGroupDetail(final String id) {
        fetchGroupDetail(id);
    }

    /**
     * Matches rows by address or by user id and, with no break, applies the flag to every row that
     * matches. For example, two rows sharing a user id are both updated, each with its own
     * notifyDataSetChanged.
     */
    private void updateMemberSelection(String u_id, String m_id, boolean isSelected) {
        for (int i = 0; i < groupMembers.size(); i++) {
            if (groupMembers.get(i).getAddress().equals(m_id)
                    || groupMembers.get(i).getUserId().equals(u_id)) {
                groupMembers.get(i).setSelected(isSelected);
                memberAdapter.notifyDataSetChanged();
            } else {
                continue;
            }

        }
    }

    /**
     * The sort letter comes from the first character of the name's pinyin: if toPinyin gives
     * "wang...", the letter is "W"; a first character outside A-Z, or an empty pinyin string,
     * gives "#". The whole list is re-sorted after each insert, so it stays ordered by
     * PinyinComparator after every call.
     */
    private void addSortedMember(ArrayList<Contact> members, Contact contact) {
        CharacterParser characterParser = CharacterParser.getInstance();
        String pinyinString = characterParser.toPinyin(contact.getName());
        if(pinyinString.length()>0){
            String sortString = pinyinString.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                contact.setSortLetters(sortString.toUpperCase());
            } else {
                contact.setSortLetters("#");
            }
        }else{
            contact.setSortLetters("#");
        }

        PinyinComparator comparator = new PinyinComparator();
        members.add(contact);
        Collections.sort(members, comparator);
    }

    /**
     * A GridLayoutManager with one span and horizontal orientation lays the chips out in a single
     * scrolling row. This needs moreImage from initViews. Only multi-select mode shows the strip
     * and the OK text and loads the intent's lists; otherwise both are hidden and the more icon is
     * shown.
     */
    private void initSelectedList() {
        selectedMembersRecycler = findViewById(R.id.seleced_member_recycler);
        selectedMembersRecycler.setHasFixedSize(true);
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 1);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedMembersRecycler.setLayoutManager(linearLayoutManager);
        selectedMembersAdapter = new SelectedMemberAdapter(selectedMembers);
        selectedMembersAdapter.setOnItemClickListener(this);
        selectedMembersRecycler.setAdapter(selectedMembersAdapter);

        TextView okText = findViewById(R.id.ok_text);
        okText.setOnClickListener(this);

        if (isSelectMode && !isSingleSelect) {
            loadIntentMembers();
            selectedMembersRecycler.setVisibility(View.VISIBLE);
            okText.setVisibility(View.VISIBLE);
            moreImage.setVisibility(View.GONE);
        } else {
            selectedMembersRecycler.setVisibility(View.GONE);
            okText.setVisibility(View.GONE);
            moreImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes only the first entry in selectedMembers that matches by address or user id. The
     * false flag is set on the passed contact, not on the list entry that was removed. If nothing
     * matches, nothing changes and the row keeps its flag.
     */
    private void deselectMember(Contact selectedContact) {
        for (int i = 0; i < selectedMembers.size(); i++) {
            if (selectedMembers.get(i).getAddress().equals(selectedContact.getAddress())
                    || selectedMembers.get(i).getUserId().equals(selectedContact.getUserId())) {
                selectedContact.setSelected(false);
                selectedMembers.remove(i);
                memberAdapter.notifyDataSetChanged();
                break;
            } else {
                continue;
            }
        }
    }

    /**
     * If any field is missing, the JSONException ends parsing before groupMembers is cleared, so
     * the old rows stay. Only the name label may already have been updated, because it is set
     * first.
     */
    private void fetchGroupDetail(final String id) {
        GroupApi.getGroupById(id, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.i("callApiGetGroupById", "callApiGetGroupById Success");
                LogUtils.logInfo("callApiGetGroupById", response.toString());
                JSONObject jsonResponse = (JSONObject) response;
                try {
                    groupNameText.setText(jsonResponse.getString("name"));
                    JSONArray membersArray = jsonResponse.getJSONArray("userGroupDetails");
                    // Parsed into a separate list first, so groupMembers changes only after every
                    // entry has parsed.
                    ArrayList<Contact> serverMembers = new ArrayList<>();
                    for (int i = 0; i < membersArray.length(); i++) {
                        JSONObject member = (JSONObject) membersArray.get(i);
                        String memberName = member.getString("name");
                        String memberId = member.getString("id");
                        String memberNumber = member.getString("number");
                        String memberPhone = member.getString("phone");
                        String memberEmail = member.getString("email");
                        String memberDepartment = member.getString("deptName");
                        String memberTitle = member.getString("positionName");
                        String memberSourceTmp = member.getString("headImageUrl");

                        String memberSource = member.getString("source");
                        String userId = member.getString("userId");
                        String addressNo = member.getString("headImageUrl");

                        Contact contact = new Contact();
                        contact.setHeadImageUrl(memberSourceTmp);
                        contact.setName(memberName);
                        contact.setUserId(userId);
                        contact.setPhoneNumber(memberPhone);
                        contact.setEmail(memberEmail);
                        // As in the group's search rows: the contact's id is kept as wechat, the
                        // entry's own id as personal id.
                        contact.setWechat(userId);
                        contact.setPersonalId(memberId);
                        contact.setCompany(memberDepartment);
                        contact.setAvatar(memberTitle);
                        // Several setters receive fields other than their names suggest (title as
                        // avatar, number as department, source as both source and status). Readers
                        // of these Contact fields elsewhere in this file depend on this mapping.
                        contact.setDepartment(memberNumber);
                        contact.setSource(memberSource);
                        contact.setStatus(memberSource);
                        // The first account supplies the address and, if it has one, the status
                        // stored as remark.
                        if (member.has("accounts") && !AppHelper.isInvalidString(member.get("accounts").toString())) {
                            JSONArray accArr = member.getJSONArray("accounts");
                            if (accArr.length() > 0) {
                                JSONObject accObj = (JSONObject) accArr.get(0);
                                contact.setAddress(accObj.getString("address"));
                                if (accObj.has("status")) {
                                    contact.setRemark(accObj.getString("status"));
                                }
                            }

                            // If no address came from the first account and the accounts text is
                            // not "[]", the raw accounts text is kept as the address.
                            if (contact.getAddress().isEmpty()
                                    && AppHelper.isInvalidString(contact.getAddress())
                                    && !"[]".equals(member.getString("accounts").trim())) {
                                contact.setAddress(member.getString("accounts"));
                            }
                        }
                        // Replaces the head image URL set earlier: the portal's head-url template
                        // is formatted with the entry's headImageUrl value.
                        contact.setHeadImageUrl(String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), addressNo));
                        // Must run after the address and user id are set, since markSelectedState
                        // matches on both.
                        markSelectedState(contact);
                        addSortedMember(serverMembers, contact);
                    }
                    groupMembers.clear();
                    groupMembers.addAll(serverMembers);
                    // The count label is the localized prefix followed by the member count, for
                    // example the prefix plus "12" for twelve rows.
                    personsText.setText(getResources().getString(R.string.str_persons) + groupMembers.size());
                    memberAdapter.notifyDataSetChanged();
                    updateSelectAllState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                Log.i("callApiGetGroupById", "callApiGetGroupById Fail" + errMsg);
                if (!AppHelper.isInvalidString(errMsg)) {
                    AppHelper.showToast(getApplicationContext(), errMsg);
                }
            }
        });
    }

    /**
     * In multi-select mode both list extras must be present, since neither is checked for null
     * before size() is read. Duplicates are not filtered out.
     */
    private void loadIntentMembers() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            ArrayList<Contact> members = (ArrayList<Contact>) bundle.get(BroadcastActions.extraAddMemberContact);
            if (members.size() > 0) {
                selectedMembers.addAll(members);
            }
            ArrayList<Contact> excluded = (ArrayList<Contact>) bundle.get(BroadcastActions.extraExistedContact);
            if (excluded.size() > 0) {
                excludedMembers.addAll(excluded);
            }
            refreshSelectedAdapter();

        }

    }


    /**
     * The request uses the member entry's id (personal id). The row leaves the local list only
     * after the server agrees; failure is silent.
     */
    private void removeMember(final Contact contact) {
        String userId = contact.getPersonalId();
        // The callback runs dismissPopup again, so the popup is closed even if it is shown again
        // while the request is pending.
        GroupApi.removeGroupMember(groupId, userId, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                groupMembers.remove(contact);
                memberAdapter.notifyDataSetChanged();
                dismissPopup();
                AppHelper.showToast(getApplicationContext(), response.toString());
            }

            @Override
            public void onFailure(String errMsg) {

            }
        });
    }


    /**
     * The label changes only after the server accepts the new name, and any text is sent,
     * including empty text.
     */
    private void renameGroup(final String newName) {
        GroupApi.renameGroup(newName, groupId, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                String msg = response.toString();
                AppHelper.showToast(getApplicationContext(), msg);
                groupNameText.setText(newName);
                sendRefreshBroadcast();
            }

            @Override
            public void onFailure(String errMsg) {
                if (!AppHelper.isInvalidString(errMsg)) {
                    AppHelper.showToast(getApplicationContext(), errMsg);
                }
            }
        });
    }

    private void refreshSelectedAdapter() {
        selectedMembersAdapter.notifyDataSetChanged();
    }

    /**
     * A source of exactly "0" opens the detail as non-personal. Any other value, null included,
     * opens it as personal.
     */
    private void openContactDetail(Contact contact) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        if ("0".equals(contact.getSource())) {
            intent.putExtra(BroadcastActions.extraIsContactPersonal, false);
        } else {
            intent.putExtra(BroadcastActions.extraIsContactPersonal, true);
        }
        intent.putExtra(BroadcastActions.extraIsGroup, true);
        intent.putExtra(BroadcastActions.extraKeyContact, contact);
        startActivity(intent);
    }


    /**
     * One delete item on the right side of each row; the menu click listener in initViews removes
     * that row's member from the group.
     */
    private void initSlideMenu() {
        // create menu
        Menu menu = new Menu(true, 0, AppHelper.dipToPx(this, BroadcastActions.slideMenuHeight));
        // create menu items;
        MenuItem deleteItem = new MenuItem.Builder().setWidth(206)
                .setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.ccired)))
                .setText(getString(R.string.str_delete))
                .setDirection(MenuItem.DIRECTION_RIGHT)
                .setTextColor(Color.parseColor("#ffffff"))
                .build();
        menu.addItem(deleteItem);
        memberListView.setMenu(menu);
    }

    /**
     * In each loop, a match sets the flag and stops the loop, and a miss clears it. So the flag
     * ends true if any entry matches and false if none does. When the list is empty, the loop
     * never runs and the contact's existing flag stays as it was. Because && binds tighter than
     * ||, a match is either an equal non-empty address (case ignored) or an equal user id.
     */
    private void markSelectedState(Contact contact) {


        for (Contact member : selectedMembers) {
            if (!AppHelper.isInvalidString(contact.getAddress()) && contact.getAddress().equalsIgnoreCase(member.getAddress()) || member.getUserId().equals(contact.getUserId()))  {
                contact.setSelected(true);
                break;
            } else {
                contact.setSelected(false);
            }
        }

        for (Contact member : excludedMembers) {
            if (!AppHelper.isInvalidString(contact.getAddress()) && contact.getAddress().equalsIgnoreCase(member.getAddress())|| member.getUserId().equals(contact.getUserId()))  {
                contact.setExisted(true);
                break;
            } else {
                contact.setExisted(false);
            }
        }

    }

    private void initViews() {
        ViewGroup searchRelative = this.findViewById(R.id.search_linear);
        searchRelative.setOnClickListener(this);
        ImageView backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(this);
        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(this);
        moreImage = findViewById(R.id.more_image);
        moreImage.setOnClickListener(this);
        groupNameText = findViewById(R.id.group_name_text);

        letterSideBar = findViewById(R.id.letters_sidebar);

        RelativeLayout addMemberR = findViewById(R.id.add_member_relative);
        addMemberR.setOnClickListener(this);

        RelativeLayout selectAllRelative = findViewById(R.id.select_all_relative);

        memberListView = findViewById(R.id.groupmember_sdlv);
        // The rows in groupMembers are sorted in the same order as the adapter's, so the tapped
        // position indexes that list directly.
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = groupMembers.get(position);
                if (isSelectMode) {
                    // A single pick is returned to the caller at once with the contact-detail
                    // result code, and the screen closes.
                    if (isSingleSelect) {
                        Intent intent = new Intent();
                        intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
                        setResult(BroadcastActions.requestCodeContactDetail, intent);
                        finish();
                    } else {
                        if (contact.isSelected()) {
                            deselectMember(contact);
                        } else {
                            selectMember(contact);
                        }
                        // Both the select-all icon and the strip are refreshed after each toggle,
                        // so they follow the row flags.
                        updateSelectAllState();
                        refreshSelectedAdapter();
                    }
                } else {
                    showMemberPopup(groupMembers.get(position), view);
                }
            }
        });

        memberListView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                // A position of -1 means no row; the slid item is closed either way.
                if (itemPosition != -1) {
                    removeMember(groupMembers.get(itemPosition));
                    memberListView.closeSlidedItem();
                }else {
                    memberListView.closeSlidedItem();
                }
                return 0;
            }
        });

        TextView firstLetterText = findViewById(R.id.first_letter_text);
        letterSideBar.setTextView(firstLetterText);
        letterSideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String selectedString) {
                // The adapter gives -1 when no row has that letter, and the list is then left
                // where it is.
                int pos = memberAdapter.getPositionForSection(selectedString.charAt(0));
                if (pos != -1) {
                    memberListView.setSelection(pos);
                }
            }
        });

        // Select mode hides the add-member row, and only multi-select shows the select-all row.
        if (isSelectMode) {
            addMemberR.setVisibility(View.GONE);
        }
        if (isSelectMode && !isSingleSelect) {
            selectAllRelative.setVisibility(View.VISIBLE);
        }
        selectAllImage = findViewById(R.id.select_all_image);
        selectAllImage.setOnClickListener(this);

        personsText = findViewById(R.id.persons_text);
    }


    private void deleteGroup() {

        // On success, the refresh broadcast goes out before the screen finishes; on failure, the
        // screen stays and any message is shown as a toast.
        GroupApi.deleteGroup(groupId, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.i("callApiDeleteGroup", "callApiDeleteGroup Success");
                Log.i("callApiDeleteGroup", response.toString());
                AppHelper.showToast(getApplicationContext(), response.toString());
                sendRefreshBroadcast();
                finish();
            }

            @Override
            public void onFailure(String errMsg) {
                Log.i("callApiDeleteGroup", "callApiDeleteGroup Fail" + errMsg);
                if (!AppHelper.isInvalidString(errMsg)) {
                    AppHelper.showToast(getApplicationContext(), errMsg);
                }
            }
        });
    }

    /**
     * allSelected is computed once before the loop and not changed inside it, so every row gets
     * the same decision. For example, with three rows where one is existed, one is selected and
     * one is not, allSelected is false, only the third is selected, and the icon turns pressed.
     * Existed rows are never touched. The cached allSelected is not updated here; it is recomputed
     * at the next updateSelectAllState call.
     */
    private void selectAll() {
        updateSelectAllState();
        for (Contact contact : groupMembers) {
            if (contact.isExisted()) {
                continue;
            } else {
                if (allSelected && contact.isSelected()) {
                    deselectMember(contact);
                    selectAllImage.setImageResource(R.drawable.icon_butto_nor);
                } else if (!allSelected && !contact.isSelected()) {
                    selectMember(contact);
                    selectAllImage.setImageResource(R.drawable.icon_butto_pre);
                }

            }
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Existed rows count as selected, so an empty list or a list of only existed rows gives true
     * and the pressed icon.
     */
    private void updateSelectAllState() {
        allSelected = true;
        for (Contact contact : groupMembers) {
            if (contact.isSelected() || contact.isExisted()) {
                continue;
            } else {
                allSelected = false;
                break;
            }
        }
        if (allSelected) {
            selectAllImage.setImageResource(R.drawable.icon_butto_pre);
        } else {
            selectAllImage.setImageResource(R.drawable.icon_butto_nor);
        }

    }

    /**
     * The group is deleted only from the positive button; the negative button just closes the
     * dialog.
     */
    private void showDeleteDialog() {
        new AlertDialog.Builder(this).setTitle("确认删除这个群组吗？")
                .setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroup();
                    }
                }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Every current row is flagged existed before the list is sent, so the picker receives the
     * members with that flag set. The picker's result comes back to onActivityResult under
     * requestCodeConference.
     */
    private void openChooseContact() {
        for (Contact contact : groupMembers) {
            contact.setExisted(true);
        }

        Intent intent = new Intent(this, ChooseFromContactActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, true);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        intent.putExtra(BroadcastActions.extraIsNewGroup, false);
        intent.putExtra(BroadcastActions.extraIsGroup, true);
        intent.putExtra(BroadcastActions.extraAddMemberContact, presetMembers);
        intent.putExtra(BroadcastActions.extraExistedContact, groupMembers);
        startActivityForResult(intent, BroadcastActions.requestCodeConference);
    }

    /**
     * The edit field is prefilled with the current name and the cursor placed at its end. OK sends
     * the text as typed, without checking it.
     */
    private void showRenameDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        final ClearEditText dialogEditText = v.findViewById(R.id.dialog_edit);
        dialogEditText.setText(groupNameText.getText());
        dialogEditText.setSelection(groupNameText.getText().length());
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(v);
        builder.setMessage(getResources().getString(R.string.str_change_group_name));
        builder.setPositiveButton(getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                renameGroup(dialogEditText.getText().toString());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same payload as setSelectionResult but with the select-member result code, and the screen
     * finishes.
     */
    private void finishWithSelection() {
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedMembers);
        setResult(BroadcastActions.requestCodeSelectMember, intent);
        finish();
    }

    /**
     * Sets the result only; the caller finishes, so the edit-group result goes back on any back
     * navigation.
     */
    private void setSelectionResult() {
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedMembers);
        setResult(BroadcastActions.requestCodeEditGroup, intent);
    }

    /**
     * Does nothing while a popup is showing. The menu drops below the more icon, shifted up by 60
     * dp converted to pixels; touching its root layout dismisses it.
     */
    private void showMoreMenu() {

        if (popupWindow != null && popupWindow.isShowing()) {
        } else {
            View moreLayout = getLayoutInflater().inflate(R.layout.popup_group_detail_more, null, false);
            popupWindow = new PopupWindow(moreLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, false);
            RelativeLayout initiateMeetingRelative = moreLayout.findViewById(R.id.initiate_meeting_relative);
            initiateMeetingRelative.setOnClickListener(this);
            RelativeLayout commonMeetingRelative = moreLayout.findViewById(R.id.common_meeting_relative);
            commonMeetingRelative.setOnClickListener(this);
            RelativeLayout modifyNameRelative = moreLayout.findViewById(R.id.modify_name_relative);
            modifyNameRelative.setOnClickListener(this);
            RelativeLayout deleteGroupRelative = moreLayout.findViewById(R.id.delete_group_relative);
            deleteGroupRelative.setOnClickListener(this);
            moreLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dismissPopup();
                    return false;
                }
            });
            int diff = AppHelper.dipToPx(this, -60.0F);
            popupWindow.showAsDropDown(moreImage, 0, diff);

        }
    }

    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Only multi-select sends the member and selection lists and expects a list back under
     * requestCodeConference. Single-select expects one contact under requestCodeContactSearch.
     * Outside select mode, no result is requested.
     */
    private void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, isSelectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, isSingleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, hasPermission);
        intent.putExtra(BroadcastActions.extraIsGroup, true);
        intent.putExtra("SEARCH_TYPE", "SEARCH_GROUP_MEMBER");
        intent.putExtra(BroadcastActions.extraGroupId, groupId);
        intent.putExtra(BroadcastActions.extraIsMeeting, isSearchEnabled);
        if (isSelectMode) {
            if (isSingleSelect) {
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            } else {
                intent.putExtra(BroadcastActions.extraExistedContact, groupMembers);
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedMembers);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);

            }
        } else {
            startActivity(intent);
        }
    }

    /**
     * Sends the picked contacts, not the members already in the group. As when a group is made,
     * contacts with an id (wechat) and a status are sent by id and status as userId and source;
     * all others by name, email, phone and department.
     */
    private void addMembersToGroup() {
        // Each contact flagged existed is skipped, so only newly picked contacts are sent. A
        // JSONException while filling one contact still adds that partly filled object.
        JSONArray members = new JSONArray();
        for (Contact contact : groupMembers) {
            if (contact.isExisted()) {
                continue;
            }
            JSONObject member = new JSONObject();
            try {
                // wechat can hold the literal text "null", which counts as no id.
                if (!AppHelper.isInvalidString(contact.getWechat()) && !"null".equals(contact.getWechat())) {
                    // A contact with an id but no status falls back to the same fields as one with
                    // no id.
                    if (AppHelper.isInvalidString(contact.getStatus())) {
                        member.put("name", contact.getName());
                        member.put("email", contact.getEmail());
                        member.put("phone", contact.getPhoneNumber());
                        member.put("deptName", contact.getCompany());
                    } else {
                        member.put("userId", contact.getWechat());
                        member.put("source", contact.getStatus());
                    }
                } else {
                    member.put("name", contact.getName());
                    member.put("email", contact.getEmail());
                    member.put("phone", contact.getPhoneNumber());
                    member.put("deptName", contact.getCompany());
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            members.put(member);
        }

        // Sends the current name and id to saveGroup. On success the group is fetched again, which
        // rebuilds groupMembers from the server and replaces the picked list set in
        // onActivityResult. A response without "msg" skips the toast but still fetches and
        // broadcasts.
        GroupApi.saveGroup(groupNameText.getText().toString(), members, groupId, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.i("ApiAddGroupMember", response.toString());
                try {
                    AppHelper.showToast(getApplicationContext(), ((JSONObject) response).getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                fetchGroupDetail(groupId);
                sendRefreshBroadcast();
            }

            @Override
            public void onFailure(String err) {
                Log.i("ApiAddGroupMember", "ApiAddGroupMember Fail" + err);
                if (!AppHelper.isInvalidString(err)) {
                    AppHelper.showToast(getApplicationContext(), err);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                // Back returns the current selection under the edit-group result code before
                // finishing, as onBackPressed does.
                setSelectionResult();
                finish();
                break;
            case R.id.more_image:
                showMoreMenu();
                break;
            case R.id.search_linear:
                openSearch();
                break;
            case R.id.add_member_relative:
                openChooseContact();
                dismissPopup();
                break;
            case R.id.ok_text:
                finishWithSelection();
                break;
            case R.id.select_all_image:
                selectAll();
                break;
            case R.id.cancel_relative:
                dismissPopup();
                break;
            case R.id.group_member_remove_relative:
                deleteGroup();
                dismissPopup();
                break;
            case R.id.initiate_meeting_relative:
                // The two meeting entries differ only in the model value passed, 3 or 2.
                startMeeting(3);
                dismissPopup();
                break;
            case R.id.common_meeting_relative:
                startMeeting(2);
                dismissPopup();
                break;
            case R.id.modify_name_relative:
                showRenameDialog();
                dismissPopup();
                break;
            case R.id.delete_group_relative:
                showDeleteDialog();
                dismissPopup();
                break;
            default:
                break;
        }

    }

    /**
     * Posted through the LocalBroadcastManager, so only receivers in this app process registered
     * for groupChangeAction get it.
     */
    public void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.groupChangeAction);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView.
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        Intent intent = getIntent();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (intent != null) {
            isSelectMode = intent.getExtras().getBoolean(BroadcastActions.extraIsChoosed, false);
            isSingleSelect = intent.getExtras().getBoolean(BroadcastActions.extraIsSingleChoosed, false);
            hasPermission = intent.getExtras().getBoolean(BroadcastActions.extraIsNewGroup, true);
            groupId = intent.getStringExtra(BroadcastActions.extraGroupId);
            // The flags are read from getExtras() without a null check, so the launcher must pass
            // extras.
            isSearchEnabled = intent.getExtras().getBoolean(BroadcastActions.extraIsMeeting, false);
        }
        selectedMembers = new ArrayList<>();
        // The order matters: initViews finds memberListView and moreImage, which initSlideMenu and
        // initSelectedList use; initSelectedList fills selectedMembers and excludedMembers before
        // the fetch compares rows against them.
        initViews();
        initSlideMenu();
        initSelectedList();


        loadGroupDetail(groupId);
        // The fetch callback notifies this adapter, so it must be set before the response is
        // handled.
        memberAdapter = new ContactAdapter(this, groupMembers, isSelectMode, isSingleSelect, false);
        memberListView.setAdapter(memberAdapter);
    }

    @Override
    public void onBackPressed() {
        setSelectionResult();
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A single contact picked in search is passed straight up to this screen's caller with the
        // same result code, and the screen closes.
        if (requestCode == BroadcastActions.requestCodeContactSearch && resultCode == BroadcastActions.requestCodeContactDetail
                && data != null) {
            Contact contact = (Contact) data.getExtras().get(BroadcastActions.extraSingleChooseFromContact);
            Intent intent = new Intent();
            intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
            setResult(BroadcastActions.requestCodeContactDetail, intent);
            finish();
        }
        if (requestCode == BroadcastActions.requestCodeConference) {
            // In select mode the list picked in search is re-sorted by sort letter, then returned
            // to this screen's caller at once.
            if (isSelectMode && resultCode == BroadcastActions.requestCodeSelectMember && data != null) {
                ArrayList<Contact> contacts = (ArrayList<Contact>) data.getExtras().get(BroadcastActions.extraMemberChoosed);
                selectedMembers.clear();
                ArrayList<Contact> sortedMembers = new ArrayList<>();
                for (Contact contact : contacts) {
                    addSortedMember(sortedMembers, contact);
                }
                selectedMembers.addAll(sortedMembers);
                selectedMembersAdapter.notifyDataSetChanged();
                finishWithSelection();
            }

            // The search screen returns the whole new selection. For example, with {A, B} selected
            // before and {B, C} returned, the working list becomes A, B and C, with C flagged
            // selected. A is missing from the new list, so it is flagged unselected, and B keeps
            // its flag. Each entry's flag is then applied to the matching rows, and the strip is
            // replaced by {B, C}.
            if (resultCode == BroadcastActions.requestCodeEditGroup && data != null) {
                ArrayList<Contact> contacts = (ArrayList<Contact>) data.getExtras().get(BroadcastActions.extraMemberChoosed);
                ArrayList<Contact> deselected = new ArrayList<>();
                // Starts as the old selection so that contacts dropped from it can be found and
                // cleared below.
                deselected.addAll(selectedMembers);

                for (Contact contact : contacts) {
                    boolean isExisted = false;
                    for (Contact existed : selectedMembers) {
                        // Matching here is by user id only, unlike the row helpers, which also
                        // match on address.
                        if (contact.getUserId().equals(existed.getUserId())) {
                            isExisted = true;
                        } else {
                            continue;
                        }
                    }
                    if (!isExisted) {
                        contact.setSelected(true);
                        deselected.add(contact);
                    }
                }


                for (Contact contact : selectedMembers) {
                    boolean isExisted = false;
                    for (Contact existed : contacts) {
                        if (contact.getUserId().equals(existed.getUserId())) {
                            isExisted = true;
                        } else {
                            continue;
                        }
                    }
                    if (!isExisted) {
                        for (Contact unselect : deselected) {
                            if (contact.getUserId().equals(unselect.getUserId())) {
                                unselect.setSelected(false);
                                break;
                            }
                        }
                    }
                }
                for (Contact contact : deselected) {
                    updateMemberSelection(contact.getUserId(), contact.getAddress(), contact.isSelected());
                }
                selectedMembers.clear();
                selectedMembers.addAll(contacts);
                selectedMembersAdapter.notifyDataSetChanged();
            }
            // Otherwise the picker's members are added to the group, and the screen stays open.
            if (!isSelectMode && resultCode == BroadcastActions.requestCodeSelectMember && data != null) {
                ArrayList<Contact> contacts = (ArrayList<Contact>) data.getExtras().get(BroadcastActions.extraMemberChoosed);
                // The old members become the exclusion list, and the picked contacts temporarily
                // take their place as the rows that addMembersToGroup reads.
                excludedMembers = new ArrayList<>(groupMembers);
                groupMembers.clear();
                groupMembers.addAll(contacts);
                addMembersToGroup();
            }
        }
    }

    /**
     * Tapping a chip sets the matching rows to the opposite of the chip's flag, so a selected chip
     * clears its rows, and then removes the chip. The position must index selectedMembers, which
     * the strip adapter shows.
     */
    @Override
    public void onItemClick2(View view, int position) {
        updateMemberSelection(selectedMembers.get(position).getUserId(), selectedMembers.get(position).getAddress(), !selectedMembers.get(position).isSelected());
        selectedMembers.remove(position);
        refreshSelectedAdapter();
    }


}
