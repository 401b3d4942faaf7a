/*
 * Shows a user's head image full screen and, when opened for the user's own profile, lets it be
 * replaced from the camera or the photo album. onCreate restores any pending camera URI, reads the
 * image path and the editable flag from the intent, and loads the image with Glide. The change
 * text opens a popup whose rows request a permission and then start the camera or the album for a
 * result. onActivityResult decodes the chosen image, uploads it through HeadImageUploader and
 * shows it; on upload success it sends the myInfoChangeAction local broadcast. onDestroy cancels
 * the upload.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.bumptech.glide.Glide;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.ui.MatrixImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserHeadActivity extends CCIBaseActivity implements View.OnClickListener, View.OnLongClickListener {

    private MatrixImageView headImage;

    private PopupWindow headPopup;
    private ViewGroup headContainer;

    private Bitmap headBitmap;

    private ContactInfo contact;

    /**
     * Replaced in onCreate by the extraHeadPath intent extra, which is null when that extra is
     * absent. Glide loads whatever value results.
     */
    private String headPath = "";
    /**
     * True only when the intent's extraIsMyself flag is set. Otherwise the change-head text is
     * hidden and the popup can't be opened.
     */
    private boolean editable = false;

    /**
     * File URI the camera writes to on every API level except 19. It is saved in
     * onSaveInstanceState and restored in onCreate, so a result that arrives after recreation
     * still finds the photo.
     */
    private Uri mCurrentPhotoUri = null;

    /**
     * Both are loaded in setupPopupViews and played on headContainer, when the popup opens and
     * when a touch dismisses it.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    private static int MEDIA_TYPE_IMAGE = 1;
    private static int MEDIA_TYPE_VIDEO = 2;

    /**
     * Assigned at the end of onCreate. It is only used from an upload callback, and uploads start
     * from onActivityResult, after onCreate.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds set, only fills outHeight,
     * outWidth and outMimeType in the caller's options; onActivityResult later reads that MIME
     * type. The sample size is the height divided by 640, truncated. A 1920-pixel-tall image gives
     * 3. A 500-pixel one gives 0, which is raised to 1, so the image decodes at full size.
     */
    public static final Bitmap decodeSampledBitmap(String pathName,
                                                   BitmapFactory.Options options) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inJustDecodeBounds = false;//这里一定要将其设置回false，因为之前我们将其设置成了true
        int sampleSize = (int) (options.outHeight / 640f);
        Log.d("be", "" + sampleSize);
        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        // If the file can't be decoded this returns null, which is passed on to the caller.
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        System.out.println(width + " " + height);
        return bitmap;

    }

    /**
     * Returns null whenever no output file could be prepared. launchCamera then returns without
     * starting the camera.
     */
    private Uri getOutputUri(int mediaType){
        File outputFile = createOutputFile(mediaType);
        return outputFile == null ? null : Uri.fromFile(outputFile);
    }

    /**
     * Builds a path such as dir/IMG_ plus a yyyyMMdd_HHmmss timestamp plus .jpg. Two calls within
     * the same second give the same name. A media type other than image or video yields null.
     */
    private String buildMediaFileName(File mediaStorageDir, int mediaType){
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        StringBuilder builder = new StringBuilder();
        builder.append(mediaStorageDir.getPath() + File.separator);
        if (mediaType == MEDIA_TYPE_IMAGE) {
            builder.append("IMG_");
            builder.append(timeStamp);
            builder.append(".jpg");
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            builder.append("VIDEO_");
            builder.append(timeStamp);
            builder.append(".mp4");
        } else {
            return null;
        }
        return builder.toString();
    }

    /**
     * Inflates the save layout into a dialog. Tapping its save text hands the anchor view to
     * AppHelper.saveImageView and then closes the dialog. The anchor is cast to ImageView, so
     * callers must pass one.
     */
    private void showSaveDialog(final View anchorView) {
        LayoutInflater factory = getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.dialog_save, (ViewGroup) findViewById(R.id.dialog));
        TextView saveText = dialogView.findViewById(R.id.save_text);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // show() both builds and displays the dialog. The returned instance is kept final so the
        // click listener can dismiss it.
        final AlertDialog dialog = builder.show();
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.saveImageView((ImageView) anchorView, UserHeadActivity.this);
                dialog.dismiss();
            }
        });
    }

    /**
     * Checks for null and for a closed popup, so any path may call it whether or not the popup was
     * created or is still open.
     */
    private void dismissPopup(final PopupWindow popup) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * On success, toasts the server result and then sends the local head-changed broadcast. On
     * failure, toasts the message only when AppHelper judges it a valid string. Both toasts use
     * the application context.
     */
    private void uploadHead(UploadImage uploadImage) {
        HeadImageUploader.uploadHeadImage(uploadImage, new ApiCallbacks.ApiCallback() {

            @Override
            public void onSuccess(Object result) {
                AppHelper.showToast(UserHeadActivity.this.getApplicationContext(), result.toString());
                sendHeadChangedBroadcast();
            }

            @Override
            public void onFailure(String message) {
                Log.i("apiUploadHead", "apiUploadHead  Fail");
                if (!AppHelper.isInvalidString(message)) {
                    AppHelper.showToast(UserHeadActivity.this.getApplicationContext(), message);
                }
            }
        });
    }

    // 创建一个以当前时间为名称的文件
    private File createOutputFile(int mediaType) {

        // Only the MEDIA_REMOVED state is rejected. Any other storage state goes on to use the
        // external storage directory.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_REMOVED)) {
            Toast.makeText(getApplicationContext(), "oh,no, SD卡不存在", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            // Photos go to DCIM/camera under external storage. The directory is created on first
            // use, and null is returned if that fails.
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "/DCIM/camera/");
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.i("MyPictures", "创建图片存储路径目录失败");
                    Log.i("MyPictures", "mediaStorageDir : " + mediaStorageDir.getPath());
                    return null;
                }
            }
            return new File(buildMediaFileName(mediaStorageDir, mediaType));
        }
    }

    /**
     * Caches the popup's container and both animations in fields, so it must run before
     * startShowAnimation or startHideAnimation touches headContainer. All three rows route to this
     * activity's onClick.
     */
    private void setupPopupViews(View contentView) {

        headContainer = contentView.findViewById(R.id.head_viewgroup);

        ViewGroup takePhotoRelative = contentView.findViewById(R.id.takephoto_relative);
        takePhotoRelative.setOnClickListener(UserHeadActivity.this);

        ViewGroup chooseFromAlbumRelative = contentView.findViewById(R.id.choose_from_album_relative);
        chooseFromAlbumRelative.setOnClickListener(UserHeadActivity.this);

        ViewGroup cancelRelative = contentView.findViewById(R.id.cancel_relative);
        cancelRelative.setOnClickListener(UserHeadActivity.this);


        showAnimation = AnimationUtils.loadAnimation(UserHeadActivity.this, R.anim.slide_in_bottom_to_top);
        hideAnimation = AnimationUtils.loadAnimation(UserHeadActivity.this, R.anim.slide_in_top_to_bottom);
    }

    /**
     * Needs setContentView to have run. A single tap closes the screen, and a long tap offers to
     * save the shown image.
     */
    private void initHeadImage() {

        headImage = findViewById(R.id.head_image);

        LogUtils.logDebug("sHeadPaths", headPath);
        Glide.with(this)
                .load(headPath)
                .into(headImage);

        headImage.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
            @Override
            public void onSingleTap() {
                finish();
            }
        });

        headImage.setOnLongTapListener(new MatrixImageView.OnLongTapListener(){
            @Override
            public void onLongTap() {
                showSaveDialog(headImage);
            }
        });

        TextView changeHeadText = findViewById(R.id.change_head_text);
        changeHeadText.setOnClickListener(this);
        if (!editable) {
            changeHeadText.setVisibility(View.GONE);
        }
    }

    /**
     * Album and camera launches share the request code requestCodeVideoSelect. onActivityResult
     * tells them apart by the shape of the result intent, not by the request code.
     */
    private void launchCamera(){

        Intent getImageByCamera = new Intent();
        getImageByCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // On API 19 the photo comes back as a bitmap extra in the result intent
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            getImageByCamera.putExtra("return-data", true);
        }else{
            // The camera writes the full photo to this file and returns no data intent.
            // onActivityResult reads mCurrentPhotoUri when the data intent is null or has no URI.
            mCurrentPhotoUri = getOutputUri(MEDIA_TYPE_IMAGE);
            if (mCurrentPhotoUri == null) {
                return;
            }
            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
        }
        startActivityForResult(getImageByCamera, BroadcastActions.requestCodeVideoSelect);
        // The popup is closed only once the camera has been launched; the early return above
        // leaves it open.
        dismissPopup(headPopup);
    }

    /**
     * Each call creates a fresh full-screen, focusable popup and replaces headPopup. It then plays
     * the slide-in animation on the container found in setupPopupViews.
     */
    private void showHeadPopup(){

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        final View contentView = getLayoutInflater().inflate(R.layout.popup_getheadimg, null, false);
        headPopup = new PopupWindow(contentView, width, height, true);

        setupPopupViews(contentView);

        headPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        headPopup.showAtLocation(contentView, Gravity.TOP, 0, 0);
        startShowAnimation();

        // Touches that no popup row consumes reach this listener, which plays the hide animation
        // and closes the popup. Returning false leaves the event unconsumed.
        contentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                startHideAnimation();
                dismissPopup(headPopup);
                return false;
            }
        });
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this app's process get
     * myInfoChangeAction.
     */
    public void sendHeadChangedBroadcast() {
        Intent changeintent = new Intent();
        changeintent.setAction(BroadcastActions.myInfoChangeAction);
        broadcastManager.sendBroadcast(changeintent);
    }

    public void startHideAnimation() {
        headContainer.startAnimation(hideAnimation);
    }

    public void startShowAnimation() {
        headContainer.startAnimation(showAnimation);
    }

    /**
     * Three paths. If data is null, or has no URI while mCurrentPhotoUri is set, the camera wrote
     * to mCurrentPhotoUri. On API 19, a "data" extra holds the camera bitmap. Otherwise the album
     * URI is resolved to a file path through the MediaStore DATA column.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && (data == null || (data.getData() == null && mCurrentPhotoUri != null))) {
            // Camera-file path: mCurrentPhotoUri is a file URI, so its encoded path is the file
            // system path to decode.
            String path = mCurrentPhotoUri.getEncodedPath();

            BitmapFactory.Options options = new BitmapFactory.Options();
            headBitmap = decodeSampledBitmap(path, options);
            if (headBitmap == null) {
                return;
            }

            // outMimeType was filled by the bounds pass. The subtype after the slash becomes the
            // format, so image/jpeg gives jpeg.
            String type = options.outMimeType;
            String format = type.substring((type.indexOf("/") + 1), type.length());
            Log.d("type", type);
            UploadImage uploadImage = new UploadImage(type, format, headBitmap);
            uploadHead(uploadImage);

            LogUtils.logDebug("sHeadPaths", mCurrentPhotoUri.getEncodedPath());
            // The displayed bitmap is loaded separately from the uploaded one, through
            // AppHelper.downloadBitmap on the same path. On an IOException the previous image
            // stays on screen.
            try {
                Bitmap photo = AppHelper.downloadBitmap(mCurrentPhotoUri.getEncodedPath());
                headImage.setImageBitmap(photo);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (resultCode == RESULT_OK && data != null) {
            // Taken only on API 19 with a bitmap extra. The camera's returned bitmap is uploaded
            // with the fixed image/jpeg type and a timestamped IMG_ name, then shown directly.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && data.getParcelableExtra("data") != null) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "IMG_" + timeStamp + ".jpg";
                headBitmap = (Bitmap) data.getParcelableExtra("data");
                UploadImage uploadImage = new UploadImage("image/jpeg", imageFileName, headBitmap);
                uploadHead(uploadImage);
                headImage.setImageBitmap(headBitmap);
            } else {
                // Album path: the content URI is resolved to a file path through the DATA column
                // of the cursor's first row. The file is then decoded and uploaded like the camera
                // file, while Glide displays the image from the URI itself.
                Uri uri = data.getData();
                Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(index);

                BitmapFactory.Options options = new BitmapFactory.Options();
                headBitmap = decodeSampledBitmap(path, options);
                if (headBitmap == null) {
                    return;
                }

                String type = options.outMimeType;
                String format = type.substring((type.indexOf("/") + 1), type.length());
                Log.d("type", format);
                UploadImage uploadImage = new UploadImage(type, format, headBitmap);
                uploadHead(uploadImage);

                LogUtils.logDebug("sHeadPaths", String.valueOf(uri));
                Glide.with(this)
                        .load(uri)
                        .into(headImage);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.cancel_relative: {
                dismissPopup(headPopup);
            }
            break;
            case R.id.choose_from_album_relative: {

                // The album starts only in the callback, after storage permission is granted, but
                // the popup is dismissed right away without waiting for the grant.
                PermissionActivity.requestPermissions(UserHeadActivity.this, getResources().getString(R.string.str_permission_storage), Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionActivity.PermissionCallback2(){
                    @Override
                    public void onGranted(String... params) {
                        Intent getImageFromAlbum = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(getImageFromAlbum, BroadcastActions.requestCodeVideoSelect);
                    }
                });

                dismissPopup(headPopup);
            }
            break;
            case R.id.takephoto_relative: {

                // Unlike the album row, the popup stays open here until launchCamera has started
                // the camera.
                PermissionActivity.requestPermissions(UserHeadActivity.this, getResources().getString(R.string.str_permission_camera), Manifest.permission.CAMERA, new PermissionActivity.PermissionCallback2() {
                    @Override
                    public void onGranted(String... params) {
                        launchCamera();
                    }
                });
            }
            break;
            case R.id.head_image: {
                finish();
            }
            break;
            case R.id.change_head_text: {
                showHeadPopup();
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
        setContentView(R.layout.activity_user_head);

        contact = new ContactInfo();

        // Restored before anything else, so a camera result delivered to a recreated activity can
        // still find the output file.
        if (savedInstanceState != null) {
            mCurrentPhotoUri = savedInstanceState.getParcelable("currentPhotoUri");
        }

        Intent intent = getIntent();
        if (intent != null) {
            headPath = intent.getStringExtra(BroadcastActions.extraHeadPath);
            editable = intent.getBooleanExtra(BroadcastActions.extraIsMyself, false);
        }

        initHeadImage();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera output URI across recreation; onCreate reads it back under the
        // same key.
        outState.putParcelable("currentPhotoUri", mCurrentPhotoUri);
    }

    @Override
    protected void onDestroy() {
        // Frees the last decoded or camera bitmap, then asks HeadImageUploader to cancel its
        // upload before teardown.
        if (headBitmap != null) {
            headBitmap.recycle();
        }
        HeadImageUploader.cancelHeadUpload();
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long click, so no normal click follows. It opens the same
        // save dialog as a long tap on the image.
        showSaveDialog(view);
        return true;
    }

}
