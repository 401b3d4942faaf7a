/*
 * Shows the signed-in user's call history with All and Missed tabs, plus a second panel for
 * dialling a typed alias, switched by two header buttons. Records come from CallHistoryDao into
 * allRecords, missed ones are filtered into missedRecords, and the active tab copies one of them
 * into displayedRecords, the very list the adapter reads, which is changed in place and followed
 * by refreshList. A local broadcast on history change reloads from the database. Tapping a row
 * opens a popup that launches CallActivity once login, no active call and permissions all hold;
 * deleting goes through a swipe menu, a confirm dialog and CallLogManager.
 */
package com.torlatec.webrtcclient.p2pcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.p2pcall.juphone.CallActivity;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;

public class CallHistoryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		CallHistoryAdapter.OnDeleteClickListener, SlideAndDragListView.OnMenuItemClickListener{
	private RelativeLayout noDataLayout, oldTitleLayout, newTitleLayout, historyLayout, callLayout, chooseLayout;
	private TextView callHistoryText, callText, clearAllText, titleAllText, allHistoryText;
	private TextView titleMissedText, missedHistoryText, editText;
	private SlideAndDragListView historyList;
	private View allView, missedView;
	private ClearEditText aliasEdit;
	private PopupWindow popup;

	private CallHistoryAdapter adapter;
	/**
	 * Handed to the adapter in initViews; afterwards only cleared and refilled, never reassigned,
	 * or the adapter would keep drawing the old list.
	 */
	private ArrayList<CallRecord> displayedRecords = new ArrayList<>();
	/**
	 * Cache of the last database read; tab switches copy from here and from missedRecords without
	 * querying again.
	 */
	private ArrayList<CallRecord> allRecords = new ArrayList<>();
	private ArrayList<CallRecord> missedRecords = new ArrayList<>();
	private CallHistoryDao dao;
	private MyApplication app;
	private BroadcastReceiver receiver;
	private LocalBroadcastManager broadcastManager = null;
	private CCIWebRTCSdk callSdk = null;

	/**
	 * Mirrors whether delete icons and the clear-all button are shown; toggleEdit and the
	 * call_text click change it.
	 */
	private boolean editMode = false;
	/**
	 * Chooses which cache reloadRecords and applyFilter place into displayedRecords.
	 */
	private boolean missedOnly = false;
	private boolean pendingFlag = false;


	private void setPanelVisibility(int historyVisibility, int callVisibility) {
		historyLayout.setVisibility(historyVisibility);
		callLayout.setVisibility(callVisibility);
		// Reads back the visibility just set, so the segment styling follows the visible panel;
		// the edit button shows only on the history panel and only when there are rows.
		if (historyLayout.getVisibility() == View.VISIBLE) {
			callHistoryText.setBackground(getResources().getDrawable(R.drawable.rounded_blue_solid_left));
			callHistoryText.setTextColor(getResources().getColor(R.color.cciwhite));
			callText.setBackground(getResources().getDrawable(R.drawable.rounded_blue_border_right));
			callText.setTextColor(getResources().getColor(R.color.cciblue));
			editText.setVisibility(displayedRecords.size() > 0 ? View.VISIBLE : View.GONE);
		} else {
			callHistoryText.setBackground(getResources().getDrawable(R.drawable.rounded_blue_border_left));
			callHistoryText.setTextColor(getResources().getColor(R.color.cciblue));
			callText.setBackground(getResources().getDrawable(R.drawable.rounded_blue_solid_right));
			callText.setTextColor(getResources().getColor(R.color.cciwhite));
			editText.setVisibility(View.GONE);
		}
	}


	private void addKeyboardListener(final View anchor) {
		anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				anchor.getWindowVisibleDisplayFrame(r);
				// Root height minus visible frame height, e.g. 1920 - 1100 = 820 pixels covered;
				// above the BroadcastActions.requestCodeMaxWait threshold the keyboard counts as
				// shown. This runs on every layout pass, and both hooks are empty here.
				int heightDiff = anchor.getRootView().getHeight() - (r.bottom - r.top);
				if (heightDiff > BroadcastActions.requestCodeMaxWait) {
					onKeyboardShown();

				} else {
					onKeyboardHidden();
				}
			}
		});

	}

	protected void onKeyboardShown() {
	}

	private void bindPopupClicks(View contentView, final CallRecord record) {
		RelativeLayout voiceCallRelative = contentView.findViewById(R.id.popup_voice_call_relative);
		voiceCallRelative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View nView) {
				// Login is checked first, so a logged-out user gets the service message rather
				// than the call warning.
				if (!app.loginSucceeded) {
					AppHelper.showToast(getContext(), getContext().getString(R.string.str_getservice));
					return;
				}

				// Both the app's inCall flag and the SDK's isCallActive must be false; the call
				// then starts only from the permission callback, once camera and audio permissions
				// are granted.
				if (!MyApplication.getInstance().inCall && !app.getSdk().isCallActive()) {
					PermissionActivity.requestPermissions(getActivity(), getResources().getString(R.string.str_permission_camera_audio),
							PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
								@Override
								public void onGranted(String... nPermissions) {
									startCall(record, "audio");
								}
							});

				} else {
					AppHelper.showToast(getContext(), getContext().getResources().getString(R.string.str_call_warning));
				}
			}
		});

		RelativeLayout videoCallRelative = contentView.findViewById(R.id.popup_video_call_relative);
		videoCallRelative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View nView) {
				if (!app.loginSucceeded) {
					AppHelper.showToast(getContext(), getContext().getString(R.string.str_getservice));
					return;
				}

				if (!MyApplication.getInstance().inCall
						&& !app.getSdk().isCallActive()) {
					PermissionActivity.requestPermissions(getActivity(), getResources().getString(R.string.str_permission_camera_audio),
							PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
								@Override
								public void onGranted(String... nPermissions) {
									startCall(record, "video");
								}
							});

				} else {
					AppHelper.showToast(getContext(), getContext().getResources().getString(R.string.str_call_warning));
				}
			}
		});
	}

	private void dismissPopup(PopupWindow window) {
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
	}

	private void showCallPopup(CallRecord record) {
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.popup_p2p_history, null, false);
		// Full-screen and focusable; kept in the popup field so startCall can dismiss it after
		// launching the call.
		popup = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, true);
		bindPopupClicks(contentView, record);
		popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popup.showAtLocation(contentView, Gravity.RIGHT, 0, 0);
		// A touch that reaches the content view dismisses the popup; returning false leaves the
		// event unconsumed.
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View nView, MotionEvent arg1) {
				dismissPopup(popup);
				return false;
			}
		});
	}

	private void startCall(CallRecord record, String nCallType) {
		// The record rides in the intent; the direction is the fixed string OUTCOMING and calltype
		// is audio or video as chosen.
		Intent callIntent = new Intent(getActivity(), CallActivity.class);
		callIntent.putExtra(BroadcastActions.extraCallLog, record);
		callIntent.putExtra(BroadcastActions.extraCallType, "OUTCOMING");
		callIntent.putExtra("calltype", nCallType);
		startActivity(callIntent);
		dismissPopup(popup);
	}


	private void setEditMode(boolean editFlag) {
		// The adapter reads its delete flag on each bind, so refreshList is what makes the icons
		// appear or vanish.
		adapter.setShowDelete(editFlag);
		refreshList();
	}

	private void confirmDelete(final int pos) {
		new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.str_delete))
				.setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// pos was fixed when the dialog opened and indexes displayedRecords as it
						// stands when OK is pressed.
						deleteRecord(pos);
					}
				}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
	}


	private void initViews(View view) {
		noDataLayout = view.findViewById(R.id.nodata_relative);
		oldTitleLayout = view.findViewById(R.id.old_title_relative);
		newTitleLayout = view.findViewById(R.id.new_title_relative);
		callHistoryText = view.findViewById(R.id.callhistory_text);
		callHistoryText.setOnClickListener(this);
		callText = view.findViewById(R.id.call_text);
		callText.setOnClickListener(this);
		historyLayout = view.findViewById(R.id.history_relative);
		callLayout = view.findViewById(R.id.call_relative);
		clearAllText = view.findViewById(R.id.clear_all_text);
		clearAllText.setOnClickListener(this);
		titleAllText = view.findViewById(R.id.title_all_text);
		titleAllText.setOnClickListener(this);
		allView = view.findViewById(R.id.all_view);
		titleMissedText = view.findViewById(R.id.title_missed_text);
		titleMissedText.setOnClickListener(this);
		missedView = view.findViewById(R.id.missed_view);
		chooseLayout = view.findViewById(R.id.choose_relative);
		allHistoryText = view.findViewById(R.id.all_history_text);
		allHistoryText.setOnClickListener(this);
		missedHistoryText = view.findViewById(R.id.missed_history_text);
		missedHistoryText.setOnClickListener(this);
		historyList = view.findViewById(R.id.history_list);
		historyList.setOnItemClickListener(this);
		historyList.setOnMenuItemClickListener(this);
		initMenu();
		
		dao = new CallHistoryDao(getActivity());
		// This first query only fills the list handed to the adapter; reloadRecords below queries
		// again, refills that same object and builds both caches.
		displayedRecords = dao.queryRecords(MyApplication.getInstance().getUserInfo().getUserId());
		adapter = new CallHistoryAdapter(getActivity(), displayedRecords);
		adapter.setDeleteListener(this);		
		historyList.setAdapter(adapter);

		editText = view.findViewById(R.id.edit_text);
		editText.setOnClickListener(this);
		updateEditUi(editMode);
		reloadRecords();
		refreshList();

		RelativeLayout voiceCallRelative = view.findViewById(R.id.voice_call_relative);
		voiceCallRelative.setOnClickListener(this);
		RelativeLayout videoCallRelative = view.findViewById(R.id.video_call_relative);
		videoCallRelative.setOnClickListener(this);
		aliasEdit = view.findViewById(R.id.p2p_alias_edit);
	}

	private void updateEditUi(boolean nEditMode) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// In edit mode the tab chooser is centered and the clear-all button shown; otherwise the
		// chooser sits at the left, vertically centered.
		if (nEditMode) {
			editText.setText(getResources().getString(R.string.str_complete));
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			chooseLayout.setLayoutParams(layoutParams);
			clearAllText.setVisibility(View.VISIBLE);
		} else {
			editText.setText(getResources().getString(R.string.str_edit));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			chooseLayout.setLayoutParams(layoutParams);
			clearAllText.setVisibility(View.GONE);
		}
	}

	private void reloadRecords() {
		displayedRecords.clear();
		allRecords.clear();
		missedRecords.clear();
		// allRecords is replaced by a new list object; only displayedRecords is shared with the
		// adapter, so that one alone must be refilled in place.
		allRecords = dao.queryRecords(MyApplication.getInstance().getUserInfo().getUserId());
		// E.g. five rows with two Missed give allRecords of 5 and missedRecords of 2, and the
		// Missed tab then shows 2 rows.
		for (CallRecord currRecord : allRecords) {
			if (CallResult.Missed.equals(currRecord.getResult()))
				missedRecords.add(currRecord);
		}

		if (missedOnly)
			displayedRecords.addAll(missedRecords);
		else
			displayedRecords.addAll(allRecords);
	}

	private void deleteRecord(int position) {
		// position comes from the swipe menu and indexes the list as displayed, so it is read
		// before the list changes.
		CallRecord record = displayedRecords.get(position);
		if (record != null) {
			// CallLogManager removes the stored record; here only displayedRecords loses it, while
			// allRecords and missedRecords keep it until reloadRecords rebuilds them.
			CallLogManager.removeRecord(getActivity(), record);
			displayedRecords.remove(position);
			refreshList();
		}
	}

	private void initMenu() {
		// One red delete item; onMenuItemClick receives itemPosition 0 when it is tapped.
		Menu menu = new Menu(true, 0, AppHelper.dipToPx(getActivity(), 55.0F));
		MenuItem item = new MenuItem.Builder()
				.setWidth(206)//菜单的宽
				.setBackground(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.ccired)))
				.setText(getString(R.string.str_delete))//菜单项的文字
				.setDirection(-1)//显示的方向（左边显示/右边显示）
				.setTextColor(Color.parseColor("#ffffff"))//文字的颜色
				.build();
		menu.addItem(item);
		
		historyList.setMenu(menu);
	}

	private void toggleEdit() {
		// Flips the flag, then updates the header text and the adapter so both agree with it.
		editMode = !editMode;
		updateEditUi(editMode);
		setEditMode(editMode);
	}

	private void showMissed() {
		styleMissedTabs();
		missedOnly = true;
		adapter.setMissedOnly(missedOnly);

		// Copies the cached missed list without a database query, so it shows the data as of the
		// last reloadRecords.
		displayedRecords.clear();
		displayedRecords.addAll(missedRecords);

		refreshList();
	}

	private void styleMissedTabs() {
		titleAllText.setTextColor(getResources().getColor(R.color.ccitextgray9));
		allView.setVisibility(View.GONE);
		allHistoryText.setTextColor(getResources().getColor(R.color.ccitextgray9));

		titleMissedText.setTextColor(getResources().getColor(R.color.ccitextblack));
		missedView.setVisibility(View.VISIBLE);
		missedHistoryText.setTextColor(getResources().getColor(R.color.ccitextblack));
	}

	private void showAll() {
		styleAllTabs();
		missedOnly = false;
		adapter.setMissedOnly(missedOnly);

		displayedRecords.clear();
		displayedRecords.addAll(allRecords);

		refreshList();
	}

	private void styleAllTabs() {
		titleMissedText.setTextColor(getResources().getColor(R.color.ccitextgray9));
		missedView.setVisibility(View.GONE);
		missedHistoryText.setTextColor(getResources().getColor(R.color.ccitextgray9));

		titleAllText.setTextColor(getResources().getColor(R.color.ccitextblack));
		allView.setVisibility(View.VISIBLE);
		allHistoryText.setTextColor(getResources().getColor(R.color.ccitextblack));
	}

	private void confirmClearAll() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
		confirmDialog.setMessage(getString(R.string.str_confirm_clear));
		confirmDialog.setTitle(getString(R.string.app_name));
		confirmDialog.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// OK reattaches the adapter, then clears storage, the displayed list and edit
				// mode.
				historyList.setAdapter(adapter);
				clearAll();
			}
		});

		confirmDialog.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		confirmDialog.create().show();
	}

	private void clearAll() {
		// Only displayedRecords is emptied here; the caches keep their rows until reloadRecords
		// rebuilds them.
		CallLogManager.clearAll(getActivity());
		displayedRecords.clear();

		refreshList();
		// Clear-all is reachable only in edit mode, so this toggle ends edit mode after clearing.
		toggleEdit();
	}

	private void showClearAllPopup() {
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.popup_clear_all, null, false);
		final PopupWindow popup = new PopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, true);
		TextView clearAllText = contentView.findViewById(R.id.popup_clear_all_text);
		// The clear text routes through the fragment's onClick under popup_clear_all_text, which
		// calls clearAll.
		clearAllText.setOnClickListener(this);
		TextView clearCancelText = contentView.findViewById(R.id.popup_clear_all_cancel_text);
		clearCancelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View nView) {
				dismissPopup(popup);
			}
		});
		popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		contentView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View nView, MotionEvent arg1) {
				dismissPopup(popup);
				return false;
			}
		});
	}

	protected void onKeyboardHidden() {
	}

	private void refreshList() {
		adapter.notifyDataSetChanged();
		// With rows, the list and the edit button show; with none, the no-data layout replaces the
		// list and the edit button is hidden.
		if (displayedRecords.size() > 0) {
			historyList.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);
			if (editText != null)
				editText.setVisibility(View.VISIBLE);
		} else {
			historyList.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
			if (editText != null)
				editText.setVisibility(View.GONE);
		}
	}

	private void registerReceiver() {
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					// Only a history change reloads from the database; an incoming-call broadcast
					// merely schedules the refresh.
					if (intent.getAction().equals(BroadcastActions.historyLogChangedAction)) {
						reloadRecords();
					}
					 
					Handler handler = new Handler();
					Runnable run = new Runnable() {
						@Override
						public void run() {
							refreshList();
						}
					};
					// Each broadcast posts its own refresh 1000 ms later on the thread that
					// received it, so several broadcasts give several refreshes.
					handler.postDelayed(run, 1000);
				}

			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.historyLogChangedAction);
		filter.addAction(BroadcastActions.incomingCallAction);
		broadcastManager.registerReceiver(receiver, filter);
	}

	private void applyFilter() {
		// Reapplies the current tab, restyling it and refilling displayedRecords from the caches.
		if (missedOnly)
			showMissed();
		else
			showAll();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.callhistory_text:
				setPanelVisibility(View.VISIBLE, View.GONE);
				break;
			case R.id.call_text:
				// Leaving the history panel also leaves edit mode, so delete icons are not still
				// shown on return.
				editMode = false;
				updateEditUi(false);
				setEditMode(false);
				setPanelVisibility(View.GONE, View.VISIBLE);
				break;
			case R.id.edit_text:
				toggleEdit();
				break;
			case R.id.title_all_text:
			case R.id.all_history_text:
				showAll();
				break;
			case R.id.title_missed_text:
			case R.id.missed_history_text:
				showMissed();
				break;
			case R.id.clear_all_text:
				// confirmClearAll shows a dialog; clearing happens only when its OK is pressed.
				confirmClearAll();
				showClearAllPopup();
				break;
			case R.id.popup_clear_all_text:
				clearAll();
				break;
			case R.id.voice_call_relative:
			case R.id.video_call_relative:
				// Same login and active-call checks as the row popup, each failure ending the case
				// with break.
				if (!app.loginSucceeded) {
					AppHelper.showToast(getContext(), getContext().getString(R.string.str_getservice));
					break;
				}
				if (MyApplication.getInstance().inCall || app.getSdk().isCallActive()) {
					AppHelper.showToast(getContext(), getContext().getResources().getString(R.string.str_call_warning));
					break;
				}
				// The typed alias is dialled as a history row is, once the permission is granted.
				final CallRecord dialled = new CallRecord();
				dialled.setPhone(aliasEdit.getText().toString().trim());
				dialled.setExtra(AppHelper.addCciPrefix(dialled.getPhone()));
				dialled.setName(dialled.getPhone());
				// Only the video button gives video; the voice button gets audio.
				final String callType = v.getId() == R.id.video_call_relative ? "video" : "audio";
				PermissionActivity.requestPermissions(getActivity(), getResources().getString(R.string.str_permission_camera_audio),
						PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
							@Override
							public void onGranted(String... nPermissions) {
								startCall(dialled, callType);
							}
						});
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_p2p_call, container, false);
		addKeyboardListener(v);
		app = MyApplication.getInstance();
		callSdk = app.getSdk();
		registerReceiver();
		initViews(v);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Paired with the registration in onCreateView, so the receiver lives only as long as the
		// view.
		unregisterReceiver();
		super.onDestroyView();
	}

	private void unregisterReceiver() {
		if (this != null)
			broadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes displayedRecords, the same list the adapter draws.
		CallRecord record = displayedRecords.get(position);
		showCallPopup(record);
	}


	@Override
	public void onResume() {
		// Restores the current tab's styling and rows from the caches on each resume; no database
		// read happens here.
		applyFilter();
		super.onResume();
	}

	/* 侧滑选择菜单的点击响应 */
	@Override
	public int onMenuItemClick(View view, int position, int itemPosition, int direction) {
		// position -1 means no row; itemPosition 0 is the menu's only item, delete, which still
		// asks for confirmation.
		if (position != -1 && itemPosition == 0) {
			confirmDelete(position);
		}
		historyList.closeSlidedItem();
		LogUtils.logDebug("closeSlidedItem", "closeSlidedItem1");
		return 0;
	}

	/*
	 * 删除的按钮
	 * */
	@Override
	public void onDeleteClick(int position) {
		// The row's delete icon does not delete: it closes any open row and slides this one open
		// to reveal the swipe delete item.
		historyList.closeSlidedItem();
		LogUtils.logDebug("closeSlidedItem", "closeSlidedItem2");
		historyList.openSlideItem(position, false);
	}
}
