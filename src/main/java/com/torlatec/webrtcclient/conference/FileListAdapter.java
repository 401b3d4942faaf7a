/*
 * Binds a list of ConferenceItem entries to rows showing name, size, a type icon chosen by file
 * extension and a download marker. Each row checks whether a local copy exists in a "cci" folder
 * on external storage; if it does, the download icon is hidden and the type icon is drawn fully
 * opaque. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The adapter keeps the caller's list, so changes to it show only after the adapter is told to
     * refresh.
     */
    private ArrayList<ConferenceItem> items;

    public FileListAdapter(Context context, ArrayList<ConferenceItem> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position; // item在adapter中的索引位置
    }

    /**
     * Reuses convertView when given and takes the cached holder from its tag, so findViewById runs
     * only once per inflated row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.file_list_item_layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ConferenceItem item = items.get(position);
        long fileSize = item.getFileSize();
        // Integer division truncates: 2,621,440 bytes is 2560 KB, which is over 1024, so it shows
        // "2M"; 1,048,576 bytes is exactly 1024 KB, which is not over 1024, so it shows "1024KB".
        if ((fileSize / 1024) > 1024) {
            holder.fileSizeText.setText((fileSize / 1024 / 1024) + "M");
        } else {
            holder.fileSizeText.setText((fileSize / 1024) + "KB");
        }

        String fileSuffix = "";
        String fileFullName = item.getFileName();

        try {
            // A name with no "." makes lastIndexOf return -1, so substring throws; the exception
            // is swallowed and the suffix stays "", which falls to the unknown icon.
            fileSuffix = fileFullName.substring(fileFullName
                    .lastIndexOf("."), fileFullName.length());
        } catch (Exception e) {

        }

        holder.fileNameText.setText(fileFullName);
        // The folder is checked, and created if missing, on every bind.
        File tmpFolder = new File(Environment.getExternalStorageDirectory() + "/cci/");
        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
        }
        // A local copy is looked up under the trimmed file id followed by the trimmed file name,
        // and its presence counts as already downloaded.
        File tmpFile = new File(tmpFolder.getPath(), item.getFileId().trim() + item.getFileName().trim());
        if (tmpFile.exists()) {
            holder.downloadIcon.setVisibility(View.GONE);
            holder.fileTypeImage.setImageAlpha(255);
        } else {
            holder.downloadIcon.setVisibility(View.VISIBLE);
            // The alpha is on a 0 to 255 scale, so 30 draws the icon faint until the file exists
            // locally.
            holder.fileTypeImage.setImageAlpha(30);
        }

        // The match is case-sensitive, so ".PDF" or ".Doc" get the unknown icon.
        switch (fileSuffix) {
            case ".docx":
            case ".doc":
                holder.fileTypeImage.setImageResource(R.drawable.word);
                break;
            case ".xlsx":
            case ".xls":
                holder.fileTypeImage.setImageResource(R.drawable.excel);
                break;
            case ".ppt":
            case ".pptx":
            case ".pps":
                holder.fileTypeImage.setImageResource(R.drawable.ppt);
                break;
            case ".txt":
                holder.fileTypeImage.setImageResource(R.drawable.txt);
                break;
            case ".pdf":
                holder.fileTypeImage.setImageResource(R.drawable.pdf);
                break;
            case ".rar":
            case ".zip":
            case ".rar5":
                holder.fileTypeImage.setImageResource(R.drawable.zip);
                break;
            case ".png":
            case ".jpg":
            case ".jpeg":
            case ".gif":
                holder.fileTypeImage.setImageResource(R.drawable.pic);
                break;
            default:
                holder.fileTypeImage.setImageResource(R.drawable.unknow);
        }

        return convertView;
    }

    /**
     * Caches the four child views of one row so that recycled rows skip the lookups.
     */
    class ViewHolder {
        private ImageView fileTypeImage;
        private ImageView downloadIcon;
        private TextView fileNameText;
        private TextView fileSizeText;

        public ViewHolder(View view) {
            fileTypeImage = view.findViewById(R.id.filetype_img);
            downloadIcon = view.findViewById(R.id.filetype_down_img);
            fileNameText = view.findViewById(R.id.filename_text);
            fileSizeText = view.findViewById(R.id.filesize_text);
        }
    }
}
