/*
 * Shows the company directory two ways, as a flat list with a letter sidebar and as a department
 * tree that loads each level on demand, and in select mode lets the user pick one contact or
 * several. Picks live in selectedList and contacts passed in as already chosen live in
 * initialSelectedList. Every pick is mirrored into the flat list through updateContactSelection,
 * into the tree through updateTreeSelection, and into the horizontal strip of chosen members.
 * onCreate reads the mode flags, builds the views, starts the root tree fetch, loads the lists
 * passed in the launch intent, and then fills the flat list from cache or from the server.
 * Sub-screens for groups, favorites, personal, phone and search are started with the same flags,
 * and their results either end this screen or are merged into the current picks.
 */
package com.torlatec.webrtcclient.contact;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.bumptech.glide.Glide;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.treeview.TreeAdapter;
import com.torlatec.webrtcclient.treeview.TreeView;
import com.torlatec.webrtcclient.commonutils.ApiCache;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.AvatarColors;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.sortlistview.CharacterParser;
import com.torlatec.webrtcclient.sortlistview.PinyinComparator;
import com.torlatec.webrtcclient.sortlistview.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own header and entry views and, as a SelectedMemberAdapter listener,
 * for taps on chips in the chosen-members strip; onItemClick2 removes the tapped pick.
 */
public class ChooseFromContactActivity extends CCIBaseActivity
        implements View.OnClickListener, SelectedMemberAdapter.OnItemClickListener {

    //View
    private ListView companyListView;
    /**
     * Switch icon whose drawable is swapped by toggleTreeView to match the view currently shown.
     */
    private ImageView switchImage;
    /**
     * toggleTreeView always shows one of these two containers and hides the other.
     * companyContainer is the one that receives the tree adapter's view in initTreeAdapter.
     */
    private FrameLayout companyTreeContainer;
    private RelativeLayout companyContainer;
    /**
     * Horizontal strip that displays selectedList. It is visible only in multi-select mode.
     */
    private RecyclerView selectedRecycler;

    /**
     * Invisible root of the department tree. Top-level department and contact nodes hang directly
     * under it, so code that updates a parent's select-all icon skips the case where that parent
     * is rootNode.
     */
    private TreeView rootNode;
    private TreeAdapter treeAdapter;
    /**
     * Reassigned on every buildContactNode call, so it always holds the renderer of the most
     * recently built contact node.
     */
    private NodeViewFactory nodeViewFactory;
    /**
     * Adapter for companyListView over contactList. It is created in onCreate after initViews, and
     * the sidebar and list click handlers depend on it being set by the time the user touches
     * them.
     */
    private ContactAdapter contactAdapter;
    private SelectedMemberAdapter selectedAdapter;
    private ApiCache cacheManager;
    private MyApplication app;

    /**
     * Flat company list behind companyListView. onCreate replaces it with the application's
     * contact list, and loadFavoriteContacts clears and refills it. List click positions index
     * straight into it.
     */
    private ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Contacts picked in this session, matched everywhere by getWechat(). Entries are added on
     * select and removed by index on deselect. confirmSelection and saveSelectionResult return
     * this list.
     */
    private ArrayList<Contact> selectedList;
    /**
     * Contacts that were already chosen before this screen opened, loaded from the intent. Their
     * tree nodes are disabled and their list entries starred, so neither can be toggled.
     * confirmSelection appends selectedList to it to build the final result.
     */
    private ArrayList<Contact> initialSelectedList;
    /**
     * Contacts parsed from the latest department response. It is emptied before each department
     * load and then used to decide the select-all state of a leaf department.
     */
    private ArrayList<Contact> allContacts;

    /**
     * True when the caller wants contacts chosen rather than browsed. When false, a tap opens the
     * contact detail screen.
     */
    private boolean isSelectMode = false;
    /**
     * Within select mode, true means the first tapped contact is returned at once. False enables
     * checkboxes, the select-all control and the chosen-members strip.
     */
    private boolean isSingleSelect = false;
    /**
     * Read from extraIsNewGroup, default true. It is forwarded to every sub-screen and tested in
     * confirmSelection.
     */
    private boolean returnToCaller = true;
    /**
     * Read from extraIsMeeting. When false, initViews hides the phone-contacts entry. The value is
     * also forwarded to sub-screens under the same key.
     */
    private boolean showPhoneEntry = false;
    /**
     * Read from extraIsGroup and forwarded only to the search screen, under the same key.
     */
    private boolean showSearchEntry = false;
    /**
     * Starts false. toggleTreeView reveals companyContainer while this is false and then flips it,
     * so the value always describes the state before the next toggle.
     */
    private boolean treeShown = false;
    /**
     * Records the last computed select-all result for whichever department was touched most
     * recently. It is written by the click, select-all and tree-update paths.
     */
    private boolean allSelected = false;

    /**
     * Value object held by each tree node. isDept picks the layout in createNodeView and the click
     * path in treeViewListener.
     */
    class NodeData{
        public String name;
        public int iconRes;
        /**
         * Boxed Boolean. Both builders set it, so the unboxing in createNodeView and onNodeClick
         * never meets null.
         */
        public Boolean isDept;
        public String deptId;
        /**
         * Member count reported by the server's "num" field, shown as text on the department row.
         * It is independent of how many children are actually loaded.
         */
        public int memberCount;
        public Contact contact;
        /**
         * Only department nodes set this, to the list passed to buildDeptNode.
         */
        public ArrayList<Contact> children;
        /**
         * Set only for contact nodes. Department nodes leave both null, which is fine because
         * createNodeView unboxes them only in the contact branch.
         */
        public Boolean isSelected;
        public Boolean isDisabled;
    }

    /**
     * Wraps one contact in a non-department NodeData with the person icon and the given selected
     * and disabled states. It attaches a fresh NodeViewFactory so each node renders its own view.
     */
    private TreeView buildContactNode(Contact contact, boolean isSelcted, boolean isDisabled){
        NodeData nodeData = new NodeData();
        nodeData.name = contact.getName();
        nodeData.isDept = false;
        nodeData.iconRes =  R.drawable.head_person;
        nodeData.contact = contact;
        nodeData.isSelected = isSelcted;
        nodeData.isDisabled = isDisabled;

        // A new factory per node is needed because the factory keeps per-view state, such as
        // indicatorImage, that must not be shared between nodes.
        nodeViewFactory = new NodeViewFactory(this);
        return new TreeView(nodeData).setRenderer(nodeViewFactory);

    }

    /**
     * Creates a collapsed department node carrying the server id that loadCompanyContactsFor will
     * use when it is first clicked. The node starts with no tree children; they are added only
     * after it is clicked.
     */
    private TreeView buildDeptNode(String deptName, String deptId, int memberCount,
                                 ArrayList<Contact> members){
        NodeData nodeData = new NodeData();
        nodeData.name = deptName;
        nodeData.memberCount = memberCount;
        nodeData.deptId = deptId;
        nodeData.isDept = true;
        // The list is stored as given, not copied. loadCompanyContactsFor passes allContacts here,
        // so every department node built from one response points at that same list object.
        nodeData.children = members;
        return new TreeView(nodeData).setRenderer(new NodeViewFactory(this));
    }


    /**
     * Wires the header entries, back controls, search bar, view switch, sidebar and flat list to
     * their handlers. It must run before initTree, which adds the tree view into companyContainer,
     * and before any handler that uses companyListView.
     */
    private void initViews(){

        RelativeLayout groupRelative = findViewById(R.id.my_group_relative);
        groupRelative.setOnClickListener(this);

        RelativeLayout favoriteRelative = findViewById(R.id.my_favorite_relative);
        favoriteRelative.setOnClickListener(this);

        RelativeLayout personRelative = findViewById(R.id.personal_relative);
        personRelative.setOnClickListener(this);

        RelativeLayout phoneRelative = findViewById(R.id.phone_relative);
        phoneRelative.setOnClickListener(this);

        // The phone entry exists in the layout but is removed from view unless the caller asked
        // for it.
        if(!showPhoneEntry){
            phoneRelative.setVisibility(View.GONE);
        }

        ImageView backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(this);

        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(this);

        companyContainer = findViewById(R.id.company_containerview);

        ViewGroup searchLinear = findViewById(R.id.search_linear);
        searchLinear.setOnClickListener(this);

        switchImage = findViewById(R.id.switch_image);
        switchImage.setOnClickListener(this);

        companyTreeContainer = findViewById(R.id.contactcompany_frame);

        // The sidebar shows the touched letter in this TextView and reports the letter through the
        // listener below.
        TextView dialog = findViewById(R.id.first_letter_text);
        SideBar sideBar = findViewById(R.id.letters_sidebar);
        sideBar.setTextView(dialog);

        sideBar.setOnTouchingLetterChangedListener(
                new SideBar.LetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String s) {
                        // The adapter maps a section letter to the first list position with that
                        // letter, or -1 when no entry has it, in which case the list is not
                        // scrolled. For example, touching "K" with no K names leaves the list
                        // where it is.
                        int position = contactAdapter.getPositionForSection(s.charAt(0));
                        if (position != -1) {
                            companyListView.setSelection(position);
                        }

                    }
                });

        // Flat-list taps follow the same rules as tree taps in treeViewListener. They open the
        // detail screen, return a single contact, or toggle a multi-select pick.
        companyListView = findViewById(R.id.contact_company_list);
        companyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes contactList directly, because contactAdapter was built over
                // that same list with no header rows.
                Contact contact = contactList.get(position);
                if(isSelectMode) {
                    // In single-select mode the contact goes back to the caller under
                    // extraSingleChooseFromContact with result code requestCodeContactDetail, and
                    // this screen closes.
                    if(isSingleSelect){
                        Intent intent = new Intent();
                        intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
                        setResult(BroadcastActions.requestCodeContactDetail, intent);
                        finish();
                    }else{
                        // A starred contact is one found in initialSelectedList, so it cannot be
                        // toggled again.
                        if(contact.isStarred()){
                            return;
                        }

                        boolean isContatSelected = contact.isSelected();

                        // Deselect path. It searches selectedList by wechat id and acts only on
                        // the first match, clearing the flag, removing that entry and mirroring
                        // the change into the tree.
                        if(isContatSelected) {
                            //Delete the contact from selected list
                            for(int i = 0;i < selectedList.size(); i++){
                                Contact selected = selectedList.get(i);
                                if(selected.getWechat().equals(contact.getWechat())){
                                    contact.setSelected(false);
                                    selectedList.remove(i);
                                    // contact.setSelected(false) must run first because its
                                    // isSelected() value is what gets pushed into the tree.
                                    updateTreeSelection(contact.getWechat(), rootNode, contact.isSelected());
                                    contactAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }else{
                            // Select path. The flag is set before updateTreeSelection reads it,
                            // and the contact is appended to selectedList after the views are
                            // refreshed.
                            contact.setSelected(true);
                            updateTreeSelection(contact.getWechat(), rootNode, contact.isSelected());
                            contactAdapter.notifyDataSetChanged();
                            selectedList.add(contact);
                        }
                        // Both paths finish by notifying the chosen-members strip, because
                        // selectedList changed in place.
                        refreshSelectedList();
                    }
                }else {
                    // Outside select mode a tap only opens the read-only detail screen.
                    openContactDetail(contact);
                }
            }
        });

        RelativeLayout writeRelatrive = findViewById(R.id.write_relative);
        writeRelatrive.setOnClickListener(this);

    }

    /**
     * Handles taps on tree nodes. A department tap fetches its members the first time it is
     * opened. A contact tap mirrors the flat-list handler, but also keeps the node's checkbox and
     * its parent's select-all icon in sync.
     */
    private TreeView.TreeViewListener treeViewListener = new TreeView.TreeViewListener() {
        @Override
        public void onNodeClick(TreeView node, Object child) {
            NodeData nodeData = (NodeData) child;
            if(nodeData.isDept) {
                // load the department's members on first open
                if (node.getChildCount() == 0) {
                    // Empties allContacts in place, so after the load it holds only this
                    // department's users for the select-all check at the end of
                    // loadCompanyContactsFor.
                    allContacts.removeAll(allContacts);
                    loadCompanyContactsFor(node, nodeData.deptId);
                }
            }else{
                Contact contact = nodeData.contact;
                if(isSelectMode) {
                    if(isSingleSelect){
                        Intent intent = new Intent();
                        intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
                        setResult(BroadcastActions.requestCodeContactDetail, intent);
                        finish();
                    }else{
                        // Disabled nodes are the ones matched against initialSelectedList when
                        // they were loaded; they ignore taps in multi-select mode.
                        if(node.isDisabled()){
                            return;
                        }
                        
                        // Checkbox of the tapped contact row. It is updated directly here, while
                        // the flat list is updated through updateContactSelection.
                        ImageView contatSelect = node.getRenderer().getView().findViewById(R.id.personal_select_image);
                        // The node's own selected flag drives the toggle. The flag on the Contact
                        // object is updated alongside it.
                        if(node.isSelected()) {
                            //Delete the contact from selected list
                            node.setSelected(false);
                            for(int i = 0;i < selectedList.size(); i++){
                                Contact selected = selectedList.get(i);
                                if(selected.getWechat().equals(contact.getWechat())){
                                    contact.setSelected(false);
                                    selectedList.remove(i);
                                    updateContactSelection(contact.getWechat(), contact.isSelected());
                                    // Any deselection makes the parent department incomplete, so
                                    // its select-all icon is cleared unless the parent is the
                                    // invisible root.
                                    ImageView allCheck = node.getParent().getRenderer().getView().findViewById(R.id.select_all_image);
                                    // rootNode is skipped because top-level contacts have no
                                    // department row whose select-all icon could change.
                                    if (node.getParent() != rootNode)
                                        allCheck.setImageResource(R.drawable.icon_butto_nor);
                                    allSelected = false;
                                    contatSelect.setImageResource(R.drawable.icon_butto_nor);
                                    break;
                                }
                            }
                        }else{
                            // Select path. It flags both the contact and the node, mirrors the
                            // flag into the flat list, and appends to selectedList before it
                            // checks the siblings.
                            contact.setSelected(true);
                            node.setSelected(true);
                            updateContactSelection(contact.getWechat(), contact.isSelected());
                            selectedList.add(contact);
                            // needSelectAll becomes true if any sibling, including this node, is
                            // still enabled and unselected. For example, with siblings A
                            // (disabled), B (selected) and C (just selected), nothing remains to
                            // pick, so the parent's select-all icon turns checked.
                            boolean needSelectAll = false;
                            TreeView parent = node.getParent();
                            for(TreeView silbling : parent.getChildren()){
                                if(!silbling.isSelected() && !silbling.isDisabled()){
                                    needSelectAll = true;
                                    break;
                                }
                            }
                            if(!needSelectAll){
                                ImageView allCheck = node.getParent().getRenderer().getView().findViewById(R.id.select_all_image);
                                if (node.getParent() != rootNode)
                                    allCheck.setImageResource(R.drawable.icon_butto_pre);
                                allSelected = true;
                            }
                            contatSelect.setImageResource(R.drawable.icon_butto_pre);
                        }
                        // Only the chosen-members strip needs notifying here, because the flat
                        // list was already refreshed inside updateContactSelection.
                        refreshSelectedList();
                    }
                }else {
                    openContactDetail(contact);
                }
            }
        }
    };


    /**
     * Renderer that inflates either a department row or a contact row for a tree node, based on
     * NodeData.isDept. It wires the select-all control and the call button while inflating.
     */
    class NodeViewFactory extends TreeView.TreeNodeRenderer<NodeData> {
        /**
         * Expand arrow of the department row this renderer inflated. It stays null for contact
         * rows, so setExpandedIndicator does nothing for them.
         */
        private ImageView indicatorImage;

        public NodeViewFactory(Context context) {
            super(context);

        }

        /**
         * Shows a dialog titled with the phone number. Call hands the number to
         * AppHelper.callPhone; Cancel only dismisses.
         */
        private void showCallDialog(final String number) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ChooseFromContactActivity.this);
            builder.setTitle(number)

                    .setPositiveButton(R.string.str_call, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppHelper.callPhone(number, ChooseFromContactActivity.this);

                        }
                    })
                    .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    })

                    .show();
        }

        /**
         * Shows level_down when the node is expanded and level_right when it is collapsed, and
         * gives the arrow a white background.
         */
        @Override
        public void setExpandedIndicator(boolean expended){
            if (indicatorImage != null) {
                indicatorImage.setBackgroundColor(Color.WHITE);
                indicatorImage.setImageResource(expended?R.drawable.level_down:R.drawable.level_right);
            }

        }

        /**
         * Inflates without attaching to a parent, so the tree adapter can place the returned view
         * itself.
         */
        @Override
        public View createNodeView(final TreeView node, final NodeData nodeData) {
            View convertview = null;
            if(this != null) {
                LayoutInflater inflater = LayoutInflater.from(ChooseFromContactActivity.this);
                // Department row: name, select-all control, expand arrow and member count.
                if (nodeData.isDept) {
                    convertview = inflater.inflate(R.layout.layout_company_node_item, null, false);
                    TextView nameText = convertview.findViewById(R.id.departtreenode_name_text);
                    nameText.setText(nodeData.name);

                    // This control starts with the layout's default visibility.
                    // loadCompanyContactsFor makes it visible only for leaf departments in
                    // multi-select mode.
                    final ImageView selectAllImage = convertview.findViewById(R.id.select_all_image);
                    selectAllImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The select-all toggle follows this department's own children: it
                            // selects while any enabled child is unselected. Selecting adds only
                            // enabled, unselected children. Deselecting removes them from
                            // selectedList by wechat id.
                            boolean anyUnselected = false;
                            for (TreeView child : node.getChildren()) {
                                if (!child.isDisabled() && !child.isSelected()) {
                                    anyUnselected = true;
                                    break;
                                }
                            }
                            if (anyUnselected) {
                                selectAllImage.setImageResource(R.drawable.icon_butto_pre);
                                for (TreeView child : node.getChildren()) {
                                    if(child.isDisabled())
                                        continue;
                                    if(!child.isSelected()) {
                                        child.setSelected(true);
                                        child.getContact().setSelected(true);
                                        selectedList.add(child.getContact());
                                        // This department node is passed as the search root, so
                                        // only its subtree is walked. The walk also recomputes
                                        // this department's select-all icon from its children.
                                        updateTreeSelection(child.getContact().getWechat(), node, child.isSelected());
                                        updateContactSelection(child.getContact().getWechat(), child.isSelected());
                                    }
                                }
                                // allSelected mirrors the icon just set, true after selecting and
                                // false after clearing.
                                allSelected = true;
                            } else {
                                selectAllImage.setImageResource(R.drawable.icon_butto_nor);
                                for (TreeView child : node.getChildren()) {
                                    if(child.isDisabled())
                                        continue;
                                    if(child.isSelected()) {
                                        // Every entry with this child's wechat id is removed, not
                                        // just the first.
                                        for(int j = 0; j < selectedList.size(); j++){
                                            if(selectedList.get(j).getWechat().equals(child.getContact().getWechat())){
                                                selectedList.remove(j);
                                            }
                                        }
                                        child.setSelected(false);
                                        child.getContact().setSelected(false);
                                        updateTreeSelection(child.getContact().getWechat(), node, child.isSelected());
                                        updateContactSelection(child.getContact().getWechat(), child.isSelected());
                                    }
                                }
                                allSelected = false;
                            }
                            // Only the strip is notified here. The flat list is refreshed inside
                            // updateContactSelection for each child that changed.
                            selectedAdapter.notifyDataSetChanged();
                        }
                    });

                    // Each department row has its own factory, so this field always points at that
                    // row's arrow.
                    this.indicatorImage = convertview.findViewById(R.id.departtreenode_image);

                    TextView countsText = convertview.findViewById(R.id.departtreenode_number_text);
                    // Shows the server count, not the number of loaded children. The string
                    // concatenation turns the int into text.
                    countsText.setText(nodeData.memberCount + "");

                } else {
                    convertview = inflater.inflate(R.layout.layout_company_contact_item, null, false);

                    TextView textViewName = convertview.findViewById(R.id.contact_name_text);
                    textViewName.setText(nodeData.name);

                    ImageView contactHead = convertview.findViewById(R.id.contact_head_img);
                    TextView contactNameHead = convertview.findViewById(R.id.tv_user_photo);

                    // The avatar background is chosen from the wechat id, so a given contact
                    // always gets the same colour.
                    contactNameHead.setBackgroundResource(AvatarColors.getAvatarBackground(nodeData.contact.getWechat()));
                    String name = "";
                    // The placeholder avatar text is the last two characters of the name. "Alice"
                    // gives "ce", a one-character name is shown whole, and an empty name shows
                    // nothing.
                    if (nodeData.name.length() >= 2) {
                        name = nodeData.name.substring(nodeData.name.length() - 2);
                    } else {
                        name = nodeData.name;
                    }
                    contactNameHead.setText(name);

                    // Glide loads the head image from the URL stored in the contact's address
                    // field into contactHead, which sits over the text placeholder.
                    Glide.with( ChooseFromContactActivity.this).load(nodeData.contact.getAddress()).into(contactHead);

                    ImageView companyPhone = convertview.findViewById(R.id.company_phone_image);
                    ImageView callVideo = convertview.findViewById(R.id.video_call_image);
                    ImageView callAudio = convertview.findViewById(R.id.voice_call_image);
                    ImageView personalSelect = convertview.findViewById(R.id.personal_select_image);

                    // Multi-select rows swap the phone and call icons for a checkbox. Grey
                    // (disabled) wins over checked, and checked wins over empty.
                    if(isSelectMode && !isSingleSelect){
                        personalSelect.setVisibility(View.VISIBLE);
                        companyPhone.setVisibility(View.GONE);
                        if(nodeData.isDisabled.booleanValue()) {
                            personalSelect.setImageResource(R.drawable.icon_butto_pre_grey);
                        }else if(nodeData.isSelected.booleanValue()) {
                            personalSelect.setImageResource(R.drawable.icon_butto_pre);
                        }else{
                            personalSelect.setImageResource(R.drawable.icon_butto_nor);
                        }
                        callVideo.setVisibility(View.GONE);
                        callAudio.setVisibility(View.GONE);
                    }else{
                        personalSelect.setVisibility(View.GONE);
                        callVideo.setVisibility(View.VISIBLE);
                        callAudio.setVisibility(View.VISIBLE);
                    }

                    // The phone icon opens the call dialog for this row's number. The listener is
                    // attached even when the icon is hidden in multi-select mode.
                    companyPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            showCallDialog(nodeData.contact.getPhoneNumber());
                        }
                    });
                }
            }
            return convertview;
        }

    }

    /**
     * Fetches one department's users and sub-departments by id, with an empty id meaning the top
     * level. It adds a contact node per user and a department node per sub-department under the
     * given node. The async callback reads selectedList, initialSelectedList and allContacts at
     * the moment the response arrives.
     */
    private void loadCompanyContactsFor(final TreeView node, final String deptId){
        // Any ContactApi request still pending is cancelled before this one is sent.
        ContactApi.cancelRequests();
        ContactApi.getCompanyContacts(deptId, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiGetCompanyContact", "apiGetCompanyContact Success");
                Log.i("apiGetCompanyContact", result.toString() );

                final ArrayList<Department> departmentArrayList = new ArrayList<>();

                try {

                    // The response is a JSON object holding a "users" array and a "depts" array. A
                    // missing key throws JSONException and ends parsing, keeping nodes already
                    // added.
                    JSONObject users = (JSONObject) result;

                    JSONArray contacts = users.getJSONArray("users");
                    for (int i = 0; i < contacts.length(); i++) {

                        Contact contact = new Contact();
                        JSONObject user = (JSONObject) contacts.get(i);

                        contact.setName(user.getString("name"));
                        contact.setAvatar(user.getString("positionName"));
                        // The server "id" becomes the wechat field, the key every selection
                        // comparison in this class uses.
                        contact.setWechat(user.getString("id"));
                        if(user.has("userId")) {
                            String sortKey = user.getString("userId");
                            if (!AppHelper.isInvalidString(sortKey))
                                contact.setUserId(sortKey);
                        }
                        // The head image URL comes from formatting the portal's head_url template
                        // with the user's headImageUrl value.
                        String photoUrl = user.getString("headImageUrl");
                        String headUrl = String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), photoUrl);
                        contact.setAddress(headUrl);
                        contact.setEmail(user.getString("email"));
                        if(user.has("phone")){
                            contact.setPhoneNumber(user.getString("phone"));
                        }

                        CharacterParser characterParser = CharacterParser.getInstance();
                        // The index letter is the uppercased first pinyin letter, kept only for
                        // A–Z. For example, pinyin "zhangsan" gives "Z", while a name whose pinyin
                        // starts with a digit or symbol gives "#". An empty pinyin string also
                        // gives "#". The letter is stored in the sortLetters field.
                        String sortString = characterParser.toPinyin(user.getString("name"));
                        contact.setStatus("0");
                        contact.setLevel("0");
                        // Position is taken from the first account's "address" field. Its status,
                        // if any, becomes the remark.
                        if(user.has("accounts")){
                            JSONArray accounts = user.getJSONArray("accounts");
                            if(accounts.length() > 0){
                                JSONObject account = (JSONObject)accounts.get(0);
                                contact.setPosition(account.getString("address"));
                                if(account.has("status"))
                                    contact.setRemark(account.getString("status"));
                            }
                            // When the first account yields an empty or invalid position, the
                            // whole "accounts" value is used as text instead.
                            if(contact.getPosition().isEmpty() || AppHelper.isInvalidString(contact.getPosition()))
                                contact.setPosition(user.getString("accounts"));
                        }

                        if (sortString.length()>0) {
                            String sortLetters = sortString.substring(0, 1).toUpperCase();
                            // 正则表达式，判断首字母是否是英文字母
                            if (sortLetters.matches("[A-Z]")) {
                                contact.setSortLetters(sortLetters.toUpperCase());
                            } else {
                                contact.setSortLetters("#");
                            }
                        }else{
                            contact.setSortLetters("#");
                        }

                        // Marks the contact as picked if its wechat id is in selectedList. A
                        // non-matching entry before the match sets the flag false, and a match
                        // sets it true and stops.
                        boolean isSelected = false;
                        for(Contact selected : selectedList){
                            if(selected.getWechat().equals(contact.getWechat())){
                                contact.setSelected(true);
                                isSelected = true;
                                break;
                            }else{
                                contact.setSelected(false);
                            }
                        }

                        // Contacts already in initialSelectedList are starred and their nodes
                        // disabled, so they show a grey check and ignore taps.
                        boolean isDisabled = false;

                        for(Contact disabled : initialSelectedList){
                            if(disabled.getWechat().equals(contact.getWechat())){
                                contact.setStarred(true);
                                isDisabled = true;
                                break;
                            }else{
                                contact.setStarred(false);
                            }
                        }

                        // Collected for the leaf-department select-all check at the end of this
                        // method.
                        allContacts.add(contact);
                        // A failure while building or adding one node is printed and skipped, so
                        // the remaining users still load.
                        try {
                            TreeView contactNode = buildContactNode(contact, isSelected, isDisabled);
                            contactNode.setSelected(isSelected);
                            contactNode.setDisabled(isDisabled);
                            contactNode.setContact(contact);
                            treeAdapter.addNode(node, contactNode);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    // Sub-departments become collapsed department nodes. They load their own
                    // members when first clicked.
                    JSONArray depts = users.getJSONArray("depts");
                    Department dept = new Department();
                    for (int i = 0; i < depts.length(); i++) {
                        Department aDept = new Department();
                        JSONObject deptJson = (JSONObject) depts.get(i);

                        aDept.setId(deptJson.getString("id"));
                        aDept.setName(deptJson.getString("name"));
                        aDept.setNum(deptJson.getInt("num"));
                        departmentArrayList.add(aDept);
                        try {
                            // allContacts is handed over as the department's children list, the
                            // same list object for every sub-department in this response.
                            TreeView deptNode = buildDeptNode(aDept.getName(), aDept.getId(), aDept.getNum(), allContacts);
                            treeAdapter.addNode(node, deptNode);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    // Only a leaf department (users but no sub-departments) in multi-select mode
                    // gets a visible select-all control. Its state is computed from the users just
                    // loaded.
                    if (isSelectMode && !isSingleSelect && depts.length() == 0 && contacts.length() > 0) {
                        final ImageView selectAllImage = node.getRenderer().getView().findViewById(R.id.select_all_image);
                        if (selectAllImage != null) {
                            selectAllImage.setVisibility(View.VISIBLE);
                            ArrayList<String> wechats = new ArrayList<>();

                            for (Contact contact : allContacts) {
                                wechats.add(contact.getWechat());
                            }


                            ArrayList<String> contatSelect = new ArrayList<>();
                            for (Contact contact : initialSelectedList) {
                                contatSelect.add(contact.getWechat());
                            }


                            // If every loaded id was already chosen before this screen opened, the
                            // control turns grey and stops responding. Otherwise the current picks
                            // are added to the id set and checked again. For example, users A, B,
                            // C with initial {A} and picks {B, C} give a checked icon, while picks
                            // {B} alone give an empty one.
                            if (contatSelect.containsAll(wechats)) {
                                selectAllImage.setImageResource(R.drawable.icon_butto_pre_grey);
                                selectAllImage.setEnabled(false);
                                selectAllImage.setClickable(false);
                            } else {
                                for (Contact contact : selectedList) {
                                    contatSelect.add(contact.getWechat());
                                }
                                if (contatSelect.containsAll(wechats)) {
                                    allSelected = true;
                                    selectAllImage.setImageResource(R.drawable.icon_butto_pre);
                                } else {
                                    selectAllImage.setImageResource(R.drawable.icon_butto_nor);
                                }

                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }


            }

            @Override
            public void onFailure(String error) {
                // Failures are logged, and a toast is shown only when the error text passes
                // AppHelper.isInvalidString.
                Log.i("apiGetCompanyContact", "apiGetCompanyContact Fail" + error);
                if (!AppHelper.isInvalidString(error)) {
                    AppHelper.showToast(getApplicationContext(), error);
                }
            }
        });
    }

    /**
     * Recomputes one contact's selected flag from selectedList and starred flag from
     * initialSelectedList. With picks [A, B], contact B is set false at A and then true at B;
     * contact C ends false. An empty list leaves the flag as it was.
     */
    private void refreshSelectionState(Contact contact){
        for (Contact selectedContact : selectedList) {
            if (selectedContact.getWechat().equals(contact.getWechat())) {
                contact.setSelected(true);
                break;
            } else {
                contact.setSelected(false);
            }
        }
        for (Contact selectedContact : initialSelectedList) {
            if (selectedContact.getWechat().equals(contact.getWechat())) {
                contact.setStarred(true);
                break;
            } else {
                contact.setStarred(false);
            }
        }
    }

    /**
     * Depth-first walk under root that sets or clears every contact node whose wechat id matches,
     * ignoring case. For each match it also recomputes the parent's select-all icon and
     * allSelected. It only changes the tree, not selectedList or the flat list.
     */
    private void updateTreeSelection(String wechat, TreeView root, boolean select){
        List<TreeView> children = root.getChildren();
        for(final TreeView node : children){
            ImageView contatSelect;
            contatSelect = node.getRenderer().getView().findViewById(R.id.personal_select_image);
            NodeData data = (NodeData) node.getValue();
            // Department nodes carry no contact, so they are never matched and only serve as
            // branches to recurse into.
            if(data.contact != null && data.contact.getWechat() != null &&
                    data.contact.getWechat().equalsIgnoreCase(wechat)){
                if(select){
                    contatSelect.setImageResource(R.drawable.icon_butto_pre);
                    node.setSelected(true);
                    node.getContact().setSelected(true);
                }else{
                    contatSelect.setImageResource(R.drawable.icon_butto_nor);
                    node.setSelected(false);
                    node.getContact().setSelected(false);
                }

                // needSelectAll is true while any enabled sibling is unselected. A checked icon
                // therefore means every enabled child in that department is picked.
                boolean needSelectAll = false;
                TreeView parent = node.getParent();
                for(TreeView silbling : parent.getChildren()){
                    if(!silbling.isSelected() && !silbling.isDisabled()){
                        needSelectAll = true;
                        break;
                    }
                }
                ImageView allCheck = node.getParent().getRenderer().getView().findViewById(R.id.select_all_image);
                if(!needSelectAll){
                    if (node.getParent() != rootNode)
                        allCheck.setImageResource(R.drawable.icon_butto_pre);
                    allSelected = true;
                }else{
                    if (node.getParent() != rootNode)
                        allCheck.setImageResource(R.drawable.icon_butto_nor);
                    allSelected = false;
                }
            }
            // The walk recurses into every node that has children. A contact that shows up under
            // more than one loaded department is updated in each of them.
            if(node.getChildren().size() > 0){
                updateTreeSelection(wechat, node, select);
            }
        }
    }

    /**
     * Sets the selected flag on every flat-list entry with this wechat id, matched exactly, and
     * notifies contactAdapter after each match.
     */
    private void updateContactSelection(String wechat, boolean select){
        for(int i = 0; i < contactList.size(); i++){
            if(contactList.get(i).getWechat().equals(wechat)){
                contactList.get(i).setSelected(select);
                contactAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds contactList from an array of user objects, then sorts it and notifies the adapter.
     * Each entry's selected and starred flags come from the current picks. An empty array leaves
     * the existing list untouched.
     */
    private void loadFavoriteContacts(JSONArray array) throws JSONException {

        if (array.length() > 0) {
            contactList.clear();
            contactAdapter.notifyDataSetChanged();

            // The list is sorted with this comparator once, after every entry is parsed. The
            // sidebar position lookup then runs over the sorted order.
            PinyinComparator comparator = new PinyinComparator();

            for (int i = 0; i < array.length(); i++) {
                JSONObject user = (JSONObject) array.get(i);
                Contact contact = new Contact();
                contact.setWechat(user.getString("id"));
                contact.setName(user.getString("name"));
                contact.setEmail(user.getString("email"));
                contact.setCompany(user.getString("deptName"));
                if(user.has("phone")) {
                    contact.setPhoneNumber(user.getString("phone"));
                }
                if(user.has("userId")) {
                    String sortKey = user.getString("userId");
                    if (!AppHelper.isInvalidString(sortKey))
                        contact.setUserId(sortKey);
                }
                contact.setStatus("0");
                contact.setLevel("0");
                if(user.has("accounts")){
                    JSONArray accounts = user.getJSONArray("accounts");
                    if(accounts.length() > 0){
                        JSONObject account = (JSONObject)accounts.get(0);
                        // Unlike loadCompanyContactsFor, this path takes the first account's
                        // "account" field as the position.
                        contact.setPosition(account.getString("account"));
                        if(account.has("status"))
                            contact.setRemark(account.getString("status"));
                    }
                    if(contact.getPosition().isEmpty() || AppHelper.isInvalidString(contact.getPosition()))
                        contact.setPosition(user.getString("accounts"));
                }

                // Flags are taken from selectedList and initialSelectedList as they are now. Picks
                // loaded from the intent afterwards are applied later by the loop in onCreate.
                refreshSelectionState(contact);

                CharacterParser characterParser = CharacterParser.getInstance();
                // The index letter comes from the server's "firstLetter" field instead of from
                // converting the name to pinyin. The A–Z rule is the same, with "#" for anything
                // else.
                String sortString = user.getString("firstLetter");
                if (sortString.length()>0) {
                    String sortLetters = sortString.substring(0, 1).toUpperCase();
                    // 正则表达式，判断首字母是否是英文字母
                    if (sortLetters.matches("[A-Z]")) {
                        contact.setSortLetters(sortLetters.toUpperCase());
                    } else {
                        contact.setSortLetters("#");
                    }
                }else{
                    contact.setSortLetters("#");
                }
                contactList.add(contact);
            }

            //  List preloading is finished

            Collections.sort(contactList, comparator);

            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets up the chosen-members strip as a single-row horizontal grid over selectedList. The
     * activity changes that list in place and notifies the adapter. It must run after selectedList
     * and initialSelectedList are created, because multi-select mode fills them here from the
     * intent.
     */
    private void initSelectedRecycler(){
        selectedRecycler = findViewById(R.id.seleced_member_recycler);
        selectedRecycler.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(layoutManager);
        selectedAdapter = new SelectedMemberAdapter(selectedList);
        selectedAdapter.setOnItemClickListener(this);
        selectedRecycler.setAdapter(selectedAdapter);

        TextView okText = findViewById(R.id.ok_text);
        okText.setOnClickListener(this);
        // The strip and OK button exist only in multi-select mode. That is also the only mode that
        // reads the preselected lists from the intent.
        if(isSelectMode && !isSingleSelect){
            loadSelectedFromIntent();
            selectedRecycler.setVisibility(View.VISIBLE);
            okText.setVisibility(View.VISIBLE);
        }else{
            selectedRecycler.setVisibility(View.GONE);
            okText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the detail screen for a company contact, flagged as not personal.
     */
    private void openContactDetail(Contact contact){
        Intent intent = new Intent(this, ContactDetailActivity.class);
        intent.putExtra(BroadcastActions.extraIsContactPersonal, false);
        intent.putExtra(BroadcastActions.extraKeyContact, contact);
        startActivity(intent);
    }

    /**
     * Copies the caller's current picks from extraAddMemberContact into selectedList. It copies
     * the caller's existing members from extraExistedContact into initialSelectedList.
     */
    private void loadSelectedFromIntent(){
        Intent intent = getIntent();
        if(intent != null){
            Bundle params = intent.getExtras();
            ArrayList<Contact>contactList = (ArrayList<Contact>)params.get(BroadcastActions.extraAddMemberContact);

            if(contactList.size() > 0){
                selectedList.addAll(contactList);
            }

            ArrayList<Contact>initialSelected = (ArrayList<Contact>)params.get(BroadcastActions.extraExistedContact);

            if(initialSelected.size() > 0){
                initialSelectedList.addAll(initialSelected);
            }

            refreshSelectedList();
        }
    }

    private void refreshSelectedList(){
        selectedAdapter.notifyDataSetChanged();
    }
    /**
     * Returns existing members plus the new picks under extraMemberChoosed with result code
     * requestCodeSelectMember, then closes. Initial [A] with picks [B, C] returns [A, B, C]. Both
     * branches of the returnToCaller test set the same result.
     */
    private void confirmSelection(){
        Intent intent = new Intent();
        // This appends to initialSelectedList itself, which is why it runs only right before
        // finish().
        initialSelectedList.addAll(selectedList);
        intent.putExtra(BroadcastActions.extraMemberChoosed, initialSelectedList);
        if(returnToCaller)
            setResult(BroadcastActions.requestCodeSelectMember, intent);
        else
            setResult(BroadcastActions.requestCodeSelectMember, intent);
        finish();
    }

    /**
     * Sets only the current picks as the result under requestCodeEditGroup, without closing. The
     * back paths call it right before the screen finishes, so a parent screen can merge the picks.
     */
    private void saveSelectionResult(){
        Intent intent = new Intent();
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedList);
        setResult(BroadcastActions.requestCodeEditGroup, intent);
    }


    /*
     * Call api to load company contacts.
     */

    private void loadCompanyContacts() {

        // Requests the company list with an empty id. The result is cast to JSONArray, so a
        // different shape throws ClassCastException rather than JSONException.
        ContactApi.getContactCompany("", new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i("apiGetContactCompany", "callApiCompanyCommon Success");
                LogUtils.logInfo("apiGetContactCompany", result.toString());

                try {

                    JSONArray array = (JSONArray) result;

                    loadFavoriteContacts(array);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                Log.i("callApiCompanyCommon", "callApiCompanyCommon Fail" + error);
                if (!AppHelper.isInvalidString(error)) {
                    AppHelper.showToast(getApplicationContext(), error);
                }
            }
        });
    }

    /**
     * Builds the tree and starts loading its top level.
     */
    private void initTree(){
        initTreeAdapter();
    }

    /**
     * Creates the root, attaches the tree view to companyContainer, and registers treeViewListener
     * before the top-level fetch, so nodes added by the response already route their clicks.
     */
    private void initTreeAdapter(){
        rootNode = TreeView.createRoot();
        treeAdapter = new TreeAdapter(this, rootNode);
        treeAdapter.setContainerStyle(R.style.TreeNodeStyle);
        treeAdapter.setRendererClass(NodeViewFactory.class);
        companyContainer.addView(treeAdapter.getView());
        treeAdapter.setTreeViewListener(treeViewListener);

        loadCompanyContactsFor(rootNode, "");
    }

    /**
     * Flips between the tree in companyContainer and the other container. The first call shows the
     * tree, because treeShown starts false.
     */
    private void toggleTreeView(){
        if(treeShown){
            companyTreeContainer.setVisibility(View.VISIBLE);
            switchImage.setImageResource(R.drawable.qiyejiegou);
            companyContainer.setVisibility(View.GONE);
        }else{
            companyTreeContainer.setVisibility(View.GONE);
            switchImage.setImageResource(R.drawable.liebiao);
            companyContainer.setVisibility(View.VISIBLE);
        }
        treeShown = !treeShown;
    }

    /**
     * Opens the phone-contacts screen with this screen's mode flags. In select mode it is started
     * for a result so the pick can come back through onActivityResult.
     */
    private void openPhoneContacts() {

        Intent intent = new Intent(this, PhoneContactActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, isSelectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, isSingleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, returnToCaller);
        intent.putExtra(BroadcastActions.extraIsMeeting, showPhoneEntry);

        // Single select uses requestCodeContactSearch. Multi-select sends both lists and uses
        // requestCodeConference, so the child can show existing members as locked and continue the
        // current picks.
        if(isSelectMode){
            if(isSingleSelect){
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            }else {
                intent.putExtra(BroadcastActions.extraExistedContact, initialSelectedList);
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedList);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        }else{
            startActivity(intent);
        }

    }

    /**
     * Same launch pattern as openPhoneContacts, aimed at the favorites screen.
     */
    private void openFavorites() {

        Intent intent = new Intent(this, MyFavoriteActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, isSelectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, isSingleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, returnToCaller);
        intent.putExtra(BroadcastActions.extraIsMeeting, showPhoneEntry);

        if(isSelectMode){
            if(isSingleSelect){
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            }else {
                intent.putExtra(BroadcastActions.extraExistedContact, initialSelectedList);
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedList);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        }else{
            startActivity(intent);
        }
    }

    /**
     * Same launch pattern as openPhoneContacts, aimed at the personal contacts screen.
     */
    private void openPersonalContacts() {

            Intent intent = new Intent(this, ContactPersonalActivity.class);
            intent.putExtra(BroadcastActions.extraIsChoosed, isSelectMode);
            intent.putExtra(BroadcastActions.extraIsSingleChoosed, isSingleSelect);
            intent.putExtra(BroadcastActions.extraIsNewGroup, returnToCaller);
            intent.putExtra(BroadcastActions.extraIsMeeting, showPhoneEntry);

            if (isSelectMode) {
                if (isSingleSelect) {
                    startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
                } else {
                    intent.putExtra(BroadcastActions.extraExistedContact, initialSelectedList);
                    intent.putExtra(BroadcastActions.extraAddMemberContact, selectedList);
                    startActivityForResult(intent, BroadcastActions.requestCodeConference);
                }
            } else {
                startActivity(intent);
            }
    }

    /**
     * Same launch pattern as openPhoneContacts, aimed at the groups screen.
     */
    private void openGroups() {

        Intent intent = new Intent(this, GroupActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, isSelectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, isSingleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, returnToCaller);
        intent.putExtra(BroadcastActions.extraIsMeeting, showPhoneEntry);

        if(isSelectMode){
            if(isSingleSelect){
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            }else {
                intent.putExtra(BroadcastActions.extraExistedContact, initialSelectedList);
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedList);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        }else{
            startActivity(intent);
        }
    }

    /**
     * Same launch pattern as openPhoneContacts. It also passes showSearchEntry under extraIsGroup
     * and asks the search screen for contact search.
     */
    private void openSearch() {

        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, isSelectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, isSingleSelect);
        intent.putExtra(BroadcastActions.extraIsNewGroup, returnToCaller);
        intent.putExtra(BroadcastActions.extraIsMeeting, showPhoneEntry);
        intent.putExtra(BroadcastActions.extraIsGroup, showSearchEntry);
        intent.putExtra("SEARCH_TYPE", "SEARCH_CONTACT");

        if(isSelectMode){
            if(isSingleSelect){
                startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
            }else {
                intent.putExtra(BroadcastActions.extraExistedContact, initialSelectedList);
                intent.putExtra(BroadcastActions.extraAddMemberContact, selectedList);
                startActivityForResult(intent, BroadcastActions.requestCodeConference);
            }
        }else{
            startActivity(intent);
        }
    }



    /**
     * Called when a chip in the chosen-members strip is tapped. It clears that contact in the tree
     * and the flat list, then removes it from selectedList.
     */
    @Override
    public void onItemClick2(View view, int position){
        // The id is read before the removal, while position still refers to the tapped entry.
        String removedWechat = selectedList.get(position).getWechat();
        updateTreeSelection(removedWechat, rootNode, false);
        updateContactSelection(removedWechat, false);
        selectedList.remove(position);
        refreshSelectedList();

    }


    /**
     *  Called when a child Activity that was invoked finishes
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A single pick made in a child screen is passed straight on to this screen's caller with
        // the same extra and result code, and this screen closes.
        if (requestCode == BroadcastActions.requestCodeContactSearch) {
            if (resultCode == BroadcastActions.requestCodeContactDetail) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    Contact contact = (Contact) extras.get(BroadcastActions.extraSingleChooseFromContact);

                    Intent intent = new Intent();
                    intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
                    setResult(BroadcastActions.requestCodeContactDetail, intent);
                    finish();
                }
            }
        }

        // From a multi-select child, requestCodeSelectMember means the user confirmed there. The
        // child's list replaces the picks and confirmSelection closes this screen as well.
        if(requestCode == BroadcastActions.requestCodeConference){
            if(resultCode == BroadcastActions.requestCodeSelectMember){
                if(data != null){
                    Bundle extras = data.getExtras();
                    ArrayList<Contact> choosedContact= (ArrayList<Contact>) extras.get(BroadcastActions.extraMemberChoosed);

                    selectedList.clear();
                    selectedList.addAll(choosedContact);

                    selectedAdapter.notifyDataSetChanged();

                    confirmSelection();
                }
            }

            // requestCodeEditGroup means the child was left with back. Its list becomes the new
            // picks, and the tree and flat list are brought in line with it.
            if(resultCode == BroadcastActions.requestCodeEditGroup){
                if(data != null){
                    Bundle extras = data.getExtras();
                    ArrayList<Contact> choosedContact= null;
                    choosedContact= (ArrayList<Contact>) extras.get(BroadcastActions.extraMemberChoosed);
                    // refreshSelected holds the old picks plus any new ones, each carrying the
                    // flag to push. Old [A, B] and returned [B, C] give [A, B, C]. C is set true,
                    // A is set false, and B keeps its own flag.
                    ArrayList<Contact> refreshSelected = new ArrayList<>();
                    refreshSelected.addAll(selectedList);
                    for(Contact contact : choosedContact){
                        boolean contains = false;
                        for (Contact selected : selectedList){
                            if(contact.getWechat().equals(selected.getWechat())){
                                contains = true;
                                break;
                            }
                        }
                        if(!contains){
                            contact.setSelected(true);
                            refreshSelected.add(contact);
                        }
                    }

                    // Any old pick missing from the returned list is flagged unselected in
                    // refreshSelected, so the views clear it.
                    for(Contact selected : selectedList){
                        boolean contains = false;
                        for (Contact contact : choosedContact){
                            if(contact.getWechat().equals(selected.getWechat())){
                                contains = true;
                                break;
                            }
                        }
                        if(!contains){
                            for (Contact mayRemove : refreshSelected){
                                if(selected.getWechat().equals(mayRemove.getWechat())){
                                    mayRemove.setSelected(false);
                                    break;
                                }
                            }
                        }
                    }

                    // list differnece
                    for (Contact refresh : refreshSelected){
                        // Each affected contact is pushed into both views with the flag computed
                        // above.
                        updateContactSelection(refresh.getWechat(), refresh.isSelected());
                        updateTreeSelection(refresh.getWechat(), rootNode, refresh.isSelected());
                    }
                    // renew select contact
                    selectedList.clear();
                    // The returned list becomes selectedList exactly, replacing the merged working
                    // list.
                    selectedList.addAll(choosedContact);
                    selectedAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Back sets the current picks as the result before the default handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        saveSelectionResult();
        super.onBackPressed();
    }

    /**
     * Routes header and button clicks by view id. Ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.my_group_relative:
                openGroups();
                break;

            case R.id.my_favorite_relative:
                openFavorites();
                break;

            case R.id.personal_relative:
                openPersonalContacts();
                break;

            case R.id.phone_relative:
                openPhoneContacts();
                break;

            // Both back controls save the picks as the result before closing, the same as the
            // system back button.
            case R.id.back_text:
            case R.id.back_image:
                saveSelectionResult();
                finish();
                break;
            // The search bar and the write entry both open the same contact search.
            case R.id.search_linear:
            case R.id.write_relative:
                openSearch();
                break;
            case R.id.switch_image:
                toggleTreeView();
                break;
            case R.id.ok_text:
                confirmSelection();
                break;
            default:
                break;
        }
    }

    /**
     * The order matters. Flags are read first, then views are bound, then the lists are created
     * before the tree fetch and the strip setup use them. The flat list is filled last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The translucent status bar is requested before super.onCreate and setContentView.
        AppHelper.setTranslucentStatusBar(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_from_contact);

        app = MyApplication.getInstance();

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults: browse mode, multi-select, returnToCaller true, phone entry hidden,
            // extraIsGroup false.
            isSelectMode = intent.getExtras().getBoolean(BroadcastActions.extraIsChoosed, false);
            isSingleSelect = intent.getExtras().getBoolean(BroadcastActions.extraIsSingleChoosed, false);
            returnToCaller = intent.getExtras().getBoolean(BroadcastActions.extraIsNewGroup, true);
            showPhoneEntry = intent.getExtras().getBoolean(BroadcastActions.extraIsMeeting, false);
            showSearchEntry = intent.getExtras().getBoolean(BroadcastActions.extraIsGroup, false);
        }

        initViews();

        // These lists are created after initViews, and before initTree and initSelectedRecycler
        // read or fill them.
        initialSelectedList = new ArrayList<>();
        selectedList = new ArrayList<>();
        allContacts = new ArrayList<>();

        initTree();

        // contactList is replaced with the application's contact list before contactAdapter is
        // created over it.
        contactList = MyApplication.getInstance().getContacts();

        initSelectedRecycler();

        contactAdapter = new ContactAdapter(this, contactList, isSelectMode, isSingleSelect, true);
        companyListView.setAdapter(contactAdapter);
        cacheManager = ApiCache.getInstance(this);
        try {
            // The cache key is the signed-in user's id followed by extraContactCompany. A cached
            // array is parsed directly; otherwise the list is requested from the server.
            if (cacheManager.getAsJSONArray(app.getUserInfo().getUserId() + BroadcastActions.extraContactCompany) == null) {
                loadCompanyContacts();
            } else {
                loadFavoriteContacts(cacheManager.getAsJSONArray(app.getUserInfo().getUserId() + BroadcastActions.extraContactCompany));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the cache step. An empty or null list triggers a server request. Otherwise
        // every entry's selected and starred flags are recomputed against the lists just loaded
        // from the intent.
        if(contactList == null || contactList.size() == 0){
            loadCompanyContacts();
        }else{
            for (Contact contact : contactList) {
                refreshSelectionState(contact);
                contactAdapter.notifyDataSetChanged();
            }
        }
    }
}
