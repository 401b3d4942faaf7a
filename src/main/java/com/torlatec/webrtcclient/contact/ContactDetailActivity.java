/*
 * Shows one contact's details and lets the user act on them: edit their own entry, toggle the
 * favorite, place a voice or video call, dial, text, email, copy fields, and join the meeting room
 * held in the contact's department value. onCreate reads the Contact from the intent, wires the
 * views, then either binds the intent data directly or fetches the contact by id before binding,
 * and finally checks the favorites list. Joining a room calls sdk.connect, and the outcome comes
 * back as a local login broadcast. handleBroadcast turns that broadcast into opening VideoActivity
 * or asking for a role or PIN. The contact, the pin field and the loading dialog are shared by
 * these steps.
 */
package com.torlatec.webrtcclient.contact;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.ImageLoader;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.AvatarColors;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.FloatWindowHelper;
import com.torlatec.webrtcclient.conference.VideoActivity;
import com.torlatec.webrtcclient.myhomepage.UserHeadActivity;
import com.torlatec.webrtcclient.p2pcall.CallRecord;
import com.torlatec.webrtcclient.p2pcall.juphone.CallActivity;
import com.torlatec.webrtcclient.ui.CircleImageView;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and long-click listener for every wired view and dispatches on the view
 * id, so a new control needs a case here as well as a listener set in initViews.
 */
public class ContactDetailActivity extends CCIBaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Loading dialog shown while sdk.connect runs. It is dismissed by handleBroadcast on either
     * login result, when a meeting window already exists, and in onDestroy.
     */
    private Dialog progressDialog;
    /**
     * Marks the contact as the user's own. onCreate defaults it to true when the intent has extras
     * but lacks the flag. It decides whether editing is offered and whether the call rows are
     * disabled.
     */
    private boolean isSelf = false;
    /**
     * Edit-mode flag, set by enterEditMode and cleared by saveEdits and by a successful save.
     */
    private boolean editing = false;
    private TextView editText;
    private TextView okText;

    private CircleImageView headImage;
    private TextView userPhotoText;

    private TextView nameText;
    private TextView phoneText;
    private TextView emailText;
    private TextView vmrText;        //VMR
    private TextView deptText;
    private TextView postText;
    private TextView videoAddressText;

    private EditText nameEdit;
    private EditText deptEdit;
    private EditText postEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private EditText vmrEdit;
    private EditText videoAddressEdit;

    private TextView collectText;
    private ImageView collectImage;

    private LocalBroadcastManager broadcastManager = null;
    private BroadcastReceiver receiver = null;

    /**
     * Comes from the group extra and hides the edit button even for the user's own contact.
     */
    private boolean readOnly = false;
    /**
     * PIN chosen in the last role or PIN dialog, passed on in the Conference that
     * startVideoMeeting builds. It stays empty when a room is joined without either dialog.
     */
    private String pin = "";

    /**
     * Contact being shown. It is replaced by the intent's serialized Contact when extras exist,
     * and later mutated in place by loadContactInfo, saveEdits and the favorite calls.
     */
    private Contact contact;
    private MyApplication app;

    /**
     * Appends the mapped error text to the login-failure prefix. For example, 63002 gives the
     * prefix followed by the invalid-PIN string, and an unknown code such as 500 gives the prefix
     * followed by "500".
     */
    private void showError(int errorCode) {
        AppHelper.showToast(this, getString(R.string.err_LoginFailure) + errorCodeToText(errorCode));
    }

    /**
     * Copies whatever the view currently displays, so when a field shows the empty placeholder,
     * the placeholder text is what lands on the clipboard.
     */
    private void copyToClipboard(TextView textView) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(
                Context.CLIPBOARD_SERVICE);
        clipboard.setText(textView.getText());
        AppHelper.showToast(getApplicationContext(), "已复制到剪切板！");
    }

    /**
     * Fills the read-only views from the contact. Each text field falls back to the empty
     * placeholder when its value is invalid or is the literal text "null".
     */
    private void bindContact(Contact contact) {
        if (AppHelper.isInvalidString(contact.getName()) || "null".equals(contact.getName())) {
            nameText.setText(this.getResources().getString(R.string.str_null));
        } else {
            nameText.setText(contact.getName());
        }

        if (AppHelper.isInvalidString(contact.getPhoneNumber()) || "null".equals(contact.getPhoneNumber())) {
            phoneText.setText(this.getResources().getString(R.string.str_null));
        } else {
            phoneText.setText(contact.getPhoneNumber());
        }

        if (AppHelper.isInvalidString(contact.getEmail()) || "null".equals(contact.getEmail())) {
            emailText.setText(this.getResources().getString(R.string.str_null));
        } else {
            emailText.setText(contact.getEmail());
        }

        // The department value is what this screen treats as the meeting room number: getVmr reads
        // it, and loadContactInfo fills it from "number". That is why it goes into vmrText.
        if (AppHelper.isInvalidString(contact.getDepartment()) || "null".equals(contact.getDepartment())) {
            vmrText.setText(this.getResources().getString(R.string.str_null));
        } else {
            vmrText.setText(contact.getDepartment());
        }

        // The company value, filled from "deptName", is what deptText shows.
        if (AppHelper.isInvalidString(contact.getCompany()) || "null".equals(contact.getCompany())) {
            deptText.setText(this.getResources().getString(R.string.str_null));
        } else {
            deptText.setText(contact.getCompany());
        }

        // The avatar value, filled from "positionName", is what postText shows.
        if (AppHelper.isInvalidString(contact.getAvatar()) || "null".equals(contact.getAvatar())) {
            postText.setText(this.getResources().getString(R.string.str_null));
        } else {
            postText.setText(contact.getAvatar());
        }

        // Initials fallback uses the last two characters of the name, so "Anna" gives "na"; a name
        // shorter than two characters is used whole. The name must not be null here, because
        // length() is called without a check.
        String uerName = contact.getName();
        if (uerName.length() >= 2)
            uerName = uerName.substring(uerName.length() - 2);

        // The initials background is chosen from the wechat value of the contact field, not of the
        // parameter. Both are the same object when called from this class.
        userPhotoText.setBackgroundResource(AvatarColors.getAvatarBackground(this.contact.getWechat()));
        userPhotoText.setText(uerName);

        // Loads the head image from the address value, with a thumbnail at 10% size first. On
        // failure the initials text is made visible; on success it is hidden. Both callbacks
        // return false, so Glide still delivers the result to headImage itself.
        ImageLoader.with(this)
                .load(contact.getAddress())
                .thumbnail(0.1f)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        userPhotoText.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        headImage.setImageDrawable(resource);
                        userPhotoText.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(headImage);

        // An empty JSON array text "[]" also counts as empty here, because loadContactInfo can
        // store the raw accounts array text as the position.
        if (AppHelper.isInvalidString(contact.getPosition())|| "null".equals(contact.getPosition())|| "[]".equals(contact.getPosition())){
            videoAddressText.setText(this.getResources().getString(R.string.str_null));
        }else {
            videoAddressText.setText(contact.getPosition());
        }
    }

    /**
     * Opens CallActivity for an outgoing call. callType is "video" or "audio" as passed by
     * onClick, and the direction extra is always the outgoing value.
     */
    private void startCall(CallRecord callRecord, String callType) {
        Intent callIntent = new Intent(this, CallActivity.class);
        callIntent.putExtra(BroadcastActions.extraCallLog, callRecord);
        callIntent.putExtra("calltype", callType);

        String callDirection = "OUTCOMING";
        callIntent.putExtra(BroadcastActions.extraCallType, callDirection);

        startActivity(callIntent);
    }

    /**
     * Cancels pending ContactApi requests, then fetches the contact by id. Server keys are copied
     * onto the shared Contact: headImageUrl to address, name, phone, email, deptName to company,
     * positionName to avatar, and number to department.
     */
    private void loadContactInfo(String userName) {
        ContactApi.cancelRequests();
        ContactApi.getContactInfoById(userName, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.i("apiGetContactInfoById", "apiGetContactInfoById Success");
                Log.i("apiGetContactInfoById", data.toString());
                try {
                    // The success data is cast to JSONObject. Each getString throws JSONException
                    // when its key is missing, which abandons the remaining updates and skips
                    // bindContact, though fields already set keep their new values.
                    JSONObject contactJson = (JSONObject) data;
                    contact.setAddress(contactJson.getString("headImageUrl"));
                    contact.setName(contactJson.getString("name"));
                    contact.setPhoneNumber(contactJson.getString("phone"));
                    contact.setEmail(contactJson.getString("email"));
                    contact.setCompany(contactJson.getString("deptName"));
                    contact.setAvatar(contactJson.getString("positionName"));
                    contact.setDepartment(contactJson.getString("number"));

                    // The raw headImageUrl is formatted into the portal's head-image URL pattern,
                    // and the result replaces the address stored a few lines above.
                    String headImageUrl = contactJson.getString("headImageUrl");

                    String finalUrl = String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), headImageUrl);
                    contact.setAddress(finalUrl);
                    // "collected" is optional. When it is absent, the favorite flag keeps its
                    // previous value, which loadFavoriteStatus may also set.
                    if (contactJson.has("collected"))
                        contact.setVerified(contactJson.getBoolean("collected"));

                    // The collect icon and label are refreshed here because the flag may have just
                    // changed. Both branches set both views, so they always agree with isVerified.
                    if (contact.isVerified()) {
                        collectImage.setImageResource(R.drawable.collect_down);
                        collectText.setText(R.string.str_collect_already);
                    } else {
                        collectImage.setImageResource(R.drawable.collect_nor);
                        collectText.setText(R.string.str_collect);
                    }


                    // Only the first account is read: its address becomes the position shown as
                    // the video address, and its optional status becomes the remark.
                    if (contactJson.has("accounts")) {
                        JSONArray array = contactJson.getJSONArray("accounts");
                        if (array.length() > 0) {
                            JSONObject object = (JSONObject) array.get(0);
                            contact.setPosition(object.getString("address"));
                            if (object.has("status")) {
                                contact.setRemark(object.getString("status"));
                            }
                        }

                        // When the position is still empty after that, the whole accounts JSON
                        // text is stored instead, unless it is an empty array. For example,
                        // accounts [] leaves the position unchanged.
                        if (contact.getPosition().isEmpty() && AppHelper.isInvalidString(contact.getPosition())) {
                            String accounts = contactJson.getString("accounts");
                            if (!"[]".equals(accounts.trim())) {
                                contact.setPosition(contactJson.getString("accounts"));
                            }
                        }
                    }

                    // Binding happens only after every field above parsed without an exception.
                    bindContact(contact);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String exception) {
                Log.i("callApiContactInfoById", "callApiContactInfoById Fail" + exception);
                if (!AppHelper.isInvalidString(exception)) {
                    AppHelper.showToast(getApplicationContext(), exception);
                }
            }
        });
    }

    /**
     * Asks before leaving the minimized meeting to join this contact's room. Continue ends the
     * floating call, requests camera and audio permissions, and then joins with an empty password;
     * Cancel only dismisses the dialog.
     */
    private void showMeetingInProgressDialog(String sessionkey, String password, String displayName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        String con_str = getString(R.string.str_continue);
        builder.setMessage(getString(R.string.str_meeting_already));
        builder.setPositiveButton(con_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FloatWindowHelper.getInstance().endCall();
                PermissionActivity.requestPermissions(ContactDetailActivity.this, getResources().getString(R.string.str_permission_camera_audio),
                        PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
                            @Override
                            public void onGranted(String... permissions) {
                                joinMeetingIfOnline("");
                            }
                        });
            }
        });

        builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Swaps every read-only text for its editor. In edit mode the editors are filled with the raw
     * contact values, not the placeholder text, and the edit button and texts are hidden.
     * Otherwise the editors and the OK button are hidden and the texts shown. The editors keep
     * whatever they last held.
     */
    private void setEditMode(boolean isEdit) {
        if (isEdit) {
            okText.setVisibility(View.VISIBLE);
            nameEdit.setVisibility(View.VISIBLE);
            nameEdit.setText(contact.getName());
            deptEdit.setVisibility(View.VISIBLE);
            deptEdit.setText(contact.getCompany());
            postEdit.setVisibility(View.VISIBLE);
            postEdit.setText(contact.getAvatar());
            emailEdit.setVisibility(View.VISIBLE);
            emailEdit.setText(contact.getEmail());
            phoneEdit.setVisibility(View.VISIBLE);
            phoneEdit.setText(contact.getPhoneNumber());
            vmrEdit.setVisibility(View.VISIBLE);
            vmrEdit.setText(contact.getDepartment());
            videoAddressEdit.setVisibility(View.VISIBLE);
            videoAddressEdit.setText(contact.getPosition());

            editText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            deptText.setVisibility(View.GONE);
            postText.setVisibility(View.GONE);
            phoneText.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
            vmrText.setVisibility(View.GONE);
            videoAddressText.setVisibility(View.GONE);
        } else {
            okText.setVisibility(View.GONE);
            nameEdit.setVisibility(View.GONE);
            deptEdit.setVisibility(View.GONE);
            postEdit.setVisibility(View.GONE);
            emailEdit.setVisibility(View.GONE);
            phoneEdit.setVisibility(View.GONE);
            vmrEdit.setVisibility(View.GONE);
            videoAddressEdit.setVisibility(View.GONE);

            editText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
            deptText.setVisibility(View.VISIBLE);
            postText.setVisibility(View.VISIBLE);
            phoneText.setVisibility(View.VISIBLE);
            emailText.setVisibility(View.VISIBLE);
            vmrText.setVisibility(View.VISIBLE);
            videoAddressText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Maps 0 and the codes 63001 to 63007 to string resources named after each condition. Any
     * other code becomes its decimal text.
     */
    private String errorCodeToText(int errorCode) {
        switch (errorCode) {
            case 0:
                return getString(R.string.err_NoError);
            case 63001:
                return getString(R.string.err_InvalidConference);
            case 63002:
                return getString(R.string.err_PinInvalid);
            case 63003:
                return getString(R.string.err_PinRequired);
            case 63004:
                return getString(R.string.err_GuestOnly);
            case 63005:
                return getString(R.string.err_ExtRequired);
            case 63006:
                return getString(R.string.err_NotReady);
            case 63007:
                return getString(R.string.err_Unknown);
            default:
                return String.valueOf(errorCode);
        }
    }

    /**
     * On success it leaves edit mode, rebinds the views from the saved contact, hides the keyboard
     * and sends the local contact-change broadcast. On failure only a toast appears, and the
     * editors stay on screen.
     */
    private void saveContact(final Contact contact) {
        ContactApi.editPersonalContact(contact, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.i("apiEditPersonalContact", "apiEditPersonalContact Success");
                Log.i("apiEditPersonalContact", data.toString());
                AppHelper.showToast(getApplicationContext(), "修改成功");
                editing = false;
                setEditMode(editing);
                bindContact(contact);
                AppHelper.hideSoftInput(getApplicationContext(), nameEdit);
                sendRefreshBroadcast();
            }

            @Override
            public void onFailure(String exception) {
                Log.i("apiEditPersonalContact", "apiEditPersonalContact Fail");
                if (!AppHelper.isInvalidString(exception)) {
                    AppHelper.showToast(getApplicationContext(), exception);
                }
            }
        });
    }

    /**
     * Removes one favorite by sending a one-element id array. On success it resets the collect
     * icon, label and flag, broadcasts the favorite change, and toasts the server's reply text.
     */
    private void deleteFavorite(final String contactId) {
        JSONArray array = new JSONArray();
        array.put(contactId);
        ContactApi.deleteMyFavorites(array, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.i("apiDeletePersonalContact", data.toString());
                collectImage.setImageResource(R.drawable.collect_nor);
                collectText.setText(R.string.str_collect);
                contact.setVerified(false);
                sendUpdateBroadcast();
                AppHelper.showToast(getApplicationContext(), data.toString());
            }

            @Override
            public void onFailure(String exception) {
                Log.i("apiDeletePersonalContact", "apiDeletePersonalContact Fail" + exception);
                if (!AppHelper.isInvalidString(exception)) {
                    AppHelper.showToast(getApplicationContext(), exception);
                }
            }
        });
    }

    /**
     * Must run after onCreate has set the contact, isSelf and readOnly, because the visibility of
     * the edit, favorite and call controls is decided from them. Views are looked up only here, so
     * the other methods assume it has already run.
     */
    private void initViews() {
        ImageView backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(this);

        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(this);

        editText = findViewById(R.id.edit_text);
        editText.setOnClickListener(this);

        okText = findViewById(R.id.ok_text);
        okText.setOnClickListener(this);
        // Editing is offered only for the user's own contact when it is not read-only.
        if (!isSelf || readOnly) {
            editText.setVisibility(View.GONE);
        }

        // Company contacts are never editable, whatever isSelf and readOnly say.
        if (contact.getContactType().equals(Contact.ContactType.ptCompany)) {
            editText.setVisibility(View.GONE);
        }

        headImage = findViewById(R.id.head_image);
        headImage.setOnClickListener(this);

        userPhotoText = findViewById(R.id.user_photo_text);

        nameText = findViewById(R.id.name_text);
        nameText.setOnLongClickListener(this);

        phoneText = findViewById(R.id.phone_text);
        phoneText.setOnLongClickListener(this);
        phoneText.setOnClickListener(this);
        emailText = findViewById(R.id.email_text);
        emailText.setOnLongClickListener(this);
        emailText.setOnClickListener(this);

        RelativeLayout phoneRelative = findViewById(R.id.phone_relative);
        phoneRelative.setOnClickListener(this);
        RelativeLayout messageRelative = findViewById(R.id.message_relative);
        messageRelative.setOnClickListener(this);
        RelativeLayout emailRelative = findViewById(R.id.email_relative);
        emailRelative.setOnClickListener(this);

        vmrText = findViewById(R.id.vmr_text);
        vmrText.setOnLongClickListener(this);
        vmrText.setOnClickListener(this);
        videoAddressText = findViewById(R.id.video_address_text);
        videoAddressText.setOnLongClickListener(this);

        deptText = findViewById(R.id.detp_text);
        postText = findViewById(R.id.post_text);

        nameEdit = findViewById(R.id.name_edit);
        deptEdit = findViewById(R.id.dept_edit);
        postEdit = findViewById(R.id.post_edit);
        emailEdit = findViewById(R.id.email_edit);
        phoneEdit = findViewById(R.id.phone_edit);
        vmrEdit = findViewById(R.id.vmr_edit);
        videoAddressEdit = findViewById(R.id.video_address_edit);

        RelativeLayout favoriteRelative = findViewById(R.id.favorite_relative);
        favoriteRelative.setOnClickListener(this);

        // The favorite row appears only when the contact's status is the text "0"; any other
        // value, including null, hides it.
        if ("0".equals(contact.getStatus())) {
            favoriteRelative.setVisibility(View.VISIBLE);
        } else {
            favoriteRelative.setVisibility(View.GONE);
        }

        collectImage = findViewById(R.id.collect_image);
        collectImage.setOnClickListener(this);

        collectText = findViewById(R.id.collect_text);

        RelativeLayout voiceRelative = findViewById(R.id.voice_relative);
        voiceRelative.setOnClickListener(this);
        RelativeLayout videoRelative = findViewById(R.id.video_relative);
        videoRelative.setOnClickListener(this);

        ImageView voiceImage = findViewById(R.id.voice_image);
        ImageView videoImage = findViewById(R.id.video_image);
        // setOnClickListener above made these rows clickable, so setClickable(false) has to come
        // after it. This disables calling oneself and shows the greyed icons.
        if (isSelf) {
            voiceRelative.setClickable(false);
            voiceImage.setImageDrawable(this.getResources().getDrawable(R.drawable.voice_call_no));
            videoRelative.setClickable(false);
            videoImage.setImageDrawable(this.getResources().getDrawable(R.drawable.video_call_no));
        } else {
            voiceRelative.setClickable(true);
            voiceImage.setImageDrawable(this.getResources().getDrawable(R.drawable.voice_call_white));
            videoRelative.setClickable(true);
            videoImage.setImageDrawable(this.getResources().getDrawable(R.drawable.video_call_white));
        }
    }

    /**
     * Adds one favorite by its wechat value. On success it sets the collected icon, label and flag
     * and broadcasts the change; a failure only toasts a non-blank message.
     */
    private void addFavorite(String wechat) {
        JSONArray array = new JSONArray();
        array.put(wechat);
        ContactApi.addMyFavorites(array, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.i("callApiAddMyFavoriteContact", "callApiAddMyFavoriteContact Success");
                Log.i("callApiAddMyFavoriteContact", data.toString());
                collectImage.setImageResource(R.drawable.collect_down);
                collectText.setText(R.string.str_collect_already);
                contact.setVerified(true);
                sendUpdateBroadcast();
            }

            @Override
            public void onFailure(String exception) {
                Log.i("apiDeletePersonalContact", "apiDeletePersonalContact Fail" + exception);
                if (!AppHelper.isInvalidString(exception)) {
                    AppHelper.showToast(getApplicationContext(), exception);
                }
            }
        });
    }

    /**
     * Hides the keyboard before finishing, so it does not stay open over the previous screen.
     */
    private void closeActivity() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        finish();
    }

    /**
     * Joins only when the network is available; otherwise it just shows the network-error toast.
     */
    private void joinMeetingIfOnline(String password) {
        if (AppHelper.isNetworkAvailable(this)) {
            joinMeeting(password);
        } else {
            AppHelper.showToast(this, getResources().getString(R.string.str_network_error));
        }
    }

    /**
     * The contact's verified flag doubles as its favorite state, so this picks removal or addition
     * from it, keyed on the wechat value.
     */
    private void toggleFavorite() {
        if (contact.isVerified()) {
            deleteFavorite(contact.getWechat());
        } else {
            addFavorite(contact.getWechat());
        }
    }

    /**
     * When a VideoActivity instance already exists, it only tells the user to wait. Otherwise it
     * needs a non-empty display name and a valid room, shows the loading dialog, and starts
     * connect. The outcome arrives later through handleBroadcast, which dismisses the dialog.
     */
    private void joinMeeting(String password) {
        if (VideoActivity.getInstance() != null) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_wait));
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            String displayName = getDisplayName();
            if (AppHelper.isNullOrEmpty(displayName)) {
                AppHelper.showToast(this, getString(R.string.err_emptydisplayname));
            } else {
                String destination = getVmr();

                if (destination != null) {
                    CCIWebRTCSdk sdk = MyApplication.getInstance().getSdk();

                    // Joining the user's own meeting room while logged in uses its stored PIN
                    if (destination.equalsIgnoreCase(app.getUserInfo().getPersonalVmr().getNumber()) && app.getLoggedIn()) {
                        // The stored personal PIN replaces the passed password only when it is a
                        // real value, not blank and not the text "null".
                        String pinCode = app.getUserInfo().getPersonalVmr().getPin();

                        if (!AppHelper.isInvalidString(pinCode) && !"null".equals(pinCode)) {
                            password = pinCode;
                        }
                    }

                    // The dialog is created before connect, so that a result broadcast always
                    // finds one to dismiss.
                    progressDialog = DialogUtils.showLoadingDialog(this);
                    sdk.connect(appendServerDomain(destination), password, displayName);
                    Log.d("meetinginfo", "vmrcontactdetail" + appendServerDomain(destination)
                            + "displaynamecontactdetail" + displayName);
                    MobclickAgent.onEvent(this, "join_meet");
                }
            }
        }
    }

    /**
     * Adds the app's default domain to a bare room number, so "1234" becomes "1234" followed by
     * that domain. A value that already contains "@" is returned as is.
     */
    @NonNull
    private String appendServerDomain(String destination) {
        if (!destination.contains("@")) {
            return destination.concat(app.getDefaultDomain());
        }
        return destination;
    }

    /**
     * Opens the full-size head image view with the same URL the thumbnail was loaded from.
     */
    private void openUserHead() {
        Intent intent = new Intent(this, UserHeadActivity.class);
        intent.putExtra(BroadcastActions.extraHeadPath, contact.getAddress());
        startActivity(intent);
    }

    /**
     * Dials the number currently shown in phoneText, captured when the dialog opens, after the
     * user confirms.
     */
    private void showCallDialog() {
        final String phone = phoneText.getText().toString();
        new android.app.AlertDialog.Builder(this)
                .setTitle(phone)
                .setPositiveButton(R.string.str_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.callPhone(phone, ContactDetailActivity.this);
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
     * Builds the Conference with the room as organizer and the last chosen PIN. The meeting opens
     * with the microphone on and the camera muted.
     */
    private void startVideoMeeting(String meetingToJoin) {
        Conference conference = new Conference();
        conference.setOrganizer(meetingToJoin);
        conference.setPin(pin);
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, conference);
        intent.putExtra("MUTEMIC", false);
        intent.putExtra("MUTEVIDEO", true);
        startActivity(intent);
    }

    /**
     * Validation order: name and email are required, the email must pass the email check, and the
     * phone may be blank but must otherwise pass the phone check. Any failure returns before the
     * contact is touched, and the editors stay open. The edited values are written into the shared
     * contact before the save request is sent.
     */
    private void saveEdits() {
        editing = false;
        String name = nameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        if (AppHelper.isInvalidString(name) || AppHelper.isInvalidString(email)) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_required_not_empty));
            return;
        }

        if (!AppHelper.isEmail(email)) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_email));
            return;
        }

        if (!AppHelper.isPhoneNumber(phone) && !AppHelper.isInvalidString(phone)) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_err_mobile));
            return;
        }
        contact.setName(name);
        contact.setCompany(deptEdit.getText().toString().trim());
        contact.setEmail(email);
        contact.setAvatar(postEdit.getText().toString().trim());
        contact.setPhoneNumber(phone);
        contact.setDepartment(vmrEdit.getText().toString().trim());
        contact.setPosition(videoAddressEdit.getText().toString().trim());
        saveContact(contact);
    }

    /**
     * Stores the joined room as the session key. The vmr_text click compares against it to tell
     * whether a minimized meeting is this contact's room.
     */
    private void rememberVmr(String vmr) {
        app.setSessionKey(vmr);
    }

    /**
     * Makes the name editor focusable and focused before showing the keyboard, so the keyboard
     * opens on the first field.
     */
    private void enterEditMode() {
        editing = true;
        setEditMode(editing);
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();
        AppHelper.showSoftInput2(this, nameEdit);
    }

    /**
     * Fetches the whole favorites list with an empty filter and marks the contact as a favorite
     * when any entry's id equals its wechat value. It only ever sets the flag and stops at the
     * first match; a contact absent from the list keeps its current state.
     */
    private void loadFavoriteStatus() {
        ContactApi.getMyFavoritesContacts("", new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.i("apiGetMyFavorites", data.toString());
                try {
                    JSONArray contactJson = (JSONArray) data;
                    if (contactJson.length() > 0) {
                        for (int i = 0; i < contactJson.length(); i++) {
                            JSONObject object = (JSONObject) contactJson.get(i);
                            String id = object.getString("id");
                            if (contact.getWechat().equals(id)) {
                                collectImage.setImageResource(R.drawable.collect_down);
                                collectText.setText(R.string.str_collect_already);

                                contact.setVerified(true);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String exception) {
                Log.i("apiGetMyFavorites", "callApiMyFavorites Fail" + exception);
                if (!AppHelper.isInvalidString(exception)) {
                    AppHelper.showToast(getApplicationContext(), exception);
                }
            }
        });
    }

    /**
     * Listens on the local broadcast manager for the two login outcomes of sdk.connect. It is
     * registered in onCreate and removed in onDestroy, so results are only handled while this
     * screen exists.
     */
    private void registerCallReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    handleBroadcast(intent);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.loginFailureAction);
        filter.addAction(BroadcastActions.loginSuccessAction);
        broadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Returns the department value as the meeting destination, or null after a toast. A value
     * containing "@" must also pass the email check, so "room@host" passes; a value without "@"
     * only has to be non-empty. The value must not be null, since contains is called on it first.
     */
    @Nullable
    private String getVmr() {
        String destination = this.contact.getDepartment();
        if (destination.contains("@")) {
            if (!AppHelper.isEmail(destination)) {
                AppHelper.showToast(this, getString(R.string.err_badvmrformat));
                return null;
            }
        } else {
            if (AppHelper.isNullOrEmpty(destination)) {
                AppHelper.showToast(this, getString(R.string.err_emptyvmr));
                return null;
            }
        }
        return destination;
    }

    /**
     * Display name for the meeting is the user's mobile, falling back to their company when the
     * mobile is blank.
     */
    private String getDisplayName() {
        String displayName = app.getUserInfo().getMobile();

        if (AppHelper.isInvalidString(displayName)) {
            displayName = app.getUserInfo().getCompany();
        }

        return displayName;
    }

    /**
     * Shown for the guest-only failure. Host asks for a PIN. Guest stores "#" as the PIN and
     * connects at once with it, and the next result comes back through handleBroadcast again.
     */
    private void showRoleDialog() {
        if (VideoActivity.getInstance() != null) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_wait));
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("选择您的角色")
                    .setPositiveButton(R.string.role_meeting_control_host, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // PIN for the host
                            showPinDialog();
                        }
                    })
                    .setNegativeButton(R.string.role_meeting_control_guest, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // PIN for the guest
                            CCIWebRTCSdk sdk = MyApplication.getInstance().getSdk();
                            // The guest path passes "#" as the PIN argument and stores it in the
                            // pin field.
                            String destination = getVmr();
                            if (destination != null) {
                                ContactDetailActivity.this.pin = "#";
                                sdk.connect(appendServerDomain(destination), "#", getDisplayName());
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Shown when a PIN is required. The typed PIN, possibly empty, is stored in the pin field
     * before connecting, so startVideoMeeting can pass it on after a success broadcast.
     */
    private void showPinDialog() {
        if (VideoActivity.getInstance() != null) {
            AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_wait));
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setMessage(this.getString(R.string.str_input_pin));
            builder.setPositiveButton(this.getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClearEditText editDialog = dialogView.findViewById(R.id.dialog_edit);
                    CCIWebRTCSdk sdk = MyApplication.getInstance().getSdk();
                    final String pin = editDialog.getText().toString();
                    ContactDetailActivity.this.pin = pin;
                    String destination = getVmr();
                    if (destination != null) {
                        sdk.connect(appendServerDomain(destination), pin, getDisplayName());
                    }
                }
            });
            builder.setNegativeButton(this.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Uses the manager and receiver set in registerCallReceiver, so it must only run after
     * onCreate has registered them.
     */
    private void unregisterCallReceiver() {
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Sends the contact-change action through the local broadcast manager, so only receivers in
     * this process registered with that manager see it.
     */
    public void sendRefreshBroadcast() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.contactChangeAction);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Any result first dismisses the loading dialog. Success stores the room as the session key
     * and opens VideoActivity for it. Failure 63004 offers the role choice, 63003 asks for a PIN,
     * and any other code is toasted only when the app user is not logged in.
     */
    protected void handleBroadcast(Intent intent) {
        DialogUtils.dismissDialog(progressDialog);

        if (intent != null) {
            if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginSuccessAction)) {
                String destination = this.contact.getDepartment();
                rememberVmr(destination);
                startVideoMeeting(destination);
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginFailureAction)) {
                int errorCode = intent.getExtras().getInt("ERRORCODE");
                if (errorCode == 63004) { // Guest only
                    showRoleDialog();
                } else if (errorCode == 63003) { // Pin required
                    showPinDialog();
                } else {
                    boolean isLogin = MyApplication.getInstance().getLoggedIn();
                    if (!isLogin) {
                        showError(errorCode);
                    }
                }
            }
        }
    }

    /**
     * Sends the favorite change with the Context's own sendBroadcast, not the local manager, so
     * only receivers registered with the Context see it.
     */
    public void sendUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.favoriteChangeAction);
        sendBroadcast(intent);
    }

    /**
     * A CallRecord is built from the contact on every click, whatever the view. The two call
     * branches capture it in their permission callbacks.
     */
    @Override
    public void onClick(View v) {
        CallRecord callRecord = new CallRecord();
        LogUtils.logDebug("ContactPerson", String.valueOf(contact));
        callRecord.setPhone(contact.getWechat());
        callRecord.setExtra(AppHelper.addCciPrefix(contact.getWechat()));
        callRecord.setName(contact.getName());
        switch (v.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                closeActivity();
                break;
            case R.id.email_text:
            case R.id.email_relative:
                // Email, SMS and dialing act on the shown text and do nothing when it is blank
                // after trimming.
                if (!AppHelper.isInvalidString(emailText.getText().toString().trim())) {
                    AppHelper.sendEmail(emailText.getText().toString(), this);
                }
                break;
            case R.id.edit_text:
                enterEditMode();
                break;
            case R.id.message_relative:
                if (!AppHelper.isInvalidString(phoneText.getText().toString().trim())) {
                    AppHelper.sendSms(phoneText.getText().toString(), this);
                }
                break;
            case R.id.phone_text:
            case R.id.phone_relative:
                if (!AppHelper.isInvalidString(phoneText.getText().toString().trim())) {
                    showCallDialog();
                }
                break;
            case R.id.ok_text:
                saveEdits();
                break;
            case R.id.collect_image:
                toggleFavorite();
                break;
            // Checks run in this order: a room number must exist, no app call may be in progress,
            // then a minimized meeting is resumed or replaced, and only then are permissions
            // requested and the network checked.
            case R.id.vmr_text: {
                if (!AppHelper.isInvalidString(this.contact.getDepartment())) {
                    if (app.inCall) {
                        AppHelper.showToast(this, getResources().getString(R.string.str_call_warning));
                        break;
                    }

                    // A meeting is already minimized: return to it if it is this VMR, otherwise ask first
                    if (FloatWindowHelper.getInstance().isShowing()) {
                        String vmr = app.getSessionKey();
                        // The minimized meeting is resumed only when its stored session key equals
                        // this contact's room; any other meeting triggers the confirmation dialog.
                        if (vmr.equals(this.contact.getDepartment())) {
                            FloatWindowHelper.getInstance().returnToCall();
                        } else {
                            showMeetingInProgressDialog("", "", "");
                        }
                        break;
                    }

                    PermissionActivity.requestPermissions(
                            ContactDetailActivity.this,
                            getResources().getString(R.string.str_permission_camera_audio),
                            PermissionConstants.CAMERA_AUDIO_PERMISSIONS,
                            new PermissionActivity.PermissionCallback2() {
                                @Override
                                public void onGranted(String... permissions) {
                                    joinMeetingIfOnline("");
                                }
                            });
                }
                break;
            }
            case R.id.video_relative:
                // Calls need a successful service login and no call in progress, either in the app
                // flag or in the SDK. Only then are camera and audio permissions requested.
                if (!app.loginSucceeded) {
                    AppHelper.showToast(this, getString(R.string.str_getservice));
                } else {
                    boolean flag = MyApplication.getInstance().inCall;
                    if (!flag && !app.getSdk().isCallActive()) {
                        PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_permission_camera_audio),
                                PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
                                    @Override
                                    public void onGranted(String... permissions) {
                                        startCall(callRecord, "video");
                                    }
                                });
                    } else {
                        AppHelper.showToast(ContactDetailActivity.this, getResources().getString(R.string.str_call_warning));
                    }
                }
                break;
            case R.id.voice_relative:
                if (!app.loginSucceeded) {
                    AppHelper.showToast(this, getString(R.string.str_getservice));
                } else {
                    boolean flag = MyApplication.getInstance().inCall;
                    if (!flag && !app.getSdk().isCallActive()) {
                        PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_permission_camera_audio),
                                PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
                                    @Override
                                    public void onGranted(String... permissions) {
                                        startCall(callRecord, "audio");
                                    }
                                });
                    } else {
                        AppHelper.showToast(ContactDetailActivity.this, getResources().getString(R.string.str_call_warning));
                    }
                }
                break;
            // Opens the full view only when the head image has a drawable, that is after Glide
            // delivered one.
            case R.id.head_image:
                if (headImage.getDrawable() != null) {
                    openUserHead();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The status bar is made translucent before super.onCreate. The receiver is registered before
     * any connect can start, and initViews runs only after the contact and flags are read from the
     * extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        registerCallReceiver();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        contact = new Contact();
        app = MyApplication.getInstance();
        if (bundle != null) {
            // With extras present, the contact comes from the serialized extra. Without extras,
            // the empty Contact created above is kept, and isSelf and readOnly stay false.
            contact = (Contact) bundle.getSerializable(BroadcastActions.extraKeyContact);
            isSelf = bundle.getBoolean(BroadcastActions.extraIsContactPersonal, true);
            readOnly = bundle.getBoolean(BroadcastActions.extraIsGroup, false);
        }

        initViews();

        // The user's own contact and a phone contact (type "2") are shown from the intent data.
        // Others are fetched by id and shown when the response arrives.
        if (isSelf || "2".equals(contact.getContactType())) {
            bindContact(contact);
        } else {
            loadContactInfo(contact.getWechat());
        }

        // Runs for both the direct-bind path and the fetch path, so the collect icon can be
        // updated by whichever response arrives.
        loadFavoriteStatus();
    }

    /**
     * Removes the receiver and dismisses any open loading dialog before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        unregisterCallReceiver();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Copies the long-pressed field to the clipboard. It returns true for every view, so the long
     * press is consumed and no click follows it, even for ids without a case.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.name_text:
                copyToClipboard(nameText);
                break;
            case R.id.phone_text:
                copyToClipboard(phoneText);
                break;
            case R.id.email_text:
                copyToClipboard(emailText);
                break;
            case R.id.vmr_text:
                copyToClipboard(vmrText);
                break;
            case R.id.video_address_text:
                copyToClipboard(videoAddressText);
                break;
        }
        return true;
    }
}
