/*
 * Creates and holds one process-wide set of cloud SDK modules for login, calls, media channels,
 * messaging, storage, push and groups, and acts as the callback for all of them. init must run
 * first: it keeps the context, builds each module from the client, seeds missing preferences from
 * module settings, then applies the stored settings back. Most callbacks only repost SDK events on
 * EventBus for the UI. The group callbacks also keep GroupCache in step through versioned deltas,
 * and login and logout start or stop a push service. The public inConference flag makes the
 * media-channel callbacks invite a SIP user after a join and leave the channel on failures or
 * departures.
 */
package com.torlatec.webrtcclient.p2pcall.juphone.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.juphoon.cloud.JCCall;
import com.juphoon.cloud.JCCallCallback;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCClient;
import com.juphoon.cloud.JCClientCallback;
import com.juphoon.cloud.JCGroup;
import com.juphoon.cloud.JCGroupCallback;
import com.juphoon.cloud.JCGroupItem;
import com.juphoon.cloud.JCGroupMember;
import com.juphoon.cloud.JCMediaChannel;
import com.juphoon.cloud.JCMediaChannelCallback;
import com.juphoon.cloud.JCMediaChannelParticipant;
import com.juphoon.cloud.JCMediaChannelQueryInfo;
import com.juphoon.cloud.JCMediaDevice;
import com.juphoon.cloud.JCMediaDeviceCallback;
import com.juphoon.cloud.JCMessageChannel;
import com.juphoon.cloud.JCMessageChannelCallback;
import com.juphoon.cloud.JCMessageChannelItem;
import com.juphoon.cloud.JCPush;
import com.juphoon.cloud.JCStorage;
import com.juphoon.cloud.JCStorageCallback;
import com.juphoon.cloud.JCStorageItem;
import com.justalk.cloud.lemon.MtcCliCfg;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.p2pcall.juphone.Push.HmsPushManager;
import com.torlatec.webrtcclient.p2pcall.juphone.a.a.GroupCache;
import com.torlatec.webrtcclient.p2pcall.juphone.a.a.GroupDataManager;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.CallEvent;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.CallMessageEvent;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.ConferenceJoinEvent;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.FileUpdateEvent;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.LoginEvent;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.MessageChannelEvent;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.QueryEvent;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.TextMessageEvent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/*
 * 作用：提供全局的各通话模块引用并控制它们的初始化
 */
public class CloudManager implements JCCallCallback, JCClientCallback,
        JCGroupCallback, JCMediaChannelCallback, JCMediaDeviceCallback,
        JCMessageChannelCallback, JCStorageCallback {

    /**
     * All module references stay null until init; CallItemUtils reads call directly, so nothing
     * may use them earlier.
     */
    public JCClient client;
    public JCCall call;
    public JCGroup group;
    public JCMediaDevice mediaDevice;
    public JCMediaChannel mediaChannel;
    public JCMessageChannel messageChannel;
    public JCStorage storage;
    public JCPush push;
    /**
     * Boxed flag, false at start. It is read by onJoin, onInviteSipUserResult, onParticipantJoin
     * and onParticipantLeft to turn on the SIP invite and auto-leave behaviour.
     */
    public Boolean inConference = false;
    private Context context;
    /**
     * Holds the Huawei connect result from a successful login, and onLogout uses it to choose
     * which push service to stop. It stays false without a successful login, so logout then
     * unregisters MiPush.
     */
    private boolean huaweiPushStarted = false;



    /**
     * The instance is built when the JVM first initializes this holder, which is on the first
     * getInstance call. Class initialization runs only once, even with concurrent callers.
     */
    private static final class InstanceHolder {
        // 单例引用
        private static final CloudManager INSTANCE = new CloudManager();
    }

    /**
     * 获取云管家引用
     */
    public static CloudManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A default is written only for keys whose stored value is missing or empty, so user changes
     * survive repeated init calls. Three defaults are read from client, call and mediaChannel, so
     * this must run after those are created.
     */
    private void initDefaultPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        if (TextUtils.isEmpty(sp.getString(context.getString(R.string.cloud_setting_key_display_name), ""))) {
            editor.putString(context.getString(R.string.cloud_setting_key_display_name), "");
        }
        if (TextUtils.isEmpty(sp.getString(context.getString(R.string.cloud_setting_key_server), ""))) {
            editor.putString(context.getString(R.string.cloud_setting_key_server), client.getConfig("config_key_server_address"));
        }
        if (TextUtils.isEmpty(sp.getString(context.getString(R.string.cloud_setting_key_call_max_num), ""))) {
            // String.valueOf of an int is always a number string, so init can parse this key with
            // Integer.valueOf on first run. apply updates the in-memory preferences at once, so
            // the reads in init see the seeded values.
            editor.putString(context.getString(R.string.cloud_setting_key_call_max_num), String.valueOf(call.maxCallNum));
        }
        if (TextUtils.isEmpty(sp.getString(context.getString(R.string.cloud_setting_key_conference_max_num), ""))) {
            editor.putString(context.getString(R.string.cloud_setting_key_conference_max_num), mediaChannel.getConfig("config_capacity"));
        }
        editor.apply();
    }

    /**
     * It uses the context field, so it only works after init. onLogout calls it with empty strings
     * to overwrite the stored credentials.
     */
    public void saveLastLogin(String userId, String password) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(context.getString(R.string.cloud_setting_last_login_user_id), userId).
                putString(context.getString(R.string.cloud_setting_last_login_password), password).apply();
    }

    /**
     * 作用: 初始化各通话模块及默认配置
     *
     * @param context
     * @return
     */
    public boolean init(Context context) {
        // The context is kept for preferences, toasts and push registration in later callbacks.
        this.context = context;
        //传入的参数分别是上下文,Appkey
        client = JCClient.create(context, "YOUR_JUPHOON_APP_KEY", this, null);
        MtcCliCfg.Mtc_CliCfgSetLogLevel(4);
        // The media device is built from the client, and both the media channel and the call need
        // it, so it must exist before them.
        mediaDevice = JCMediaDevice.create(client, this);
        mediaChannel = JCMediaChannel.create(client, mediaDevice, this);
        call = JCCall.create(client, mediaDevice, this);
        messageChannel = JCMessageChannel.create(client, this);
        storage = JCStorage.create(client, this);
        push = JCPush.create(client);
        group = JCGroup.create(client, this);
        initDefaultPreferences(context);


        client.displayName = MyApplication.getInstance().getUserInfo().getCompany();
        // The server address is set from the resource default on every init, whatever the stored
        // server preference holds.
        client.setConfig("config_key_server_address", MyApplication.getInstance().getResources().getString(R.string.pref_server_default_value));
        Log.i("jufenglogin", "server      " + MyApplication.getInstance().getResources().getString(R.string.pref_server_default_value));
        // Reads back the call limit and conference capacity seeded above, so stored values replace
        // the SDK's own settings. The audio conference switch is false when it was never stored.
        call.maxCallNum = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.cloud_setting_key_call_max_num), ""));
        call.setConference(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.cloud_setting_key_call_audio_conference), false));
        mediaChannel.setConfig("config_capacity", PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.cloud_setting_key_conference_max_num), ""));
        mediaDevice.autoRotate = false;
        return true;
    }


    /**
     * JCClientCallback
     *
     * @param newState 新的状态
     * @param oldState 旧的状态
     */
    @Override
    public void onClientStateChange(int newState, int oldState) {
        Log.d("onClientStateChange","newstate    "+newState +"  oldState   " +oldState);
        // States 1 and 3 each post their specific event first, and CLIENT_STATE_CHANGE follows for
        // every state, so subscribers get two events for those values.
        if(newState == 1)
        {//登陆失败
            EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.LOGINFAIL));
        }else if(newState == 3){//登陆成功
            EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.LOGINSUCCESS));
        }
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CLIENT_STATE_CHANGE));
    }

    //登陆回调
    @Override
    public void onLogin(boolean result, int reason) {
        // LoginEvent goes out for both outcomes before any push setup.
        EventBus.getDefault().post(new LoginEvent(result,reason));
        Log.d("onLogin","  result    "+result +"   reason      "+reason);
        if (result == true) {
            // Huawei push is tried first, and MiPush is registered only when that connect reports
            // false.
            huaweiPushStarted = HmsPushManager.connect(context);

            Log.d("huaweipush"," HMSPush.start    "+HmsPushManager.connect(context));
            if (!huaweiPushStarted) {
                MiPushClient.registerPush(context, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
            }
        }
    }

    @Override
    public void onInviteSipUserResult(int cookie, boolean result, int reasonPhrase) {
        // Second half of the invite started in onJoin. The cookie is not compared, so any failed
        // invite result leaves the channel while inConference is set.
        if (inConference) {
            if (!result) {
                mediaChannel.leave();
            }
        }
    }

    @Override
    public void onMessageSendUpdate(JCMessageChannelItem messageItem) {
        EventBus.getDefault().post(new MessageChannelEvent(true, messageItem));
    }

    @Override
    public void onMessageRecv(JCMessageChannelItem messageItem) {
        EventBus.getDefault().post(new MessageChannelEvent(false, messageItem));
    }

    @Override
    public void onJoin(boolean result, int reason, String conferenceId) {
        // The join event is posted for every result, but only a successful join with inConference
        // set invites a SIP user into the conference id.
        EventBus.getDefault().post(new ConferenceJoinEvent(result, reason, conferenceId));
        if (result && inConference) {
            int cookie = mediaChannel.inviteSipUser(conferenceId);
            // A cookie of -1 is handled as an invite that could not be sent, and the channel is
            // left at once. Any other cookie waits for onInviteSipUserResult.
            if (cookie == -1) {
                mediaChannel.leave();
            }
        }
    }

    @Override
    public void onLeave(int cookie, boolean result, int reason, String id) {

    }

    @Override
    public void onLeave(int reason, String id) {
        // Only this two-argument overload posts CONFERENCE_LEAVE; the four-argument one does
        // nothing.
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CONFERENCE_LEAVE));
    }

    //跟踪声音的
    @Override
    public void onAudioOutputTypeChange(boolean speakerOn) {
    }

    //摄像头更新
    @Override
    public void onCameraUpdate() {
    }

    //添加 Item
    @Override
    //Item is a call item here, used to describe an audio call. It's very useful because you can get many infomation like
    //call state from it.
    //item是 CallItem，用于描述语音通话，用它可以非常轻易的获取语音通话相关信息，比如通话状态
    public void onCallItemAdd(JCCallItem item) {
        LogUtils.logDebug("onCallItemAdd", "    onCallItemAdd.id    "+item.getUserId());
        // The add event carries the new item, and CALL_UI follows as a general refresh signal;
        // update and remove post the same CALL_UI after their own event.
        CallEvent addEvent = new CallEvent();
        addEvent.setEventType(CallEvent.CallEventType.CALL_ADD);
        addEvent.setCallItem(item);
        EventBus.getDefault().post(addEvent);
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CALL_UI));
    }

    @Override
    public void onCallItemUpdate(JCCallItem item) {
        Log.d("onCallItemUpdate","  onCallItemUpdate               "+item.getState());
        Log.d("onCallItemUpdate","  item.getVideo()               "+item.getVideo());
        // CALL_UPDATE carries no item, so subscribers look items up themselves, for example
        // through CallItemUtils.
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CALL_UPDATE));
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CALL_UI));
    }

    @Override
    public void onCallItemRemove(JCCallItem item, int reason, String s) {
        //移除原因
        Log.i("onCallItemRemove","reason     "+reason);
        Log.i("onCallItemRemove","s     "+s);
        CallEvent declineEvent = new CallEvent();
        // The remove and UI events go first, so every removal posts at least two events. Reasons 6
        // and any value not listed add nothing more.
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CALL_REMOVE));
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CALL_UI));
        switch(reason){
            case 1:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CALL_NOTLOGIN));
                break;
            case 2:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CALL_FUNCTION_ERROR));
                break;
            case 3:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.TIMEOUT));
                break;
            case 4:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.NETWORK));
                break;
            case 5:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.OVER_LIMIT));
                break;
            case 7:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.ANSWER_FAIL));
                break;
            case 8:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.BUSY));
                break;
            case 9:
                // Only reason 9 attaches the removed item, reusing the event built above; for
                // other reasons that object is never posted.
                declineEvent.setEventType(CallEvent.CallEventType.CALL_DECLINE);
                declineEvent.setCallItem(item);
                EventBus.getDefault().post(declineEvent);
                break;
            case 10:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.USER_OFFLINE));
                break;
            case 11:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.NOT_FUND));
                break;
            case 100:
                EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.OTHER));
                break;
            default:
        }
    }

    @Override
    public void onDealMembers(int cookie, boolean result, int reason) {

    }

    @Override
    public void onDissolve(int cookie, boolean result, int reason, String groupId) {

    }

    @Override
    public void onUpdateGroup(int cookie, boolean result, int reason, String groupId) {
        // Group info is refetched from the cached version whatever the result was; the reply
        // arrives in onFetchGroupInfo.
        group.fetchGroupInfo(groupId, GroupCache.getGroupVersion(groupId));
    }

    @Override
    public void onCreateGroup(int cookie, boolean result, int reason, JCGroupItem groupItem) {
        if (!result) {
            Toast.makeText(context, "创建群失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFetchGroups(int cookie, boolean result, int reason, List<JCGroupItem> groupItems, long version, boolean more) {
        // Applies a group list delta to GroupCache. The stored version feeds the next fetchGroups
        // in onGroupListChange, and changeState 1, 2 and 3 add, replace or delete by groupId. A
        // failed fetch changes nothing and posts no event.
        if (result) {
            GroupCache.lastGroupVersion = version;
            for (JCGroupItem groupItem : groupItems) {
                // The item is prepended only if its id is new, but its info is fetched either way.
                // For example, cache [A, B] with C as 1 becomes [C, A, B].
                if (groupItem.changeState == 1) {
                    boolean isExists = false;
                    for (JCGroupItem iGroup : GroupCache.groupItems) {
                        if (TextUtils.equals(iGroup.groupId, groupItem.groupId)) {
                            isExists = true;
                            break;
                        }
                    }
                    if (!isExists) {
                        GroupCache.groupItems.add(0, groupItem);
                    }
                    group.fetchGroupInfo(groupItem.groupId, GroupCache.getGroupVersion(groupItem.groupId));
                } else if (groupItem.changeState == 2) {
                    // Each remove inside a for-each is followed at once by break, so the iterator
                    // is never advanced after the change and no ConcurrentModificationException
                    // arises. The same pattern is used in the other loops here.
                    for (JCGroupItem iGroup : GroupCache.groupItems) {
                        if (TextUtils.equals(iGroup.groupId, groupItem.groupId)) {
                            GroupCache.groupItems.remove(iGroup);
                            break;
                        }
                    }
                    // The new item is prepended even when no old entry matched. For example, [C,
                    // A, B] with B as 2 becomes [B, C, A].
                    GroupCache.groupItems.add(0, groupItem);
                } else if (groupItem.changeState == 3) {
                    // Members, extras and stored data are cleared only when the group is found in
                    // the list; an unknown id is ignored.
                    for (JCGroupItem iGroup : GroupCache.groupItems) {
                        if (TextUtils.equals(iGroup.groupId, groupItem.groupId)) {
                            GroupCache.groupMembers.remove(groupItem.groupId);
                            GroupCache.groupItems.remove(iGroup);
                            GroupCache.groupExtras.remove(groupItem.groupId);
                            GroupDataManager.clearGroupData(groupItem.groupId);
                            break;
                        }
                    }
                }
            }
            EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.GROUP_LIST));
        }
    }

    @Override
    public void onFetchGroupInfo(int cookie, boolean result, int reason, JCGroupItem groupItem, List<JCGroupMember> groupMember, long version, boolean more) {
        if (result) {
            // The member list is fetched or created and put in the map, so the edits below change
            // the list the map holds.
            GroupCache.setGroupVersion(groupItem.groupId, version);
            List<JCGroupMember> members;
            if (GroupCache.groupMembers.containsKey(groupItem.groupId)) {
                members = GroupCache.groupMembers.get(groupItem.groupId);
            } else {
                members = new ArrayList<>();
                GroupCache.groupMembers.put(groupItem.groupId, members);
            }
            // The refreshed item moves to the end of the list, not the front as in onFetchGroups.
            // A group missing from the list is not added here.
            for (JCGroupItem iGroup : GroupCache.groupItems) {
                if (TextUtils.equals(iGroup.groupId, groupItem.groupId)) {
                    GroupCache.groupItems.remove(iGroup);
                    GroupCache.groupItems.add(groupItem);
                    break;
                }
            }
            for (JCGroupMember member : groupMember) {
                // Adds and replacements match members on userId, but removals match on uid; a
                // replaced member is appended at the end.
                if (member.changeState == 1) {
                    boolean isExists = false;
                    for (JCGroupMember iMember : members) {
                        if (TextUtils.equals(iMember.userId, member.userId)) {
                            isExists = true;
                            break;
                        }
                    }
                    if (!isExists) {
                        members.add(member);
                    }
                } else if (member.changeState == 2) {
                    for (JCGroupMember iMember : members) {
                        if (TextUtils.equals(iMember.userId, member.userId)) {
                            members.remove(iMember);
                            break;
                        }
                    }
                    members.add(member);
                } else if (member.changeState == 3) {
                    for (JCGroupMember iMember : members) {
                        if (TextUtils.equals(iMember.uid, member.uid)) {
                            members.remove(iMember);
                            break;
                        }
                    }
                }
            }
            EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.GROUP_INFO));
        }
    }

    @Override
    public void onQuery(int cookie, boolean result, int reason, JCMediaChannelQueryInfo queryInfo) {
        EventBus.getDefault().post(new QueryEvent(cookie, result, reason, queryInfo));
    }

    @Override
    public void onParticipantJoin(JCMediaChannelParticipant participant) {
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CONFERENCE_PARTP_JOIN));
        // While inConference, each joining participant re-enables audio output.
        if (inConference) {
            mediaChannel.enableAudioOutput(true);
        }
    }

    @Override
    public void onParticipantLeft(JCMediaChannelParticipant participant) {
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CONFERENCE_PARTP_LEAVE));
        // While inConference, any participant leaving makes this side leave too.
        if (inConference) {
            mediaChannel.leave();
        }
    }

    @Override
    public void onParticipantUpdate(JCMediaChannelParticipant participant) {
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CONFERENCE_PARTP_UPDATE));
    }

    @Override
    public void onMediaChannelStateChange(int cookie, int reason) {

    }

    @Override
    public void onMediaChannelPropertyChange() {
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.CONFERENCE_PROP_CHANGE));
    }

    @Override
    public void onLogout(int reason) {
        EventBus.getDefault().post(new CallEvent(CallEvent.CallEventType.LOGOUT));

        // After LOGOUT is posted, the credentials, group data and cache are cleared, then the push
        // service chosen at login is stopped.
        saveLastLogin("", "");
        GroupDataManager.clearAll();
        GroupCache.clear();
        if (huaweiPushStarted) {
            HmsPushManager.disconnect(context);
        } else {
            MiPushClient.unregisterPush(context);
        }
    }

    @Override
    public void onMessageReceive(String userId, String displayName, String text) {
        EventBus.getDefault().post(new TextMessageEvent(userId, displayName, text));
    }

    @Override
    public void onMessageReceive(String userId, String displayName, JCCallItem item) {
        EventBus.getDefault().post(new CallMessageEvent(userId, displayName, item));
    }

    @Override
    public void onGroupInfoChange(String groupId) {
        group.fetchGroupInfo(groupId, GroupCache.getGroupVersion(groupId));
    }

    @Override
    public void onGroupListChange() {
        // Requests only the list changes since the last stored version; the answer comes back in
        // onFetchGroups.
        group.fetchGroups(GroupCache.lastGroupVersion);
    }

    @Override
    public void onFileUpdate(JCStorageItem item) {
        EventBus.getDefault().post(new FileUpdateEvent(item));
    }

}
