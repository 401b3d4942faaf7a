/*
 * Lets the user drag the first picked image under a fixed 16:9 frame, then saves what the frame
 * shows as a JPEG and returns its path. onCreate binds the views, reads the media list from the
 * intent, sizes the frame and loads the image. Dragging shifts the image's drawing matrix. On OK
 * the layout is rendered to a bitmap, cut to the frame, written to external storage and returned
 * with result code 111 before the activity finishes.
 */
package com.torlatec.webrtcclient.conference.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.luck.picture.lib.entity.LocalMedia;
import com.squareup.picasso.Picasso;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CorpImgActivity extends CCIBaseActivity implements View.OnClickListener {

    @BindView(R.id.back_img)
    public ImageView back_img;

    @BindView(R.id.crop_handler_img)
    public ImageView mCorpImg;

    @BindView(R.id.crop_handler_select)
    public View mCropView;

    @BindView(R.id.crop_handler_layout)
    public RelativeLayout mCropLayout;

    @BindView(R.id.ok_btn)
    public TextView ok_btn;

    private Unbinder unbinder;

    private ArrayList<LocalMedia> mediaList;

    /**
     * Last touch position, so that each move shifts the image only by the distance since the
     * previous event.
     */
    private float touchX;
    private float touchY;
    /**
     * Offsets of the frame inside the layout, computed anew by each crop.
     */
    private int cropTop = 0;
    private int cropLeft = 0;

    private void readIntentData() {
        Bundle extras = getIntent().getExtras();

        // Requires the extras to be present and the list to hold at least one item, because
        // initViews reads index 0.
        mediaList = (ArrayList<LocalMedia>)extras.get(BroadcastActions.extraLocalMediaList);
    }

    private void initViews() {
        adjustCropSize();

        back_img.setOnClickListener(this);
        ok_btn.setOnClickListener(this);

        String path = mediaList.get(0).getCompressPath();

        if (!path.trim().toString().startsWith("https://")
                && !path.trim().toString().startsWith("http://")
                && !path.trim().toString().startsWith("file://")) {
            path = "file://" + path.trim().toString();
        } else {
            path = path.trim().toString();
        }
        Picasso.get().load(path).into(mCorpImg);

        mCorpImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = event.getX();
                        touchY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves the image by the finger delta; for example, moving from x=100 to
                        // x=130 shifts it 30 pixels right.
                        mCorpImg.getImageMatrix().postTranslate(event.getX() - touchX, event.getY() - touchY);
                        touchX = event.getX();
                        touchY = event.getY();
                        break;
                }
                mCorpImg.invalidate();

                // Consuming the event, including ACTION_DOWN, keeps the following move events
                // coming to this listener.
                return true;
            }
        });
    }

    private void adjustCropSize() {
        // The frame spans the full display width at a 16:9 ratio; for example, 1080 wide gives
        // 1080*9/16 = 607 high, after integer division.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCropView.getLayoutParams();
        params.width = width;
        params.height = width * 9 / 16;
        mCropView.setLayoutParams(params);
    }

    private Bitmap cropBitmap() {
        int w = mCropLayout .getWidth();
        int h = mCropLayout .getHeight();
        int width = mCropView.getWidth();
        int height = mCropView.getHeight();

        // Assumes the frame is centred in the layout. For a 1080x1920 layout and a 1080x607 frame,
        // top is 656 and left is 0. At density 3 the 2dp inset is 6 pixels, giving a 1068x595 cut
        // starting at (6,662).
        cropTop = (h - height)/2;
        cropLeft = (w - width)/2;

        //将布局转化为bitmap 图片
        mCropLayout .setDrawingCacheEnabled(true);
        mCropLayout .buildDrawingCache();

        // 裁剪区域四周各内缩2dp
        int c = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, getResources().getDisplayMetrics());
        //从原图切割指定区域
        Bitmap bmp = Bitmap.createBitmap(mCropLayout.getDrawingCache(),cropLeft+c,cropTop+c,width-2*c,height-2*c);

        // The cached layout bitmap is released once the frame region has been copied out.
        mCropLayout.destroyDrawingCache();
        return bmp;
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_img:
                closeActivity();
                break;
            case R.id.ok_btn:
                Bitmap bitmap = cropBitmap();

                // The name has one-second resolution, so two crops within the same second share a
                // file, and the later write replaces the earlier one.
                String timeUnique = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
                String fileName = "cropTemp_" + timeUnique + ".jpeg";

                try {
                    // Everything is saved under a "cci" folder at the root of external storage,
                    // which is created if missing.
                    File dirs = new File(Environment.getExternalStorageDirectory() + "/cci/");
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }

                    File file = new File(dirs.getPath(), File.separator + fileName);
                    if(!file.exists()){
                        file.createNewFile();
                    }

                    FileOutputStream out = new FileOutputStream(file);
                    if (out != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();
                    }

                    Intent data = new Intent();
                    data.putExtra(BroadcastActions.extraImgPath, file.getAbsolutePath());
                    // The path is returned only if the write succeeds. On any exception no result
                    // is set, but the activity still finishes.
                    setResult(111, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                closeActivity();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding must come before readIntentData and initViews, because both use the bound views.
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corp_img);
        unbinder = ButterKnife.bind(this);//黄油刀控件绑定

        readIntentData();

        initViews();
    }

    @Override
    protected void onDestroy() {
        if(unbinder!=null){
            unbinder.unbind();//解除绑定
        }
        super.onDestroy();
    }
}
