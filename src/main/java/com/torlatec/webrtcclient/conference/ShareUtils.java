/*
 * Static helpers build share content for conferences, live streams, images and files and hand it
 * to WeChat, QQ, SMS, e-mail or the system chooser. The WeChat paths first create and register an
 * IWXAPI into the shared static wxApi, then call sendReq directly or through sendWebpageToWeChat,
 * so sendWebpageToWeChat relies on one of them having set wxApi. Message texts are assembled from
 * string resources, DateUtils2 formatting and the current user's company or mobile taken from
 * MyApplication. Bitmaps given to the WeChat helpers are recycled once a 150×150 thumbnail is
 * made, so callers must not use them afterwards.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.baozi.Zxing.encoding.QrCodeEncoder;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.QqShareListener;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;

/**
 * 各种分享的方法类
 */
public class ShareUtils {

    private static IWXAPI wxApi = null;
    private static Tencent tencentApi = null;

    /**
     * Builds a WeChat transaction id as the type followed by the current millisecond time, e.g.
     * "webpage" plus the millis; a null type yields the millis alone.
     */
    private static String makeTransactionId(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * 分享图片到微信好友或朋友圈
     */

    public static void shareImageToWeChat(Context context, int scene, Bitmap bitmap) {
        // The API is created and registered before the install check, so wxApi is set even when
        // WeChat is absent.
        wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // Without the WeChat package installed, a toast is shown and nothing is sent.
        if (!isPackageInstalled(context, "com.tencent.mm")) {
            AppHelper.showToast(context, "微信没有安装！");
            return;
        }
            // 初始化一个 WXImageObject 对象
            WXImageObject imgObj = new WXImageObject(bitmap);
            // 用 WXImageObject 对象初始化一个 WXMediaMessage 对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // 设置缩略图
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            // The caller's bitmap is recycled here, right after the thumbnail is scaled from it,
            // so it must not be used after this call.
            bitmap.recycle();
            msg.thumbData = AppHelper.bitmapToPngBytes(thumbBmp, true);

            // 构造一个 Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            {
                req.transaction = makeTransactionId("img");
                req.message = msg;
                // The scene is passed through unchanged from the caller.
                req.scene = scene;
            }
            wxApi.sendReq(req);




    }
    /**
     * 使用短信分享会议详情
     */
    public static void shareDetailBySms(Context context, long startTime, String email,String url) {
        // The SMS body fills the str_share_mes_detail template with the formatted start time and
        // then the url, in that order.
        String startTimeString = DateUtils2.formatDateWeekMinute(startTime);
        Uri uri = Uri.parse("smsto:");
        Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
        newIntent.putExtra("sms_body", String.format(context.getResources().getString(R.string.str_share_mes_detail),startTimeString,url));
        newIntent.setType("vnd.android-dir/mms-sms");
        context.startActivity(newIntent);
    }
    /**
     * 使用短信分享会议短信便捷加入
     */
    public static void shareLiveBySms(Context context, LiveInfo item, long smsStartTime) {
        // The template arguments are, in order: the user's company, the formatted start time, the
        // live title and the live url.
        String startTimeString = DateUtils2.formatDateWeekMinute(smsStartTime);
        String str = context.getResources().getString(R.string.str_live_share2);
        Uri uri = Uri.parse("smsto:");
        Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
        String startName = MyApplication.getInstance().getUserInfo().getCompany();
        newIntent.putExtra("sms_body", String.format(str,startName,startTimeString,item.getTitle(), item.getUrl()));
        newIntent.setType("vnd.android-dir/mms-sms");
        context.startActivity(newIntent);
    }

    /**
     * 分享直播到微信好友或朋友圈
     */
    public static void shareLiveToWeChat(Context context, LiveInfo item, long startTime, int durationMinutes) {
        wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        String title = MyApplication.getInstance().getUserInfo().getMobile();
        // Falls back to the company when the mobile number is null, empty or the literal text
        // "null" in any letter case.
        if(title==null||title.isEmpty()||title.equalsIgnoreCase("null")){
            title = MyApplication.getInstance().getUserInfo().getCompany();
        }else{
            title = MyApplication.getInstance().getUserInfo().getMobile();
        }


        String str = context.getString(R.string.str_live_share1);
        // The share title fills str_live_share1 with the chosen name and the live title; the
        // description holds the str_error_time label and the live's start time on separate lines.
        String shareTitle = String.format(str, title, item.getTitle());
        StringBuffer sb = new StringBuffer();
        sb.append("\n"+context.getString(R.string.str_error_time));
        sb.append("\n" + DateUtils2.formatChineseDateTime(item.getStartTime()));

        String description = sb.toString();
        String url = item.getUrl();
        // A QR code of the live url becomes the thumbnail, and sendWebpageToWeChat recycles it
        // after scaling.
        Bitmap bitmap = QrCodeEncoder.createQrCode(url);
        sendWebpageToWeChat(shareTitle, description, url, 0, bitmap);

    }

    /**
     * 分享图片到其他app
     */

    public static void shareImageByIntent(Context context, File file) {
        // Returns silently unless the file exists and is a regular file.
        if (file == null ||!file.exists()||!file.isFile()) {
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri shareUri = null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            shareUri = FileProvider.getUriForFile(context, "com.torlatec.webrtcclient.provider", file);
        }else {
            shareUri = Uri.fromFile(file);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.app_name));
        shareIntent.setType("image/*");
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.str_shareto)));
    }

    /**
     * 文本复刻到粘贴板
     */

    public static void copyToClipboard(Context context, String str) {
        // Copies plain text through ClipboardManager.setText and confirms with a toast.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(str);
        AppHelper.showToast(context, "已复制到剪切板！");
    }

    /**
     * 使用邮箱分享会议
     */
    public static void shareConferenceByEmail(Context context, String url, String conf, Conference item) {
        StringBuffer roomSB = new StringBuffer();
        // Room names are joined, each followed by ';', e.g. rooms A and B give "A;B;"; with no
        // rooms the str_noaddress_add text is used instead.
        if (item.getFiles().size() > 0) {
            for (ConferenceRoom cr : item.getFiles()) {
                roomSB.append(cr.getName() + ";");
            }
        } else {
            roomSB.append(context.getString(R.string.str_noaddress_add));
        }

        String theme = context.getString(R.string.str_conference_share_title);
        Intent intent = new Intent(Intent.ACTION_SEND);//启动分享发送的属性
        intent.setType("plain/text");//分享发送的数据类型
        String emailReciver[] = {"xxxx@mail.example","yyy@mail.example"};

        intent.putExtra(Intent.EXTRA_SUBJECT, theme);// 分享的主题
        // The end time is getCreateTime() plus getParticipantCount() minutes, e.g. a count of 30
        // adds 1,800,000 ms; the text carries a fixed Beijing UTC+08:00 label.
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.str_conference_share_theam) + item.getLocation() + "\n" +
                        context.getString(R.string.str_conference_share_time) + DateUtils2.formatDateMinuteSlash(item.getCreateTime()) + "~" + DateUtils2.formatHourMinute(item.getCreateTime() + item.getParticipantCount() * 1000 * 60) + "（Beijing UTC+08:00）"+ "\n" +
                        context.getString(R.string.str_conference_share_Address) + roomSB.toString() + "\n" +
                        "\n" + context.getString(R.string.str_conference_share_join) + url);// 分享的内容

        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.str_share_mes_selectemail)));// 目标应用选择对话框的标题
    }

    /**
     * 分享会议到微信好友或朋友圈
     */
    public static void shareConferenceToWeChat(Context context, boolean showDialIn,String url, String cloudNum, String pinNumString, long startTime, int durationMinutes) {
        wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        String title = MyApplication.getInstance().getUserInfo().getMobile();
        // The title is the user's company followed by the APP_SHARE_CONF_TITLE text.
        title =MyApplication.getInstance().getUserInfo().getCompany()+context.getString(R.string.APP_SHARE_CONF_TITLE);

        StringBuffer sb = new StringBuffer();
        // The cloud meeting number and PIN lines are added only when showDialIn is true.
        if (showDialIn) {
            sb.append(context.getString(R.string.str_cloud_meeting_number));
            sb.append(cloudNum);
            sb.append("\n" + context.getString(R.string.str_meting_pin2));
            sb.append(pinNumString);

        }
        sb.append("\n" + context.getString(R.string.str_error_time));
        sb.append("\n" + DateUtils2.formatMonthDay(startTime));
        sb.append("\r" + DateUtils2.formatHourMinute(startTime));

        sb.append("~");
        // The end time is startTime plus durationMinutes in milliseconds; 90 minutes adds
        // 5,400,000 ms.
        sb.append("\r" + DateUtils2.formatHourMinute(startTime + durationMinutes * 60 * 1000));

        String str = sb.toString();
        sendWebpageToWeChat(title, str,  url, 0, null);
    }

    /**
     * 提取公共的方法发送网页链接分享给微信
     */
    public static void sendWebpageToWeChat(String title, String description, String link, int scene, Bitmap bitmap) {
        // Sends through the static wxApi, which the calling helper must have created and
        // registered first.
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = link;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = description;
        // With a bitmap, a 150×150 thumbnail is attached and the given bitmap is recycled; without
        // one, the message carries no thumbnail.
        if (bitmap != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            bitmap.recycle();
            msg.thumbData = AppHelper.bitmapToPngBytes(thumbBmp, true);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        {
            req.transaction = makeTransactionId("webpage");
            req.message = msg;
            req.scene = scene;
        }
        wxApi.sendReq(req);
    }

    /**
     * 使用邮箱分享直播
     */

    public static void shareLiveByEmail(Context context, LiveInfo item,long liveStartTime, int durationMinutes) {

        // The subject fills str_live_share3 with the company name and the live title.
        String name = MyApplication.getInstance().getUserInfo().getCompany();
        String titleRex = context.getString(R.string.str_live_share3);
        String title = String.format(titleRex,name,item.getTitle());
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("plain/text");
        String emailReciver[] = {"xxxx@mail.example","yyy@mail.example"};

        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // An ended live shows its start time and its duration in whole minutes, e.g. an end minus
        // start of 5,400,000 ms gives 90; any other live shows only the start time.
        if(item.getLiveStatus().equals(Conference.LiveState.Live_End)){
            intent.putExtra(Intent.EXTRA_TEXT,
                    context.getString(R.string.str_conference_share_theam) + item.getTitle() + "\n" +
                            context.getString(R.string.str_conference_share_time) + DateUtils2.formatChineseDateWeekTime(item.getStartTime())+"   "+
                            DateUtils2.formatDuration((int)((item.getEndTime()-item.getStartTime())/1000/60))+"\n"+
                            context.getString(R.string.str_live_address)+item.getUrl());
        }else{
            intent.putExtra(Intent.EXTRA_TEXT,
                    context.getString(R.string.str_conference_share_theam) + item.getTitle() + "\n" +
                            context.getString(R.string.str_conference_start_time2) + DateUtils2.formatChineseDateWeekTime(item.getStartTime()) +"\n"+
                            context.getString(R.string.str_live_address)+item.getUrl());
        }

        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.str_share_mes_selectemail)));// 目标应用选择对话框的标题
    }


    /**
     * 使用邮箱分享质量数据文件
     */
    public static void shareFileByEmail(Context context, File file) {

        // Uses the same file check and URI choice as shareImageByIntent.
        if (file == null ||!file.exists()||!file.isFile()) {
            return;
        }
        Uri shareUri = null;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            shareUri = FileProvider.getUriForFile(context, "com.torlatec.webrtcclient.provider", file);
        }else {
            shareUri = Uri.fromFile(file);
        }

        String theme = "云际会议通信质量数据";
        Intent intent = new Intent(Intent.ACTION_SEND);//启动分享发送的属性
        intent.putExtra(Intent.EXTRA_SUBJECT, theme);// 分享的主题
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);// 附件的路径地址
        intent.putExtra(Intent.EXTRA_TEXT,context.getResources().getString(R.string.app_name));// 分享的内容
        intent.setType("plain/text");//分享发送的数据类型

        String emailReciver[] = {"xxxx@mail.example","yyy@mail.example"};

        context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.str_shareto)));

    }



    /**
     * 检查是否有手机安装应用
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        // Returns true when the package is found; a NameNotFoundException is printed and yields
        // false.
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * qq分享
     * @param context
     */
    public static void shareImageToQQ(Context context, File file){

        // The context must be an Activity, because it is cast for shareToQQ; QqShareListener
        // receives the share result.
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        final Bundle params = new Bundle();
        // QQ reads the file where it lies, not a FileProvider URI's path.
        String imgPath = file.getAbsolutePath();

//      分享的类型
        params.putInt("req_type", 5);

//图片本地地址
        params.putString("imageLocalUrl",   imgPath);

// 应用名称
        params.putString("appName", context.getString(R.string.app_name));

// 分享额外选项
        params.putInt("cflag", 2);

        tencentApi.shareToQQ((Activity) context, params,new QqShareListener(context));
    }

}
