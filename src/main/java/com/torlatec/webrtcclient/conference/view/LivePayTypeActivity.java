/*
 * Shows the pay type page: a title and one tappable group that opens the paid live help page in
 * WebBrowserActivity. onCreate binds the views and sets the title, and clicks on the back button
 * and on the group reach onClick through listeners the binder class attaches.
 */
package com.torlatec.webrtcclient.conference.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.myhomepage.WebBrowserActivity;

public class LivePayTypeActivity extends CCIBaseActivity {
    @BindView(R.id.live_pay_viewgroup)
    public ViewGroup live_pay_viewgroup;

    @BindView(R.id.title_text)
    public TextView title_text;

    private Unbinder unbinder;

    private void setTitle() {
        title_text.setText(getString(R.string.str_pay_type));
    }

    /**
     * The page title is always the help support string; the title argument goes to EXTRA_CONTENT
     * instead, and the only caller here passes an empty string.
     */
    private void openWebPage(String url, String title) {
        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra(WebBrowserActivity.EXTRA_URL, url);
        intent.putExtra(WebBrowserActivity.EXTRA_TITLE, getResources().getString(R.string.str_help_support));
        intent.putExtra(WebBrowserActivity.EXTRA_CONTENT, title);
        startActivity(intent);
    }

    private void closePage() {
        finish();
    }

    @OnClick({R.id.back_button, R.id.live_pay_viewgroup})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                closePage();
                break;
            case R.id.live_pay_viewgroup:
                // Builds the help URL from the api_paid_live resource through the application's
                // portal server setting.
                MyApplication app = MyApplication.getInstance();
                String helpPage = app.getPortalServerUrl(R.string.api_paid_live);
                openWebPage(helpPage, "");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_pay_type);

        // Binding also attaches the click listeners that call onClick, so it must follow
        // setContentView.
        unbinder = ButterKnife.bind(this);

        setTitle();
    }

    @Override
    protected void onDestroy() {
        // No null check: this relies on onCreate having bound, and unbinding twice would throw.
        unbinder.unbind();
        super.onDestroy();
    }
}
