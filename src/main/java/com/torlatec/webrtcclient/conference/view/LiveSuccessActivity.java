/*
 * Shows the result page after a live event is created or edited: a status line, the cover image,
 * the styled title with its type label, the start time and a QR code of the live URL. onCreate
 * binds the views, reads the LiveInfo, the Conference record and the page type from the intent,
 * registers this class as click listener for the close, save and five share buttons, then renders.
 * The save and more-share actions both use one screenshot of live_linear, captured on first use
 * and kept in shareBitmap.
 */
package com.torlatec.webrtcclient.conference.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.baozi.Zxing.encoding.QrCodeEncoder;
import com.squareup.picasso.Picasso;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.LiveInfo;
import com.torlatec.webrtcclient.conference.LiveInfoParser;
import com.torlatec.webrtcclient.conference.ShareUtils;

public class LiveSuccessActivity extends CCIBaseActivity implements View.OnClickListener {
    // data
    private LiveInfo liveInfo;
    /**
     * Supplies the create time and participant count that the share helpers receive.
     */
    private Conference liveRecord;
    /**
     * 0, also the default when the intent has no type extra, shows the create message; any other
     * value shows the edit message.
     */
    private int pageType = 0;

    // views
    @BindView(R.id.live_linear)
    public LinearLayout live_linear;

    @BindView(R.id.close_img)
    public ImageView close_btn;

    @BindView(R.id.success_text)
    public TextView success_text;

    @BindView(R.id.live_warm_img)
    public ImageView live_warm_img;

    @BindView(R.id.live_title_text)
    public TextView live_title_text;

    @BindView(R.id.live_time_text)
    public TextView live_time_text;

    @BindView(R.id.qr_code_img)
    public ImageView qr_code_img;

    @BindView(R.id.save_img)
    public ImageView save_img;

    @BindView(R.id.invite_link_img)
    public ImageView invite_link_img;

    @BindView(R.id.invite_weichar_img)
    public ImageView invite_weichar_img;

    @BindView(R.id.invite_ema_img)
    public ImageView invite_ema_img;

    @BindView(R.id.invite_msg_img)
    public ImageView invite_msg_img;

    @BindView(R.id.invite_more_img)
    public ImageView invite_more_img;

    // fields
    private Bitmap shareBitmap;

    // butter knife
    private Unbinder unbinder;

    /**
     * get data from intent
     */
    private void readIntent() {
        // read the intent
        Bundle bundle = getIntent().getExtras();
        // Requires extras; liveInfo feeds rendering and the share actions, liveRecord only the
        // share actions.
        liveInfo = (LiveInfo) bundle.get(BroadcastActions.extraLiveBean);
        liveRecord = (Conference)bundle.get(BroadcastActions.extraConferenceBean);
        pageType = bundle.getInt("type", 0);
    }

    /**
     * listen to views
     */
    private void bindListeners() {
        // Listeners are set by hand here because the binder class only assigns fields and wires no
        // clicks.
        close_btn.setOnClickListener(this);
        save_img.setOnClickListener(this);
        invite_link_img.setOnClickListener(this);
        invite_weichar_img.setOnClickListener(this);
        invite_ema_img.setOnClickListener(this);
        invite_msg_img.setOnClickListener(this);
        invite_more_img.setOnClickListener(this);
    }

    /**
     * construct the live info page
     */
    private void renderContent() {
        MyApplication app = MyApplication.getInstance();

        // check page type
        if (pageType == 0) {
            success_text.setText(getString(R.string.str_create_live_success));
        } else {
            success_text.setText(getString(R.string.str_edit_live_success));
        }

        // set image
        String imgUrl;
        // The cover is loaded only when the image id is a valid string; otherwise live_warm_img
        // keeps what the layout gives it.
        if (!AppHelper.isInvalidString(liveInfo.getImgUrl())) {
            // Fills the download URL template with the image id, an empty second argument and the
            // user's token; Picasso then loads the result into the view asynchronously.
            imgUrl = String.format(app.getPortalServerUrl(R.string.api_download_file),
                    liveInfo.getImgUrl(),
                    "",
                    app.getUserInfo().getToken());
            Picasso.get().load(imgUrl).into(live_warm_img);
        }

        // set title
        String contentTitle = liveInfo.getTitle() + "(" + LiveInfoParser.getTypeLabel(this, liveInfo.getContentType()) +")";
        // Example: title Demo and label Lecture give Demo(Lecture), 13 characters; characters 0 to
        // 4 become 16dp in ccitextblack and 4 to 13, the bracketed label, 12dp in ccitextgray9.
        SpannableStringBuilder ssb = new SpannableStringBuilder(contentTitle);
        // The true flag makes the size device-independent pixels rather than raw pixels.
        ssb.setSpan(new AbsoluteSizeSpan(16, true), 0, liveInfo.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(12, true), liveInfo.getTitle().length(), contentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccitextblack)),
                0,
                liveInfo.getTitle().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccitextgray9)),
                liveInfo.getTitle().length(),
                contentTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        live_title_text.setText(ssb);

        // set live time
        live_time_text.setText(DateUtils2.formatChineseDateWeekTime(liveInfo.getStartTime()));

        // set QR code
        qr_code_img.setImageBitmap(QrCodeEncoder.createQrCode(liveInfo.getUrl()));
    }

    /**
     * close the page
     */
    public void closePage() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_img:
                closePage();
                break;
            case R.id.save_img:
                // The screenshot is taken once and reused by later saves and shares, so it shows
                // the page as it looked on the first tap.
                if (shareBitmap == null) {
                    shareBitmap = AppHelper.captureView(live_linear);
                }

                // The bitmap is captured before asking, so the grant callback has it ready; saving
                // happens only from onGranted.
                PermissionActivity.requestPermissions(this, getString(R.string.str_permission_storage),
                        "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionActivity.PermissionCallback2() {
                    @Override
                    public void onGranted(String... permissions) {
                        AppHelper.saveImageToGallery(LiveSuccessActivity.this, shareBitmap, "");
                    }
                });
                break;
            case R.id.invite_link_img:
                // Copies the same URL that the QR code encodes.
                ShareUtils.copyToClipboard(this, liveInfo.getUrl());
                break;
            case R.id.invite_weichar_img:
                // WeChat and email get the record's create time and participant count; SMS below
                // gets only the create time.
                ShareUtils.shareLiveToWeChat(this, liveInfo, liveRecord.getCreateTime(), liveRecord.getParticipantCount());
                break;
            case R.id.invite_ema_img:
                ShareUtils.shareLiveByEmail(this, liveInfo, liveRecord.getCreateTime(), liveRecord.getParticipantCount());
                break;
            case R.id.invite_msg_img:
                ShareUtils.shareLiveBySms(this, liveInfo, liveRecord.getCreateTime());
                break;
            case R.id.invite_more_img:
                // Uses the same cached screenshot as save, capturing it here if save was never
                // tapped.
                if (shareBitmap == null) {
                    shareBitmap = AppHelper.captureView(live_linear);
                }

                // Shares a compressed copy written to a file, as the live list's share popup does.
                ShareUtils.shareImageByIntent(this, AppHelper.saveBitmapToFile(AppHelper.compressBitmap(shareBitmap), ""));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_success);

        unbinder = ButterKnife.bind(this);

        // Order matters: renderContent needs liveInfo and pageType from readIntent, and both it
        // and bindListeners need the views bound above.
        readIntent();
        bindListeners();
        renderContent();
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onDestroy that runs without a completed bind.
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }
}
