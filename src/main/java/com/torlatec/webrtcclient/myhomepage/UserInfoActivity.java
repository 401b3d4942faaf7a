/*
 * Shows the current user's profile, taken from a ContactInfo in the launch extras, and lets the
 * user open field editors or replace the head image by camera or gallery. Field edits go to
 * UserInfoChangeActivity for a result, and the returned values update both the labels and
 * userInfo. Photos are decoded to a downscaled Bitmap, wrapped in UploadImage and sent by
 * HeadImageUploader. A successful edit or upload broadcasts myInfoChangeAction on the local
 * broadcast manager, which this activity also listens to, so it refetches the user info and
 * redraws the avatar. imageUri carries the camera output path from takePhoto to onActivityResult
 * and survives recreation through the saved state.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.AvatarColors;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.ui.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的资料
 */
public class UserInfoActivity extends CCIBaseActivity implements View.OnClickListener {
    /**
     * Profile being shown. It must be non-null by initViews, which dereferences it without a
     * check. Edit results and fetchUserInfo also rewrite its fields in place.
     */
    private ContactInfo userInfo; //联系人信息
    private TextView nicknameText,         //昵称
            emailText,            //邮箱
            phoneText;            //手机号

    /**
     * Text avatar showing the last two characters of the user's name, over a background colour
     * picked from the user id.
     */
    private TextView headText; //头像
    private CircleImageView headImage;
    private Dialog loadingDialog;
    /**
     * Set by initPopupViews. The slide animations run on it, so slideInPopup and slideOutPopup
     * need the popup to have been built first.
     */
    private ViewGroup headViewGroup;
    private PopupWindow popupWindow;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * Media type codes accepted by createMediaFile and buildMediaFilePath; any other value yields
     * a null path.
     */
    private static int imageType = 1, videoType = 2;
    /**
     * Camera output location, set by takePhoto and read in onActivityResult. A non-null value is
     * part of how the camera result is recognised.
     */
    private Uri imageUri = null;
    /**
     * Most recently decoded head bitmap; recycled in onDestroy.
     */
    private Bitmap bitmap;
    private List<UploadImage> images = new ArrayList<>();
    private String formBoundary = "----WebKitFormBoundary7MA4YWxkTrZu0gW";

    /**
     * The same local manager both sends and receives myInfoChangeAction, so broadcasts sent by
     * this activity also reach userInfoReceiver.
     */
    private LocalBroadcastManager broadcastManager = null; //获取当前用户信息的广播
    private BroadcastReceiver userInfoReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // Restores the camera target after recreation, which can happen while the camera app is in
        // the foreground; without it the returned photo could not be located.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        //获取其他页面传过来的当前用户信息
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // initViews reads userInfo unconditionally, so the launching intent must carry this
            // extra.
            userInfo = (ContactInfo) bundle.get(MyHomePageFragment.CURRENT_USER_KEY);
        }

        //初始化各个控件
        initViews();
        //注册接收获取当前用户信息广播
        registerUserInfoReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onDestroy() {
        //回收位图
        if (bitmap != null) bitmap.recycle();

        if (loadingDialog != null)
            loadingDialog.dismiss();
        //反注册本地广播
        unregisterUserInfoReceiver();

        HeadImageUploader.cancelHeadUpload(); //取消上传头像请求
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image: //返回
            case R.id.back_text:
                finish();
                break;
            // With an image already loaded, the full-size viewer opens. The change-photo popup
            // appears only when headImage has no drawable.
            case R.id.head_relative: //更换头像
                if (headImage.getDrawable() != null)
                    openHeadImage();
                else
                    showHeadPopup();
                break;
            case R.id.nickname_relative: //昵称
                openUserInfoEditor(BroadcastActions.FIELD_NICKNAME);
                break;
            case R.id.email_relative: //邮箱
                openUserInfoEditor(BroadcastActions.FIELD_EMAIL);
                break;
            case R.id.takephoto_relative: //拍照
                // takePhoto runs only once camera permission is granted, and it dismisses the
                // popup itself after launching the camera.
                PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_permission_camera), "android.permission.CAMERA", new PermissionActivity.PermissionCallback2() {
                    @Override
                    public void onGranted(String... permissions) {
                        takePhoto();
                    }
                });

                break;
            case R.id.choose_from_album_relative: //选择照片
                // The gallery picker uses the same request code as the field editor, so
                // onActivityResult tells the two apart by resultCode.
                PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_permission_storage), "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionActivity.PermissionCallback2() {
                    @Override
                    public void onGranted(String... permissions) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, BroadcastActions.REQUEST_CODE_USER_INFO);
                    }
                });
                // Unlike the camera case, the popup is dismissed right after the permission
                // request is issued, not inside the granted callback.
                dismissPopup(popupWindow);
                break;
            case R.id.cancel_relative: //取消
                dismissPopup(popupWindow);
                break;
        }
    }

    /**
     * 初始化各个控件
     */
    private void initViews() {
        //初始化进度条
        loadingDialog = DialogUtils.showLoadingDialog(this);
        //头像
        ViewGroup mBackRelative = findViewById(R.id.head_relative);
        mBackRelative.setOnClickListener(this);
        //返回
        ((ImageView) findViewById(R.id.back_image)).setOnClickListener(this);
        ((TextView) findViewById(R.id.back_text)).setOnClickListener(this);

        //昵称
        nicknameText = findViewById(R.id.nickname_text);
        // The nickname is stored in ContactInfo's mobile field, the email in title and the phone
        // in ipAddress, the same mapping UserInfoChangeActivity writes. Blank values show
        // str_null.
        if (AppHelper.isInvalidString(userInfo.getMobile())) {
            nicknameText.setText(getResources().getString(R.string.str_null));
        } else {
            nicknameText.setText(userInfo.getMobile());
        }
        //邮箱
        emailText = findViewById(R.id.email_text);
        if (AppHelper.isInvalidString(userInfo.getTitle())) {
            emailText.setText(getResources().getString(R.string.str_null));
        } else {
            emailText.setText(userInfo.getTitle());
        }
        //公司
        ((TextView) findViewById(R.id.company_text)).setText(userInfo.getNote());
        //部门
        ((TextView) findViewById(R.id.dept_text)).setText(userInfo.getRemark());
        //职务
        ((TextView) findViewById(R.id.post_text)).setText(userInfo.getAvatarUrl());
        //手机号
        phoneText = findViewById(R.id.phone_text);
        if (AppHelper.isInvalidString(userInfo.getIpAddress())) {
            phoneText.setText(getResources().getString(R.string.str_null));
        } else {
            phoneText.setText(userInfo.getIpAddress());
        }
        //头像
        headImage = findViewById(R.id.head_image);
        headText = findViewById(R.id.head_text);
        headText.setBackgroundResource(AvatarColors.getAvatarBackground(userInfo.getUserId()));
        String text = userInfo.getCompany();
        // Keeps the last two characters of getCompany: a four-character name "ABCD" shows "CD",
        // and names of one or two characters are shown whole.
        if (text.length() >= 2)
            text = text.substring(text.length() - 2);
        headText.setText(text);

        //发送请求
        String url = String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), userInfo.getSipAccount());
        // The head image URL is the head_url portal template filled with the SIP account.
        LogUtils.logDebug("sHeadPaths", url);
        try {
            // The download runs inline here, before the loading dialog is dismissed at the end of
            // this method. An IOException only leaves the image unset.
            headImage.setImageBitmap(AppHelper.downloadBitmap(url));
        } catch (IOException e) {
            e.printStackTrace();
        }


        //昵称
        RelativeLayout mNicknameRelative = findViewById(R.id.nickname_relative);
        mNicknameRelative.setOnClickListener(this);
        //手机号
        RelativeLayout mPhoneRelative = findViewById(R.id.phone_relative);
        mPhoneRelative.setOnClickListener(this);
        //邮箱
        RelativeLayout mEmailRelative = findViewById(R.id.email_relative);
        mEmailRelative.setOnClickListener(this);

        DialogUtils.dismissDialog(loadingDialog);
    }

    /**
     * 按高度缩放解码图片文件
     */
    public final static Bitmap decodeSampledBitmap(String pathName, BitmapFactory.Options opts) {
        // Two-pass decode. The first pass, with inJustDecodeBounds, only fills outHeight and
        // outMimeType. The second pass decodes with a sample size of outHeight/320, truncated: a
        // 1280-pixel-tall image gives 4, a 1000-pixel one gives 3, and anything under 320 gives 0,
        // which is raised to 1. Returns null when the file cannot be decoded; callers then read
        // outMimeType from opts.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);
        opts.inJustDecodeBounds = false;
        int height = (int) (opts.outHeight / 320f);
        opts.inSampleSize = height > 0 ? height : 1;
        Bitmap bt = BitmapFactory.decodeFile(pathName, opts);
        if (bt == null) return null;
        int w = bt.getWidth();
        int h = bt.getHeight();
        System.out.println(w + " " + h);
        return bt;
    }

    /**
     * 创建文件夹及文件
     */
    private Uri createMediaUri(int mediatype) {
        // Null when createMediaFile fails because storage is removed or the folder cannot be made;
        // takePhoto treats that as a reason to stop.
        File file = createMediaFile(mediatype);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * 打开用户头像页面
     */
    private void openHeadImage() {
        // Builds the same URL as initViews from the current sip account, which fetchUserInfo may
        // have replaced.
        Intent intent = new Intent(this, UserHeadActivity.class);
        String url = String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), userInfo.getSipAccount());
        intent.putExtra(BroadcastActions.extraHeadPath, url);
        intent.putExtra(BroadcastActions.extraIsMyself, true);
        startActivity(intent);
    }

    /**
     * 调用相机拍照
     */
    private void takePhoto() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // On KitKat exactly, the camera is asked to return the picture inline via return-data, and
        // imageUri is left unchanged. On other versions the camera writes to a new file under
        // DCIM/camera.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            intent.putExtra("return-data", true);
        } else {
            imageUri = createMediaUri(imageType);
            // Returns without launching the camera, and the popup stays shown.
            if (imageUri == null) return;
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        startActivityForResult(intent, BroadcastActions.REQUEST_CODE_USER_INFO);
        dismissPopup(popupWindow);
    }

    /**
     * 关闭popup
     */
    private void dismissPopup(PopupWindow window) {
        // Does nothing for a null window or one that is already dismissed.
        if (window != null && window.isShowing()) window.dismiss();
    }

    /**
     * 弹出PopupWindow
     */
    private void showHeadPopup() {
        View headPopupView = getLayoutInflater().inflate(R.layout.popup_getheadimg, null, false);
        // MATCH_PARENT both ways covers the whole window. true makes it focusable.
        popupWindow = new PopupWindow(headPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        initPopupViews(headPopupView);//初始化更换头像的popup
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(headPopupView, Gravity.TOP, 0, 0);
        // slideInPopup needs headViewGroup, which initPopupViews has just set.
        slideInPopup();
        //点击弹出框时播放关闭动画并关闭
        headPopupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Any touch reaching the popup's root view plays the slide-out animation and
                // dismisses the window in the same step. Returning false leaves the event
                // unconsumed.
                slideOutPopup();
                dismissPopup(popupWindow);
                return false;
            }
        });
    }

    /**
     * 打开PopupWindow选择头像时显示的动画
     */
    public void slideInPopup() {
        Animation animation = slideInAnimation;
        headViewGroup.startAnimation(animation);
    }

    /**
     * 关闭PopupWindow选择头像时显示的动画
     */
    public void slideOutPopup() {
        Animation animation = slideOutAnimation;
        headViewGroup.startAnimation(animation);

    }

    /**
     * 初始化更换头像的popup
     */
    private void initPopupViews(View headPopupView) {
        headViewGroup = headPopupView.findViewById(R.id.head_viewgroup);
        ViewGroup takePhotoRelative = headPopupView.findViewById(R.id.takephoto_relative);
        takePhotoRelative.setOnClickListener(this);
        ViewGroup albumRelative = headPopupView.findViewById(R.id.choose_from_album_relative);
        albumRelative.setOnClickListener(this);
        ViewGroup cancelRelative = headPopupView.findViewById(R.id.cancel_relative);
        cancelRelative.setOnClickListener(this);
        // Both animations are loaded on each popup build and then reused by the slide methods.
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
    }

    /**
     * 打开修改用户信息页面
     */
    private void openUserInfoEditor(String currentEditField) {
        Intent intent = new Intent(this, UserInfoChangeActivity.class);
        // This extra key must match the one UserInfoChangeActivity reads. That activity returns
        // RESULT_CODE_USER_INFO_CHANGED with the edited ContactInfo, which onActivityResult
        // handles.
        intent.putExtra("mWebRTCUserInfo", userInfo);
        intent.putExtra(BroadcastActions.EXTRA_EDIT_FIELD, currentEditField);
        startActivityForResult(intent, BroadcastActions.REQUEST_CODE_USER_INFO);
    }

    /**
     * 注册获取用户信息广播
     */
    private void registerUserInfoReceiver() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        userInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only myInfoChangeAction is registered, and a match triggers a fresh server
                // fetch, including for broadcasts this activity sent itself.
                if (intent == null) return;
                if (intent.getAction().equals(BroadcastActions.myInfoChangeAction)) {
                    fetchUserInfo();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.myInfoChangeAction);
        //注册广播
        broadcastManager.registerReceiver(userInfoReceiver, intentFilter);
    }

    /**
     * 取消注册获取用户信息的广播
     */
    private void unregisterUserInfoReceiver() {
        if (UserInfoActivity.this != null) {
            // Must use the same manager and receiver instances that registerUserInfoReceiver
            // registered.
            broadcastManager.unregisterReceiver(userInfoReceiver);
        }
    }

    /**
     * 获取用户信息
     */
    private void fetchUserInfo() {
        // Reads headImageUrl and then name from the JSON reply. A missing key throws JSONException
        // before any UI change, and a failed head download keeps the old image.
        ApiRequests.getCurrentUserInfo(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.i("apiGetCurrUserInfo", obj.toString());
                JSONObject jsonObject = (JSONObject) obj;
                try {
                    String headUrl = jsonObject.getString("headImageUrl"); //头像
                    String name = jsonObject.getString("name"); //姓名
                    //更新UI
                    userInfo.setCompany(name);
                    headText.setBackgroundResource(AvatarColors.getAvatarBackground(userInfo.getUserId()));
                    String text = name;
                    if (text.length() >= 2)
                        text = text.substring(text.length() - 2);
                    headText.setText(text);

                    userInfo.setSipAccount(headUrl);
                    //发送请求
                    String url = String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), headUrl);
                    LogUtils.logDebug("sHeadPaths", url);
                    try {
                        headImage.setImageBitmap(AppHelper.downloadBitmap(url));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String anomaly) {
                Log.i("apiGetCurrUserInfo", "apiGetCurrUserInfo back Fail");
                // Blank error text gives no toast, only the log line.
                if (!AppHelper.isInvalidString(anomaly))
                    AppHelper.showToast(getApplicationContext(), anomaly);
            }
        });
    }

    /**
     * 发送广播更新联系人界面
     */
    public void notifyUserInfoChanged() {
        //发送广播
        Intent intent = new Intent();
        // Sent on the local manager only. This activity's own receiver also gets it and refetches.
        intent.setAction(BroadcastActions.myInfoChangeAction);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * 创建存放图片的文件夹及文件,文件夹为/DCIM/camera/
     */
    private File createMediaFile(int mediatype) {
        File mediaFile = null;
        // 创建存放图片的文件夹
        // 首先要判断sd卡可用
        if (Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(getApplicationContext(), "oh,no, SD卡不存在", Toast.LENGTH_SHORT).show();
        } else {
            // 将文件存储在一个专门的文件夹里面
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "/DCIM/camera/");
            if (!mediaStorageDir.exists()) {
                // If the folder cannot be created, null is returned and no path is built.
                if (!mediaStorageDir.mkdirs()) {
                    Log.i("MyPictures", "创建图片存储路径目录失败");
                    Log.i("MyPictures", "mediaStorageDir : " + mediaStorageDir.getPath());
                    return mediaFile;
                }
            }
            String mediaFilepath = buildMediaFilePath(mediaStorageDir, mediatype);
            // Only a File object is made here; the camera app writes the photo to it through
            // EXTRA_OUTPUT.
            mediaFile = new File(mediaFilepath);
        }
        return mediaFile;
    }

    /**
     * 生成图片文件的路径
     */
    private String buildMediaFilePath(File mediaStorageDir, int mediatype) {
        // 记录时间
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String path = mediaStorageDir.getPath() + File.separator;
        // The file is named with a timestamp of one-second resolution, for example
        // IMG_yyyyMMdd_HHmmss.jpg, so two captures in the same second get the same path.
        if (mediatype == imageType) {
            // 文件拓展名为jpg格式
            path += "IMG_" + timeStamp + ".jpg";
        } else if (mediatype == videoType) {
            // 文件拓展名为mp4格式
            path += "VIDEO_" + timeStamp + ".mp4";
        } else {
            path = null;
        }
        return path;
    }

    /**
     * 获取从摄像头或者相册返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Whichever branch runs, the method ends by refetching the user info from the server, even
        // for cancelled results. Only the two failed-decode returns skip that.
        super.onActivityResult(requestCode, resultCode, intent);
        // The camera branch is recognised by RESULT_OK with imageUri set and no data Uri in the
        // intent (none, or an empty one), not by requestCode. With EXTRA_OUTPUT set, the photo is
        // at imageUri from takePhoto.
        if (resultCode == RESULT_OK && imageUri != null && (intent == null || intent.getData() == null)) { //从摄像头拍照返回
            // For the file Uri from createMediaUri, getEncodedPath gives the file path. The
            // options object carries outMimeType back from decodeSampledBitmap.
            String imagePath = imageUri.getEncodedPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = decodeSampledBitmap(imagePath, options);
            // A failed decode returns before the closing fetchUserInfo, so nothing is refreshed.
            if (bitmap == null) return;
            //截取类型
            String type = options.outMimeType;
            // The subtype after the slash becomes the part name; for example, image/jpeg gives
            // jpeg.
            String part = type.substring(type.indexOf("/") + 1, type.length());
            Log.d("type", type);
            UploadImage uploadHead = new UploadImage(type, part, bitmap);
            uploadHead(uploadHead);
        } else if (requestCode == BroadcastActions.REQUEST_CODE_USER_INFO && intent != null) {
            Bundle bundle = intent.getExtras();
            // Each edited field is written to its label and to userInfo, so the next editor launch
            // starts from the new values.
            if (resultCode == BroadcastActions.RESULT_CODE_USER_INFO_CHANGED) { //用户信息编辑返回
                ContactInfo temmUserInfo = (ContactInfo) bundle.get(BroadcastActions.EXTRA_USER_INFO);
                if (AppHelper.isInvalidString(temmUserInfo.getIpAddress())) {
                    phoneText.setText(getResources().getString(R.string.str_null));
                } else {
                    phoneText.setText(temmUserInfo.getIpAddress());
                }
                userInfo.setIpAddress(temmUserInfo.getIpAddress());
                if (AppHelper.isInvalidString(temmUserInfo.getMobile())) {
                    nicknameText.setText(getResources().getString(R.string.str_null));
                } else {
                    nicknameText.setText(temmUserInfo.getMobile());
                }
                userInfo.setMobile(temmUserInfo.getMobile());
                if (AppHelper.isInvalidString(temmUserInfo.getTitle())) {
                    emailText.setText(getResources().getString(R.string.str_null));
                } else {
                    emailText.setText(temmUserInfo.getTitle());
                }
                userInfo.setTitle(temmUserInfo.getTitle());
                //发送广播更新联系人界面
                notifyUserInfoChanged();
            } else if (resultCode == RESULT_OK) { //从相册图片返回
                // This branch takes an inline data bitmap on KitKat, which is how the camera
                // replies when takePhoto asked for return-data. The upload then uses image/jpeg
                // and a timestamped file name as its part name.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && intent.getParcelableExtra("data") != null) {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    bitmap = intent.getParcelableExtra("data");
                    String partName = "IMG_" + timeStamp + ".jpg";
                    UploadImage uploadHead = new UploadImage("image/jpeg", partName, bitmap);
                    uploadHead(uploadHead);
                } else {
                    //统一用data去访问图片
                    String[] proj = {MediaStore.Images.Media.DATA};

                    //查询多媒体数据库
                    Cursor cursor = managedQuery(intent.getData(), proj, null, null, null);
                    //获得图片路径列的索引值
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    //将光标移至开头
                    cursor.moveToFirst();
                    //最后根据索引值获取图片路径
                    String path = cursor.getString(column_index);
                    // The path read from the media store's DATA column is decoded the same way as
                    // a camera photo.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap = decodeSampledBitmap(path, options);
                    if (bitmap == null) return;
                    String type = options.outMimeType;
                    String part = type.substring(type.indexOf("/") + 1, type.length());
                    Log.d("type", part);
                    UploadImage uploadHead = new UploadImage(type, part, bitmap);
                    uploadHead(uploadHead);
                }
            }
        }
        //提交请求，获取修改后的联系人信息
        fetchUserInfo();
    }

    /**
     * 更换头像
     */
    private void uploadHead(UploadImage uploadHead) {
        // On success the server's reply text is toasted and myInfoChangeAction is broadcast, which
        // loops back to fetchUserInfo through userInfoReceiver.
        HeadImageUploader.uploadHeadImage(uploadHead, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                AppHelper.showToast(UserInfoActivity.this, obj.toString());
                //发送广播更新联系人界面
                notifyUserInfoChanged();
            }

            @Override
            public void onFailure(String anomaly) {
                Log.i("apiUploadHead", "apiUploadHead  Fail");
                if (!AppHelper.isInvalidString(anomaly))
                    AppHelper.showToast(getApplicationContext(), anomaly);
            }
        });
    }

}
