/*
 * Runs the host's live control screen for one conference: it polls the meeting status every five
 * seconds, rebuilds the member lists from each reply, and turns taps into ConferenceApi2,
 * MeetingApi and RecordApi requests. onCreate reads the Conference passed in the intent, binds
 * views and wraps displayedTerminals in the list adapter; onResume starts the poll and a
 * one-second clock tick, and onStop halts the poll. Each successful poll replaces meetingInfo and
 * the four status lists, then refreshUi redraws lock, mute, record, counts and the list from them.
 * Most member actions close the open popup, send a request and ask for a fresh poll on success,
 * while short-lived local state (pending host flags, the mute-all switch time) masks server values
 * for eight seconds so the screen does not flip back.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.contact.ChooseFromContactActivity;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.ui.DurationTimeDialog;
import com.torlatec.webrtcclient.ui.DurationTimePicker;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the drawer, click and list-item listener for its own views; the static instance
 * lets other screens reach the live one.
 */
public class MeetingControlActivity extends CCIBaseActivity implements
		DrawerLayout.DrawerListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Intent extra key under which the caller passes the Conference; readIntentExtras reads it.
	 */
	public static String EXTRA_CONFERENCE_BEAN = "CONFERENCEBEAN";

	private ListView memberListView;
	private PopupWindow callFailPopup;
	private PopupWindow offlinePopup;
	private PopupWindow onlinePopup;
	private PopupWindow pendingPopup;
	private PopupWindow screenModePopup;
	private ImageView screenMode1Image;
	private ImageView screenMode2Image;
	private ImageView screenMode3Image;
	private ImageView screenMode4Image;
	private ImageView screenMode1CheckImage;
	private ImageView screenMode2CheckImage;
	private ImageView screenMode3CheckImage;
	private ImageView screenMode4CheckImage;
	private TextView stateAllText;
	private TextView stateOnlineText;
	private TextView stateOfflineText;
	private TextView stateCallFailText;
	private ImageView stateAllImage;
	private ImageView stateOnlineImage;
	private ImageView stateOfflineImage;
	private ImageView stateCallFailImage;
	private PopupWindow sharePopup;
	private ImageView muteImage;
	private ImageView lockImage;
	private TextView muteText;
	private TextView lockText;
	private ImageView recordImage;
	private ImageView ringImage;
	private RelativeLayout warnLayout;
	private DrawerLayout drawerLayout;
	/**
	 * Starts as an empty Conference and is replaced by the intent's copy when extras exist. Its
	 * title is the key for nearly every API call, and its start time drives the clock.
	 */
	private Conference conference = new Conference();
	private TextView durationText;
	private TextView onlineNumText;
	private TextView offlineNumText;
	private TextView meetingNameText;
	private TextView startTimeText;
	private TextView recordText;
	/**
	 * Recreated in each onResume and scheduled on timer; it touches no views itself, only sends a
	 * Message to handler.
	 */
	private TimerTask refreshTask;
	private Dialog progressDialog;
	private AlertDialog delayDialog;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * newer screen's reference survives an older one's teardown.
	 */
	private static MeetingControlActivity instance = null;

	private TextView durationAllText;
	/**
	 * Status poll loop: each run fires one query and posts itself again 5000 ms later on handler.
	 * Callers that want an immediate poll remove queued runs first and then post, restarting the
	 * chain instead of adding a second one.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshMeetingStatus(conference.getTitle());
			handler.postDelayed(refreshRunnable, 5000);
		}
	};

	/**
	 * One Timer for the activity's life; onResume schedules a new task on it each time, and
	 * onDestroy cancels it together with all its tasks.
	 */
	private Timer timer = new Timer();

	@Override
	protected void onDestroy() {
		// Stops the clock ticks before teardown, so the Timer thread no longer sends messages to a
		// handler whose views are going away.
		timer.cancel();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it is bound to
	 * the main thread's Looper; both the Timer's clock messages and the poll runnable run here,
	 * where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long millisUntilFinished = System.currentTimeMillis();

			// Elapsed whole seconds since the conference start; e.g. start 1,000,000 ms and now
			// 1,065,500 ms gives 65,500 / 1000 = 65, which formatHms then renders. The cast to int
			// truncates.
			int second = (int) ((millisUntilFinished - conference.getStartTime()) / 1000);
			if (msg.what == 1) {
				// A start time of 0 or below counts as unknown, and a gap of zero or less would
				// show a non-positive time, so in both cases the text is left as it was.
				if (conference.getStartTime() > 0 && second > 0) {
					String time = DateUtils2.formatHms(second);
					durationText.setText(time);
				}
			}
		}
	};

	/**
	 * Latest parsed poll result; refreshMeetingStatus swaps in a fresh object each time instead of
	 * updating fields, so readers see either the old or the new reply, not a mix.
	 */
	private ConferenceInfo2 meetingInfo = new ConferenceInfo2();
	/**
	 * True until the duration text has been filled once from a computed start gap; initViews or
	 * the first going-status refreshUi clears it, after which only the one-second tick updates the
	 * text.
	 */
	private boolean durationPending = true;
	/**
	 * The list shown in the ListView. Polls and filters clear and refill this same object, the one
	 * handed to MemberListAdapter in onCreate, rather than assigning a new list.
	 */
	private ArrayList<ConferenceMember> displayedTerminals = new ArrayList<ConferenceMember>();
	/**
	 * Members whose host flag was just changed here; for 8 seconds after each entry's pending
	 * time, polls show the entry's guest flag instead of the server's, then drop the entry.
	 * Entries are matched by address.
	 */
	private ArrayList<ConferenceMember> pendingHostTerminals = new ArrayList<ConferenceMember>();
	/**
	 * 0 all, 1 connected, 2 disconnected, 3 fail; set by the filter methods and reapplied to
	 * displayedTerminals after each poll and to the drawer highlight in initViews.
	 */
	private int filterMode = 0;

	/**
	 * Opens the contact chooser in multi-select meeting mode with empty preselected and existing
	 * lists; the selection comes back through onActivityResult under requestCodeConference.
	 */
	private void openContactPicker() {
		Intent intent = new Intent(this, ChooseFromContactActivity.class);
		intent.putExtra(BroadcastActions.extraIsChoosed, true);
		intent.putExtra(BroadcastActions.extraIsSingleChoosed, false);
		intent.putExtra(BroadcastActions.extraIsMeeting, true);
		intent.putExtra(BroadcastActions.extraAddMemberContact,
				new ArrayList<Contact>());
		intent.putExtra(BroadcastActions.extraExistedContact,
				new ArrayList<Contact>());

		startActivityForResult(intent, BroadcastActions.requestCodeConference);
	}

	/**
	 * Rebuilt on every successful poll: allTerminals holds each terminal, the other three only
	 * those whose status is exactly connected, disconnected or fail. Any other status shows up
	 * only under the all filter.
	 */
	private ArrayList<ConferenceMember> connectedTerminals = new ArrayList<ConferenceMember>();
	private ArrayList<ConferenceMember> allTerminals = new ArrayList<ConferenceMember>();
	private ArrayList<ConferenceMember> disconnectedTerminals = new ArrayList<ConferenceMember>();
	private ArrayList<ConferenceMember> failedTerminals = new ArrayList<ConferenceMember>();

	private MyApplication app = MyApplication.getInstance();

	/**
	 * Sends only the conference title, no member, to clear the speaker; on success a poll redraws
	 * each row's speaker label.
	 */
	private void cancelSpeaker() {
		dismissAllPopups();
		ConferenceApi2.apiCancelSpeaker(conference.getTitle(),
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("cancelSpeaker", object.toString());
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.i("cancelSpeaker", errorMsg);
					}
				});
	}

	/**
	 * Null before onCreate and after the last instance's onDestroy.
	 */
	public static MeetingControlActivity getInstance() {
		return instance;
	}

	/**
	 * On a success reply it adds timeToSet to the conference's participant count, which
	 * showDurationAll formats as minutes, and redraws; e.g. 60 plus an extension of 30 shows 90.
	 * Both the success and failure paths close progressDialog.
	 */
	private void extendMeetingTime(final int timeToSet) {
		MeetingApi.extendConfTime(conference.getTitle(),
				timeToSet, new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						DialogUtils.dismissDialog(progressDialog);
						Log.d("extendMeetingTime resoult", object.toString());
						// Cast directly, not parsed, so this request's reply must already arrive
						// as a JSONObject, whereas several other callbacks parse
						// object.toString().
						JSONObject response = (JSONObject) object;

						try {
							String msg = response.getString("msg");
							boolean success = response.getBoolean("success");
							if (success) {
								conference.setParticipantCount(conference.getParticipantCount() + timeToSet);
								refreshUi();
								// The portal's own msg is shown when present; an empty msg or the
								// text null falls back to the local success string.
								if (msg.isEmpty() || msg.equalsIgnoreCase(null)
										|| msg.equalsIgnoreCase("null")) {
									AppHelper
											.showToast(
													MeetingControlActivity.this,
															getResources().getString(
																	R.string.str_extend_time_success));
								} else {
									AppHelper.showToast(
											MeetingControlActivity.this, msg);
								}
							} else {
								if (msg.isEmpty() || msg.equalsIgnoreCase(null)
										|| msg.equalsIgnoreCase("null")) {
									AppHelper
											.showToast(
													MeetingControlActivity.this,
													getResources()
															.getString(
																	R.string.str_extend_time_fail));
								} else {
									AppHelper.showToast(
											MeetingControlActivity.this, msg);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(final String errorMsg) {
						DialogUtils.dismissDialog(progressDialog);
					}
				});
	}

	/**
	 * Wires the four layout tiles to onClick and marks the tile for the current server mode. Tile
	 * 2 stands for the value three and tile 3 for two; onClick sends the same pairs, so both
	 * places must change together.
	 */
	private void initScreenModeViews(View screenModeView) {
		((RelativeLayout) screenModeView
				.findViewById(R.id.mc_screenmode1_relative))
				.setOnClickListener(this);
		((RelativeLayout) screenModeView
				.findViewById(R.id.mc_screenmode2_relative))
				.setOnClickListener(this);
		((RelativeLayout) screenModeView
				.findViewById(R.id.mc_screenmode3_relative))
				.setOnClickListener(this);
		((RelativeLayout) screenModeView
				.findViewById(R.id.mc_screenmode4_relative))
				.setOnClickListener(this);

		screenMode1Image = (ImageView) screenModeView
				.findViewById(R.id.mc_screenmode1_image);
		screenMode2Image = (ImageView) screenModeView
				.findViewById(R.id.mc_screenmode2_image);
		screenMode3Image = (ImageView) screenModeView
				.findViewById(R.id.mc_screenmode3_image);
		screenMode4Image = (ImageView) screenModeView
				.findViewById(R.id.mc_screenmode4_image);

		screenMode1CheckImage = (ImageView) screenModeView
				.findViewById(R.id.mc_screenmode1_check_image);
		screenMode2CheckImage = (ImageView) screenModeView
				.findViewById(R.id.mc_screenmode2_check_image);
		screenMode3CheckImage = (ImageView) screenModeView
				.findViewById(R.id.mc_screenmode3_check_image);
		screenMode4CheckImage = (ImageView) screenModeView
				.findViewById(R.id.mc_screenmode4_check_image);

		// A mode outside the four values leaves every tile unmarked.
		switch (meetingInfo.getScreenMode()) {
		case "one":
			screenMode1Image
					.setImageResource(R.drawable.screen_one_down);
			screenMode1CheckImage.setVisibility(View.VISIBLE);
			break;
		case "three":
			screenMode2Image
					.setImageResource(R.drawable.screen_two_down);
			screenMode2CheckImage.setVisibility(View.VISIBLE);
			break;
		case "two":
			screenMode3Image
					.setImageResource(R.drawable.screen_three_down);
			screenMode3CheckImage.setVisibility(View.VISIBLE);
			break;
		case "four":
			screenMode4Image
					.setImageResource(R.drawable.screen_four_down);
			screenMode4CheckImage.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the connected-member popup: the mute, speaker and host labels reflect the member's
	 * current flags, and each action calls the matching request method, which closes the popup
	 * before sending.
	 */
	private void bindOnlineMemberPopup(View onlineMemberView,
                                       final int position, final PopupWindow popupWindow) {
		TextView muteText = (TextView) onlineMemberView
				.findViewById(R.id.mc_member_mute_text);

		// The member is captured when the popup is built, so every action here acts on that
		// object, even after a poll has rebuilt displayedTerminals.
		final ConferenceMember member = displayedTerminals.get(position);

		// The label names the action the tap will take: a muted member offers unmute, and
		// switchAudioMute sends the negation of this flag.
		if (member.isAudioRxMuted()) {
			muteText.setText(getResources().getString(R.string.str_unmute));
		} else {
			muteText.setText(getResources().getString(R.string.str_mute));
		}
		muteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				switchAudioMute(member);
			}
		});

		TextView hangupText = (TextView) onlineMemberView
				.findViewById(R.id.mc_member_hangup_text);
		hangupText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				hangupTerminal(member);
			}
		});

		TextView speakerText = (TextView) onlineMemberView
				.findViewById(R.id.mc_member_speaker_text);
		if (member.isMainFlag()) {
			speakerText.setText(getResources().getString(
					R.string.str_cancel_speaker));
		} else {
			speakerText.setText(getResources().getString(
					R.string.str_set_as_speaker));
		}
		speakerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Decided at tap time from the member's flag, so it follows the label set above
				// unless the object changed in between.
				if (member.isMainFlag()) {
					cancelSpeaker();
				} else {
					setAsSpeaker(member);
				}
			}
		});

		TextView hostText = (TextView) onlineMemberView
				.findViewById(R.id.mc_member_host_text);

		// A non-guest is treated as host here, so the label offers cancelling; setAsHost is called
		// for both labels.
		if (!member.isGuest()) {
			hostText.setText(getResources().getString(R.string.str_cancel_host));
		} else {
			hostText.setText(getResources().getString(R.string.str_set_as_host));
		}
		hostText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				setAsHost(member);
			}
		});

		TextView delText = (TextView) onlineMemberView
				.findViewById(R.id.mc_member_del_text);
		delText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				deleteTerminal(member);
			}
		});

		TextView cancelText = (TextView) onlineMemberView
				.findViewById(R.id.mc_member_cancel_text);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				dismissPopup(popupWindow);
			}
		});
	}

	/**
	 * Used for the call-fail popup: redial calls the member again, delete removes it, cancel only
	 * closes the popup.
	 */
	private void bindOfflineMemberPopup(View offlineMemberView,
                                        final ConferenceMember member, final PopupWindow popupWindow) {
		TextView redialText = (TextView) offlineMemberView
				.findViewById(R.id.mc_member_redial_text);
		redialText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				callTerminal(member);
			}
		});

		TextView delText = (TextView) offlineMemberView
				.findViewById(R.id.mc_member_del_text);
		delText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				deleteTerminal(member);
			}
		});

		TextView cancelText = (TextView) offlineMemberView
				.findViewById(R.id.mc_member_cancel_text);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				dismissPopup(popupWindow);
			}
		});
	}

	/**
	 * Null-tolerant and repeatable: a popup never created or already closed is ignored.
	 */
	private void dismissPopup(final PopupWindow popup) {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	/**
	 * On success it also removes the member from the shown list at once; remove relies on
	 * ConferenceMember's equals, and the poll requested next rebuilds the list either way.
	 */
	private void deleteTerminal(final ConferenceMember member) {
		dismissAllPopups();
		ConferenceApi2.apiDeleteTerminal(conference.getTitle(), member,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("delTerminal", object.toString());
						displayedTerminals.remove(member);
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.i("delTerminal", errorMsg);
					}
				});
	}

	/**
	 * Sends the mode value and, only on a success reply, restarts the poll at once so the new mode
	 * is read back; the toast shows msg in both cases.
	 */
	private void changeScreenMode(final String screenMode) {
		ConferenceApi2.apiScreenMode(meetingInfo.getTitle(),
				screenMode, new ApiCallbacks.ApiCallback() {

					@Override
					public void onSuccess(Object object) {
						Log.d("onSuccess", object.toString());
						try {
							JSONObject responseJsonObject = new JSONObject(
									object.toString());
							AppHelper.showToast(MeetingControlActivity.this,
									responseJsonObject.getString("msg"));
							boolean success = responseJsonObject
									.getBoolean("success");
							if (success) {
								// Removing queued runs first keeps a single poll chain; posting
								// alone would start a second one that also reschedules itself
								// every 5000 ms.
								handler.removeCallbacks(refreshRunnable);
								handler.post(refreshRunnable);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String msg) {
						Log.d("onFailure", msg.toString());
						// A failure text that isInvalidString rejects is not shown.
						if (!AppHelper.isInvalidString(msg)) {
							AppHelper.showToast(getApplicationContext(), msg);
						}
					}
				});
	}

	/**
	 * Builds one JSON entry per chosen contact with phone and email, plus id from getWechat when
	 * the contact type is the string 0, and sends them as notices; onActivityResult calls it right
	 * after inviteTerminals with the same contacts.
	 */
	private void noticeTerminals(final ArrayList<Contact> contacts) {
		JSONArray jarr = new JSONArray();
		for (Contact contact : contacts) {
			JSONObject jsonObject = new JSONObject();
			try {
				if ("0".equals(contact.getContactType())) {
					jsonObject.put("id", contact.getWechat());
				}
				jsonObject.put("phone", contact.getPhoneNumber());
				jsonObject.put("email", contact.getEmail());
				jarr.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ConferenceApi2.apiNoticeTerminal(conference.getTitle(), jarr,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.d("apiNoticeTerminal", object.toString());
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.d("apiNoticeTerminal", errorMsg);
					}
				});
	}

	/**
	 * terminals holds the name/address objects built in onActivityResult; success triggers a poll
	 * so the new members appear with their call status.
	 */
	private void inviteTerminals(final JSONArray terminals) {
		dismissAllPopups();
		ConferenceApi2.apiInviteTerminal(conference.getTitle(), terminals,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("inviteTerminal", object.toString());
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.i("inviteTerminal", errorMsg);
					}
				});
	}

	/**
	 * api_order is a string resource id naming the request; only R.string.api_end_meeting gets the
	 * extra end handling here. The title falls back to the conference's while meetingInfo's is
	 * empty.
	 */
	private void startOrEndMeeting(final int api_order) {
		MeetingApi.startOrEndMeeting(api_order,
				meetingInfo.getTitle().isEmpty() ? conference.getTitle()
						: meetingInfo.getTitle(), new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.d("startOrEndMeeting response", object.toString());
						DialogUtils.dismissDialog(progressDialog);
						try {
							JSONObject result = new JSONObject(object.toString());
							boolean success = result.getBoolean("success");
							if (success) {
								// When ending, a visible floating call window is also hung up, but
								// only if the signed-in session key equals the organizer.
								if (api_order == R.string.api_end_meeting) {
									if (FloatWindowHelper.getInstance()
											.isShowing()) {
										if (MyApplication.getInstance()
												.getSessionKey()
												.equals(conference.getOrganizer())) {
											FloatWindowHelper.getInstance()
													.endCall();
										}
									}
								}

								// On success both an open detail screen and this screen close; the
								// toast below is still shown after finish.
								if (ConferenceDetailActivity.getInstance() != null) {
									ConferenceDetailActivity.getInstance()
											.finish();
								}

								exitActivity();
							}
							String msg = result.getString("msg");
							if (msg.isEmpty() || msg.equalsIgnoreCase(null)
									|| msg.equalsIgnoreCase("null")) {
								AppHelper
										.showToast(MeetingControlActivity.this,
												getResources()
														.getString(
																R.string.str_error_request));
							} else {
								AppHelper.showToast(
										MeetingControlActivity.this, msg);
							}
						} catch (JSONException e) {

						}
					}

					@Override
					public void onFailure(final String errorMsg) {
						DialogUtils.dismissDialog(progressDialog);
						AppHelper
								.showToast(
										MeetingControlActivity.this,
										getResources()
												.getString(
														R.string.str_error_request));
					}
				});
	}

	/**
	 * The image and the text of each share channel both route to onClick, which shares msg through
	 * the matching ShareUtils call and then closes sharePopup.
	 */
	private void bindShareButtons(final View shareView) {
		ImageView mesImg = (ImageView) shareView
				.findViewById(R.id.invite_mes_img);
		mesImg.setOnClickListener(this);
		TextView mesText = (TextView) shareView
				.findViewById(R.id.invite_mes_text);
		mesText.setOnClickListener(this);

		ImageView wecharImg = (ImageView) shareView
				.findViewById(R.id.invite_weichar_img);
		wecharImg.setOnClickListener(this);
		TextView wecharText = (TextView) shareView
				.findViewById(R.id.invite_weichar_text);
		wecharText.setOnClickListener(this);

		ImageView emaImg = (ImageView) shareView
				.findViewById(R.id.invite_ema_img);
		emaImg.setOnClickListener(this);
		TextView emaText = (TextView) shareView
				.findViewById(R.id.invite_ema_text);
		emaText.setOnClickListener(this);

		ImageView linkImg = (ImageView) shareView
				.findViewById(R.id.invite_link_img);
		linkImg.setOnClickListener(this);
		TextView linkText = (TextView) shareView
				.findViewById(R.id.invite_link_text);
		linkText.setOnClickListener(this);
	}

	/**
	 * Same three actions as bindOfflineMemberPopup, but bound to the call text id of the
	 * disconnected-member layout.
	 */
	private void bindCallMemberPopup(View offlineMemberView,
			final ConferenceMember member, final PopupWindow popupWindow) {
		TextView redialText = (TextView) offlineMemberView
				.findViewById(R.id.mc_member_call_text);
		redialText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				callTerminal(member);
			}
		});

		TextView delText = (TextView) offlineMemberView
				.findViewById(R.id.mc_member_del_text);
		delText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				deleteTerminal(member);
			}
		});

		TextView cancelText = (TextView) offlineMemberView
				.findViewById(R.id.mc_member_cancel_text);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				dismissPopup(popupWindow);
			}
		});
	}

	/**
	 * Calls the member into the conference again; both the offline and the call-fail popups use
	 * it.
	 */
	private void callTerminal(final ConferenceMember member) {
		dismissAllPopups();
		ConferenceApi2.apiCallTerminal(conference.getTitle(), member,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("callTerminal", object.toString());
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.i("callTerminal", errorMsg);
					}
				});
	}

	/**
	 * Wall-clock ms of the last successful mute-all switch; 0 means none yet, so the first poll's
	 * age check passes at once.
	 */
	private long muteSwitchTime = 0;

	/**
	 * Queries the conference, copies each present field into a new ConferenceInfo2, rebuilds the
	 * four terminal lists and displayedTerminals, toggles the no-host warning, then publishes the
	 * result to meetingInfo and redraws. A reply with success false finishes the screen; a request
	 * failure leaves everything as it was.
	 */
	private void refreshMeetingStatus(final String meetingId) {
		MeetingApi.queryMeetStatusById(meetingId,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.d("apiQueryMeetStatusById request",
								object.toString());
						JSONObject response = (JSONObject) object;
						try {
							boolean success = response.getBoolean("success");
							if (success) {
								String str = "";
								JSONObject meetingData = response
										.getJSONObject("data");
								ConferenceInfo2 conferenceInfo = new ConferenceInfo2();
								conferenceInfo.setTitle(meetingData.getString("id"));
								int status = meetingData.getInt("status");
								// Codes 3 and 4 both become end; an unknown code leaves the status
								// unset on the new object.
								switch (status) {
								case 1:
									conferenceInfo
											.setStatus(Conference.ConferenceStatus.ready);
									break;
								case 2:
									conferenceInfo
											.setStatus(Conference.ConferenceStatus.going);
									break;
								case 3:
									conferenceInfo
											.setStatus(Conference.ConferenceStatus.end);
									break;
								case 4:
									conferenceInfo	.setStatus(Conference.ConferenceStatus.end);
									break;
								case 5:
									conferenceInfo
											.setStatus(Conference.ConferenceStatus.cancel);
									break;
								case 6:
									conferenceInfo
											.setStatus(Conference.ConferenceStatus.prepare);
									break;
								default:
									break;
								}

								// Optional fields are copied only when hasJsonValue accepts them,
								// so absent keys keep the ConferenceInfo2 defaults for this round.
								if (AppHelper.hasJsonValue(meetingData,
										"screenMode")) {
									str = meetingData
											.getString("screenMode");
									conferenceInfo.setScreenMode(str);
								}

								if (AppHelper.hasJsonValue(meetingData,
										"communicationMode")) {
									str = meetingData
											.getString("communicationMode");
									conferenceInfo.setCommunicationMode(str);
								}

								if (AppHelper
										.hasJsonValue(meetingData, "lock")) {
									conferenceInfo.setLock(meetingData
											.getBoolean("lock"));
								}

								if (AppHelper.hasJsonValue(meetingData,
										"startTime")) {
									long startTime = meetingData
											.getLong("startTime");
									conferenceInfo.setScheduledTime(startTime);
								}

								if (AppHelper.hasJsonValue(meetingData,
										"endTime")) {
									long endTime = meetingData
											.getLong("endTime");
									conferenceInfo.setEndTime(endTime);
								}

								if (AppHelper.hasJsonValue(meetingData,
										"silence")) {
									conferenceInfo.setMuted(meetingData
											.getBoolean("silence"));
								}

								if (AppHelper.hasJsonValue(meetingData,
										"doubleStream")) {
									boolean doubleStream = meetingData
											.getBoolean("doubleStream");
									conferenceInfo.setDoubleStream(doubleStream);
								}

								if (AppHelper
										.hasJsonValue(meetingData, "record")) {
									boolean record = meetingData
											.getBoolean("record");
									conferenceInfo.setRecorded(record);
								}

								if (AppHelper.hasJsonValue(meetingData,
										"autoRecall")) {
									boolean autoRecall = meetingData
											.getBoolean("autoRecall");
									conferenceInfo.setAutoRecall(autoRecall);
								}

								if (AppHelper.hasJsonValue(meetingData, "end")) {
									boolean end = meetingData.getBoolean("end");
									conferenceInfo.setEnd(end);
								}

								if (AppHelper.hasJsonValue(meetingData,
										"terminalAmount")) {
									conferenceInfo
											.setParticipantCount(meetingData
													.getInt("terminalAmount"));
								}

								if (AppHelper.hasJsonValue(meetingData,
										"onlineTerminalAmount")) {
									conferenceInfo
											.setOnlineCount(meetingData
													.getInt("onlineTerminalAmount"));
								}

								if (AppHelper.hasJsonValue(meetingData,
										"offlineTerminalAmount")) {
									conferenceInfo
											.setOfflineTerminalAmount(meetingData
													.getInt("offlineTerminalAmount"));
								}

								// Unlike the fields above, hostTerminal, type and message are read
								// with get, which in org.json throws JSONException when the key is
								// missing, abandoning this whole reply before any list is touched.
								// The checks skip a null result and the literal text null.
								Object OohostTerminal = meetingData
										.get("hostTerminal");
								if (null != OohostTerminal
										&& !"null".equals(OohostTerminal)) {
									str = OohostTerminal.toString();
									conferenceInfo.setHostName(str);
								}
								// type is stored through setJoinUrl and message through
								// setDescription.
								Object OoType = meetingData.get("type");
								if (null != OoType
										&& !"null".equals(OoType)) {
									str = OoType.toString();
									conferenceInfo.setJoinUrl(str);
								}
								Object OoMessage = meetingData
										.get("message");
								if (null != OoMessage
										&& !"null".equals(OoMessage)) {
									str = OoMessage.toString();
									conferenceInfo.setDescription(str);
								}

								// For more than 8 s after a local mute-all switch the server's
								// guestsMuted is ignored and allMuted kept. Integer division means
								// 8,999 ms gives 8 and still keeps the local value, while 9,000 ms
								// gives 9 and reads the server.
								if (((System.currentTimeMillis() - muteSwitchTime) / 1000) > 8) {
									if (AppHelper.hasJsonValue(meetingData,
											"guestsMuted")) {
										allMuted = meetingData
												.getBoolean("guestsMuted");
									}
								}
								// Written from allMuted on every successful poll, so the drawn
								// mute state and the value switchMuteAll sends next agree.
								conferenceInfo.setGuestsMuted(allMuted);

								if (AppHelper.hasJsonValue(meetingData,
										"version")) {
									conferenceInfo
											.setVersion(meetingData.getInt("version"));
								}

								// 读取终端列表
								{
									// getJSONArray throws when terminals is missing, which skips
									// the rest of this reply, including publishing meetingInfo.
									JSONArray terminalsJsonArray = meetingData
											.getJSONArray("terminals");
									ArrayList<ConferenceMember> terminalList = new ArrayList<ConferenceMember>();

									// Cleared before the loop so each poll starts the per-status
									// lists empty and a terminal never appears twice.
									connectedTerminals.clear();
									allTerminals.clear();
									disconnectedTerminals.clear();
									failedTerminals.clear();

									for (int i = 0; i < terminalsJsonArray
											.length(); i++) {
										ConferenceMember terminal = new ConferenceMember();

										JSONObject terminalJsonObject = (JSONObject) terminalsJsonArray
												.get(i);
										if (AppHelper.hasJsonValue(
												terminalJsonObject, "name")) {
											str = terminalJsonObject
													.getString("name");
											terminal.setName(str);
										}

										if (AppHelper.hasJsonValue(
												terminalJsonObject, "address")) {
											str = terminalJsonObject
													.getString("address");
											terminal.setAddress(str);
										}

										if (AppHelper.hasJsonValue(
												terminalJsonObject, "status")) {
											str = terminalJsonObject
													.getString("status");
											terminal.setStatus(str);
										}

										if (AppHelper
												.hasJsonValue(
														terminalJsonObject,
														"audioRxMuted")) {
											terminal.setAudioRxMuted(terminalJsonObject
													.getBoolean("audioRxMuted"));
										}

										if (AppHelper
												.hasJsonValue(
														terminalJsonObject,
														"videoRxMuted")) {
											terminal.setVideoRxMuted(terminalJsonObject
													.getBoolean("videoRxMuted"));
										}

										if (AppHelper
												.hasJsonValue(
														terminalJsonObject,
														"mainFlag")) {
											terminal.setMainFlag(terminalJsonObject
													.getBoolean("mainFlag"));
										}

										if (AppHelper
												.hasJsonValue(
														terminalJsonObject,
														"participantId")) {
											str = terminalJsonObject
													.getString("participantId");
											terminal.setParticipantId(str);
										}

										if (AppHelper
												.hasJsonValue(
														terminalJsonObject,
														"participantType")) {
											str = terminalJsonObject
													.getString("participantType");
											terminal.setParticipantType(str);
										}

										if (AppHelper
												.hasJsonValue(
														terminalJsonObject,
														"qualityEvaluating")) {
											int qualityEvaluating = terminalJsonObject
													.getInt("qualityEvaluating");
											terminal.setQualityEvaluating(qualityEvaluating);
										}

										// 用于记录出现pending状态的主席，一段时间内（这里是8秒）将不再修改其主席标志
										ArrayList<ConferenceMember> hostsToBeRemoved = new ArrayList<ConferenceMember>();
										boolean flag = false;
										// Compares by address, calling equals on this terminal's
										// address, which therefore must be set whenever
										// pendingHostTerminals has entries.
										for (ConferenceMember pendingTerminal : pendingHostTerminals) {
											if (terminal.getAddress().equals(
													pendingTerminal.getAddress())) {
												flag = true;
												// Within 8 s of the pending time the locally flipped
												// guest flag wins; after that the server's guest
												// value is used and the entry is queued for removal.
												// Example: pending at 50,000 ms and polled at 57,000
												// ms gives 7, so the local flag stays.
												if (((System
														.currentTimeMillis() - pendingTerminal
														.getPendingTime()) / 1000) > 8) {
													if (AppHelper
															.hasJsonValue(
																	terminalJsonObject,
																	"guest")) {
														boolean isGuest = terminalJsonObject
																.getBoolean("guest");
														terminal.setGuest(isGuest);
													}
													hostsToBeRemoved
															.add(pendingTerminal);
												} else {
													terminal.setGuest(pendingTerminal
															.isGuest());
												}
												break;
											}
										}
										// Removal happens after the loop over
										// pendingHostTerminals, since removing inside that
										// for-each would throw ConcurrentModificationException.
										for (ConferenceMember conferenceMember : hostsToBeRemoved) {
											pendingHostTerminals
													.remove(conferenceMember);
										}
										// Terminals with no pending entry take the server's guest
										// value directly.
										if (!flag) {
											if (AppHelper
													.hasJsonValue(
															terminalJsonObject,
															"guest")) {
												boolean isGuest = terminalJsonObject
														.getBoolean("guest");
												terminal.setGuest(isGuest);
											}
										}

										terminalList.add(terminal);

										// Exact, case-sensitive status match; a terminal lands in
										// at most one of the three lists and always in
										// allTerminals.
										if ("connected"
												.equals(terminal.getStatus())) {
											connectedTerminals.add(terminal);
										} else if ("disconnected"
												.equals(terminal.getStatus())) {
											disconnectedTerminals
													.add(terminal);
										} else if ("fail"
												.equals(terminal.getStatus())) {
											failedTerminals.add(terminal);
										}
										allTerminals.add(terminal);
									}
									// Reapplies the active filter to the fresh lists, refilling
									// the same list object the adapter holds.
									displayedTerminals.clear();
									if (filterMode == 1) {
										displayedTerminals
												.addAll(connectedTerminals);
									} else if (filterMode == 2) {
										displayedTerminals
												.addAll(disconnectedTerminals);
									} else if (filterMode == 3) {
										displayedTerminals
												.addAll(failedTerminals);
									} else {
										displayedTerminals
												.addAll(allTerminals);
									}

									// The warning stays hidden only when at least one connected
									// terminal is not a guest; with nobody connected it shows.
									// warnLayout is null-checked because initViews looks it up
									// last.
									boolean hostFlag = false;
									for (ConferenceMember conferenceMember : connectedTerminals) {
										if (!conferenceMember.isGuest()) {
											hostFlag = true;
											break;
										}
									}
									if (hostFlag
											&& warnLayout != null) {
										warnLayout.setVisibility(View.GONE);
									} else {
										if (warnLayout != null) {
											warnLayout
													.setVisibility(View.VISIBLE);
										}
									}
									memberAdapter.notifyDataSetChanged();
									conferenceInfo.setParticipants(terminalList);
								}
								// Published only after the terminal list parsed, so a parse
								// failure keeps the previous meetingInfo for refreshUi and the
								// toggles.
								meetingInfo = conferenceInfo;

								refreshUi();
							} else {
								// Finishes the screen whenever the portal answers success false,
								// whichever caller asked for the poll.
								exitActivity();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(final String errorMsg) {
					}
				});
	}

	private MemberListAdapter memberAdapter;

	/**
	 * Without extras the empty default Conference stays; with extras, Bundle.get returns null for
	 * a missing key and that null replaces the default.
	 */
	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			conference = (Conference) extras
					.get(MeetingControlActivity.EXTRA_CONFERENCE_BEAN);
		}
	}

	/**
	 * Builds a full-screen, focusable popup from the call-fail layout anchored at the bottom;
	 * touches that reach the root without a child taking them close it, and returning false lets
	 * the event continue.
	 */
	private void showCallFailPopup(final int position) {
		ConferenceMember member = displayedTerminals.get(position);
		View callFailView = getLayoutInflater().inflate(
				R.layout.popup_mc_member_callfail, null, false);
		callFailPopup = new PopupWindow(callFailView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		bindOfflineMemberPopup(callFailView, member, callFailPopup);

		callFailPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		callFailPopup.showAtLocation(callFailView, Gravity.BOTTOM, 0, 0);
		callFailView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				dismissPopup(callFailPopup);
				return false;
			}
		});
	}

	/**
	 * Disconnects the member; the poll requested on success then shows its new status.
	 */
	private void hangupTerminal(final ConferenceMember member) {
		dismissAllPopups();
		ConferenceApi2.apiHangupTerminal(conference.getTitle(), member,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("hangupTerminal", object.toString());
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.i("hangupTerminal", errorMsg);
					}
				});
	}

	/**
	 * Must run after readIntentExtras, since it reads the conference's location, start time and
	 * participant count to fill fixed text.
	 */
	private void initViews() {
		recordImage = findViewById(R.id.iv_record);
		recordImage.setOnClickListener(this);

		ringImage = findViewById(R.id.iv_ring);
		recordText = findViewById(R.id.record_text);

		meetingNameText = findViewById(R.id.meeting_name_text);
		meetingNameText.setText(conference.getLocation());

		((ImageView) findViewById(R.id.back_image)).setOnClickListener(this);
		((TextView) findViewById(R.id.add_text)).setOnClickListener(this);
		((TextView) findViewById(R.id.share_text)).setOnClickListener(this);
		((ImageView) findViewById(R.id.end_image)).setOnClickListener(this);

		durationText = findViewById(R.id.meeting_duration_text);

		onlineNumText = findViewById(R.id.online_num_text);

		offlineNumText = findViewById(R.id.offline_num_text);

		startTimeText = findViewById(R.id.meeting_start_text);
		startTimeText
		.setText(String.format(
				getResources().getString(
						R.string.str_meetintlist_starttime),
						DateUtils2
						.formatDateMinute(conference.getStartTime())));

		durationAllText = findViewById(R.id.meeting_duration_all_text);
		showDurationAll();

		lockImage = findViewById(R.id.mc_lock_image);
		lockImage.setOnClickListener(this);
		lockText = findViewById(R.id.mc_lock_text);

		muteText = findViewById(R.id.mc_mute_text);
		muteImage = findViewById(R.id.mc_mute_image);
		muteImage.setOnClickListener(this);

		((ImageView) findViewById(R.id.mc_sp_image))
		.setOnClickListener(this);
		((ImageView) findViewById(R.id.mc_delay_image))
				.setOnClickListener(this);

		drawerLayout = findViewById(R.id.mc_drawer);
		drawerLayout.setDrawerListener(this);
		((TextView) findViewById(R.id.search_text)).setOnClickListener(this);

		memberListView = findViewById(R.id.mc_member_listview);
		memberListView.setOnItemClickListener(this);

		((RelativeLayout) findViewById(R.id.mc_state_all_relative))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.mc_state_online_relative))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.mc_state_offline_relative))
				.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.mc_state_callfail_relative))
				.setOnClickListener(this);

		stateAllText = findViewById(R.id.mc_state_all_text);
		stateOnlineText = findViewById(R.id.mc_state_online_text);
		stateOfflineText = findViewById(R.id.mc_state_offline_text);
		stateCallFailText = findViewById(R.id.mc_state_callfail_text);

		stateAllImage = findViewById(R.id.mc_state_all_image);
		stateOnlineImage = findViewById(R.id.mc_state_online_image);
		stateOfflineImage = findViewById(R.id.mc_state_offline_image);
		stateCallFailImage = findViewById(R.id.mc_state_callfail_image);

		// Restores the drawer highlight for the current filter; on a fresh create filterMode is 0,
		// so all is marked.
		if (filterMode == 1) {
			resetStateColors();
			highlightOnlineState();
		} else if (filterMode == 2) {
			resetStateColors();
			highlightOfflineState();
		} else if (filterMode == 3) {
			resetStateColors();
			highlightCallFailState();
		} else {
			resetStateColors();
			highlightAllState();
		}

		// Fills the duration right away for a meeting already going, so the text is not blank
		// until the first tick; flipping durationPending to false keeps refreshUi from filling it
		// again.
		if (conference.getStatus().equals(Conference.ConferenceStatus.going)) {

			if (durationPending) {
				long millisUntilFinished = System.currentTimeMillis();

				int second = (int) ((millisUntilFinished - conference.getStartTime()) / 1000);
				String time = DateUtils2.formatHms(second);
				durationText.setText(time);
				durationPending = !durationPending;
			}

		}
		// Looked up last; refreshMeetingStatus checks it for null.
		warnLayout = findViewById(R.id.warn_relative);
	}

	/**
	 * Same popup mechanics as showCallFailPopup, with the call, delete and cancel layout for a
	 * disconnected member.
	 */
	private void showOfflinePopup(final int position) {
		ConferenceMember member = displayedTerminals.get(position);
		View offlineView = getLayoutInflater().inflate(
				R.layout.popup_mc_member_offline, null, false);
		offlinePopup = new PopupWindow(offlineView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		bindCallMemberPopup(offlineView, member, offlinePopup);

		offlinePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		offlinePopup.showAtLocation(offlineView, Gravity.BOTTOM, 0, 0);
		offlineView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				dismissPopup(offlinePopup);
				return false;
			}
		});
	}

	/**
	 * Makes this member the conference speaker; the poll on success redraws the speaker labels.
	 */
	private void setAsSpeaker(final ConferenceMember member) {
		dismissAllPopups();
		ConferenceApi2.apiSetSpeaker(conference.getTitle(), member,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("setAsSpeaker", object.toString());
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.i("setAsSpeaker", errorMsg);
					}
				});
	}

	/**
	 * Marks the all filter in blue with its check image; the null checks let it run before views
	 * exist. resetStateColors must come first so only one filter stays marked.
	 */
	private void highlightAllState() {
		if (stateAllText != null) {
			stateAllText.setTextColor(getResources().getColor(R.color.cciblue));
		}
		if (stateAllImage != null) {
			stateAllImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Passes the position rather than the member; bindOnlineMemberPopup looks the member up in
	 * displayedTerminals at that index while the popup is built.
	 */
	private void showOnlinePopup(final int position) {
		View onlineView = getLayoutInflater().inflate(
				R.layout.popup_mc_member_online, null, false);
		onlinePopup = new PopupWindow(onlineView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		bindOnlineMemberPopup(onlineView, position, onlinePopup);

		onlinePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		onlinePopup.showAtLocation(onlineView, Gravity.BOTTOM, 0, 0);
		onlineView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				dismissPopup(onlinePopup);
				return false;
			}
		});
	}

	private void highlightCallFailState() {
		if (stateCallFailText != null) {
			stateCallFailText.setTextColor(getResources().getColor(
					R.color.cciblue));
		}
		if (stateCallFailImage != null) {
			stateCallFailImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends a one-entry array of address and mute, where mute is the negation of the member's
	 * current audio flag; e.g. a member with audioRxMuted true gets mute false.
	 */
	private void switchAudioMute(final ConferenceMember member) {
		dismissAllPopups();
		JSONArray mutedTerminals = new JSONArray();
		JSONObject terminal = new JSONObject();
		try {
			terminal.put("address", member.getAddress());
			terminal.put("mute", !member.isAudioRxMuted());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mutedTerminals.put(terminal);
		ConferenceApi2.apiSwitchAudio(conference.getTitle(), mutedTerminals,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("switchAudioMuteTerminal", object.toString());
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.i("switchAudioMuteTerminal", errorMsg);
					}
				});
	}

	private void highlightOfflineState() {
		if (stateOfflineText != null) {
			stateOfflineText.setTextColor(getResources().getColor(
					R.color.cciblue));
		}
		if (stateOfflineImage != null) {
			stateOfflineImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On success it records the expected flag in pendingHostTerminals for 8 s so polls still
	 * carrying the old value do not undo the label. The toast reads the flag before the flip: a
	 * guest gets the set-host message.
	 */
	private void setAsHost(final ConferenceMember member) {
		// The member is the one the popup was opened for.
		dismissAllPopups();
		ConferenceApi2.apiSetAsHost(conference.getTitle(), member,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("setAsHost", object.toString());
						if (member.isGuest()) {
							AppHelper
									.showToast(
											getApplicationContext(),
											getResources()
													.getString(
															R.string.str_set_host_success));
						} else {
							AppHelper
									.showToast(
											getApplicationContext(),
											getResources()
													.getString(
															R.string.str_cancel_host_success));
						}

						// An entry already pending for this address gets a new time and the flag
						// opposite to member's; e.g. member guest true leaves the entry with guest
						// false.
						boolean flag = false;
						for (ConferenceMember pendingTerminal : pendingHostTerminals) {
							if (member.getAddress()
									.equals(pendingTerminal.getAddress())) {
								flag = true;
								pendingTerminal
										.setPendingTime(System.currentTimeMillis());
								pendingTerminal.setGuest(!member.isGuest());
								break;
							}
						}
						if (!flag) {
							// member is the row the popup opened for; if a poll has since rebuilt
							// displayedTerminals, the pending entry carries the flag into the next
							// polls. It stays pending for 8 seconds (see refreshMeetingStatus).
							member.setPendingTime(System.currentTimeMillis());
							member.setGuest(member.isGuest() ? false : true);
							pendingHostTerminals.add(member);
						}

						// The poll right after reads the pending flag, so the row flips at once
						// whatever the server reports during those 8 s.
						refreshMeetingStatus(conference.getTitle());
						memberAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(final String errorMsg) {
						Log.i("setAsHost", errorMsg);
					}
				});
	}

	private void highlightOnlineState() {
		if (stateOnlineText != null) {
			stateOnlineText
					.setTextColor(getResources().getColor(R.color.cciblue));
		}
		if (stateOnlineImage != null) {
			stateOnlineImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike the highlight methods it has no null checks, so initViews must have found all eight
	 * views before it runs.
	 */
	private void resetStateColors() {
		stateAllText.setTextColor(getResources()
				.getColor(R.color.ccitextblack));
		stateOnlineText.setTextColor(getResources().getColor(
				R.color.ccitextblack));
		stateOfflineText.setTextColor(getResources().getColor(
				R.color.ccitextblack));
		stateCallFailText.setTextColor(getResources().getColor(
				R.color.ccitextblack));

		stateAllImage.setVisibility(View.GONE);
		stateOnlineImage.setVisibility(View.GONE);
		stateOfflineImage.setVisibility(View.GONE);
		stateCallFailImage.setVisibility(View.GONE);

	}

	/** The meeting's length in minutes, as the portal holds it after each extension. */
	private void showDurationAll() {
		// Reads the conference's participant count, which extendMeetingTime raises by each
		// extension before refreshUi calls this again.
		durationAllText.setText(String.format(
				getResources().getString(
						R.string.str_meetintlist_duration_going),
						DateUtils2.formatDurationMinutes(this,
								conference.getParticipantCount())));
	}

	/**
	 * Redraws the header and controls from meetingInfo after each poll and after an extension.
	 */
	private void refreshUi() {
		long millisUntilFinished = System.currentTimeMillis();
		showDurationAll();

		// Fills the duration only once, from the polled start, and only when initViews has not
		// already done so.
		if (durationPending
				&& meetingInfo.getStatus().equals(Conference.ConferenceStatus.going)) {
			int second = (int) ((millisUntilFinished - meetingInfo.getStartTime()) / 1000);
			String time = DateUtils2.formatHms(second);
			durationText.setText(time);
			durationPending = false;
		}
		onlineNumText.setText(String.format(getResources().getString(
				R.string.str_online2), ""
				+ meetingInfo.getOnlineCount()));
		offlineNumText.setText(String.format(getResources().getString(
				R.string.str_offline2), ""
				+ meetingInfo.getOfflineTerminalAmount()));

		if (meetingInfo.isLock()) {
			lockImage.setImageResource(R.drawable.lock_down);
			lockText.setText(getResources().getString(
					R.string.str_mc_unlocking));
		} else {
			lockImage.setImageResource(R.drawable.lock_normal);
			lockText.setText(getResources()
					.getString(R.string.str_mc_locking));
		}

		if (meetingInfo.isGuestsMuted()) {
			muteImage.setImageResource(R.drawable.silent_down);
			muteText.setText(getResources().getString(R.string.str_unmute));
		} else {
			muteImage.setImageResource(R.drawable.silent_normal);
			muteText.setText(getResources()
					.getString(R.string.str_mute_all));
		}

		// A state set holding state_checked marks the record button checked; multiplying by -1
		// puts the negated id there instead, which no checked state item matches, so the selector
		// shows unchecked.
		int[] stateSet = { android.R.attr.state_checked
				* (meetingInfo.isRecord() ? 1 : -1) };
		recordImage.setImageState(stateSet, true);
		if (meetingInfo.isRecord()) {
			ringImage.setImageResource(R.drawable.shape_ring_red);
			recordText.setText(getString(R.string.recording));
			recordText.setTextColor(getResources().getColor(R.color.cci_ff4824));
		} else {
			ringImage.setImageResource(R.drawable.shape_ring_white);
			recordText.setText(getString(R.string.record_meeting));
			recordText.setTextColor(getResources().getColor(R.color.cciwhite));
		}
		// 刷新ListView
		memberAdapter.notifyDataSetChanged();
	}

	/**
	 * Covers the member popups only; the share and screen-mode popups close through their own
	 * buttons or touches.
	 */
	private void dismissAllPopups() {
		if (callFailPopup != null) {
			dismissPopup(callFailPopup);
		}
		if (offlinePopup != null) {
			dismissPopup(offlinePopup);
		}
		if (onlinePopup != null) {
			dismissPopup(onlinePopup);
		}
		if (pendingPopup != null) {
			dismissPopup(pendingPopup);
		}
	}

	/**
	 * Chooses start or end from the last polled record flag.
	 */
	private void toggleRecord() {
		if (meetingInfo.isRecord()) {
			endRecord();
		} else {
			startRecord();
		}
	}

	/**
	 * Polls right away, before reading the reply, so the record button follows the server whatever
	 * the outcome. A failure code of 509 opens showRecordMemoryDialog, 510 shows the permission
	 * message, anything else the portal's msg.
	 */
	private void startRecord() {
		RecordApi.requestRecordStart(conference.getTitle(), new ApiCallbacks.ApiCallback() {
			@Override
			public void onSuccess(final Object object) {
				Log.d("apiStartRecord", object.toString());
				refreshMeetingStatus(conference.getTitle());
				try {
					JSONObject result = new JSONObject(object.toString());
					boolean success = result.getBoolean("success");
					if (success) {
						AppHelper.showToast(getApplicationContext(),
								result.getString("msg"));
					} else {
						switch (result.getInt("code")) {
						case 509:
							showRecordMemoryDialog();
							break;
						case 510:
							AppHelper
									.showToast(
											getApplicationContext(),
											getResources()
													.getString(
															R.string.str_record_permission_error));
							break;
						default:
							AppHelper.showToast(getApplicationContext(),
									result.getString("msg"));
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(final String errorMsg) {
				AppHelper.showToast(getApplicationContext(), errorMsg);
				Log.d("apiStartRecordFail", errorMsg);
			}
		});
	}

	/**
	 * The positive button only closes; the negative one dials the hotline number held in
	 * resources.
	 */
	private void showRecordMemoryDialog() {
		new AlertDialog.Builder(this)
				.setMessage(
						getResources().getString(
								R.string.str_record_memory_error))
				.setPositiveButton(
						getResources().getString(R.string.str_forget_it),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.str_dial),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								AppHelper
										.callPhone(
												getResources()
														.getString(
																R.string.str_customer_hotline_number),
												getApplicationContext());
							}
						}).create().show();
	}

	/**
	 * A success reply only triggers a poll, which redraws the record button; a failure changes
	 * nothing.
	 */
	private void endRecord() {
		RecordApi.requestRecordEnd(conference.getTitle(), new ApiCallbacks.ApiCallback() {
			@Override
			public void onSuccess(final Object object) {
				Log.d("apiEndRecord", object.toString());
				refreshMeetingStatus(conference.getTitle());
				try {
					JSONObject result = new JSONObject(object.toString());
					result.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(final String errorMsg) {
			}
		});
	}

	/**
	 * The loading dialog is kept in progressDialog so startOrEndMeeting's callbacks can close it.
	 */
	private void confirmEndMeeting() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String confirm = getString(R.string.str_OK);
		builder.setMessage(getString(R.string.str_confirm_endmeeting));
		builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				progressDialog = DialogUtils.showLoadingDialog(MeetingControlActivity.this);
				startOrEndMeeting(R.string.api_end_meeting);
			}
		});
		builder.setNegativeButton(getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Each filter sets filterMode and refills displayedTerminals at once from the last poll's
	 * list; the next poll rebuilds it with the same mode.
	 */
	private void filterCallFail() {
		filterMode = 3;
		displayedTerminals.clear();
		displayedTerminals.addAll(failedTerminals);
		memberAdapter.notifyDataSetChanged();
	}

	private void filterOffline() {
		filterMode = 2;
		displayedTerminals.clear();
		displayedTerminals.addAll(disconnectedTerminals);
		memberAdapter.notifyDataSetChanged();
	}

	private void filterOnline() {
		filterMode = 1;
		displayedTerminals.clear();
		displayedTerminals.addAll(connectedTerminals);
		memberAdapter.notifyDataSetChanged();
	}

	private void filterAll() {
		filterMode = 0;
		displayedTerminals.clear();
		displayedTerminals.addAll(allTerminals);
		memberAdapter.notifyDataSetChanged();
	}

	/**
	 * Local mute-all state: the value switchMuteAll sends, and, for 8 s after a switch, the value
	 * polls keep instead of the server's guestsMuted.
	 */
	private boolean allMuted = false;

	private void switchMuteAll() {
		// Passes the current allMuted and flips it only on success; with false before the call,
		// the mute-success toast shows afterwards.
		ConferenceApi2.apiSwitchMuteAll(meetingInfo.getTitle(), allMuted,
				new ApiCallbacks.ApiCallback() {
					@Override
					public void onSuccess(final Object object) {
						Log.i("apiSwitchMuteAll", object.toString());
						allMuted = !allMuted;
						// Stamps the switch time so polls during the next 8 s keep the flipped
						// value.
						muteSwitchTime = System.currentTimeMillis();
						refreshMeetingStatus(conference.getTitle());
						if (allMuted) {
							AppHelper.showToast(getApplicationContext(),
											getResources()
													.getString(R.string.str_all_mute_success));
						} else {
							AppHelper
									.showToast(
											getApplicationContext(),
											getResources()
													.getString(
															R.string.str_all_unmute_success));
							// Only the unmute path sets the icon directly; the mute path draws it
							// through refreshUi after the poll.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (allMuted) {
										muteImage
												.setImageResource(R.drawable.silent_down);
									} else {
										muteImage
												.setImageResource(R.drawable.silent_normal);
									}

								}
							});
						}
					}

					@Override
					public void onFailure(String msg) {
						Log.d("apiSwitchMuteAll Error", msg.toString());
					}
				});
	}

	/**
	 * Inflates a fresh layout each time, so initScreenModeViews rebinds the tile fields and
	 * onClick's tile cases act on the newest popup.
	 */
	private void showScreenModePopup() {
		View screenModeView = getLayoutInflater().inflate(
				R.layout.popup_mc_screenmode, null, false);
		screenModePopup = new PopupWindow(screenModeView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		initScreenModeViews(screenModeView);

		screenModePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		screenModePopup.showAtLocation(screenModeView, Gravity.BOTTOM, 0, 0);
		screenModeView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				dismissPopup(screenModePopup);
				return false;
			}
		});
	}

	/**
	 * Needs the tile fields set by initScreenModeViews; clears every mark before onClick marks the
	 * chosen tile.
	 */
	private void resetScreenModeViews() {
		screenMode1Image
				.setImageResource(R.drawable.screen_one_normal);
		screenMode2Image
				.setImageResource(R.drawable.screen_two_normal);
		screenMode3Image
				.setImageResource(R.drawable.screen_three_normal);
		screenMode4Image
				.setImageResource(R.drawable.screen_four_normal);

		screenMode1CheckImage.setVisibility(View.GONE);
		screenMode2CheckImage.setVisibility(View.GONE);
		screenMode3CheckImage.setVisibility(View.GONE);
		screenMode4CheckImage.setVisibility(View.GONE);
	}

	/**
	 * Sends unlock when the last poll said locked, otherwise lock. Any reply that parses restarts
	 * the poll, whether its success flag is true or not.
	 */
	private void toggleMeetingLock() {
		MeetingApi.switchLock(
				meetingInfo.isLock() ? R.string.api_unlock_meeting
						: R.string.api_lock_meeting, meetingInfo.getTitle(),
				new ApiCallbacks.ApiCallback() {

					@Override
					public void onSuccess(Object object) {
						Log.d("changeMeetingRoomState response",
								object.toString());
						try {
							JSONObject responseJsonObject = new JSONObject(
									object.toString());
							String result = responseJsonObject.getString("msg");
							AppHelper.showToast(MeetingControlActivity.this, result);
							handler.removeCallbacks(refreshRunnable);
							handler.post(refreshRunnable);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String msg) {
						if (!AppHelper.isInvalidString(msg)) {
							AppHelper.showToast(getApplicationContext(), msg);
						}
					}
				});

	}

	/**
	 * Finish only; the poll is removed when onStop runs.
	 */
	private void exitActivity() {
		finish();
	}

	/**
	 * Same full-screen bottom popup as the member popups, with touches on bare background closing
	 * it.
	 */
	private void showSharePopup() {
		View shareView = getLayoutInflater().inflate(
				R.layout.popup_share_vertical, null, false);
		sharePopup = new PopupWindow(shareView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		bindShareButtons(shareView);

		sharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		sharePopup.showAtLocation(shareView,
				Gravity.BOTTOM, 0, 0);
		shareView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				dismissPopup(sharePopup);
				return false;
			}
		});
	}

	/**
	 * Creates the extension picker and sizes its window to 560 by 500 pixels through setLayout.
	 * The loading dialog appears only for a positive choice, while extendMeetingTime is called for
	 * any value.
	 */
	protected void showExtendDialog() {
		DurationTimeDialog dlg = new DurationTimeDialog(this, 30,
				DurationTimePicker.EXTEND_TIME);

		dlg.setOnDurationSetListener(new DurationTimeDialog.OnDurationSetListener() {
			@Override
			public void onDurationSet(final DurationTimeDialog view,
					final int timeToSet) {
				Log.d("extendMeetingTime", "  time    " + timeToSet);
				if (timeToSet > 0) {
					progressDialog = DialogUtils.showLoadingDialog(MeetingControlActivity.this);
				}
				extendMeetingTime(timeToSet);
			}
		});
		delayDialog = dlg.create();
		delayDialog.getWindow().setLayout(560, 500);
		delayDialog.show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepts only the picker's request code paired with the requestCodeSelectMember result
		// code.
		if (requestCode == BroadcastActions.requestCodeConference) {
			if (resultCode == BroadcastActions.requestCodeSelectMember) {
				if (data != null) {
					Bundle extras = data.getExtras();
					@SuppressWarnings("unchecked")
					ArrayList<Contact> contacts = (ArrayList<Contact>) extras
							.get(BroadcastActions.extraMemberChoosed);
					JSONArray jsonArray = new JSONArray();
					for (Contact contact : contacts) {
						JSONObject terminal = new JSONObject();
						// The picker keeps a contact's account address in position (address holds
						// the head image URL). trim is called on it and on the name, so contacts
						// from the picker must have both non-null. An empty account address is
						// replaced by the email, and an empty name by the account address.
						if (AppHelper.isInvalidString(contact.getPosition()
								.trim())) {
							contact.setPosition(contact
									.getEmail());
						}
						try {
							if (AppHelper.isInvalidString(contact.getName()
									.trim())) {
								terminal.put("name", contact.getPosition());
							} else {
								terminal.put("name", contact.getName());
							}
							terminal.put("address", contact.getPosition());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						jsonArray.put(terminal);
					}
					// Every contact adds one entry, so the array is empty only when none were
					// chosen; then nothing is sent.
					if (jsonArray.length() > 0) {
						inviteTerminals(jsonArray);
						// Receives the same contact objects, now with any empty position already
						// replaced by the email above.
						noticeTerminals(contacts);
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout != null) {
			if (drawerLayout
					.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			} else {
				super.onBackPressed();
			}
		}
		dismissAllPopups();
	}

	@Override
	public void onClick(final View v) {
		// The share text is built on every click, from a test or a live template chosen by whether
		// the default portal URL equals newportalserver.
		String msg;
		if (!MyApplication.getInstance().getDefaultPortalUrl()
				.equals(getString(R.string.newportalserver))) {
			msg = String
					.format(getString(R.string.api_share_test), conference.getMeetingTopic());
		} else {
			msg = String
					.format(getString(R.string.api_share), conference.getMeetingTopic());
		}
		switch (v.getId()) {
		case R.id.back_image:
			exitActivity();
			break;
		case R.id.add_text:
			openContactPicker();
			break;
		case R.id.share_text:
			showSharePopup();
			break;
		case R.id.end_image:
			confirmEndMeeting();
			break;
		case R.id.mc_mute_image:
			switchMuteAll();
			break;
		case R.id.mc_lock_image:
			toggleMeetingLock();
			break;
		case R.id.mc_sp_image:
			showScreenModePopup();
			break;
		case R.id.mc_delay_image:
			showExtendDialog();
			break;
		case R.id.iv_record:
			toggleRecord();
			break;
		// Marks the tapped tile locally before the request, then sends its mode value; tiles 1 to
		// 4 send one, three, two and four.
		case R.id.mc_screenmode1_relative:
			resetScreenModeViews();
			screenMode1Image
					.setImageResource(R.drawable.screen_one_down);
			screenMode1CheckImage.setVisibility(View.VISIBLE);
			changeScreenMode("one");
			dismissPopup(screenModePopup);
			break;
		case R.id.mc_screenmode2_relative:
			resetScreenModeViews();
			screenMode2Image
					.setImageResource(R.drawable.screen_two_down);
			screenMode2CheckImage.setVisibility(View.VISIBLE);
			changeScreenMode("three");
			dismissPopup(screenModePopup);
			break;
		case R.id.mc_screenmode3_relative:
			resetScreenModeViews();
			screenMode3Image
					.setImageResource(R.drawable.screen_three_down);
			screenMode3CheckImage.setVisibility(View.VISIBLE);
			changeScreenMode("two");
			dismissPopup(screenModePopup);
			break;
		case R.id.mc_screenmode4_relative:
			resetScreenModeViews();
			screenMode4Image
					.setImageResource(R.drawable.screen_four_down);
			screenMode4CheckImage.setVisibility(View.VISIBLE);
			changeScreenMode("four");
			dismissPopup(screenModePopup);
			break;
		// Filter taps refill the list, move the highlight, and close the drawer when it is open.
		case R.id.mc_state_all_relative:
			filterAll();
			resetStateColors();
			highlightAllState();
			if (drawerLayout != null
					&& drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			}
			break;
		case R.id.mc_state_online_relative:
			filterOnline();
			resetStateColors();
			highlightOnlineState();
			if (drawerLayout != null
					&& drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			}
			break;
		case R.id.mc_state_offline_relative:
			filterOffline();
			resetStateColors();
			highlightOfflineState();
			if (drawerLayout != null
					&& drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			}
			break;
		case R.id.mc_state_callfail_relative:
			filterCallFail();
			resetStateColors();
			highlightCallFailState();
			if (drawerLayout != null
					&& drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			}
			break;
		case R.id.search_text:
			// Opens the filter drawer; drawerLayout is used without a null check here.
			drawerLayout.openDrawer(Gravity.LEFT);
			break;
		// The image and text of each channel share one case; every share closes sharePopup
		// afterwards.
		case R.id.invite_mes_img:
		case R.id.invite_mes_text:
			ShareUtils.shareDetailBySms(MeetingControlActivity.this,
					conference.getStartTime(), app.getUserInfo().getCompany(), msg);
			dismissPopup(sharePopup);
			break;
		case R.id.invite_weichar_img:
		case R.id.invite_weichar_text:
			ShareUtils.shareConferenceToWeChat(MeetingControlActivity.this,
					true, msg, conference.getOrganizer(),
							conference.getSubject(), conference.getStartTime(),
							(int) conference.getDuration());
			dismissPopup(sharePopup);
			break;
		case R.id.invite_ema_img:
		case R.id.invite_ema_text:
			ShareUtils.shareConferenceByEmail(this, msg, app.getUserInfo().getCompany(),
					conference);
			dismissPopup(sharePopup);
			break;
		case R.id.invite_link_img:
		case R.id.invite_link_text:
			ShareUtils.copyToClipboard(MeetingControlActivity.this,
					msg);

			dismissPopup(sharePopup);
			break;
		default:
			break;
		}
	}

	/**
	 * Order matters: instance is set first, extras are read before initViews uses conference, and
	 * the adapter is built last over displayedTerminals, before onResume starts polls whose
	 * callbacks call notifyDataSetChanged.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_control);
		instance = this;

		readIntentExtras();

		initViews();

		memberAdapter = new MemberListAdapter(this, displayedTerminals);
		memberListView.setAdapter(memberAdapter);
	}

	@Override
	public void onDrawerClosed(final View arg0) {

	}

	@Override
	public void onDrawerOpened(final View arg0) {
		// Making the opened drawer clickable lets it consume touches so they do not reach the list
		// underneath.
		arg0.setClickable(true);
	}

	@Override
	public void onDrawerSlide(final View arg0, final float arg1) {

	}

	@Override
	public void onDrawerStateChanged(final int arg0) {

	}

	/**
	 * Chooses the popup by the row's status; any status other than connected, disconnected or fail
	 * gets the online popup.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		ConferenceMember member = displayedTerminals.get(position);
		if ("connected".equals(member.getStatus())) {
			showOnlinePopup(position);
		} else if ("disconnected".equals(member.getStatus())) {
			showOfflinePopup(position);
		} else if ("fail".equals(member.getStatus())) {
			showCallFailPopup(position);
		} else {

			showOnlinePopup(position);
		}
	}

	/**
	 * Starts the poll at once and a clock tick every 1000 ms after a 1000 ms delay; each tick only
	 * sends message 1 to handler, which formats the duration on the main thread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		handler.post(refreshRunnable);
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				Message message = Message.obtain();
				message.what = 1;
				handler.sendMessage(message);
			}
		};

		timer.schedule(refreshTask, 1000, 1000);
	}

	@Override
	protected void onStop() {
		// Stops the poll chain while hidden; the clock task keeps its schedule until onDestroy
		// cancels the timer.
		this.handler.removeCallbacks(refreshRunnable);
		super.onStop();
	}
}
