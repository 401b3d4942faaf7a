/*
 * Lists meeting rooms fetched page by page from ConferenceApi.fetchTerminalList and returns the
 * tapped room to the caller as a result. onCreate loads the first page. Later pages load when the
 * list has been scrolled to its last row and comes to rest, as long as page is not past maxPage,
 * which each response recomputes from its total. Each response's rows become ConferenceTexts with
 * the name in text1 and the account in text3, appended to the rooms list that backs the inner
 * adapter. Tapping a row stores that room under the meeting-room extra with result code
 * requestCodeContactEdit and closes the screen.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingRoomNumberActivity extends CCIBaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener {

    private RoomNumberAdapter adapter;
    private ListView listView;
    /**
     * onScroll writes this and onScrollStateChanged reads it, so a load waits until the scroll
     * that reached the end has stopped.
     */
    private boolean lastItemVisible;
    private ArrayList<ConferenceTexts> rooms = new ArrayList<>();
    /**
     * Starts at 1, so the onCreate request asks for page 1.
     */
    private int page = 1;
    /**
     * Each successful response recomputes this from its total; before the first response, the
     * starting value only caps scroll-triggered loads.
     */
    private int maxPage = 100;
    /**
     * Stays true until the first scroll-triggered load, so only the first response clears rooms
     * instead of appending to it.
     */
    private boolean isFirstPage = true;

    private void loadNextPage() {
        // The post-increment sends the current number and then advances it, e.g. page 1 is
        // requested and page becomes 2.
        loadPage(page++);
    }

    private void loadPage(int p) {
        ConferenceApi.fetchTerminalList(p, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object result) {

                try {
                    // The result is parsed from its text form. For example, a total of 23 gives
                    // ceil(2.3) = 3 pages, and a total of 0 gives maxPage 0, which stops any
                    // further scroll loads.
                    JSONObject jsonObject = new JSONObject(result.toString());
                    // ten rows per page
                    maxPage = (int) Math.ceil(jsonObject.getInt("total") / 10.0f);

                    JSONArray  data=jsonObject.getJSONArray("rows");
                    // An empty rows array leaves the list as it is, although maxPage has already
                    // been updated from total.
                    if(data.length() > 0) {
                        JSONObject  item=null;
                        ArrayList<ConferenceTexts> meetingRooms = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            item=(JSONObject)data.get(i);

                            ConferenceTexts room = new ConferenceTexts();
                            room.setText1(item.getString("name"));
                            room.setText3(item.getString("account"));
                            meetingRooms.add(room);
                        }

                        // Clearing just before adding means a failed or empty first response keeps
                        // whatever was shown before.
                        if (isFirstPage) {
                            rooms.clear();
                        }

                        rooms.addAll(meetingRooms);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {
                page = p;
                if(!AppHelper.isInvalidString(error)) {
                    AppHelper.showToast(getApplicationContext(), error);
                }
            }
        });
    }

    private void initViews() {
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);
        findViewById(R.id.ok_text).setOnClickListener(this);

        listView = findViewById(R.id.meetingroom_list);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The adapter shows rooms row for row with no header, so the position indexes the
                // list directly.
                ConferenceTexts room = rooms.get(position);

                Intent intent = new Intent();
                intent.putExtra(BroadcastActions.extraMeetingRoom, room);
                // requestCodeContactEdit is the result code MeetingRoomActivity checks before it
                // reads the room extra.
                setResult(BroadcastActions.requestCodeContactEdit, intent);
                finish();
            }
        });

        adapter = new RoomNumberAdapter(this, rooms);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meeting_room_number);

        initViews();

        //read data
        loadNextPage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
        }
    }



    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with 5 as the first visible row, 8 visible rows and 13 in total, 5 + 8 = 13
        // and the last row counts as visible. An empty list also gives true (0 + 0 = 0).
        lastItemVisible = (firstVisibleItem + visibleItemCount == totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // isFirstPage becomes false on any such stop at the end, even when page has passed maxPage
        // and nothing is requested.
        if(lastItemVisible && scrollState == SCROLL_STATE_IDLE) {
            // load more rooms
            isFirstPage = false;
            // page always names the next page not yet requested. It advances when the request is
            // sent and steps back when the request fails.
            if(page <= maxPage) {
                Log.d("Page", "mPage  " + page);
                Log.d("Page", "maxPage  " + maxPage);
                loadPage(page++);
            }
        }
    }

    /**
     * inner class for adapter
     */
    private class RoomNumberAdapter extends BaseAdapter {

        private Context context;
        private List<ConferenceTexts> items;

        public RoomNumberAdapter(Context context, List<ConferenceTexts> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list is reported as zero rows instead of throwing.
            return items == null ? 0 : items.size();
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
            ViewHolder viewHolder;

            // New rows are inflated once and their holder is stored in the tag; recycled rows
            // reuse the holder, so findViewById is not repeated on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_meeting_room, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.nameText = convertView.findViewById(R.id.meetingroom_name_text);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ConferenceTexts conference = (ConferenceTexts)getItem(position);
            viewHolder.nameText.setText(conference.getText1());

            return convertView;
        }

        private final class ViewHolder {

            TextView nameText;
        }

    }

}
