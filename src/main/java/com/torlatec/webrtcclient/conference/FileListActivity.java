/*
 * Shows the conference files handed in through the launching intent and, when one is tapped, asks
 * for storage permission and then either opens a local copy from the external storage "cci" folder
 * or sends the user to the download screen. onCreate builds the list view and adapter before
 * loadFileList fills the shared fileItems list, so refreshList has an adapter to notify. A file is
 * opened through an intent from FileIntentHelper; if no app can handle that intent, the
 * open-failure screen receives the same item instead.
 */
package com.torlatec.webrtcclient.conference;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.FileIntentHelper;

import java.io.File;
import java.util.ArrayList;

public class FileListActivity extends CCIBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra key under which the launching screen puts the file list that loadFileList
     * reads.
     */
    public static String EXTRA_FILE_LIST = "FILELIST";
    private ListView listView;
    private FileListAdapter adapter;
    /**
     * The adapter wraps this same list, so adding to it and then notifying the adapter is enough
     * to update the view.
     */
    private ArrayList<ConferenceItem> fileItems = new ArrayList<>();

    private void initViews() {
        findViewById(R.id.back_button).setOnClickListener(this);

        listView = findViewById(R.id.fiie_listview);
        adapter = new FileListAdapter(this, fileItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
    }

    /**
     * 打开文件；没有可打开的应用时进入打开失败页面
     */
    private void openFile(ConferenceItem item, File file) {
        try {
            // startActivity throws ActivityNotFoundException when no installed activity matches
            // the intent, which sends control to the fallback below.
            startActivity(FileIntentHelper.getOpenFileIntent(file));
        }
        catch (ActivityNotFoundException e) {
            Intent intent = new Intent(this, OpenFileFaileActivity.class);
            intent.putExtra(DownLoadActivity.fileBeanKey, item);
            startActivity(intent);
        }
    }

    private void loadFileList() {
        ArrayList<ConferenceItem> items = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();
        // Assumes the launcher set EXTRA_FILE_LIST: with no extras at all, bundle is null and this
        // line throws. The raw list is added unchecked, so each element must really be a
        // ConferenceItem or the cast in onItemClick fails.
        ArrayList files = (ArrayList) bundle.get(EXTRA_FILE_LIST);
        fileItems.addAll(files);
        refreshList();
    }

    private void closeActivity() {
        finish();
    }

    private void refreshList() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                closeActivity();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_list);

        // initViews must run before loadFileList so that the adapter exists when refreshList
        // notifies it.
        initViews();

        loadFileList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        // The position indexes fileItems directly because the adapter shows that list one row per
        // item.
        final ConferenceItem item = fileItems.get(position);

        PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_permission_storage),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionActivity.PermissionCallback() {
                    @Override
                    public void onGranted(String... permission) {
                        File cciFolder = new File(Environment.getExternalStorageDirectory() + "/cci/");
                        if(!cciFolder.exists()) cciFolder.mkdirs();

                        //已下载则直接打开，否则进入下载页面
                        File f = new File(cciFolder.getPath(), item.getName().trim() + item.getEmail().trim());
                        if (!f.exists())
                        {
                            Intent it = new Intent(FileListActivity.this, DownLoadActivity.class);
                            it.putExtra(DownLoadActivity.fileBeanKey, fileItems.get(position));
                            startActivity(it);
                        }
                        else
                        {
                            openFile(item, f);
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the list every time the screen comes back to the front, for example after the
        // download screen closes.
        refreshList();
    }
}
