/*
 * Holds the app's shared constants: action names for local broadcasts, request and result codes
 * for activities, paging sizes, and the keys under which intent extras are stored. Senders and
 * receivers meet only by equal values, so a broadcast or extra arrives only when both sides read
 * the same field. Every field is public static and not final. An assignment anywhere therefore
 * changes the value for all later readers in the process.
 */
package com.torlatec.webrtcclient.commonutils;

/**
 * @类名 BroadcastActions
 * @描述 Broadcast对应的intent
 */
public class BroadcastActions {

    /**
     * Action strings for broadcasts, each a shared package-style prefix followed by an event name.
     * An intent filter matches the whole string, so a changed value must reach both the sending
     * and the receiving side. All values in this group are distinct from one another.
     */
    public static String loginSuccessAction = "com.pelmenix.webrtcclient.login_success";
    public static String loginFailureAction = "com.pelmenix.webrtcclient.login_failure";
    public static String refreshTokenFailureAction = "com.pelmenix.webrtcclient.refreshtoken_failure";
    public static String conferenceDisconnectAction = "com.pelmenix.webrtcclient.conference_disconnect";
    public static String videoDisconnectAction = "com.pelmenix.webrtcclient.video_disconnect";
    public static String participantsChangeAction = "com.pelmenix.webrtcclient.participants_change";
    public static String participantChangeAction = "com.pelmenix.webrtcclient.participant_change";
    public static String participantsSyncAction = "com.pelmenix.webrtcclient.participants_sync";
    public static String loginAddNumberAction = "com.pelmenix.webrtcclient.login_addnumber";
    public static String msgReceivedAction = "com.pelmenix.webrtcclient.msg_received";
    public static String dataVideoBeginAction = "com.pelmenix.webrtcclient.datavideo_begin";
    public static String dataVideoEndAction = "com.pelmenix.webrtcclient.datavideo_end";
    public static String postDataVideoSuccessAction = "com.pelmenix.webrtcclient.postdatavideo_success";
    public static String postDataVideoFailureAction = "com.pelmenix.webrtcclient.postdatavideo_failure";
    public static String conferenceContactTitleLayoutAction = "com.pelmenix.webrtcclient.conference.contact_title_layout";
    public static String contactChangeAction = "com.pelmenix.webrtcclient.contact.change";
    public static String groupChangeAction = "com.pelmenix.webrtcclient.group.change";
    public static String widgetCallAction = "com.pelmenix.webrtcclient.widget.call";
    public static String widgetTestAction = "com.pelmenix.webrtcclient.widget.test";
    public static String myInfoChangeAction = "com.pelmenix.webrtcclient.myinfo.change";
    public static String audioOnlyChangedSuccessAction = "com.pelmenix.webrtcclient.audioonly.changed.success";
    public static String audioOnlyChangedFailureAction = "com.pelmenix.webrtcclient.audioonly.changed.failure";
    public static String conferenceUpdateAction = "com.pelmenix.webrtcclient.conference.update";
    public static String favoriteChangeAction = "com.pelmenix.webrtcclient.favorite.change";
    public static String conferenceShowPopupWindowAction = "com.pelmenix.webrtcclient.conference_showpopupwindow";
    public static String conferenceAngleNumberAction = "com.pelmenix.webrtcclient.conference_anglenumber";
    /**
     * NetworkChangeReceiver.onNetworkDisconnected sends this action through LocalBroadcastManager.
     * Only receivers registered with that same in-process manager get it, not ones registered
     * directly on a Context.
     */
    public static String networkDisconnectAction = "com.pelmenix.webrtcclient.network.disconnect";
    public static String languageChangeAction = "com.pelmenix.webrtcclient.language.change";
    public static String incomingCanceledAction = "com.pelmenix.webrtcclient.incoming.canceled";
    public static String p2pConnectedAction = "com.pelmenix.webrtcclient.p2p.connected";
    public static String p2pParticipantsAction = "com.pelmenix.webrtcclient.p2p.participants";
    public static String historyLogChangedAction = "com.pelmenix.webrtcclient.historylog.changed";
    public static String incomingCallAction = "com.pelmenix.webrtcclient.incoming.call";
    public static String incallingAction = "com.pelmenix.webrtcclient.incalling";
    public static String uncallingAction = "com.pelmenix.webrtcclient.uncalling";
    public static String rejectCallAction = "com.pelmenix.webrtcclient.rejectCall";
    public static String reloginFinishAction = "com.pelmenix.webrtcclient.relogin_finish";
    public static String hasUpdateAction = "com.pelmenix.webrtcclient.hasupdate";
    public static String noUpdateAction = "com.pelmenix.webrtcclient.noupdate";
    public static String selfViewClickedAction = "com.pelmenix.webrtcclient.selfview.clicked";

    /**
     * Paging limits: the cap of 100 items equals ten pages at the default page size of 10.
     */
    public static int defaultPageSize = 10;
    public static int maxItemCount = 100;

    /**
     * Request codes passed when starting an activity for a result. The result callback tells
     * replies apart only by this number, so each must stay unique. Across this class, every
     * request code is distinct, and all lie between 23 and 999.
     */
    public static int requestCodeSelectMember = 105;
    public static int requestCodeAux = 103;
    public static int requestCodeEditGroup = 104;
    public static int requestCodeDocument = 37;
    public static int requestCodeContactEdit = 56;
    public static int requestCodeContactDetail = 57;
    public static int requestCodeContactList = 55;
    public static int requestCodeContactSearch = 58;
    public static int requestCodeMeetingRoom = 125;
    public static int requestCodeConference = 70;
    public static int requestCodeFileSelect = 23;
    public static int requestCodeImageSelect = 77;
    public static int requestCodeImagePreview = 78;
    public static int requestCodeVideoSelect = 75;
    public static int requestCodeCameraCapture = 333;
    public static int requestCodeHistory = 62;
    public static int requestCodeLogin = 60;
    public static int requestCodeRegister = 61;
    public static int requestCodeSettings = 64;
    public static int requestCodeSearch = 50;
    public static int requestCodeMaxWait = 150;
    /**
     * Request code 110 is counted apart from the result codes 111 and 112 below. A request code
     * says which call returned; a result code says what that call reported.
     */
    public static int REQUEST_CODE_USER_INFO = 110;

    /**
     * Result codes of the personal-info editors. They must differ from RESULT_OK (-1) and
     * RESULT_CANCELED (0), which the album and camera results use.
     */
    public static int RESULT_CODE_USER_INFO_CHANGED = 111;
    public static int RESULT_CODE_NICKNAME_CHANGED = 112;

    /**
     * Height in dp of a row's slide menu.
     */
    public static int slideMenuHeight = 50;

    /**
     * Keys for intent extras. An extra is found only by its exact key string, spelling and case
     * included, so senders and receivers must both use these fields rather than retype a key.
     */
    public static String extraMemberChoosed = "MEMBER_CHOOSED";
    public static String extraNewContact = "NEW_CONTACT";
    public static String extraIsChoosed = "ISCHOOSED";
    public static String extraIsSingleChoosed = "ISSINGLECHOOSED";
    public static String extraIsNewGroup = "ISNEWGROUP";
    public static String extraMeetingRoom = "MEETING_ROOM";
    public static String extraAddMemberContact = "ADDMEMBER_CONTACT";
    public static String extraExistedContact = "EXISTED_CONTACT";
    public static String extraSingleChooseFromContact = "SINGLECHOOSEFORMCONTACT";
    public static String extraGroupId = "GROUP_ID";
    public static String extraIsContactCompany = "ISCONTACTCOMPANY";
    public static String extraIsContactPersonal = "ISCONTACTPERSONAL";
    public static String extraIsGroup = "ISGROUP";
    public static String extraIsHaveDefaultHost = "ISHAVEDEFAULTHOST";
    public static String extraKeyContact = "KEY_CONTACT";
    public static String extraUserInfoDisplayName = "USERINFO_DISPLAYNAME";
    public static String extraUserInfoChange = "USERINFO_CHANGE";
    public static String extraIsMeeting = "ISMEEITNG";
    public static String extraIsMinus = "ISMINUS";
    public static String extraHeadPath = "HEADPATH";
    public static String extraIsMyself = "ISMYSELF";
    public static String extraChoosedConferenceRoom = "CHOOSED_CONFERENCE_ROOM";
    /**
     * Holds the same key string as extraChoosedConferenceRoom, so a value put under either field
     * is read back under the other. An intent holds only one value for the pair.
     */
    public static String extraChoosedConferenceRoomAlt = "CHOOSED_CONFERENCE_ROOM";
    public static String extraNewConferenceRoomName = "NEW_CONFERENCE_ROOM_NAME";
    public static String extraChoosedConferenceRoomBack = "CHOOSED_CONFERENCE_ROOM_BACK";
    public static String extraMeetingInfo = "MEETINGINFO";
    public static String extraCompanyContact = "COMPANYCONTACT";
    /**
     * The path is the name with a leading slash; change the two together so they keep matching.
     */
    public static String cloudMeetingPath = "/ccicloudmeeting";
    public static String cloudMeetingName = "ccicloudmeeting";

    /**
     * More extra keys. Each value is compared as an exact string and must differ from any other
     * key put into the same intent.
     */
    public static String extraConferenceAlias = "CONFERENCE_ALIAS";
    public static String extraCallLog = "CALL_LOG";
    public static String extraToken = "TOKEN";
    public static String extraCallType = "CALL_TYPE";
    public static String extraContactCompany = "CONTACT_COMPANY";
    public static String extraContactPhone = "CONTACT_PHONE";
    public static String extraIsContactPersonalActivity = "IS_CONTACT_PERSONAL_ACTIVITY";
    public static String extraConferenceBean = "CONFERENCEBEAN";
    public static String extraPinType = "PINTYPE";
    public static String extraHostPin = "HOSTPIN";
    public static String extraGuestPin = "GUESTPIN";
    public static String extraPersonalChangeType = "PERSONAL_CHANGE_TYPE";
    public static String extraPersonalChangePhone = "PERSONAL_CHANGE_PHONE";
    public static String extraPersonalChangeNickname = "PERSONAL_CHANGE_NICKNAME";
    public static String extraPersonalChangeEmail = "PERSONAL_CHANGE_EMAIL";
    public static String extraNewMeetingAdd = "NEWMEETINGADD";
    public static String extraSampleRecord = "SAMPLERECORD";
    public static String extraIsConference = "ISCONFERENCE";
    public static String extraSelectedPersons = "SELECTEDPERSONS";
    public static String extraPinIsCorrect = "PINISCORRECT";
    public static String extraBindPhone = "BINDPHONE";
    public static String extraBindEmail = "BINDEMAIL";
    public static String extraBindType = "BINDTYPE";
    public static String extraVideoToken = "VIDEOTOKEN";
    public static String extraVideoConferenceId = "VIDEOCONFERENCEID";
    public static String extraIsVideo = "ISVIDEO";
    public static String extraP2pCallBean = "P2PCALLBEAN";

    public static String extraLiveBean = "LIVEBEAN";

    /**
     * Keys for selected media, document and file data. They share one key space with every other
     * extra key here, so each value must differ from the keys used alongside it in an intent.
     */
    public static String extraLocalMediaList = "LOCALMEDIA_LIST";
    public static String extraImgPidList = "IMGPID_LIST";
    public static String extraDeletePidList = "DELETEPID_LIST";
    public static String extraImgPath = "IMG_PATH";
    public static String extraTagHead = "TAG_HEAD";
    public static String extraSelectedDocs = "SELECTED_DOCS";
    public static String extraIsShareDoc = "IS_SHARE_DOC";
    public static String extraMyDocument = "MY_DOCUMENT";
    public static String extraIsDocument = "IS_DOCUMENT";
    public static String extraIsDocRecord = "IS_DOC_RECORD";
    public static String extraDocRecordShare = "DOC_RECORD_SHARE";
    public static String extraIsFile = "IS_FILE";
    public static String extraIsRecord = "IS_RECORD";


    /**
     * The codes 999, 998 and the file-edit code 997 sit next to each other, above the lower codes,
     * so none collides with another request code in this class.
     */
    public static int requestCodeFileMax = 999;
    public static int requestCodeFileMin = 998;

    public static String extraMoreFileType = "MORE_FILE_TYPE";
    public static String extraMoreFileKey = "MORE_FILE_KEY";
    public static String extraFileEdit = "FILE_EDIT";
    public static int requestCodeFileEdit = 997;

    public static String extraConferenceId = "CONFERENCE_ID";

    /**
     * The personal-info editor: which field it edits (one of the FIELD_ values), and the user or
     * nickname it returns.
     */
    public static String EXTRA_EDIT_FIELD = "EDIT_FIELD";
    public static String EXTRA_USER_INFO = "USER_INFO";
    public static String EXTRA_NICKNAME = "NICKNAME";
    public static String FIELD_PHONE = "FIELD_PHONE";
    public static String FIELD_NICKNAME = "FIELD_NICKNAME";
    public static String FIELD_EMAIL = "FIELD_EMAIL";

}
