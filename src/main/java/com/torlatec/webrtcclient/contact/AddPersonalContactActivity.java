/*
 * A form for adding a personal contact, where name and email are required and the other fields sit
 * in a collapsible "more" section. The OK button runs validateAndSubmit, which checks that name
 * and email are non-empty and then calls submitContact. submitContact re-reads every field, checks
 * the email format and any phone number entered, builds a Contact and sends it with
 * ContactApi.addPersonalContact. On success it shows the server message and then either returns
 * the new contact to the caller or opens ContactPersonalActivity, depending on an extra in the
 * starting intent; the screen finishes either way.
 */
package com.torlatec.webrtcclient.contact;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.ui.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

// 新增个人联系人
public class AddPersonalContactActivity extends CCIBaseActivity implements View.OnClickListener {
    private ClearEditText nameEdit, emailEdit, deptEdit, postEdit, vmrEdit,
            phoneEdit, addressEdit;
    private LinearLayout moreDownLayout;
    private ImageView moreImage;

    /**
     * False at start, so the extra fields begin hidden; only the more_linear tap flips it.
     */
    private boolean expanded = false;

    private Contact contact = new Contact();

    private void initViews() {
        ImageView backImage = findViewById(R.id.back_image);
        TextView backText = findViewById(R.id.back_text);
        TextView okText = findViewById(R.id.new_ok_text);

        backImage.setOnClickListener(this);
        backText.setOnClickListener(this);
        okText.setOnClickListener(this);

        nameEdit = findViewById(R.id.new_name_edit);
        vmrEdit = findViewById(R.id.new_vmr_edit);
        phoneEdit = findViewById(R.id.new_phone_edit);

        emailEdit = findViewById(R.id.new_email_edit);
        deptEdit = findViewById(R.id.new_dept_edit);
        postEdit = findViewById(R.id.new_post_edit);
        addressEdit = findViewById(R.id.new_address_edit);

        LinearLayout moreUpLayout = findViewById(R.id.more_linear);
        moreUpLayout.setOnClickListener(this);

        moreDownLayout = findViewById(R.id.more_down_linear);
        moreImage = findViewById(R.id.more_image);

        // Matches the initial collapsed state: extra fields hidden and the down arrow shown.
        if (!expanded) {
            moreDownLayout.setVisibility(View.GONE);
            moreImage.setImageResource(R.drawable.icon_down);
        }
    }

    /**
     * Flips the flag and then syncs the section and icon: collapsed shows the down arrow, expanded
     * shows the up arrow.
     */
    private void toggleMore() {
        expanded = !expanded;

        if (!expanded) {
            moreDownLayout.setVisibility(View.GONE);
            moreImage.setImageResource(R.drawable.icon_down);

        } else {
            moreDownLayout.setVisibility(View.VISIBLE);
            moreImage.setImageResource(R.drawable.icon_up);
        }
    }

    /**
     * Only empty strings are rejected here, so a name of spaces passes; submitContact reads the
     * fields again itself.
     */
    private void validateAndSubmit() {
        String name = nameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        Contact contact = new Contact();

        if (name.isEmpty() || email.isEmpty()) {
            AppHelper.showToast(this, getResources().getString(R.string.str_required_not_empty));
        } else {
            contact.setName(name);
            contact.setEmail(email);
            submitContact();
        }

    }

    // 添加个人联系人
    private void submitContact() {
        String name = nameEdit.getText().toString(); //  姓名
        String phone = phoneEdit.getText().toString();   // 手机
        String email = emailEdit.getText().toString();  // 邮箱地址
        String vmr = vmrEdit.getText().toString();  // VMR
        String dept = deptEdit.getText().toString();  // 部门
        String post = postEdit.getText().toString();  // 职位
        String address = addressEdit.getText().toString();  // 地址

        final Contact newContact = new Contact();
        // A badly formed email stops the submission with a toast, and nothing is sent.
        if (!AppHelper.isEmail(email)) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_email));
        } else {
            newContact.setName(name);
            newContact.setEmail(email);
            // Optional fields are stored only when they pass isInvalidString, as written: VMR to
            // department, dept to company, post to avatar and address to position.
            if (!AppHelper.isInvalidString(vmr)) { // 如果vmr填写
                newContact.setDepartment(vmr);
            }
            if (!AppHelper.isInvalidString(phone)) { // 如果手机填写
                // A phone number that is entered but fails the format check aborts the whole
                // submission, not just that field.
                if (!AppHelper.isPhoneNumber(phone)) {
                    AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_mobile));
                    return;
                } else {
                    newContact.setPhoneNumber(phone);

                }
            }
            if (!AppHelper.isInvalidString(dept)) {
                newContact.setCompany(dept);
            }
            if (!AppHelper.isInvalidString(post)) {
                newContact.setAvatar(post);
            }
            if (!AppHelper.isInvalidString(address)) {
                newContact.setPosition(address);
            }

            // newContact is final so the success callback can return it to the caller.
            ContactApi.addPersonalContact(newContact, new ApiCallbacks.ApiCallback() {
                @Override
                public void onSuccess(Object response) {
                    Log.i("apiAddPersonalContact", "apiAddPersonalContact Success");
                    Log.i("apiAddPersonalContact", response.toString());
                    JSONObject jsonObject = (JSONObject) response;
                    try {
                        String msg = jsonObject.getString("msg");
                        AppHelper.showToast(getApplicationContext(), msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // When the caller set extraIsContactPersonalActivity to true, the new contact
                    // goes back as the result with requestCodeDocument as the result code. With
                    // the extra missing or false, the contact list is opened instead.
                    Bundle bundle = getIntent().getExtras();
                    boolean isContact = false;
                    if (bundle != null) {
                        isContact = bundle.getBoolean(BroadcastActions.extraIsContactPersonalActivity, false);
                    }
                    if (isContact) {
                        Intent intent = new Intent();
                        intent.putExtra(BroadcastActions.extraNewContact, newContact);
                        setResult(BroadcastActions.requestCodeDocument, intent);
                        finish();
                    } else {
                        openContactList();
                        finish();
                    }
                }

                @Override
                public void onFailure(String error) {
                    // On failure the form stays open with its input, and a toast appears only for
                    // non-empty error text.
                    Log.i("apiAddPersonalContact", "apiAddPersonalContact Fail");
                    if (!AppHelper.isInvalidString(error)) {
                        AppHelper.showToast(getApplicationContext(), error);
                    }
                }
            });
        }
    }

    /**
     * Opens the personal contact list in browse mode, with neither choosing nor single choice on.
     */
    private void openContactList() {
        Intent intent = new Intent(this, ContactPersonalActivity.class);
        intent.putExtra(BroadcastActions.extraIsChoosed, false);
        intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
            case R.id.new_ok_text:
                validateAndSubmit();
                break;
            case R.id.more_linear:
                toggleMore();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is set translucent before super.onCreate, as in the group screen.
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_personal_contact);

        initViews();
    }
}
