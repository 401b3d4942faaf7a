/*
 * Drives the contact screens under Robolectric against a local portal server, after Screens.signIn
 * has signed in before every test. The tests cover meeting, room, contact and phone searches in
 * SearchActivity, the company list and department tree, contact details with favourites and calls,
 * personal contacts, favourites, groups, phone contacts read from a ContentProvider, and the
 * contact chooser. Most tests seed data through the API classes with reply, open screens with
 * Screens.open and poll with waitFor. They then check both the screen and what the portal stored.
 * Results of screens started for a result are handed back with receiveResult, so the caller runs
 * its own handling.
 */
package com.torlatec.webrtcclient.contact;

import static com.torlatec.webrtcclient.Screens.idle;
import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.reply;
import static com.torlatec.webrtcclient.Screens.started;
import static com.torlatec.webrtcclient.Screens.text;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.Screens;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.commonutils.ApiCache;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.ConferenceDetailActivity;
import com.torlatec.webrtcclient.conference.ConferenceFragment;
import com.torlatec.webrtcclient.conference.ConferenceRoom;
import com.torlatec.webrtcclient.conference.MeetingApi;
import com.torlatec.webrtcclient.conference.NewMeetingActivity;
import com.torlatec.webrtcclient.conference.VideoActivity;
import com.torlatec.webrtcclient.login.IndexActivity;
import com.torlatec.webrtcclient.p2pcall.juphone.CallActivity;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Contact jobs from the Contacts tab, signed in as zhangwei (u1) of the stand-in's directory.tsv. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    /**
     * Started in signIn and stopped in stopServer for every test.
     */
    private StandInServer server;
    private MyApplication app;

    @Before
    public void signIn() throws Exception {
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        server.portal().account("zhangwei", "secret1", Long.MAX_VALUE);
        // The pending-request counter is read before signing in, so the wait below can tell when
        // every load started by sign-in has come back.
        AtomicInteger pending = Screens.pendingRequests();
        // Sign-in counts as done only when the user id is u1 and no request is in flight, so each
        // test starts with sign-in's loading finished.
        Screens.signIn("zhangwei", "secret1", () -> "u1".equals(app.getUserInfo().getUserId()) && pending.get() == 0);
        // Granted so that joining a meeting or placing a call finds the camera and microphone
        // permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Clears the activities started during sign-in, so a later getNextStartedActivity only
        // sees what the test itself triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- job 21: search ----

    @Test
    public void meetingSearchOpensTheDetailJoinsAGoingMeetingAndStartsAReadyOneEarly() throws Exception {
        // An immediate meeting with no start time, asserted below as going. The second meeting, an
        // hour ahead, is asserted as ready.
        JSONObject now = meeting("周会", "immediate", "");
        reply(cb -> MeetingApi.createMeeting(now, cb));
        JSONObject later = meeting("周会筹备", "common",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000)));
        reply(cb -> MeetingApi.createMeeting(later, cb));
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.search_button).performClick();
        // The index search button starts SearchActivity, and open builds it from that intent.
        Activity search = open(SearchActivity.class, shadowOf(index).getNextStartedActivity());
        ListView list = search.findViewById(R.id.result_lv);
        ((EditText) search.findViewById(R.id.search_edit)).setText("周会");
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The result order is not fixed, so the going row is the one whose location reads the
        // first meeting's name, and the other row is 1 minus it.
        int goingRow = ((Conference) list.getAdapter().getItem(0)).getLocation().equals("周会") ? 0 : 1;
        Conference going = (Conference) list.getAdapter().getItem(goingRow);
        assertEquals(Conference.ConferenceStatus.going, going.getStatus());
        assertEquals(Conference.ConferenceStatus.ready, ((Conference) list.getAdapter().getItem(1 - goingRow)).getStatus());

        // A row tap opens ConferenceDetailActivity with the Conference under
        // CONFERENCE_DETAIL_ACTION.
        shadowOf(list).performItemClick(goingRow);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(ConferenceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(going.getTitle(), ((Conference) detail.getSerializableExtra(ConferenceFragment.CONFERENCE_DETAIL_ACTION)).getTitle());

        // Joining needs a nickname to show in the meeting.
        View row = list.getAdapter().getView(goingRow, null, list);
        // getView builds a fresh row bound to the same position, so its button runs the adapter's
        // join handler.
        row.findViewById(R.id.attend_meeting_btn).performClick();
        assertEquals(search.getString(R.string.err_emptydisplayname), ShadowToast.getTextOfLatestToast());
        // Once setMobile has given the user a value, the same tap goes on to join.
        app.getUserInfo().setMobile("老张");
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = search.getComponentName();
        // Makes the activity manager report the search screen as the top of the running task
        // before the second join tap.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        row.findViewById(R.id.attend_meeting_btn).performClick();
        assertEquals(VideoActivity.class.getName(), started(search).getComponent().getClassName());
        // Disconnects the session that the join opened, so it does not carry into the next steps.
        app.getSdk().disconnect();

        // Starting the ready meeting early asks for confirmation in a support AlertDialog, and the
        // positive button confirms it.
        list.getAdapter().getView(1 - goingRow, null, list).findViewById(R.id.start_button).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "提前开始会议成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray goingNow = ((JSONObject) reply(MeetingApi::getGoingMeetings)).getJSONArray("data");
        // Both meetings are now going.
        assertEquals(2, goingNow.length());
    }

    @Test
    public void aSecondMeetingKeywordAfterPagingStartsAtTheFirstPage() throws Exception {
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000));
        // Eleven names contain the first keyword and one contains only the second. The first
        // keyword therefore fills a page of ten and leaves one row for page two.
        for (String name : new String[]{"周会1", "周会2", "周会3", "周会4", "周会5", "周会6", "周会7", "周会8", "周会9", "周会10", "周会11", "评审会"}) {
            JSONObject body = meeting(name, "common", later);
            reply(cb -> MeetingApi.createMeeting(body, cb));
        }
        Activity search = open(SearchActivity.class, new Intent().putExtra("SEARCH_TYPE", "SEARCH_MEETING"));
        ListView list = search.findViewById(R.id.result_lv);
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText("周会");
        // The first page holds ten results.
        waitFor(() -> list.getAdapter().getCount() == 10);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Reports rows 0 to 9 of 10 visible and the list at rest. The search treats this as the
        // end of the page and loads the next one, which brings the count to 11.
        scroll.onScroll(list, 0, 10, 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 11);
        edit.setText("评审");
        // The new keyword's single match is found, with the list holding only that row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("评审会", ((Conference) list.getAdapter().getItem(0)).getLocation());
    }

    @Test
    public void roomSearchReturnsTheTappedOrATypedNewRoomToTheCaller() throws Exception {
        // A room search opened with an empty list of already chosen rooms.
        Activity search = open(SearchActivity.class, new Intent().putExtra("SEARCH_TYPE", "SEARCH_CONFERENCE_ROOM")
                .putExtra(BroadcastActions.extraChoosedConferenceRoom, new ArrayList<ConferenceRoom>()));
        ListView list = search.findViewById(R.id.result_lv);
        ((EditText) search.findViewById(R.id.search_edit)).setText("二号");
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // A picked room comes back with result code requestCodeLogin and a list of rooms under
        // extraChoosedConferenceRoom.
        assertEquals(BroadcastActions.requestCodeLogin, shadowOf(search).getResultCode());
        ArrayList<?> rooms = (ArrayList<?>) shadowOf(search).getResultIntent().getSerializableExtra(BroadcastActions.extraChoosedConferenceRoom);
        assertEquals("r2", ((ConferenceRoom) rooms.get(0)).getId());

        Activity other = open(SearchActivity.class, new Intent().putExtra("SEARCH_TYPE", "SEARCH_CONFERENCE_ROOM")
                .putExtra(BroadcastActions.extraChoosedConferenceRoom, new ArrayList<ConferenceRoom>()));
        ((EditText) other.findViewById(R.id.search_edit)).setText("三号会议室");
        // A name with no match shows noconfenrenroom_relative, which offers the typed name as a
        // new room.
        waitFor(() -> other.findViewById(R.id.noconfenrenroom_relative).getVisibility() == View.VISIBLE);
        other.findViewById(R.id.choose_conferenceroom_text).performClick();
        rooms = (ArrayList<?>) shadowOf(other).getResultIntent().getSerializableExtra(BroadcastActions.extraChoosedConferenceRoom);
        assertEquals("三号会议室", ((ConferenceRoom) rooms.get(0)).getName());
        // The new room carries the typed name and state rtAdded.
        assertEquals(ConferenceRoom.RoomState.rtAdded, ((ConferenceRoom) rooms.get(0)).getState());
    }

    @Test
    public void contactSearchesOfEachListFindTheirRowsThroughThePortal() throws Exception {
        Contact friend = new Contact();
        friend.setName("周杰");
        friend.setEmail("zhoujie@example.com");
        reply(cb -> ContactApi.addPersonalContact(friend, cb));
        // Seeds a personal contact, a favourite (u3) and a group of u3 and u4, so each list below
        // has something to search.
        reply(cb -> ContactApi.addMyFavorites(new JSONArray().put("u3"), cb));
        JSONArray members = new JSONArray().put(new JSONObject().put("userId", "u3").put("source", "0"))
                .put(new JSONObject().put("userId", "u4").put("source", "0"));
        reply(cb -> GroupApi.saveGroup("研发群", members, "", cb));

        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.menu_directories_relative).performClick();
        idle();
        // The search opened from the Contacts tab looks through the company directory.
        Activity search = search(index, R.id.search_linear, "王", 1);
        assertEquals("王芳", ((Contact) ((ListView) search.findViewById(R.id.result_lv)).getAdapter().getItem(0)).getName());
        shadowOf((ListView) search.findViewById(R.id.result_lv)).performItemClick(0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        // The default passed is true, so the check only passes when the extra is really sent as
        // false.
        assertEquals(false, detail.getBooleanExtra(BroadcastActions.extraIsContactPersonal, true));
        search(index, R.id.search_linear, "example", 11);

        Activity personal = open(ContactPersonalActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        Activity personalSearch = search(personal, R.id.search_linear, "周", 1);
        shadowOf((ListView) personalSearch.findViewById(R.id.result_lv)).performItemClick(0);
        Activity friendDetail = open(ContactDetailActivity.class, shadowOf(personalSearch).getNextStartedActivity());
        // A personal contact's detail shows edit_text.
        assertEquals(View.VISIBLE, friendDetail.findViewById(R.id.edit_text).getVisibility());
        Activity favorites = open(MyFavoriteActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        search(favorites, R.id.search_linear, "王", 1);
        // The favourites search covers only favourites. A name that matches in the group detail
        // below finds nothing here.
        search(favorites, R.id.search_linear, "刘", 0);
        Activity groups = open(GroupActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        Activity groupSearch = search(groups, R.id.search_linear, "研发", 1);
        shadowOf((ListView) groupSearch.findViewById(R.id.result_lv)).performItemClick(0);
        Activity detailScreen = open(GroupDetailActivity.class, shadowOf(groupSearch).getNextStartedActivity());
        waitFor(() -> ((ListView) detailScreen.findViewById(R.id.groupmember_sdlv)).getAdapter().getCount() == 2);
        // The group detail's search covers only the group's members.
        search(detailScreen, R.id.search_linear, "刘", 1);

        // The phone search reads the cache's CONTACT_PHONE.
        Contact neighbour = new Contact();
        neighbour.setName("赵六");
        neighbour.setPhoneNumber("13900000006");
        // Seeded straight into ApiCache, with no ContentProvider involved.
        ApiCache.getInstance(app).put(BroadcastActions.extraContactPhone, new ArrayList<>(List.of(neighbour)));
        Activity phone = open(SearchActivity.class, new Intent().putExtra("SEARCH_TYPE", "SEARCH_PHONE"));
        ((EditText) phone.findViewById(R.id.search_edit)).setText("0006");
        // Checked without a wait, so the cached phone search must fill the list as soon as setText
        // runs. A number's tail such as 0006 is enough to match.
        assertEquals("赵六", ((Contact) ((ListView) phone.findViewById(R.id.result_lv)).getAdapter().getItem(0)).getName());
    }

    @Test
    public void searchAddsATypedEmailAsPersonalContactAndHandsATypedAccountToTheChooser() throws Exception {
        // Kept open so the test can see its list pick up the contact added from the search.
        Activity personal = open(ContactPersonalActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        Activity search = open(SearchActivity.class, new Intent().putExtra("SEARCH_TYPE", "SEARCH_CONTACT"));
        // The search is in front, so it doesn't search again on the news itself.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = search.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        ((EditText) search.findViewById(R.id.search_edit)).setText("wu@example.org");
        // An email with no match offers add_relative, showing the typed address.
        waitFor(() -> search.findViewById(R.id.add_relative).getVisibility() == View.VISIBLE);
        assertEquals("wu@example.org", text(search, R.id.email_add_text));
        search.findViewById(R.id.add_text).performClick();
        waitFor(() -> search.findViewById(R.id.add_success_text).getVisibility() == View.VISIBLE);
        // The portal now holds the added address as the first personal contact.
        assertEquals("wu@example.org", ((JSONArray) reply(cb -> ContactApi.getPersonalContacts("", cb))).getJSONObject(0).getString("email"));
        ListView personalList = personal.findViewById(R.id.personal_contact_lv);
        // The open personal list reloads and shows the new contact.
        waitFor(() -> personalList.getAdapter().getCount() == 1);

        Activity choose = open(SearchActivity.class, new Intent().putExtra("SEARCH_TYPE", "SEARCH_CONTACT")
                .putExtra(BroadcastActions.extraIsChoosed, true).putExtra(BroadcastActions.extraIsSingleChoosed, true));
        ((EditText) choose.findViewById(R.id.search_edit)).setText("13912345678");
        // In single-choose mode, a typed number with no match offers choose_text.
        waitFor(() -> choose.findViewById(R.id.choose_text).getVisibility() == View.VISIBLE);
        choose.findViewById(R.id.choose_text).performClick();
        assertEquals(BroadcastActions.requestCodeContactDetail, shadowOf(choose).getResultCode());
        // The result carries a Contact built from the typed number under
        // extraSingleChooseFromContact, with code requestCodeContactDetail.
        assertEquals("13912345678", ((Contact) shadowOf(choose).getResultIntent()
                .getSerializableExtra(BroadcastActions.extraSingleChooseFromContact)).getPhoneNumber());
    }

    // ---- job 23: contacts ----

    @Test
    public void contactsTabShowsTheDirectoryTreeAndTheSortedCompanyListThatRefreshes() throws Exception {
        // A cached company list shows until a pull refreshes it.
        JSONObject stale = new JSONObject("{\"id\":\"u9\",\"name\":\"Carol White\",\"email\":\"carol@example.com\","
                + "\"deptName\":\"市场部\",\"firstLetter\":\"C\"}");
        // The key is the signed-in user's id followed by extraContactCompany. The last argument is
        // passed through as given.
        ApiCache.getInstance(app).put("u1" + BroadcastActions.extraContactCompany, new JSONArray().put(stale), 86400);
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.menu_directories_relative).performClick();
        idle();
        ListView list = index.findViewById(R.id.contact_company_list);
        // Before any refresh, the list shows only the single cached entry.
        assertEquals(1, list.getAdapter().getCount());
        pull(index.findViewById(R.id.smartrefresh));
        // A pull reloads from the portal and replaces the cached row with ten.
        waitFor(() -> list.getAdapter().getCount() == 10);
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            letters.add(((Contact) list.getAdapter().getItem(i)).getSortLetters());
        }
        // Rows are ordered by sort letter, so a letter can span several rows.
        assertEquals("[A, B, C, C, L, L, S, W, Z, Z]", letters.toString());
        assertEquals("Alice Smith", ((Contact) list.getAdapter().getItem(0)).getName());
        View bar = index.findViewById(R.id.letters_sidebar);
        // At 18.5/27 of its height the touch falls in the middle of slot 18, counting from 0, of
        // 27 equal slots. The first visible row is then expected to be the contact sorted under S.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 18.5f / 27, 0);
        bar.dispatchTouchEvent(touch);
        idle();
        assertEquals("孙丽", ((Contact) list.getItemAtPosition(list.getFirstVisiblePosition())).getName());

        // switch_image shows the department tree. Each node below is loaded asynchronously after
        // its parent is tapped, hence the waits.
        index.findViewById(R.id.switch_image).performClick();
        ViewGroup tree = index.findViewById(R.id.company_containerview);
        waitFor(() -> find(tree, "研发部") != null);
        click(find(tree, "研发部"));
        waitFor(() -> find(tree, "客户端组") != null && find(tree, "王芳") != null);
        click(find(tree, "客户端组"));
        waitFor(() -> find(tree, "刘洋") != null);
        click(find(tree, "刘洋"));
        Intent detail = shadowOf(index).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The contact's id travels in the Contact's wechat field here, as in the other tests.
        assertEquals("u4", ((Contact) detail.getSerializableExtra(BroadcastActions.extraKeyContact)).getWechat());
    }

    @Test
    public void contactDetailShowsTheColleagueTogglesTheFavouriteAndGuardsTheCalls() throws Exception {
        Contact lina = new Contact();
        // Only the id is set, and the detail screen fills in the rest from the portal.
        lina.setWechat("u2");
        Activity detail = open(ContactDetailActivity.class, new Intent()
                .putExtra(BroadcastActions.extraIsContactPersonal, false).putExtra(BroadcastActions.extraKeyContact, lina));
        TextView name = detail.findViewById(R.id.name_text);
        waitFor(() -> name.getText().toString().equals("李娜"));
        assertEquals("13800000002", text(detail, R.id.phone_text));
        assertEquals("lina@example.com", text(detail, R.id.email_text));
        assertEquals("6000002", text(detail, R.id.vmr_text));
        assertEquals("总经办", text(detail, R.id.detp_text));

        detail.findViewById(R.id.collect_image).performClick();
        // collect_image toggles the favourite: the first tap adds it, the second removes it, and
        // the portal is checked after each.
        waitFor(() -> text(detail, R.id.collect_text).equals(detail.getString(R.string.str_collect_already)));
        assertEquals("李娜", ((JSONArray) reply(cb -> ContactApi.getMyFavoritesContacts("", cb))).getJSONObject(0).getString("name"));
        detail.findViewById(R.id.collect_image).performClick();
        waitFor(() -> text(detail, R.id.collect_text).equals(detail.getString(R.string.str_collect)));
        assertEquals(0, ((JSONArray) reply(cb -> ContactApi.getMyFavoritesContacts("", cb))).length());

        // A p2p call waits for the call service to log in.
        app.loginSucceeded = false;
        // While loginSucceeded is false, a call only shows str_getservice. Once it is true, the
        // voice call starts CallActivity with calltype audio.
        detail.findViewById(R.id.video_relative).performClick();
        assertEquals(detail.getString(R.string.str_getservice), ShadowToast.getTextOfLatestToast());
        app.loginSucceeded = true;
        detail.findViewById(R.id.voice_relative).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("audio", call.getStringExtra("calltype"));
    }

    @Test
    public void joiningAContactsRoomAsksForThePinAndOpensTheMeeting() throws Exception {
        server.portal().account("lina", "secret2", Long.MAX_VALUE);
        // Reads the second account's room record straight from the portal to get its PIN.
        JSONObject room = portal("/api/user/current?token=" + server.portal().login("lina", "secret2"), null)
                .getJSONObject("data").getJSONObject("vmr");
        Activity detail = openContact("u2", "6000002");
        detail.findViewById(R.id.vmr_text).performClick();
        // The PIN dialog appears after an asynchronous lookup, so the test waits for a dialog that
        // has dialog_edit.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit) != null);
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.dialog_edit)).setText(room.getString("pin"));
        ((android.support.v7.app.AlertDialog) pinDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(VideoActivity.class.getName(), started(detail).getComponent().getClassName());
        // The session key is the room number, 6000002.
        assertEquals("6000002", app.getSessionKey());
        app.getSdk().disconnect();
    }

    @Test
    public void aRoomThatLetsGuestsInWithoutAPinAsksForTheRoleAndAGuestJoins() throws Exception {
        server.portal().account("wangfang", "secret3", Long.MAX_VALUE);
        String token = server.portal().login("wangfang", "secret3");
        JSONObject open = portal("/api/user/current?token=" + token, null).getJSONObject("data").getJSONObject("vmr");
        // Gives the room a host PIN of 4321 and an empty guestPin, which lets guests in without a
        // PIN.
        portal("/api/user/vmr?token=" + token, new JSONObject().put("id", open.getString("id")).put("pin", "4321").put("guestPin", ""));
        Activity other = openContact("u3", "6000003");
        other.findViewById(R.id.vmr_text).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(VideoActivity.class.getName(), started(other).getComponent().getClassName());
        assertEquals("6000003", app.getSessionKey());
        app.getSdk().disconnect();
    }

    /** A colleague's detail screen as the lists open it, once the portal's record shows. */
    private static Activity openContact(String id, String room) throws Exception {
        Contact contact = new Contact();
        contact.setWechat(id);
        Activity detail = open(ContactDetailActivity.class, new Intent()
                .putExtra(BroadcastActions.extraIsContactPersonal, false).putExtra(BroadcastActions.extraKeyContact, contact));
        // Returns only once vmr_text shows room, so callers can tap the room number straight away.
        waitFor(() -> text(detail, R.id.vmr_text).equals(room));
        return detail;
    }

    @Test
    public void personalContactsAreAddedEditedAndDeleted() throws Exception {
        Activity personal = open(ContactPersonalActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        // The test starts with no personal contacts, so nodata_text is shown.
        waitFor(() -> personal.findViewById(R.id.nodata_text).getVisibility() == View.VISIBLE);

        personal.findViewById(R.id.add_relative).performClick();
        Intent addIntent = shadowOf(personal).getNextStartedActivity();
        Activity add = open(AddPersonalContactActivity.class, addIntent);
        ((EditText) add.findViewById(R.id.new_name_edit)).setText("周杰");
        ((EditText) add.findViewById(R.id.new_email_edit)).setText("zhoujie");
        add.findViewById(R.id.new_ok_text).performClick();
        // The address "zhoujie" is rejected with str_err_email, and the screen stays open.
        assertEquals(add.getString(R.string.str_err_email), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.new_email_edit)).setText("zhoujie@example.com");
        ((EditText) add.findViewById(R.id.new_vmr_edit)).setText("7000001");
        add.findViewById(R.id.new_ok_text).performClick();
        waitFor(add::isFinishing);
        // The add screen was started from the list. Handing its result back is what makes the list
        // reload.
        shadowOf(personal).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ListView list = personal.findViewById(R.id.personal_contact_lv);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The room number typed into new_vmr_edit is read back through getDepartment.
        assertEquals("7000001", ((Contact) list.getAdapter().getItem(0)).getDepartment());

        shadowOf(list).performItemClick(0);
        Activity detail = open(ContactDetailActivity.class, shadowOf(personal).getNextStartedActivity());
        assertEquals("周杰", text(detail, R.id.name_text));
        detail.findViewById(R.id.edit_text).performClick();
        ((EditText) detail.findViewById(R.id.name_edit)).setText("周杰伦");
        detail.findViewById(R.id.ok_text).performClick();
        waitFor(() -> text(detail, R.id.name_text).equals("周杰伦"));
        // An edit in the detail reaches the still-open list as well as the portal.
        waitFor(() -> ((Contact) list.getAdapter().getItem(0)).getName().equals("周杰伦"));
        assertEquals("周杰伦", ((JSONArray) reply(cb -> ContactApi.getPersonalContacts("", cb))).getJSONObject(0).getString("name"));

        // Opens row 0's slide buttons and taps the one labelled str_delete.
        swipe((SlideAndDragListView) list, 0, R.string.str_delete);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, ((JSONArray) reply(cb -> ContactApi.getPersonalContacts("", cb))).length());
    }

    @Test
    public void personalContactDeletedElsewhereGoesFromTheListOnTheNextChange() throws Exception {
        Contact friend = new Contact();
        friend.setName("周杰");
        friend.setEmail("zhoujie@example.com");
        reply(cb -> ContactApi.addPersonalContact(friend, cb));
        Activity personal = open(ContactPersonalActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        ListView list = personal.findViewById(R.id.personal_contact_lv);
        waitFor(() -> list.getAdapter().getCount() == 1);
        String id = ((Contact) list.getAdapter().getItem(0)).getWechat();
        reply(cb -> ContactApi.deletePersonalContact(id, cb));
        // This broadcast is what makes the open list reload. Once reloaded, it no longer has the
        // contact deleted through the API.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BroadcastActions.contactChangeAction));
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void favouritesAreListedAndRemoved() throws Exception {
        reply(cb -> ContactApi.addMyFavorites(new JSONArray().put("u3").put("u8"), cb));
        Activity favorites = open(MyFavoriteActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        ListView list = favorites.findViewById(R.id.myfavorite_lv);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("王芳", ((Contact) list.getAdapter().getItem(0)).getName());
        // Unfavouriting row 0 leaves only u8 on the portal.
        swipe((SlideAndDragListView) list, 0, R.string.str_favorite_cancel);
        waitFor(() -> list.getAdapter().getCount() == 1);
        JSONArray left = (JSONArray) reply(cb -> ContactApi.getMyFavoritesContacts("", cb));
        assertEquals(1, left.length());
        assertEquals("u8", left.getJSONObject(0).getString("id"));

        shadowOf(list).performItemClick(0);
        Activity detail = open(ContactDetailActivity.class, shadowOf(favorites).getNextStartedActivity());
        waitFor(() -> text(detail, R.id.collect_text).equals(detail.getString(R.string.str_collect_already)));
        detail.findViewById(R.id.collect_image).performClick();
        // Unfavouriting from the detail also empties the favourites list that is still open.
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void groupIsCreatedWithChosenMembersListedAndDeleted() throws Exception {
        Activity groups = open(GroupActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        // The test starts with no groups, so nodata_text is shown.
        waitFor(() -> groups.findViewById(R.id.nodata_text).getVisibility() == View.VISIBLE);
        groups.findViewById(R.id.add_text).performClick();
        Activity add = open(AddGroupActivity.class, shadowOf(groups).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.groupname_edit)).setText("项目组");

        add.findViewById(R.id.add_member_text).performClick();
        Intent chooseIntent = shadowOf(add).getNextStartedActivity();
        Activity chooser = open(ChooseFromContactActivity.class, chooseIntent);
        ListView company = chooser.findViewById(R.id.contact_company_list);
        waitFor(() -> company.getAdapter().getCount() == 10);
        shadowOf(company).performItemClick(0);
        // Rows 0 and 1 of the company list become the new group's members.
        shadowOf(company).performItemClick(1);
        chooser.findViewById(R.id.ok_text).performClick();
        // The chooser's result goes back to the add screen, which lists both members.
        shadowOf(add).receiveResult(chooseIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(2, ((ListView) add.findViewById(R.id.group_member_sdlv)).getAdapter().getCount());
        add.findViewById(R.id.ok_text).performClick();
        waitFor(add::isFinishing);

        ListView list = groups.findViewById(R.id.groups_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        JSONObject group = ((JSONArray) reply(cb -> GroupApi.getGroupContacts("", cb))).getJSONObject(0);
        assertEquals("项目组", group.getString("name"));
        assertEquals("Alice Smith", group.getJSONArray("userGroupDetails").getJSONObject(0).getString("name"));
        // Members are saved in the order they were picked, so the second is u7.
        assertEquals("u7", group.getJSONArray("userGroupDetails").getJSONObject(1).getString("userId"));

        swipe((SlideAndDragListView) list, 0, R.string.str_delete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, ((JSONArray) reply(cb -> GroupApi.getGroupContacts("", cb))).length());
    }

    @Test
    public void groupDetailRenamesStartsAMeetingRemovesAndAddsMembersAndDeletes() throws Exception {
        JSONArray members = new JSONArray().put(new JSONObject().put("userId", "u3").put("source", "0"))
                .put(new JSONObject().put("userId", "u4").put("source", "0"));
        reply(cb -> GroupApi.saveGroup("研发群", members, "", cb));
        Activity groups = open(GroupActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, false));
        ListView groupList = groups.findViewById(R.id.groups_list);
        waitFor(() -> groupList.getAdapter().getCount() == 1);
        shadowOf(groupList).performItemClick(0);
        Activity detail = open(GroupDetailActivity.class, shadowOf(groups).getNextStartedActivity());
        ListView list = detail.findViewById(R.id.groupmember_sdlv);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("研发群", text(detail, R.id.group_name_text));

        detail.findViewById(R.id.more_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.modify_name_relative).performClick();
        // The rename popup opens a dialog with dialog_edit.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_edit)).setText("研发二群");
        ((android.support.v7.app.AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(detail, R.id.group_name_text).equals("研发二群"));
        // The group list screen, still open, shows the new name too.
        waitFor(() -> ((Group) groupList.getAdapter().getItem(0)).getName().equals("研发二群"));

        detail.findViewById(R.id.more_image).performClick();
        View schedule = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.initiate_meeting_relative);
        assertEquals(app.getString(R.string.str_schedule_a_meeting), ((TextView) ((ViewGroup) schedule).getChildAt(0)).getText().toString());
        schedule.performClick();
        Intent meeting = shadowOf(detail).getNextStartedActivity();
        assertEquals(3, meeting.getIntExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, 0));
        // The meeting screen receives model 3 in MEETING_MODEL_EXTRA and both members in
        // PERSON_LIST_EXTRA.
        assertEquals(2, ((ArrayList<?>) meeting.getSerializableExtra(NewMeetingActivity.PERSON_LIST_EXTRA)).size());
        // The members are the meeting's guests.
        ListView attendees = open(NewMeetingActivity.class, meeting).findViewById(R.id.attender_listview);
        // The first attendee's name row does not carry the host label.
        assertFalse(text(attendees.getAdapter().getView(0, null, attendees), R.id.name_text).contains(app.getString(R.string.role_meeting_control_host)));

        shadowOf(list).performItemClick(0);
        // Tapping a member opens a popup. Removing the member leaves one member both in the list
        // and on the portal.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.group_member_remove_relative).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, ((JSONArray) reply(cb -> GroupApi.getGroupContacts("", cb))).getJSONObject(0).getJSONArray("userGroupDetails").length());

        detail.findViewById(R.id.add_member_relative).performClick();
        Intent chooseIntent = shadowOf(detail).getNextStartedActivity();
        Activity chooser = open(ChooseFromContactActivity.class, chooseIntent);
        ListView company = chooser.findViewById(R.id.contact_company_list);
        waitFor(() -> company.getAdapter().getCount() == 10);
        // 王芳, already a member, can't be picked again; Bob Brown is added once, with his id and room.
        assertEquals("王芳", ((Contact) company.getAdapter().getItem(7)).getName());
        assertTrue(((Contact) company.getAdapter().getItem(7)).isStarred());
        // Tapping row 7 changes nothing because that contact is starred as a member. Row 1 is the
        // only addition.
        shadowOf(company).performItemClick(7);
        shadowOf(company).performItemClick(1);
        chooser.findViewById(R.id.ok_text).performClick();
        shadowOf(detail).receiveResult(chooseIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The chooser's result is saved at once, and the test waits for the save toast.
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray saved = ((JSONArray) reply(cb -> GroupApi.getGroupContacts("", cb))).getJSONObject(0).getJSONArray("userGroupDetails");
        assertEquals(2, saved.length());
        assertEquals("Bob Brown", saved.getJSONObject(1).getString("name"));
        assertEquals("u7", saved.getJSONObject(1).getString("userId"));
        assertEquals("6000007", saved.getJSONObject(1).getString("number"));
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(!detail.isFinishing());

        Activity again = open(GroupDetailActivity.class, new Intent().putExtra(BroadcastActions.extraGroupId,
                saved.length() > 0 ? ((JSONArray) reply(cb -> GroupApi.getGroupContacts("", cb))).getJSONObject(0).getString("id") : ""));
        again.findViewById(R.id.more_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.delete_group_relative).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete is confirmed, and the screen finishes once the portal has removed the group.
        waitFor(again::isFinishing);
        assertEquals(0, ((JSONArray) reply(cb -> GroupApi.getGroupContacts("", cb))).length());
        waitFor(() -> groupList.getAdapter().getCount() == 0);
    }

    @Test
    public void phoneContactsAreReadFromTheContactsProvider() throws Exception {
        // After this call, queries to ContactsContract.AUTHORITY reach PhoneBook.query.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        index.findViewById(R.id.menu_directories_relative).performClick();
        idle();
        index.findViewById(R.id.phone_relative).performClick();
        Activity phones = open(PhoneContactActivity.class, shadowOf(index).getNextStartedActivity());
        ListView list = phones.findViewById(R.id.phone_contact_list);
        // Three rows sorted by name: the lettered names first and the digits-only 110 last.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Anna", ((Contact) list.getAdapter().getItem(0)).getName());
        assertEquals("110", ((Contact) list.getAdapter().getItem(2)).getName()); // no letter: last
        // The stored number 139-0000-0006 is listed with its separators stripped, as 13900000006.
        assertEquals("13900000006", ((Contact) list.getAdapter().getItem(1)).getPhoneNumber());
        shadowOf(list).performItemClick(1);
        // A tap dials: the started intent's data is tel: followed by that number.
        assertEquals("tel:13900000006", shadowOf(phones).getNextStartedActivity().getData().toString());
        // The phone search finds a name by its pinyin.
        Activity search = search(phones, R.id.search_linear, "zhao", 1);
        assertEquals("赵六", ((Contact) ((ListView) search.findViewById(R.id.result_lv)).getAdapter().getItem(0)).getName());
        // Her detail is shown from her own data.
        shadowOf((ListView) search.findViewById(R.id.result_lv)).performItemClick(0);
        // The detail opened from the phone search shows the number of the contact that was tapped.
        assertEquals("13900000006", text(open(ContactDetailActivity.class, shadowOf(search).getNextStartedActivity()), R.id.phone_text));

        // Picked on the list, she shows picked in the search, and a tap there unpicks her.
        Activity picking = open(PhoneContactActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, true)
                .putExtra(BroadcastActions.extraAddMemberContact, new ArrayList<Contact>()));
        // Row 1 is picked on the list before the search opens.
        shadowOf((ListView) picking.findViewById(R.id.phone_contact_list)).performItemClick(1);
        Activity pickSearch = search(picking, R.id.search_linear, "zhao", 1);
        ListView found = pickSearch.findViewById(R.id.result_lv);
        assertTrue(((Contact) found.getAdapter().getItem(0)).isSelected());
        shadowOf(found).performItemClick(0);
        // The pick carries into the search. One tap there unpicks it, so the returned member list
        // is empty.
        assertEquals(0, ((ArrayList<?>) shadowOf(pickSearch).getResultIntent().getSerializableExtra(BroadcastActions.extraMemberChoosed)).size());
    }

    // ---- job 24: choose contacts ----

    @Test
    public void chooserReturnsOneContactOrTheChosenMembersWithTheExistingOnes() throws Exception {
        Activity single = open(ChooseFromContactActivity.class, new Intent()
                .putExtra(BroadcastActions.extraIsChoosed, true).putExtra(BroadcastActions.extraIsSingleChoosed, true));
        ListView singleList = single.findViewById(R.id.contact_company_list);
        waitFor(() -> singleList.getAdapter().getCount() == 10);
        // In single mode a tap returns at once with requestCodeContactDetail and the tapped
        // contact.
        shadowOf(singleList).performItemClick(0);
        assertEquals(BroadcastActions.requestCodeContactDetail, shadowOf(single).getResultCode());
        assertEquals("alice@example.com", ((Contact) shadowOf(single).getResultIntent()
                .getSerializableExtra(BroadcastActions.extraSingleChooseFromContact)).getEmail());

        // A pick in a sub-list (personal contacts) reaches the caller.
        Contact friend = new Contact();
        friend.setName("周杰");
        friend.setEmail("zhoujie@example.com");
        reply(cb -> ContactApi.addPersonalContact(friend, cb));
        Activity viaPersonal = open(ChooseFromContactActivity.class, new Intent()
                .putExtra(BroadcastActions.extraIsChoosed, true).putExtra(BroadcastActions.extraIsSingleChoosed, true));
        viaPersonal.findViewById(R.id.personal_relative).performClick();
        Intent sub = shadowOf(viaPersonal).getNextStartedActivity();
        Activity personal = open(ContactPersonalActivity.class, sub);
        ListView personalList = personal.findViewById(R.id.personal_contact_lv);
        waitFor(() -> personalList.getAdapter().getCount() == 1);
        shadowOf(personalList).performItemClick(0);
        // The personal list's pick is handed back to the chooser, which passes it on to its own
        // caller.
        shadowOf(viaPersonal).receiveResult(sub, shadowOf(personal).getResultCode(), shadowOf(personal).getResultIntent());
        assertEquals(BroadcastActions.requestCodeContactDetail, shadowOf(viaPersonal).getResultCode());
        assertEquals("zhoujie@example.com", ((Contact) shadowOf(viaPersonal).getResultIntent()
                .getSerializableExtra(BroadcastActions.extraSingleChooseFromContact)).getEmail());

        Contact existing = new Contact();
        existing.setWechat("u6");
        Activity multi = open(ChooseFromContactActivity.class, new Intent().putExtra(BroadcastActions.extraIsChoosed, true)
                .putExtra(BroadcastActions.extraAddMemberContact, new ArrayList<Contact>())
                .putExtra(BroadcastActions.extraExistedContact, new ArrayList<>(List.of(existing))));
        ListView multiList = multi.findViewById(R.id.contact_company_list);
        waitFor(() -> multiList.getAdapter().getCount() == 10);
        // Row 2 is tapped twice, which picks it and then unpicks it. Together with the existing
        // u6, the returned list is expected to be exactly [u6, u7].
        for (int row : new int[]{0, 1, 2, 2}) {
            shadowOf(multiList).performItemClick(row);
        }
        multi.findViewById(R.id.ok_text).performClick();
        // Multi-choose returns with requestCodeSelectMember and the list under extraMemberChoosed.
        assertEquals(BroadcastActions.requestCodeSelectMember, shadowOf(multi).getResultCode());
        List<String> chosen = new ArrayList<>();
        for (Object contact : (ArrayList<?>) shadowOf(multi).getResultIntent().getSerializableExtra(BroadcastActions.extraMemberChoosed)) {
            chosen.add(((Contact) contact).getWechat());
        }
        assertEquals("[u6, u7]", chosen.toString());
    }

    /** Stand-in for the phone's contacts provider: two people and a number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and addRow throws unless it has exactly
            // two columns, name then number. Any uri other than Phone.CONTENT_URI gets an empty
            // cursor.
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(Phone.CONTENT_URI)) {
                rows.addRow(new Object[]{"110", "110"});
                // The numbers keep their dashes and spaces here; the phone list shows them
                // without.
                rows.addRow(new Object[]{"赵六", "139-0000-0006"});
                rows.addRow(new Object[]{"Anna", "139 0000 0007"});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any uri.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** Opens the search bar, types key and waits for that many rows. */
    private static Activity search(Activity from, int searchBar, String key, int rows) throws Exception {
        from.findViewById(searchBar).performClick();
        Activity search = open(SearchActivity.class, shadowOf(from).getNextStartedActivity());
        ListView list = search.findViewById(R.id.result_lv);
        ((EditText) search.findViewById(R.id.search_edit)).setText(key);
        // For zero rows the test also waits for noresult_tv. Otherwise an empty adapter before the
        // search has answered would pass too early.
        waitFor(() -> list.getAdapter().getCount() == rows
                && (rows > 0 || search.findViewById(R.id.noresult_tv).getVisibility() == View.VISIBLE));
        return search;
    }

    /** NewMeetingActivity's body for the user alone, host PIN 1234. */
    private static JSONObject meeting(String name, String type, String startTime) throws Exception {
        // The signed-in user is the only participant and is not a guest. The same PINs are used
        // for every meeting created here.
        JSONObject self = new JSONObject().put("name", "张伟").put("id", "u1").put("phone", "13800000001")
                .put("email", "zhangwei@example.com").put("address", "").put("guest", false);
        return new JSONObject().put("name", name).put("agenda", "").put("title", name).put("duration", 30)
                .put("number", "").put("mcpin", "1234").put("pin", "1234").put("guestPin", "5678").put("guestEnabled", true)
                .put("notifiedMode", new JSONArray()).put("type", type).put("startTime", startTime).put("id", "")
                .put("participants", new JSONArray().put(self)).put("record", false).put("confRooms", new JSONArray()).put("rooms", "");
    }

    private static View find(View root, String text) {
        // A depth-first search in child order. It returns the first TextView whose text matches
        // exactly, or null.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the nearest clickable ancestor, as a finger would. */
    private static void click(View view) {
        // Climbs until a view has a click listener. If no ancestor has one, getParent ends at a
        // non-View and the cast fails.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static void pull(View layout) {
        long now = SystemClock.uptimeMillis();
        // The touch goes down at y 10, moves to 60 and then 600, and lifts at 600, at x 50 with 20
        // ms between events. The result is a 590-pixel downward drag, which the refresh layout
        // takes as a pull.
        float[] ys = {10, 60, 600, 600};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 20, actions[i], 50, ys[i], 0);
            layout.dispatchTouchEvent(event);
            // The event is recycled back to MotionEvent's pool once it has been dispatched.
            event.recycle();
        }
        idle();
    }

    private static void swipe(SlideAndDragListView list, int position, int button) {
        // Opens the row's slide menu without animation. The row's child index is its position
        // minus the first visible position.
        list.openSlideItem(position, false);
        idle();
        // The button is found by its label, so it must match the string resource exactly.
        click(find(list.getChildAt(position - list.getFirstVisiblePosition()), list.getContext().getString(button)));
    }

    /** Asks the stand-in portal directly: a GET, or a POST of body. */
    private JSONObject portal(String path, JSONObject body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.portalUrl() + path).openConnection();
        if (body != null) {
            // Setting doOutput makes HttpURLConnection send the body as a POST.
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Fails with the whole answer as the message unless "success" is true.
            assertTrue(answer.toString(), answer.getBoolean("success"));
            return answer;
        }
    }
}
