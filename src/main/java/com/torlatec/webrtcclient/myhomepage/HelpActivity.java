/*
 * Shows a help menu whose rows close the screen, open a portal help page in WebBrowserActivity,
 * show a local help dialog, or open the PC guide screen. onCreate inflates the layout, fetches the
 * MyApplication singleton and binds each row to this activity's onClick, which dispatches on the
 * clicked view's id. The three web rows each build a URL from a string resource through the
 * application's portal server URL. They pass it, with a display name, to one shared launcher. A
 * ContactInfo passed as the CURRENTUSER extra is kept in a field.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.contact.ContactInfo;

public class HelpActivity extends CCIBaseActivity implements View.OnClickListener {

    /**
     * Starts as an empty ContactInfo in onCreate and is replaced only when the starting intent
     * carries extras.
     */
    private ContactInfo contactInfo;
    private MyApplication application;

    /**
     * When the intent has no extras bundle, the field keeps the empty instance made in onCreate.
     * When the bundle exists but lacks the CURRENTUSER key, the cast yields null.
     */
    private void loadContactFromIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            contactInfo = (ContactInfo) intent.getSerializableExtra("CURRENTUSER");
        }
    }

    /**
     * The title extra is the same help-and-support string for every page. The linkname goes into
     * the content extra, so each page shows its own name.
     */
    private void startWebBrowser(String url, String linkname){
        Intent browserIntent = new Intent(HelpActivity.this, WebBrowserActivity.class);
        browserIntent.putExtra(WebBrowserActivity.EXTRA_URL, url);
        browserIntent.putExtra(WebBrowserActivity.EXTRA_TITLE, getResources().getString(R.string.str_help_support));
        browserIntent.putExtra(WebBrowserActivity.EXTRA_CONTENT, linkname);
        startActivity(browserIntent);

    }

    /**
     * Looks views up in the inflated layout, so it must run after setContentView; the listener for
     * every row is this activity.
     */
    private void bindClickListeners() {

        ImageView backImage = findViewById(R.id.back_image);
        backImage.setOnClickListener(this);
        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(this);

        RelativeLayout quickAttendRelative = findViewById(R.id.help_quick_attend_relative);
        quickAttendRelative.setOnClickListener(this);

        RelativeLayout createMeetingRelative = findViewById(R.id.help_create_meeting_relative);
        createMeetingRelative.setOnClickListener(this);

        RelativeLayout meetingControlRelative = findViewById(R.id.help_meeting_control_relative);
        meetingControlRelative.setOnClickListener(this);

        RelativeLayout helpRelative = findViewById(R.id.help_relative);
        helpRelative.setOnClickListener(this);

        RelativeLayout pcGuideRelative = findViewById(R.id.pc_guide_relative);
        pcGuideRelative.setOnClickListener(this);

    }

    private void startPcGuide(){
        Intent intent = new Intent(this, PcGuideActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog's single positive button only dismisses it; no other action follows the tap.
     */
    private void showHelpDialog() {
        AlertDialog.Builder backDialog = new AlertDialog.Builder(this);
        backDialog.setMessage(getResources().getString(R.string.str_help_content));
        backDialog.setPositiveButton(getResources().getString(R.string.str_experience_immediately), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        backDialog.create().show();
    }

    private void openMeetingControlHelp(){
        // Runs only from a click, and application is assigned in onCreate before any listener is
        // bound, so it is set here.
        String url = String.format(application.getPortalServerUrl(R.string.h5_help_meeting_control));
        startWebBrowser(url, getResources().getString(R.string.str_help_meeting_control));
    }

    private void openCreateMeetingHelp(){
        String url = String.format(application.getPortalServerUrl(R.string.h5_help_create_meeting));
        startWebBrowser(url, getResources().getString(R.string.str_help_create_meeting));
    }

    private void openQuickAttendHelp(){
        String url = String.format(application.getPortalServerUrl(R.string.h5_help_quick_attend));
        startWebBrowser(url, getResources().getString(R.string.str_help_quick_attent));
    }

    @Override
    public void onClick(View view) {
        // Both back controls share the finish branch; ids without a case fall through to the empty
        // default.
        int viewId = view.getId();
        switch (viewId) {
            case R.id.back_image:
            case R.id.back_text: {
                finish();
            }
            break;
            case R.id.help_create_meeting_relative: {
                openCreateMeetingHelp();
            }
            break;
            case R.id.help_meeting_control_relative: {
                openMeetingControlHelp();
            }
            break;
            case R.id.help_quick_attend_relative: {
                openQuickAttendHelp();
            }
            break;
            case R.id.help_relative:{
                showHelpDialog();
            }
            break;
            case R.id.pc_guide_relative:{
                startPcGuide();
            }
            break;
            default: {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Gives the field a non-null default before loadContactFromIntent may replace it.
        contactInfo = new ContactInfo();
        application = MyApplication.getInstance();

        // Bound after application is assigned, so no web-help click can reach a null application
        // reference.
        bindClickListeners();

        loadContactFromIntent();
    }
}
