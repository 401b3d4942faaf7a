/*
 * Shows VideoFileItem rows with the file name and a time text whose form depends on displayMode,
 * reusing rows through a holder stored in the row tag. The list passed in is read directly, so it
 * must hold the items to display at each getView call.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.DateUtils2;

import java.util.ArrayList;

/**
 *录制视频文件（录音录像的视频）的适配器
 */
public class VideoFileListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<VideoFileItem> items;
    //视频文件时间显示方式
    private int displayMode;

    /**
     * 视频文件列表适配器
     * @param displayMode 1 为时间格式  2为持续时间格式
     */
    public VideoFileListAdapter(Context context, ArrayList<VideoFileItem> items, int displayMode) {
        this.context = context;
        this.items = items;
        this.displayMode = displayMode;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoFileViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_video_file_item, parent, false);
            holder = new VideoFileViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder= (VideoFileViewHolder) convertView.getTag();
        }
        VideoFileItem item=items.get(position);
        holder.contentText.setText(item.getName());
        // Both log lines only print; the second one formats createTime plus bg with
        // formatClockTime.
        Log.d("time_text","  item.getFileCreateTime()  "+item.getCreateTime()+"  item.getBg()   "+item.getBg());
        Log.d("time_text","  item.getFileCreateTime()  "+DateUtils2.formatClockTime(item.getCreateTime()+item.getBg()));
        // Mode 1 formats createTime plus bg with formatTimeSeconds. Mode 2 formats bg divided by
        // 1000. Any other mode leaves timeText untouched, so a reused row keeps its earlier text.
        if(displayMode == 1 ){
            holder.timeText.setText(DateUtils2.formatTimeSeconds(item.getCreateTime()+item.getBg()));
        }else if (displayMode == 2){
            // Long division drops the remainder before the int cast: bg 90500 gives 90.
            int time = (int) (item.getBg() / 1000);
            holder.timeText.setText(DateUtils2.formatHms(time));
        }
        return convertView;
    }

    /**
     * Holds the two row views found once at inflation, so getView skips findViewById on reused
     * rows.
     */
    class  VideoFileViewHolder{

        private TextView timeText;
        private TextView contentText;

        public VideoFileViewHolder(View itemView) {
            timeText=itemView.findViewById(R.id.time_text);
            contentText=itemView.findViewById(R.id.content_text);
        }
    }
}
