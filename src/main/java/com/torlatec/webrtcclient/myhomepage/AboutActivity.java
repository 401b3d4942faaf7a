/*
 * The about screen. onCreate makes the status bar translucent before super.onCreate, inflates the
 * layout, caches the application singleton, then wires the click targets. onClick sends each
 * tapped view to one of four outcomes: closing the screen, an update check, an in-app web page
 * whose address comes from the portal server, or the app guide. The version label is filled once
 * from the package manager.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.DebugUtils;
import com.torlatec.webrtcclient.login.AppGuideActivity;
import com.torlatec.webrtcclient.update.UpdateChecker;

public class AboutActivity extends CCIBaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate. The four web-page handlers read portal addresses through it, so those
     * clicks depend on onCreate having run first.
     */
    private MyApplication myApplication;


    //在内置浏览器页面中打开网页
    private void openWebPage(String theUrl, String theTitle) {
        Intent toWebPageIntent = new Intent(this, WebBrowserActivity.class);
        toWebPageIntent.putExtra(WebBrowserActivity.EXTRA_URL, theUrl);
        // The page title extra is always the fixed about string. The caller's label travels as the
        // content extra instead.
        toWebPageIntent.putExtra(WebBrowserActivity.EXTRA_TITLE, getResources().getString(R.string.str_about_cloudmeeting));
        toWebPageIntent.putExtra(WebBrowserActivity.EXTRA_CONTENT, theTitle);
        startActivity(toWebPageIntent);
    }

    //绑定视图
    private void bindViews() {
        //设置"返回"
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);
        //设置当前版本号
        TextView curVerText = findViewById(R.id.cur_version_text);
        // getVersionName returns null when the package lookup fails, so the label can be set from
        // a null value.
        curVerText.setText(getVersionName());
        curVerText.setOnClickListener(this);
        //设置各个"关于"入口
        findViewById(R.id.about_cloud_room_relative).setOnClickListener(this);
        findViewById(R.id.about_assist_system_relative).setOnClickListener(this);
        findViewById(R.id.about_company_contact).setOnClickListener(this);
        findViewById(R.id.about_company_favorite).setOnClickListener(this);
        findViewById(R.id.current_version_relative).setOnClickListener(this);
        //设置"新版本特性"
        findViewById(R.id.new_version_feature_text).setOnClickListener(this);
    }

    //打开APP引导
    private void openGuide() {
        startActivity(new Intent(this, AppGuideActivity.class));

    }

    //检查更新
    private void showUpdateDialog() {
        // Each tap on the version row or the version text builds a new checker and starts a fresh
        // check.
        UpdateChecker tmpUpdate = new UpdateChecker(this, false);
        tmpUpdate.checkUpdate();
    }

    //打开喜欢我们网页
    private void openFavoriteWeb() {
        // With no format arguments, the portal address passes through unchanged only while it
        // contains no % sequences; any such sequence would be read as a format specifier.
        String tmpFavoriteAction = String.format(myApplication.getPortalServerUrl(R.string.h5_about_company_favorite));
        openWebPage(tmpFavoriteAction, getResources().getString(R.string.str_about_company_favorite));
    }

    //打开联系方式网页
    private void openContactWeb() {
        String tmpContactUrl = String.format(myApplication.getPortalServerUrl(R.string.h5_about_company_contact));
        openWebPage(tmpContactUrl, getResources().getString(R.string.str_about_company_contact));
    }

    //打开协助系统网页
    private void openAssistWeb() {
        String tmpAssistUrl = String.format(myApplication.getPortalServerUrl(R.string.h5_about_assist_sys));
        openWebPage(tmpAssistUrl, getResources().getString(R.string.str_about_assist_system));
    }

    //打开云会议详情网页
    private void openCloudMeetingWeb() {
        String tmpCloudMeetingUrl = String.format(myApplication.getPortalServerUrl(R.string.h5_about_cloud_meeting));
        openWebPage(tmpCloudMeetingUrl, getResources().getString(R.string.str_cloud_room));
    }


    //获取版本号名
    public String getVersionName() {
        // Stays null if the lookup throws, so callers must accept a null result.
        String tmpVersionName = null;
        try {
            tmpVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (DebugUtils.isDebuggable()) {
                // Debuggable builds get a suffix, for example "2.1.0" becomes "2.1.0debug". If
                // versionName itself is null, string concatenation yields "nulldebug".
                tmpVersionName += "debug";
            }
        } catch (Exception e) {
            e.printStackTrace();
            tmpVersionName = null;
        }

        return tmpVersionName;
    }

    @Override
    public void onClick(View view) {
        // The version text and its enclosing row share one case, so both start the same update
        // check. Ids not listed fall through to the default and do nothing.
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
            case R.id.cur_version_text:
            case R.id.current_version_relative:
                showUpdateDialog();
                break;
            case R.id.about_cloud_room_relative:
                openCloudMeetingWeb();//云会议
                break;
            case R.id.about_assist_system_relative:
                openAssistWeb();//协助系统
                break;
            case R.id.about_company_contact:
                openContactWeb();//联系方式
                break;
            case R.id.about_company_favorite:
                openFavoriteWeb();//喜欢我们
                break;
            case R.id.new_version_feature_text:
                openGuide();//版本特性
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the status bar style is in place before the base activity
        // sets up the window.
        AppHelper.setTranslucentStatusBar(this);    //透明状态栏
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        myApplication = MyApplication.getInstance();

        bindViews();
    }
}
