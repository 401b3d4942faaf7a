/*
 * Shows the signed-in user's company contacts in two switchable views: a flat list sorted by
 * pinyin letter with a side-bar index, and an expandable department tree. The flat list comes from
 * a per-user ApiCache entry when one exists, otherwise from getContactCompany; showContacts parses
 * that JSON into contacts, the ContactAdapter's backing list. The tree starts from a root node
 * whose top-level departments and users load with an empty department id, and each department
 * loads its own children the first time it is clicked. Contact rows open a detail screen or start
 * a video or audio call, and CallEvent login results show or hide an error banner.
 */
package com.torlatec.webrtcclient.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.torlatec.webrtcclient.BaseFragment;
import com.torlatec.webrtcclient.ImageLoader;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.treeview.TreeAdapter;
import com.torlatec.webrtcclient.treeview.TreeView;
import com.torlatec.webrtcclient.commonutils.ApiCache;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.AvatarColors;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.p2pcall.CallRecord;
import com.torlatec.webrtcclient.p2pcall.juphone.CallActivity;
import com.torlatec.webrtcclient.p2pcall.juphone.a.CloudManager;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.CallEvent;
import com.torlatec.webrtcclient.sortlistview.CharacterParser;
import com.torlatec.webrtcclient.sortlistview.PinyinComparator;
import com.torlatec.webrtcclient.sortlistview.SideBar;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Backing list of contactAdapter, which onCreateView builds on this same instance, so
     * showContacts clears and refills it in place and must not replace it with a new list.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();

    private MyApplication app;
    private View errorView;
    private ListView contactListView;
    private ContactAdapter contactAdapter;
    private RelativeLayout companyContainer;
    private FrameLayout companyFrame;
    /**
     * Every contact parsed by loadCompanyContacts is appended here, and the same list object is
     * handed to each department node as its members. It is created in onCreateView and emptied
     * whenever a department is expanded.
     */
    private ArrayList<Contact> allContacts;
    private TreeAdapter treeAdapter;
    private TreeView treeView;
    /**
     * Overwritten by each createContactItem call, so it only refers to the renderer of the most
     * recently built contact node.
     */
    private ContactNodeRenderer contactRenderer;
    private ApiCache cache;
    /**
     * Read and then flipped by toggleCompanyView; starting at false, the first tap hides
     * companyFrame, shows the tree container and sets it to true.
     */
    private boolean companyShown = false;
    private SmartRefreshLayout refreshLayout;
    private ImageView switchImage;

    /**
     * Payload of one tree node. Department nodes fill name, key, count and members; contact nodes
     * fill name, iconRes and contact, and the renderer picks a layout from isDepartment.
     */
    class NodeData {
        public String name;
        public String key;
        /**
         * Member count taken from the department's "num" field and shown next to its name.
         */
        public int count;
        public int iconRes;
        /**
         * Boxed Boolean that createNodeView and onNodeClick unbox directly, so a node left with null
         * here throws there. Both node factories set it.
         */
        public Boolean isDepartment;
        public Contact contact;
        public ArrayList<Contact> members;
    }

    /**
     * Each department node gets its own renderer, so that renderer's avatarView refers to this
     * node's icon when the expand arrow changes.
     */
    private TreeView createDeptNode(String deptName, String deptId, int memberCount, ArrayList<Contact> members) {
        NodeData nodeData = new NodeData();
        nodeData.name = deptName;
        nodeData.count = memberCount;
        nodeData.key = deptId;
        nodeData.isDepartment = true;
        nodeData.members = members;

        ContactNodeRenderer nodeRenderer = new ContactNodeRenderer(getActivity());
        return new TreeView(nodeData).setRenderer(nodeRenderer);
    }

    /**
     * Renders one tree node. avatarView keeps the icon of the last department view this renderer
     * created, so setExpandedIndicator can swap the arrow.
     */
    class ContactNodeRenderer extends TreeView.TreeNodeRenderer<NodeData> {

        private ImageView avatarView;

        public ContactNodeRenderer(Context context) {
            super(context);
        }

        @Override
        public void setExpandedIndicator(boolean expanded) {
            // Contact views never assign avatarView, so for a renderer that only built contact
            // rows this does nothing.
            if (this.avatarView != null) {
                this.avatarView.setBackgroundColor(Color.WHITE);
                // Expanded nodes show the downward arrow, collapsed ones the rightward arrow.
                this.avatarView.setImageResource(expanded ?
							R.drawable.level_down :
							R.drawable.level_right);
            }
        }


        @Override
        public View createNodeView(TreeView treeView, NodeData nodeData) {
            View rootView = null;
            // With no attached activity nothing is inflated and null is returned.
            if(getActivity() != null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                if (nodeData.isDepartment) {
                    rootView = inflater.inflate(R.layout.layout_company_node_item, null, false);
                    TextView tv = rootView.findViewById(R.id.departtreenode_name_text);
                    tv.setText(nodeData.name);
                    this.avatarView = rootView.findViewById(R.id.departtreenode_image);
                    TextView tvNumber = rootView.findViewById(R.id.departtreenode_number_text);
                    // Appending "" makes a String; passing the int alone would pick the setText
                    // overload that treats it as a string resource id.
                    tvNumber.setText(nodeData.count + "");
                } else {
                    rootView = inflater.inflate(R.layout.layout_company_contact_item, null, false);
                    TextView tv = rootView.findViewById(R.id.contact_name_text);
                    tv.setText(nodeData.name);
                    final ImageView headImage = rootView.findViewById(R.id.contact_head_img);
                    final TextView onlyNameText = rootView.findViewById(R.id.tv_user_photo);
                    // The fallback initials get a background drawable that AvatarColors picks from
                    // the contact's id.
                    int iconId = AvatarColors.getAvatarBackground(nodeData.contact.getWechat());
                    onlyNameText.setBackgroundResource(iconId);
                    String photoName = nodeData.name;
                    // Keeps only the last two characters, e.g. a three-character name "ABC" shows
                    // "BC"; names shorter than two characters are shown whole.
                    if (photoName.length() >= 2) {
                        photoName = photoName.substring(photoName.length() - 2);
                    }
                    onlyNameText.setText(photoName);
                    // Loads the head image URL stored in the contact's address field, with a 10%
                    // thumbnail shown first. A failed load makes the initials visible; a loaded
                    // image hides them.
                    ImageLoader.with(getActivity()).load(nodeData.contact.getAddress())
                            .thumbnail(0.1f)
                            .listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                    onlyNameText.setVisibility(View.VISIBLE);
                                    // Returning false leaves Glide's normal handling in place, so
                                    // the target still receives the failure or the resource.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    // The listener is raw, so the resource arrives as Object and
                                    // is cast to Drawable here.
                                    return onImageReady((Drawable)resource, model, target, dataSource, isFirstResource);
                                }

                                public boolean onImageReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    headImage.setImageDrawable(resource);
                                    onlyNameText.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(headImage);

                    // Built once per contact view and captured by both call buttons: phone is the
                    // contact id, extra is that id passed through addCciPrefix, name is the
                    // display name.
                    final CallRecord callRecord = new CallRecord();
                    callRecord.setPhone(nodeData.contact.getWechat());
                    callRecord.setExtra(AppHelper.addCciPrefix(nodeData.contact.getWechat()));
                    callRecord.setName(nodeData.contact.getName());
                    ImageView videoImage = rootView.findViewById(R.id.video_call_image);
                    videoImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both buttons request the same camera and audio permission set; the
                            // call starts only from onGranted, so a refusal leaves nothing started
                            // here.
                            PermissionActivity.requestPermissions(getActivity(), getResources().getString(R.string.str_permission_camera_audio),
                                    PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
                                        @Override
                                        public void onGranted(String... permission) {
                                            startCall(callRecord, "video");
                                        }
                                    });

                        }
                    });
                    ImageView voiceImage = rootView.findViewById(R.id.voice_call_image);
                    voiceImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PermissionActivity.requestPermissions(getActivity(), getResources().getString(R.string.str_permission_camera_audio),
                                    PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
                                        @Override
                                        public void onGranted(String... permission) {
                                            startCall(callRecord, "audio");
                                        }
                                    });
                        }
                    });
                }
            }
            return rootView;
        }
    }

    /**
     * Department clicks fetch children only while the node has none, so clicking an already loaded
     * department adds no duplicate nodes. Contact clicks open the detail screen.
     */
    private TreeView.TreeViewListener treeListener = new TreeView.TreeViewListener() {
        @Override
        public void onNodeClick(final TreeView treeView, Object data) {
            NodeData nodeData = (NodeData) data;
            if (nodeData.isDepartment) {
                if (treeView.getChildCount() == 0) {
                    // Removing the list from itself empties it; since every department node holds
                    // this same list as members, their member lists become empty too.
                    allContacts.removeAll(allContacts);
                    loadCompanyContacts(treeView, nodeData.key);
                }
            } else {
                Contact contact = nodeData.contact;
                openContactDetail(contact);
            }
        }
    };

    /**
     * Wires every tappable area to onClick and sets up the list, side bar and pull-to-refresh. It
     * must run before setupTree, which adds the tree view into companyContainer assigned here.
     */
    private void initViews(View rootView) {
        errorView = rootView.findViewById(R.id.p2p_error);
        errorView.setOnClickListener(this);
        RelativeLayout addRelative = rootView.findViewById(R.id.add_relative);
        addRelative.setOnClickListener(this);
        RelativeLayout groupRelative = rootView.findViewById(R.id.my_group_relative);
        groupRelative.setOnClickListener(this);
        RelativeLayout favoriteRelative = rootView.findViewById(R.id.my_favorite_relative);
        favoriteRelative.setOnClickListener(this);
        RelativeLayout personalRelative = rootView.findViewById(R.id.personal_relative);
        personalRelative.setOnClickListener(this);
        RelativeLayout phoneRelative = rootView.findViewById(R.id.phone_relative);
        phoneRelative.setOnClickListener(this);
        RelativeLayout pubAccountRelatv = rootView.findViewById(R.id.write_relative);
        pubAccountRelatv.setOnClickListener(this);
        companyContainer = rootView.findViewById(R.id.company_containerview);
        ViewGroup searchLiner = rootView.findViewById(R.id.search_linear);
        searchLiner.setOnClickListener(this);
        switchImage = rootView.findViewById(R.id.switch_image);
        switchImage.setOnClickListener(this);
        this.companyFrame = rootView.findViewById(R.id.contactcompany_frame);
        contactListView = rootView.findViewById(R.id.contact_company_list);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long l) {
                // The clicked position indexes straight into contacts, the adapter's backing list.
                Contact contact = contacts.get(itemIndex);
                openContactDetail(contact);
            }
        });
        TextView letterText = rootView.findViewById(R.id.first_letter_text);
        SideBar sideBar = rootView.findViewById(R.id.letters_sidebar);
        sideBar.setTextView(letterText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // getPositionForSection gives -1 when no contact has that letter, and the list
                // then stays where it is.
                int position = contactAdapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    contactListView.setSelection(position);
                }
            }
        });
        // Pull-to-refresh always goes to the server through fetchCompanyContacts, skipping the
        // cache and rewriting it on success.
        refreshLayout = rootView.findViewById(R.id.smartrefresh);
        //刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                fetchCompanyContacts();
            }
        });
    }

    /**
     * Cancels outstanding ContactApi requests, then asks for one department's content; an empty
     * deptId is what setupTree uses for the top level. On success the "users" array becomes
     * contact nodes and the "depts" array becomes department nodes, all appended under parentView
     * in that order.
     */
    private void loadCompanyContacts(final TreeView parentView, String deptId) {
        ContactApi.cancelRequests();
        ContactApi.getCompanyContacts(deptId, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.i("apiGetCompanyContact", "apiGetCompanyContact Success");
                JSONObject jsonObject = null;
                Log.i("apiGetCompanyContact", obj.toString());
                ArrayList<Department> ds = new ArrayList<>();
                try {
                    jsonObject = (JSONObject) obj;
                    JSONArray contactArray = jsonObject.getJSONArray("users");
                    for (int i = 0; i < contactArray.length(); i++) {
                        Contact contact = new Contact();
                        JSONObject jobj = (JSONObject) contactArray.get(i);
                        contact.setName(jobj.getString("name"));
                        // The position name is stored in the contact's avatar field.
                        contact.setAvatar(jobj.getString("positionName"));
                        contact.setWechat(jobj.getString("id"));
                        if(jobj.has("userId")) {
                            String userId = jobj.getString("userId");
                            if(!AppHelper.isInvalidString(userId)) {
                                // userId is set only when present and valid; otherwise it keeps
                                // Contact's default.
                                contact.setUserId(userId);
                            }
                        }
                        // The head image file name from the response is substituted into the
                        // portal's head_url format string, and the result becomes the contact's
                        // address.
                        String imageUrl = String.format(app.getPortalServerUrl(R.string.head_url), jobj.getString("headImageUrl"));
                        contact.setAddress(imageUrl);
                        contact.setEmail(jobj.getString("email"));
						// Only phone, userId and accounts are checked with has(); the other
						// getString calls throw JSONException on a missing key, and the catch
						// around the whole loop then drops the remaining users and every
						// department.
						if(jobj.has("phone")) {
							contact.setPhoneNumber(jobj.getString("phone"));
						}
                        CharacterParser characterParser = CharacterParser.getInstance();
                        String name = jobj.getString("name");
                        // The name is turned into pinyin so its first letter can decide the sort
                        // letter below.
                        String firstPinyin = characterParser.toPinyin(name);
                        // Status and level are always "0" for contacts built here.
                        contact.setStatus("0");
                        contact.setLevel("0");
                        if(jobj.has("accounts")) {
	                        JSONArray accArr = jobj.getJSONArray("accounts");
	                        if (accArr.length() > 0) {
	                            JSONObject accountObj = (JSONObject) accArr.get(0);
	                            // Only the first account is used: its "address" becomes the
	                            // position and its optional "status" becomes the remark.
	                            contact.setPosition(accountObj.getString("address"));
	                            if(accountObj.has("status")) {
	                                contact.setRemark(accountObj.getString("status"));
	                            }
	                        }
	                        // When the first account gives no usable position, the raw "accounts"
	                        // value is used as the position text.
	                        if (contact.getPosition().isEmpty() || AppHelper.isInvalidString(contact.getPosition())) {
	                            contact.setPosition(jobj.getString("accounts"));
	                        }
                        }
                        // Pinyin "wang" gives "W"; pinyin starting with a digit or symbol, or
                        // empty pinyin, gives "#".
                        if (firstPinyin.length() > 0) {
                            String pinyinUpper = firstPinyin.substring(0, 1).toUpperCase();
                            if (pinyinUpper.matches("[A-Z]")) {
                                contact.setSortLetters(pinyinUpper.toUpperCase());
                            } else {
                                contact.setSortLetters("#");
                            }
                        } else {
                            contact.setSortLetters("#");
                        }
                        allContacts.add(contact);
                        // Node creation is guarded per contact, so one failing node does not stop
                        // the remaining users from being added.
                        try {
                            TreeView node = createContactItem(contact);
                            node.setContact(contact);
                            treeAdapter.addNode(parentView, node);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("depts");
                    Department dept = new Department();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        Department department = new Department();
                        JSONObject jsonObject1 = (JSONObject) jsonArray.get(j);
                        department.setId(jsonObject1.getString("id"));
                        department.setName(jsonObject1.getString("name"));
                        department.setNum(jsonObject1.getInt("num"));
                        ds.add(department);

                        try {
                            // Each department node receives allContacts itself as members, not a
                            // copy of its own users.
                            TreeView item = createDeptNode(department.getName(), department.getId(), department.getNum(), allContacts);
                            treeAdapter.addNode(parentView, item);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                Log.i("apiGetCompanyContact", "apiGetCompanyContact Fail" + msg);
                if (!AppHelper.isInvalidString(msg)) {
                    AppHelper.showToast(getActivity(), msg);
                }
            }
        });
    }

    /**
     * Marks the contact as non-personal so the detail screen treats it as a company contact.
     */
    private void openContactDetail(Contact contact) {
        Intent intent = new Intent(getActivity(), ContactDetailActivity.class);
        intent.putExtra(BroadcastActions.extraIsContactPersonal, false);
        intent.putExtra(BroadcastActions.extraKeyContact, contact);
        startActivity(intent);
    }

    /**
     * callType is "video" or "audio" from the node's buttons; every call started here is flagged
     * as outgoing.
     */
    private void startCall(CallRecord record, String callType) {
        Intent intent = new Intent(getActivity(), CallActivity.class);
        intent.putExtra(BroadcastActions.extraCallLog, record);
        intent.putExtra("calltype", callType);
        intent.putExtra(BroadcastActions.extraCallType, "OUTCOMING");
        startActivity(intent);
    }
    /**
     * An empty array changes nothing, so an empty response keeps the previous list. Otherwise the
     * list is cleared and the adapter notified, every entry is parsed, then the list is sorted and
     * notified again. A JSONException midway escapes to the caller and leaves contacts partly
     * filled and unsorted.
     */
    private void showContacts(JSONArray contactArray) throws JSONException {
        if (contactArray.length() > 0) {
            contacts.clear();
            contactAdapter.notifyDataSetChanged();
            PinyinComparator cmp = new PinyinComparator();
            for(int index = 0; index < contactArray.length(); index++) {
                JSONObject jobj = (JSONObject)contactArray.get(index);
                Contact contact = new Contact();
                contact.setWechat(jobj.getString("id"));
                contact.setName(jobj.getString("name"));
                contact.setEmail(jobj.getString("email"));
                // The department name is kept in the contact's company field.
                contact.setCompany(jobj.getString("deptName"));
                if(jobj.has("phone"))  {
                    contact.setPhoneNumber(jobj.getString("phone"));
                }
                if(jobj.has("userId")) {
                    String userId = jobj.getString("userId");
                    if(!AppHelper.isInvalidString(userId)) {
                        contact.setUserId(userId);
                    }
                }
                contact.setStatus("0");
                contact.setLevel("0");
                if(jobj.has("accounts")) {
                    JSONArray accArr = jobj.getJSONArray("accounts");
                    if(accArr.length() > 0) {
                        JSONObject accountObj = (JSONObject)accArr.get(0);
                        // Unlike loadCompanyContacts, the position comes from the account's
                        // "account" key here.
                        contact.setPosition(accountObj.getString("account"));
                        if(accountObj.has("status")) {
                            contact.setRemark(accountObj.getString("status"));
                        }
                    }
                    if(contact.getPosition().isEmpty() || AppHelper.isInvalidString(contact.getPosition())) {
                        contact.setPosition(jobj.getString("accounts"));
                    }
                }
                CharacterParser characterParser = CharacterParser.getInstance();
                // The sort letter comes from the server's "firstLetter" field rather than from
                // converting the name, with the same rule: A to Z kept in upper case, anything
                // else "#".
                String firstPinyin = jobj.getString("firstLetter");
                if(firstPinyin.length() > 0) {
                    String pinyinUpper = firstPinyin.substring(0, 1).toUpperCase();
                    if(pinyinUpper.matches("[A-Z]")) {
                        contact.setSortLetters(pinyinUpper.toUpperCase());
                    } else {
                        contact.setSortLetters("#");
                    }
                } else {
                    contact.setSortLetters("#");
                }
                contacts.add(contact);
            }
            // PinyinComparator orders the contacts by sort letter so the side bar can jump to each
            // letter's first row.
            Collections.sort(contacts, cmp);
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a leaf node for one contact with the default head icon and a new renderer, which also
     * replaces contactRenderer.
     */
    private TreeView createContactItem(Contact contact) {
        NodeData nodeData = new NodeData();
        nodeData.name = contact.getName();
        nodeData.isDepartment = false;
        nodeData.iconRes = R.drawable.head_person;
        nodeData.contact = contact;
        contactRenderer = new ContactNodeRenderer(getActivity());
        return new TreeView(nodeData).setRenderer(contactRenderer);
    }

    private void showError() {
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private void openPhoneContacts() {
        Intent intent = new Intent(getActivity(), PhoneContactActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, false);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        startActivity(intent);
    }
    private void openSearch() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, false);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        intent.putExtra("SEARCH_TYPE", "SEARCH_CONTACT");
        startActivity(intent);
    }
    private void openFavorites() {
        Intent intent = new Intent(getActivity(), MyFavoriteActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, false);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        startActivity(intent);
    }
    private void openGroups() {
        Intent intent = new Intent(getActivity(), GroupActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, false);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        startActivity(intent);
    }
    private void openPersonal() {
        Intent intent = new Intent(getActivity(), ContactPersonalActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, false);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        startActivity(intent);
    }
    /**
     * Opens the add-contact screen for a result under requestCodeFileSelect.
     */
    private void openAddContact() {
        Intent intent = new Intent(getActivity(), AddPersonalContactActivity.class);
        startActivityForResult(intent, BroadcastActions.requestCodeFileSelect);
    }

    /**
     * Swaps which of companyFrame and the tree container is visible and changes the switch icon to
     * match, then flips companyShown.
     */
    private void toggleCompanyView() {
        if (companyShown) {
            companyFrame.setVisibility(View.VISIBLE);
            this.switchImage.setImageResource(R.drawable.qiyejiegou);
            companyContainer.setVisibility(View.GONE);
        } else {
            companyFrame.setVisibility(View.GONE);
            this.switchImage.setImageResource(R.drawable.liebiao);
            companyContainer.setVisibility(View.VISIBLE);
        }
        companyShown = !companyShown;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the error banner retries login using the stored user id.
            case R.id.p2p_error:
                //重新登录
                CloudManager.getInstance().client.login(AppHelper.addCciPrefix(MyApplication.getInstance().getUserInfo().getUserId()), "CLOUD_PASSWORD");
                break;
            case R.id.add_relative:
            case R.id.add_text:
                //添加联系人
                openAddContact();
                break;
            // Falls through to search, so the write row and the search bar both open the search
            // screen.
            case R.id.write_relative:
                //搜索
            case R.id.search_linear:
                openSearch();
                break;
            case R.id.my_favorite_relative:
                //我的收藏
                openFavorites();
                break;
            case R.id.personal_relative:
                //个人联系人
                openPersonal();
                break;
            case R.id.my_group_relative:
                //我的群组
                openGroups();
                break;
            case R.id.phone_relative:
                //进入手机通讯录
                openPhoneContacts();
                break;
            case R.id.switch_image:
                toggleCompanyView();
                break;
        }
    }

    private void fetchCompanyContacts() {
        // Fetches the whole company list with an empty argument; on success it caches the array
        // and shows it, and both outcomes end the refresh animation.
        ContactApi.getContactCompany("", new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.i("apiGetContactCompany", "callApiCompanyCommon Success");
                LogUtils.logInfo("apiGetContactCompany", obj.toString());
                try {
                    JSONArray contactArray = (JSONArray)obj;
                    // The key is the user id plus extraContactCompany, so each account gets its
                    // own entry; onCreateView reads the same key. The lifetime is 60 * 60 * 24 =
                    // 86400, one day in seconds.
                    cache.put(app.getUserInfo().getUserId() + BroadcastActions.extraContactCompany, contactArray, 60 * 60 * 24);
                    showContacts(contactArray);
                } catch(JSONException exc) {
                    exc.printStackTrace();
                } finally {
                    // finishRefresh is reached whether or not the parse succeeds.
                    if (refreshLayout != null)
                        refreshLayout.finishRefresh();
                }
            }

            @Override
            public void onFailure(String s) {
                Log.i("callApiCompanyCommon", "callApiCompanyCommon Fail" + s);
                if (refreshLayout != null)
                    refreshLayout.finishRefresh();
                if (!AppHelper.isInvalidString(s))
                    AppHelper.showToast(getActivity(), s);
            }
        });
    }

    private void initTree() {
        setupTree();
    }

    private void setupTree() {
        // The root node is not itself a department; the adapter's view is placed in
        // companyContainer and the first load fills the root with top-level departments and users.
        treeView = TreeView.createRoot();
        treeAdapter = new TreeAdapter(getActivity(), this.treeView);
        treeAdapter.setContainerStyle(R.style.TreeNodeStyle);
        // Registers ContactNodeRenderer as the adapter's renderer class, alongside the renderer
        // instances that the two node factories attach to each node.
        treeAdapter.setRendererClass(ContactNodeRenderer.class);
        companyContainer.addView(treeAdapter.getView());
        treeAdapter.setTreeViewListener(treeListener);
        loadCompanyContacts(treeView, "");
    }

    /**
     * Order matters here: initViews assigns the views that initTree and the adapter use, and
     * contactAdapter must exist before showContacts runs on a cache hit. The cache is checked per
     * user, and EventBus registration comes last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtils.logDebug("ContactFragment", "ContactFragment created");
        this.app = MyApplication.getInstance();
        final View rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        initViews(rootView);
        initTree();
        allContacts = new ArrayList<>();
        contactAdapter = new ContactAdapter(getActivity(), contacts);
        contactListView.setAdapter(contactAdapter);
        cache = ApiCache.getInstance(getActivity());
        try {
            // A null cache entry triggers a network fetch; otherwise the cached array is shown and
            // no request is made.
            if (cache.getAsJSONArray(app.getUserInfo().getUserId() + BroadcastActions.extraContactCompany) == null) {
                fetchCompanyContacts();
            } else {
                JSONArray contactArr = cache.getAsJSONArray(app.getUserInfo().getUserId() + BroadcastActions.extraContactCompany);
                LogUtils.logDebug("myContactJsonArray", String.valueOf(contactArr));
                showContacts(contactArr);
            }
        } catch(JSONException exc) {
            exc.printStackTrace();
        }
        // Registered here and unregistered in onDestroyView, so login events are only received
        // while this view exists.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        LogUtils.logDebug("ContactFragment", "ContactFragment onDestroyView");
    }

    @Subscribe
    public void onEvent(CallEvent event){
        if (event.getEventType() == CallEvent.CallEventType.LOGINSUCCESS) {
            hideError();
        } else if (event.getEventType() == CallEvent.CallEventType.LOGINFAIL) {
            showError();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is rechecked on every resume so the banner matches the login state even when no
        // login event was received while registered.
        if (app.loginSucceeded) {
            hideError();
        } else {
            showError();
        }
        LogUtils.logDebug("ContactFragment", "ContactFragment onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.logDebug("ContactFragment", "ContactFragment onSaveInstanceState");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.logDebug("ContactFragment", "ContactFragment onViewCreated");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        LogUtils.logDebug("ContactFragment", "ContactFragment onViewStateRestored");
    }
}
