// Stand-in for PictureSelector v2's picker: lists the device's images; the ticked ones return as LocalMedia.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PictureSelectorActivity extends Activity {

    private static final String TAG = "PictureSelector";

    private final ArrayList<String> paths = new ArrayList<>();
    private ListView list;
    private int maxSelectNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        maxSelectNum = request.getIntExtra(PictureSelectionModel.MAX_SELECT_NUM, 9);
        if (request.getIntExtra(PictureSelectionModel.SELECTION_MODE, PictureConfig.MULTIPLE) != PictureConfig.MULTIPLE) {
            maxSelectNum = Math.min(maxSelectNum, 1);
        }
        loadImages(request.getBooleanExtra(PictureSelectionModel.GIF, false));

        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Beyond maxSelectNum the tick is just undone, without the message PictureSelector
                // shows.
                if (list.getCheckedItemCount() > maxSelectNum) {
                    list.setItemChecked(position, false);
                }
            }
        });
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /** Newest first; GIFs only when asked for. No provider or no permission leaves the list empty. */
    private void loadImages(boolean withGif) {
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = withGif ? null : MediaStore.Images.Media.MIME_TYPE + " != ?";
        String[] selectionArgs = withGif ? null : new String[]{"image/gif"};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    paths.add(cursor.getString(0));
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the device's images", e);
        }
    }

    private void finishWithSelection() {
        boolean compress = getIntent().getBooleanExtra(PictureSelectionModel.COMPRESS, false);
        SparseBooleanArray checked = list.getCheckedItemPositions();
        ArrayList<LocalMedia> chosen = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                LocalMedia media = new LocalMedia();
                media.setPath(paths.get(i));
                if (compress) {
                    media.setCompressPath(compress(paths.get(i)));
                    media.setCompressed(true);
                }
                chosen.add(media);
            }
        }
        setResult(RESULT_OK, new Intent().putExtra(PictureConfig.EXTRA_RESULT_SELECTION, chosen));
        finish();
    }

    /** Over minimumCompressSize KB: re-written as a JPEG of cropCompressQuality into the cache. */
    private String compress(String path) {
        Intent request = getIntent();
        if (new File(path).length() <= request.getIntExtra(PictureSelectionModel.MINIMUM_COMPRESS_SIZE, 100) * 1024L) {
            return path;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return path;
        }
        try {
            File target = File.createTempFile("compress", ".jpg", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, request.getIntExtra(PictureSelectionModel.CROP_COMPRESS_QUALITY, 90), out);
            }
            return target.getPath();
        } catch (IOException e) {
            Log.w(TAG, "compress failed for " + path, e);
            return path;
        } finally {
            bitmap.recycle();
        }
    }
}
