/*
 * Lists the phone's address-book numbers once READ_CONTACTS is granted, turning each number into a
 * Contact, sorting the list and showing it through ContactAdapter. Browse mode dials the number on
 * a tap. Single-pick mode returns the tapped contact. Multi-pick mode toggles rows in
 * selectedContacts and greys out existingContacts. Search runs in SearchActivity, which gets the
 * list through ApiCache, and its result comes back in onActivityResult and can finish this screen
 * as well. All matching between lists compares number strings, never object identity.
 */
package com.torlatec.webrtcclient.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCache;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.sortlistview.CharacterParser;
import com.torlatec.webrtcclient.sortlistview.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The phone's contacts, one row per number. As a picker (extraIsChoosed) a single pick returns
 * at once with requestCodeContactDetail; a multi-pick returns extraMemberChoosed with
 * requestCodeSelectMemberConfirm on OK, requestCodeEditGroup on Back. A phone contact's id
 * (wechat) is its number.
 */
public class PhoneContactActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code for the permission request; onRequestPermissionsResult only acts on this value.
     */
    private static final int REQUEST_READ_CONTACTS = 1;

    private ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * The working multi-pick selection; it may start with contacts from other screens, matched by
     * wechat or phoneNumber.
     */
    private ArrayList<Contact> selectedContacts = new ArrayList<>();
    /**
     * Members that are already chosen; their numbers mark rows as starred, and those rows cannot
     * be toggled.
     */
    private ArrayList<Contact> existingContacts = new ArrayList<>();
    private boolean selectMode;
    private boolean singleSelect;
    private ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_contact);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras, both flags stay false and the screen is a plain browse list that
            // dials on a tap.
            selectMode = extras.getBoolean(BroadcastActions.extraIsChoosed, false);
            singleSelect = extras.getBoolean(BroadcastActions.extraIsSingleChoosed, false);
            if (extras.get(BroadcastActions.extraAddMemberContact) != null) {
                // The extra must be an ArrayList of Contact; the unchecked cast fails with
                // ClassCastException for any other list type.
                selectedContacts.addAll((ArrayList<Contact>) extras.get(BroadcastActions.extraAddMemberContact));
            }
            if (extras.get(BroadcastActions.extraExistedContact) != null) {
                existingContacts.addAll((ArrayList<Contact>) extras.get(BroadcastActions.extraExistedContact));
            }
        }
        findViewById(R.id.phone_back_text).setOnClickListener(this);
        findViewById(R.id.search_linear).setOnClickListener(this);
        View okText = findViewById(R.id.phone_ok_text);
        okText.setOnClickListener(this);
        // OK only makes sense when several contacts can be collected, so it shows only in
        // multi-pick mode.
        okText.setVisibility(selectMode && !singleSelect ? View.VISIBLE : View.GONE);
        ListView listView = findViewById(R.id.phone_contact_list);
        // The adapter wraps the contacts list itself, which stays empty until loadContacts fills
        // it and notifies.
        adapter = new ContactAdapter(this, contacts, selectMode, singleSelect, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Without the permission the list stays empty until the user grants it; a denial leaves it
        // empty.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the permission dialog is dismissed, so the length check
        // prevents an index error.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    private void loadContacts() {
        // The projection's order fixes the column indexes read below: 0 is the name and 1 is the
        // number. With no selection every phone row is returned, so a person with two numbers
        // gives two rows.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        // query can return null, for example when the provider is unavailable; the list then stays
        // empty.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                // Rows without a number are skipped, because the number is the only id this screen
                // uses.
                if (number == null) {
                    continue;
                }
                // Removes whitespace and hyphens so that numbers compare equal however they were
                // typed: "+1 555-0101" becomes "+15550101".
                number = number.replaceAll("[\\s-]", "");
                Contact contact = new Contact();
                contact.setName(name == null ? number : name);
                // Using the number as the id is what lets indexOf match this row against contacts
                // passed in from other screens.
                contact.setWechat(number);
                contact.setPhoneNumber(number);
                contact.setPhoneAccount(number);
                contact.setContactType("2");
                String pinyin = CharacterParser.getInstance().toPinyin(contact.getName());
                // Takes the first pinyin character in upper case, and anything outside A-Z becomes
                // "#": pinyin "zhangsan" gives "Z", pinyin starting with "8" gives "#", and empty
                // pinyin gives "#".
                String letter = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
                contact.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
                // Both lists are checked per row, which costs one linear scan each.
                contact.setStarred(indexOf(existingContacts, number) != -1);
                contact.setSelected(indexOf(selectedContacts, number) != -1);
                contacts.add(contact);
            }
        } finally {
            // Closes the cursor in finally, so it is released even if a row throws.
            cursor.close();
        }
        // ContactAdapter shows a header only on the first row of each letter, so its headers group
        // correctly only if this sort keeps equal letters together.
        Collections.sort(contacts, new PinyinComparator());
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the first entry whose wechat or phoneNumber equals the number, so a contact from
     * another source matches on either field.
     */
    private static int indexOf(ArrayList<Contact> list, String number) {
        for (int i = 0; i < list.size(); i++) {
            if (number.equals(list.get(i).getWechat()) || number.equals(list.get(i).getPhoneNumber())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact contact = contacts.get(position);
        if (!selectMode) {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getPhoneNumber())));
        } else if (singleSelect) {
            Intent intent = new Intent();
            intent.putExtra(BroadcastActions.extraSingleChooseFromContact, contact);
            // The picked contact goes back at once, with requestCodeContactDetail used as the
            // result code.
            setResult(BroadcastActions.requestCodeContactDetail, intent);
            finish();
        } else if (!contact.isStarred()) {
            // Toggles by number rather than by object, because selectedContacts may hold a
            // different object for the same number.
            int index = indexOf(selectedContacts, contact.getWechat());
            if (index == -1) {
                selectedContacts.add(contact);
            } else {
                selectedContacts.remove(index);
            }
            // index -1 means the contact was just added, so the row becomes selected; otherwise it
            // was removed.
            contact.setSelected(index == -1);
            adapter.notifyDataSetChanged();
        }
    }

    private void openSearch() {
        // The whole list goes to ApiCache under extraContactPhone rather than into the intent.
        ApiCache.getInstance(this).put(BroadcastActions.extraContactPhone, contacts);
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, selectMode);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, singleSelect);
        intent.putExtra("SEARCH_TYPE", "SEARCH_PHONE");
        if (!selectMode) {
            startActivity(intent);
        } else if (singleSelect) {
            // A single-pick search result comes back under requestCodeContactSearch and is
            // forwarded in onActivityResult.
            startActivityForResult(intent, BroadcastActions.requestCodeContactSearch);
        } else {
            // A multi-pick search receives both lists so it can show the same grey and selected
            // marks.
            intent.putExtra(BroadcastActions.extraExistedContact, existingContacts);
            intent.putExtra(BroadcastActions.extraAddMemberContact, selectedContacts);
            startActivityForResult(intent, BroadcastActions.requestCodeConference);
        }
    }

    /** A multi-choice search's selection replaces this one and, if confirmed there, is returned. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A contact picked in a single-pick search is passed straight to this screen's caller, and
        // this screen closes too.
        if (requestCode == BroadcastActions.requestCodeContactSearch && resultCode == BroadcastActions.requestCodeContactDetail && data != null) {
            setResult(resultCode, data);
            finish();
        } else if (requestCode == BroadcastActions.requestCodeConference && data != null) {
            selectedContacts.clear();
            // The returned extra must be present; addAll of a null list throws
            // NullPointerException.
            selectedContacts.addAll((ArrayList<Contact>) data.getSerializableExtra(BroadcastActions.extraMemberChoosed));
            for (Contact contact : contacts) {
                // Each row's mark is recomputed from the new selection, so rows deselected in the
                // search are cleared here as well.
                contact.setSelected(indexOf(selectedContacts, contact.getWechat()) != -1);
            }
            adapter.notifyDataSetChanged();
            // Confirming in the search also confirms here, returning the same result code to this
            // screen's caller.
            if (resultCode == BroadcastActions.requestCodeSelectMember) {
                returnSelection(resultCode);
            }
        }
    }

    private void returnSelection(int resultCode) {
        Intent intent = new Intent();
        // The list is sent as a serializable extra, so the caller receives copies of these
        // contacts, not the same objects.
        intent.putExtra(BroadcastActions.extraMemberChoosed, selectedContacts);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // In multi-pick mode Back never cancels: the caller always gets the current selection,
        // tagged with requestCodeEditGroup instead of the OK code.
        if (selectMode && !singleSelect) {
            returnSelection(BroadcastActions.requestCodeEditGroup);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.phone_ok_text:
                returnSelection(BroadcastActions.requestCodeSelectMember);
                break;
            case R.id.phone_back_text:
                // The on-screen back button goes through onBackPressed, so it behaves exactly like
                // the system Back key.
                onBackPressed();
                break;
            case R.id.search_linear:
                openSearch();
                break;
        }
    }
}
