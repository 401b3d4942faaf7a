/*
 * Shows one web page inside a WebView with JavaScript enabled, under a header whose back label and
 * title come from intent extras. Pages at http and https links load in place, and other schemes
 * are handed to ACTION_VIEW. The back key walks the WebView's history before closing, while the
 * header's back controls close at once. The WebView is destroyed with the activity.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

/** EXTRA_TITLE: the back label (the caller's title); EXTRA_CONTENT: the title. */
public class WebBrowserActivity extends CCIBaseActivity implements View.OnClickListener {

    /**
     * Public key names callers use when putting the extras; they are static but not final.
     */
    public static String EXTRA_URL = "URL";
    public static String EXTRA_TITLE = "TITLE";
    public static String EXTRA_CONTENT = "CONTENT";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        findViewById(R.id.back_image).setOnClickListener(this);
        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(this);
        TextView titleText = findViewById(R.id.title_text);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        // A missing or empty title keeps the layout's default back label. content, by contrast, is
        // applied whenever it is non-null, so "" clears the title.
        if (!TextUtils.isEmpty(title)) {
            backText.setText(title);
        }
        if (content != null) {
            titleText.setText(content);
        }

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links followed inside the page stay in this screen; one it can't load (not http or https),
        // such as the portal page's join link, goes to the app that handles it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // The prefix test is case-sensitive, so "HTTPS:" takes the external path.
                if (link.startsWith("http:") || link.startsWith("https:")) {
                    return false;
                }
                try {
                    // If no app handles the scheme, the link is dropped and the page stays.
                    // Returning true either way stops the WebView from trying to load it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // A missing or empty URL leaves a blank page.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View view) {
        // Both controls finish directly and skip the page history that onBackPressed walks.
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
        }
    }

    /** Steps back through the pages visited here first. */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy so the WebView releases its resources while the
        // activity is still being torn down.
        webView.destroy();
        super.onDestroy();
    }
}
