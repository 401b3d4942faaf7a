/*
 * A screen for creating a contact group from a typed name and a list of picked members. onCreate
 * builds the views, the swipe-to-delete menu and an adapter bound directly to selectedMembers. The
 * add buttons start ChooseFromContactActivity with the current selection. onActivityResult
 * replaces that selection with the returned contacts, sorted by their pinyin first letter. The OK
 * button sends the members as a JSON array through GroupApi.saveGroup; on success it shows the
 * server message, broadcasts groupChangeAction locally and closes. Because the adapter holds the
 * same list instance, every edit to selectedMembers is made in place and followed by
 * notifyDataSetChanged.
 */
package com.torlatec.webrtcclient.contact;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.sortlistview.CharacterParser;
import com.torlatec.webrtcclient.sortlistview.PinyinComparator;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 新增群组界面
public class AddGroupActivity extends CCIBaseActivity implements View.OnClickListener {
    private TextView groupNewText;
    private ClearEditText groupNameEdit;

    /**
     * Backing list of memberAdapter; it is cleared and refilled but never reassigned, so the
     * adapter keeps seeing it.
     */
    private ArrayList<Contact> selectedMembers = new ArrayList<>();
    /**
     * Sent to the picker as the already-existing contacts extra.
     */
    private ArrayList<Contact> presetMembers = new ArrayList<>();
    private ContactAdapter memberAdapter;

    /**
     * Assigned in onCreate; sendRefreshBroadcast depends on it.
     */
    private LocalBroadcastManager broadcastManager = null;
    private SlideAndDragListView memberListView;

    private void initViews() {
        TextView okText = findViewById(R.id.ok_text);
        okText.setOnClickListener(this);

        groupNewText = findViewById(R.id.group_new_text);
        ImageView backImage = findViewById(R.id.back_image);
        groupNameEdit = findViewById(R.id.groupname_edit);

        backImage.setOnClickListener(this);

        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(this);

        ImageView addImage = findViewById(R.id.add_member_image);
        TextView addText = findViewById(R.id.add_member_text);

        addImage.setOnClickListener(this);
        addText.setOnClickListener(this);

        memberListView = findViewById(R.id.group_member_sdlv);
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        // Swiping reveals a delete item; tapping it removes that row from the backing list,
        // refreshes the adapter and closes the slid row, while position -1 only closes the row.
        memberListView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                if (itemPosition != -1) {
                    selectedMembers.remove(itemPosition);
                    memberAdapter.notifyDataSetChanged();
                    memberListView.closeSlidedItem();
                } else {
                    memberListView.closeSlidedItem();
                }
                return 0;
            }
        });
    }

    /**
     * Builds the single red delete item shown on sliding; the edge margin is the dp-to-pixel
     * conversion of BroadcastActions.requestCodeSearch.
     */
    private void initMenu() {
        int marginEdge = AppHelper.dipToPx(this, BroadcastActions.requestCodeSearch);

        Menu menu = new Menu(true, 0, marginEdge);
        menu.addItem(new MenuItem.Builder().setWidth(206)
                .setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.ccired))).setText(getString(R.string.str_delete))
                .setDirection(-1).setTextColor(Color.parseColor("#ffffff")).build());
        memberListView.setMenu(menu);
    }

    /**
     * Each member becomes one JSON object: a member with a userId-style value (wechat) and a
     * status is sent as userId plus source. Example: wechat "u1" with status "s" gives
     * {"userId":"u1","source":"s"}. A missing wechat, the literal "null", or a missing status
     * falls back to name, email, phone and deptName.
     */
    private void submitGroup() {
        JSONArray contactArray = new JSONArray();
        for (Contact contact : selectedMembers) {
            JSONObject contactJson = new JSONObject();
            try {
                if (AppHelper.isInvalidString(contact.getWechat()) || "null".equals(contact.getWechat())) {
                    contactJson.put("name", contact.getName());
                    contactJson.put("email", contact.getEmail());
                    contactJson.put("phone", contact.getPhoneNumber());
                    contactJson.put("deptName", contact.getCompany());
                } else {
                    if (AppHelper.isInvalidString(contact.getStatus())) {
                        contactJson.put("name", contact.getName());
                        contactJson.put("email", contact.getEmail());
                        contactJson.put("phone", contact.getPhoneNumber());
                        contactJson.put("deptName", contact.getCompany());
                    } else {
                        contactJson.put("userId", contact.getWechat());
                        contactJson.put("source", contact.getStatus());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A JSONException leaves a partly filled object, but it is still added to the array.
            contactArray.put(contactJson);
        }

        // The name is sent exactly as typed, with no emptiness check here.
        GroupApi.saveGroup(groupNameEdit.getText().toString(), contactArray, "", new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                // If the response lacks "msg", the exception is caught and the refresh broadcast
                // and finish still run.
                Log.i("apiAddAndModifyGroup", response.toString());
                try {
                    JSONObject jsonObject = (JSONObject) response;
                    String msg = jsonObject.getString("msg");
                    AppHelper.showToast(getApplicationContext(), msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendRefreshBroadcast();

                finish();
            }

            @Override
            public void onFailure(String error) {
                Log.i("apiAddAndModifyGroup", "apiAddAndModifyGroup Fail" + error);
                if (!AppHelper.isInvalidString(error)) {
                    AppHelper.showToast(getApplicationContext(), error);
                }
            }
        });
    }

    /**
     * Opens the picker in multi-select mode with the current selection, so it can show what is
     * already chosen; the answer comes back under requestCodeConference.
     */
    private void openContactPicker() {
        Intent intent = new Intent(this, ChooseFromContactActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, true);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        intent.putExtra(BroadcastActions.extraExistedContact, presetMembers);
        intent.putExtra(BroadcastActions.extraAddMemberContact, selectedMembers);
        startActivityForResult(intent, BroadcastActions.requestCodeConference);
    }

    /**
     * Local broadcast of groupChangeAction so that screens listening for group changes within the
     * app can reload.
     */
    public void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.groupChangeAction);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the picker's request code is handled, with either the select-member or edit-group
        // result code and a non-null intent; anything else is ignored.
        if (requestCode == BroadcastActions.requestCodeConference && (resultCode == BroadcastActions.requestCodeSelectMember || resultCode == BroadcastActions.requestCodeEditGroup) && intent != null) {
            Bundle bundle = intent.getExtras();
            ArrayList<Contact> total = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
            // The returned list replaces the selection rather than being merged into it.
            selectedMembers.clear();

            ArrayList<Contact> list = new ArrayList<>();
            for (Contact contact : total) {
                // sortLetters receives the upper-case first letter of the converted name, or "#" when
                // the name converts to nothing or does not start with A–Z. For example, a name
                // converting to "zhang" gives "Z".
                String sortString = CharacterParser.getInstance().toPinyin(contact.getName());
                if (sortString.length() > 0) {
                    String letter = sortString.substring(0, 1).toUpperCase();
                    if (letter.matches("[A-Z]")) {
                        contact.setSortLetters(letter.toUpperCase());
                    } else {
                        contact.setSortLetters("#");
                    }
                } else {
                    contact.setSortLetters("#");
                }
                // The list is re-sorted after each addition, so it is in PinyinComparator order
                // once the loop ends.
                PinyinComparator compare = new PinyinComparator();
                list.add(contact);
                Collections.sort(list, compare);
            }
            // Refilled in place so the adapter, which holds this same list, shows the new members
            // after the notify.
            selectedMembers.addAll(list);
            memberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_text:
                submitGroup();
                break;
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
            case R.id.add_member_image:
            case R.id.add_member_text:
                openContactPicker();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent status bar is applied before super.onCreate and setContentView.
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);

        initViews();
        initMenu();

        // The adapter receives selectedMembers itself, not a copy made here, which is why later
        // in-place edits need only a notify.
        memberAdapter = new ContactAdapter(this, selectedMembers, false, false, false);
        memberListView.setAdapter(memberAdapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

}
