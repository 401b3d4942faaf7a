/*
 * Binds a list of RecordVideo beans to ListView rows and reuses rows through a view holder kept in
 * each row's tag. For each row it tags the thumbnail with a path built from a server string and
 * the play id, and gives a selected record a drawable background. It shows the record icon only
 * for transferred records and sets the name and formatted duration in the colors given to the
 * constructor. Tapping the record icon opens MeetingVideoFileActivity with the whole record as a
 * Serializable extra and the query type "single". The adapter reads the caller's list directly, so
 * list changes appear only after notifyDataSetChanged.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.DateUtils2;

import java.util.ArrayList;

/**
 * 会议录像列表适配器，通用
 */
public class RecordVideoListAdapter extends BaseAdapter {

    //图片缓存
    private LruCache<String, Bitmap> thumbCache;
    private Context context;
    private ArrayList<RecordVideo> records;
    private ListView listView;
    private int titleColor;
    private int durationColor;
    /**
     * 会议录像列表适配器
     */
    public RecordVideoListAdapter(Context context, ArrayList<RecordVideo> records,
                                  ListView listView, int titleColor, int durationColor) {
        // The cache limit is a quarter of the maximum heap in bytes, and sizeOf counts each bitmap
        // by its byte count, so both sides measure bytes. Example: a 268435456-byte heap gives
        // 67108864. The cast to int happens before the division.
        int maxSize = (int) Runtime.getRuntime().maxMemory() / 4;
        thumbCache = new LruCache<String, Bitmap>(maxSize) {

            protected int bitmapSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

            @Override
            protected int sizeOf(String s, Bitmap bitmap) {
                return bitmapSize(s, bitmap);
            }
        };
        this.context = context;
        this.records = records;
        this.listView = listView;
        this.titleColor = titleColor;
        this.durationColor = durationColor;
    }

    @Override
    public int getCount() {
        // Count and items come straight from the list passed in, with no copy.
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordVideoViewHolder holder = null;
        // A new row is inflated and given a holder only when there is no view to reuse. Otherwise
        // the holder stored in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_record_video_item, parent, false);
            holder = new RecordVideoViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RecordVideoViewHolder) convertView.getTag();
        }

       final RecordVideo record = records.get(position);

        // Example: play id "42" gives the resource string followed by "/play42"; no slash
        // separates "play" from the id.
        String videoPath = context.getString(R.string.newportalserver_tmp_test) + "/play" + record.getPlayId();
        Log.d("videopath",  videoPath);
        holder.thumbView.setTag(videoPath);

        if(record.isSelected()){
            // Both branches set the background because a reused row still carries the previous
            // record's background.
            holder.thumbView.setBackground(context.getResources().getDrawable(R.drawable.circle_10rad_50e3c2));
        }else {
            holder.thumbView.setBackground(null);
        }
        // INVISIBLE keeps the icon's space in the layout, unlike GONE, so row contents stay
        // aligned.
        holder.recordIcon.setVisibility(record.getTransferState() == RecordVideo.TransferState.transfered ? View.VISIBLE : View.INVISIBLE);
        holder.nameText.setText(record.getName());
        holder.nameText.setTextColor(titleColor);
        // The duration in seconds is turned into text by formatHms and placed into the resource
        // format.
        String durationStr = String.format(context.getString(R.string.str_meetintlist_duration_end), DateUtils2.formatHms(record.getDuration()));
        holder.durationText.setText(durationStr);
        holder.durationText.setTextColor(durationColor);

        // The listener is replaced on every bind, so a reused row opens the record now at this
        // position, which the final local captures.
        holder.recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,MeetingVideoFileActivity.class);
                // The record goes in as a Serializable extra, together with its files list.
                intent.putExtra(MeetingVideoFileActivity.EXTRA_RECORD_VIDEO_BEAN, record);
                intent.putExtra(MeetingVideoFileActivity.EXTRA_QUERY_TYPE, "single");
                context.startActivity(intent);
            }
        });
        return convertView;
    }



    /**
     * Holds the four row views found once at inflation, so reused rows skip findViewById.
     */
    class RecordVideoViewHolder {

        private ImageView thumbView;
        private ImageView recordIcon;
        private TextView nameText;
        private TextView durationText;

        public RecordVideoViewHolder(View itemView) {
            thumbView = itemView.findViewById(R.id.recrd_video_img);
            recordIcon = itemView.findViewById(R.id.record_text_img);
            nameText = itemView.findViewById(R.id.videoname_text);
            durationText = itemView.findViewById(R.id.video_duration_text);
        }
    }
}
