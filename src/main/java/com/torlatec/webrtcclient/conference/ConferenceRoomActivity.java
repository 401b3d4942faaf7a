/*
 * Lets the user pick conference rooms from a server list that loads in pages, and returns the
 * picks to the caller. Two lists hold the state: rooms holds the loaded pages, with a selected
 * flag on each room, and chosenRooms holds the picks, matched to loaded rooms by id. Every change
 * to the picks ends in refreshViews, which redraws both adapters and the count label. The search
 * and feedback screens can replace the picks or add to them through onActivityResult.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.contact.SearchActivity;
import com.torlatec.webrtcclient.myhomepage.FeedbackActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceRoomActivity extends CCIBaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

	private ArrayList<ConferenceRoom> rooms = new ArrayList<ConferenceRoom>();
	private ConferenceRoomAdapter roomAdapter;
	private ListView roomListView;
	private ArrayList<ConferenceRoom> chosenRooms = new ArrayList<ConferenceRoom>();
	private ChosenRoomAdapter chosenAdapter;
	private ListView chosenListView;
	private ListView chosenDetailListView;
	private TextView chosenTextView;
	private TextView chosenDetailTextView;
	private PopupWindow chosenPopup;
	/**
	 * current_page starts at 1. max_page stays at 100 until the first response replaces it with
	 * the real page count.
	 */
	private int current_page = 1;
	private int max_page = 100;
	private boolean isAtBottom = false;
	/**
	 * True only until the first scroll-triggered load. Until then, each successful response
	 * replaces rooms instead of appending to it.
	 */
	private boolean is_first_load_page = true;
	
	/**
	 * Reads the rooms the caller passed under the same key that the OK button returns, so picks
	 * survive a round trip. It runs before bindViews, so refreshViews finds no adapters or label
	 * yet, and bindViews then draws the picks.
	 */
	private void loadChosenRooms(){
		Intent intent = getIntent();
		if(intent != null){
			Bundle bundle = intent.getExtras();
			ArrayList<ConferenceRoom> unChosenResult = (ArrayList<ConferenceRoom>) bundle.get(BroadcastActions.extraChoosedConferenceRoomBack);
			if(unChosenResult.size() > 0){
				for (ConferenceRoom room : unChosenResult) {
					room.setSelected(true);
				}
				chosenRooms.addAll(unChosenResult);
				refreshViews();
			}
		}
	}
	
	/**
	 * Asks the server for one page with an empty second argument. The response's total gives
	 * max_page at ten rooms per page: a total of 25 gives ceil(2.5), which is 3. Each row becomes
	 * a room marked by markChosen. A response with no rows leaves the list as it was.
	 */
	private void loadRooms(int page){
		ConferenceRoomApi.fetchConferenceRooms(page,"" , new ApiCallbacks.ApiCallback() {
			
			@Override
			public void onSuccess(Object data) {
				try {
					JSONObject callback = new JSONObject(data.toString()); 
					int total = callback.getInt("total");
					max_page = (int) Math.ceil(total/10f);
					
					JSONArray roomArray = callback.getJSONArray("rows");
					
					if(roomArray.length() > 0){
						
						ArrayList<ConferenceRoom> loadedRooms = new ArrayList<ConferenceRoom>();
						
						for (int i = 0; i < roomArray.length(); i++) {
							ConferenceRoom room = new ConferenceRoom();
							JSONObject jsonRoom = (JSONObject) roomArray.get(i);
							String name = jsonRoom.getString("name");
							room.setName(name);
							String conferenceId = jsonRoom.getString("id");
							room.setRoomId(conferenceId);

							markChosen(room);

							loadedRooms.add(room);
						}
						// The first page replaces any rooms held before. Later pages append, so
						// the list grows as the user scrolls.
						if(is_first_load_page)
							rooms.clear();
						rooms.addAll(loadedRooms);
						roomAdapter.notifyDataSetChanged();
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFailure(String errorMsg) {
				// Undoes the increment made in onScrollStateChanged, so the next scroll to the
				// bottom asks for the same page again. Page 1 was never incremented, so it is left
				// alone.
				if (page > 1)
					current_page--;
				if(!AppHelper.isInvalidString(errorMsg)){
					AppHelper.showToast(getApplicationContext(), errorMsg);
				}
			}
		});
	}
	
	/**
	 * The detail label must be found before refreshViews runs, so it shows the count at once. The
	 * popup reuses the chosenAdapter instance already attached to the inline list and switches it
	 * to detail mode.
	 */
	private void initPopupViews(View popView){
		chosenDetailTextView = popView.findViewById(R.id.choosed_detail_text);
		refreshViews();
		
		chosenDetailListView = popView.findViewById(R.id.choosed_conferenceroom_detail_list);
		chosenDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
			}
		});
		chosenAdapter.setDetailMode(true);
		chosenDetailListView.setAdapter(chosenAdapter);
	}
	
	private void dismissPopup(PopupWindow popupWindow){
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Finds the loaded room with the same id, ignoring case, and gives it the opposite of the
	 * passed room's flag. A pick deleted while selected therefore shows as unselected in the main
	 * list.
	 */
	private void updateRoomSelection(ConferenceRoom room){
		for (ConferenceRoom item : rooms) {
			if(room.getRoomId().equalsIgnoreCase(item.getRoomId())){
				item.setSelected(!room.isSelected());
				break;
			}
		}
		roomAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The null checks are needed because loadChosenRooms calls this before bindViews has created
	 * either adapter.
	 */
	private void refreshViews(){
		updateChosenText();
		if(chosenAdapter != null)
			chosenAdapter.notifyDataSetChanged();
		if(roomAdapter != null)
			roomAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Stops at the first pick with the same id and marks the room selected. Each earlier pick that
	 * differs sets it unselected. With picks A and B, room B is set false by A, then true by B.
	 * With no picks, the flag is left as it was.
	 */
	private void markChosen(ConferenceRoom room){
		for (ConferenceRoom item : chosenRooms) {
			if(item.getRoomId().equals(room.getRoomId())){
				room.setSelected(true);
				break;
			}else{
				room.setSelected(false);
			}
		}
	}
	
	/**
	 * With picks, both labels show the count in blue, and the inline label adds a colon. With
	 * none, the inline label turns gray, and any open popup is dismissed, since it would list
	 * nothing.
	 */
	private void updateChosenText(){
		if(chosenRooms.size() > 0){
			if(chosenTextView != null){
				String chosenText = getResources().getString(R.string.str_choosed)+chosenRooms.size()+":";
				chosenTextView.setText(chosenText);
				chosenTextView.setTextColor(getResources().getColor(R.color.cciblue));
			}
			if(chosenDetailTextView != null){
				String chosenDetailText = getResources().getString(R.string.str_choosed)+chosenRooms.size();
				chosenDetailTextView.setText(chosenDetailText);
				chosenDetailTextView.setTextColor(getResources().getColor(R.color.cciblue));
			}
		}else{
			if(chosenTextView != null){
				String chosenText = getResources().getString(R.string.str_choosed)+":";
				chosenTextView.setText(chosenText);
				chosenTextView.setTextColor(getResources().getColor(R.color.ccitextgray9));
			}
			if(chosenPopup != null)
				dismissPopup(chosenPopup);
		}
		
	}
	
	private void loadCurrentPage() {
		loadRooms(current_page);
	}
	
	/**
	 * chosenTextView is assigned before updateChosenText, so the label reflects picks loaded in
	 * onCreate.
	 */
	private void bindViews(){
		((ImageView)findViewById(R.id.back_image)).setOnClickListener(this);
		((TextView)findViewById(R.id.back_text)).setOnClickListener(this);
		((TextView)findViewById(R.id.ok_text)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.search_linear)).setOnClickListener(this);
		
		TextView newTextView = findViewById(R.id.new_text);
		newTextView.setOnClickListener(this);
		
		
		chosenTextView = findViewById(R.id.choosed_text);
		updateChosenText();
		chosenListView = findViewById(R.id.choosed_conferenceroom_list);
		chosenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				showChosenPopup();
			}
		});
		chosenAdapter = new ChosenRoomAdapter(this, chosenRooms);
		chosenListView.setAdapter(chosenAdapter);

		roomListView = findViewById(R.id.conferenceroom_list);
		roomListView.setOnScrollListener(this);
		roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				
				// Tapping toggles a pick. A selected room is removed by matching id, because the
				// stored pick may be another object with the same id, such as one returned by
				// search. An unselected room is added as itself. The flag is flipped after the
				// list changes.
				ConferenceRoom room = rooms.get(position);
				
				if(room.isSelected()){
					for (ConferenceRoom chosen : chosenRooms) {
						if(room.getRoomId().equals(chosen.getRoomId())){
							chosenRooms.remove(chosen);
							break;
						}
					}
				}else{
					chosenRooms.add(room);
				}
				room.setSelected(!room.isSelected());
				
				refreshViews();
			}
		});

		roomAdapter = new ConferenceRoomAdapter(this, rooms);
		roomListView.setAdapter(roomAdapter);
		
		// Deleting from the chosen list must also clear the room's flag in the main list, or the
		// room would still show as picked.
		chosenAdapter.setListener(new ChosenRoomAdapter.OnRoomDeleteListener() {
			
			@Override
			public void onRoomDelete(ConferenceRoom room) {
				chosenRooms.remove(room);
				refreshViews();
				updateRoomSelection(room);
			}
		});
	}
	
	/**
	 * Opens a full-screen, focusable popup listing the picks over a translucent dark background.
	 */
	private void showChosenPopup(){
		getWindowManager().getDefaultDisplay().getWidth();
		View popView = getLayoutInflater().inflate(R.layout.popup_choosed_room, null,false);
		chosenPopup = new PopupWindow(popView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
		ColorDrawable cd = new ColorDrawable(0xB0000000); 
		chosenPopup.setBackgroundDrawable(cd);
		
		
		initPopupViews(popView);
		chosenPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		chosenPopup.showAtLocation(popView,Gravity.RIGHT, 0, 0);
		
		// Any touch on the popup closes it. Returning false lets the touch carry on to the views
		// beneath it.
		popView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				dismissPopup(chosenPopup);
				return false;
			}
		});
	}
	
	
	
	/**
	 * Uses the same request code as openSearch. onActivityResult tells the two results apart only
	 * by their result code.
	 */
	private void openFeedback(){
		Intent intent = new Intent(this, FeedbackActivity.class);
		intent.putExtra(FeedbackActivity.BACK_TEXT_EXTRA, getResources().getString(R.string.str_conference_room_offline));
		startActivityForResult(intent, BroadcastActions.requestCodeHistory);
	}
	
	/**
	 * Passes the current picks so the search screen can show them and send back an edited list.
	 */
	private void openSearch(){
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("SEARCH_TYPE", "SEARCH_CONFERENCE_ROOM");
		intent.putExtra("SEARCH_HINT", R.string.str_search_conference_hint);
		intent.putExtra(BroadcastActions.extraChoosedConferenceRoom, chosenRooms);
		startActivityForResult(intent, BroadcastActions.requestCodeHistory);
	}

	/**
	 * A result without data is ignored. A requestCodeLogin result replaces all picks and sets each
	 * loaded room's flag by id, so rooms missing from the new list become unselected. A
	 * requestCodeRegister result appends one room without touching the main list's flags.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data == null)
			return;
		
		if(requestCode == BroadcastActions.requestCodeHistory){
			if(resultCode == BroadcastActions.requestCodeLogin){
				Bundle bundle = data.getExtras();
				ArrayList<ConferenceRoom> unChosenResult = (ArrayList<ConferenceRoom>) bundle.get(BroadcastActions.extraChoosedConferenceRoom);
				chosenRooms.clear();
				chosenRooms.addAll(unChosenResult);

				for (ConferenceRoom room : rooms) {
					room.setSelected(false);
					for (ConferenceRoom chosenRoom : chosenRooms) {
						if(room.getRoomId().equals(chosenRoom.getRoomId())){
							room.setSelected(true);
							break;
						}
					}
				}

				refreshViews();
			}else if(resultCode == BroadcastActions.requestCodeRegister){
				Bundle bundle = data.getExtras();
				ConferenceRoom result = (ConferenceRoom) bundle.get(BroadcastActions.extraChoosedConferenceRoomAlt);
				chosenRooms.add(result);

				refreshViews();
			}
		
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_image:
		case R.id.back_text:
			finish();
			break;

		case R.id.ok_text:
			Intent chooseOkIntent = new Intent();
			// Returns the picks under the same key loadChosenRooms reads, with requestCodeSettings
			// as the result code.
			chooseOkIntent.putExtra(BroadcastActions.extraChoosedConferenceRoomBack, chosenRooms);
			setResult(BroadcastActions.requestCodeSettings, chooseOkIntent);
			finish();
			break;

		case R.id.search_linear:
			openSearch();
			break;
			
		case R.id.new_text:
			openFeedback();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conference_room);
		
		// Picks are loaded before the views bind, and the first page is fetched last, so
		// markChosen can compare each loaded room against them.
		loadChosenRooms();
		bindViews();
		loadCurrentPage();
	}
	
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A new page loads when scrolling stops at the bottom and pages remain. With max_page 3
		// and page 1 shown, the next two such stops load pages 2 and 3, and later ones do nothing.
		// The counter is incremented before the request.
		if (isAtBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			is_first_load_page = false;
			if (current_page < max_page){
				Log.d("Page", "mPage " + " " + current_page);
				Log.d("Page", "maxPage " + " " + max_page);
				current_page++;
				loadRooms(current_page);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// The bottom is reached when the visible rows end at the last item. For example, first 5
		// plus 5 visible equals a total of 10.
		isAtBottom = firstVisibleItem + visibleItemCount == totalItemCount;
	}
}
