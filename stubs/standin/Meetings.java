// Stand-in for the portal server's meetings, in memory: each is a conference of Conferences, which the portal
// controls, so SDK clients see each change. Record files play at the playback base + "/play" + downloadUrl; speak()
// stands in for the outside speech recogniser. All methods hold this object's lock.
package standin;

import static standin.Conferences.json;
import static standin.Conferences.put;
import static standin.Portal.failure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Meetings {
    /** KB per second of recording (2 Mbit/s); record sizes are in KB, as the app reads them. */
    static final long RECORD_RATE = 256;
    private static final long MINUTE = 60 * 1000;
    private static final long TRANSFER_TIME = 2000;
    private static final List<String> LAYOUTS = Arrays.asList("one", "1:0", "two", "4:0", "three", "1:7", "four", "1:21");

    class Meeting {
        final String id = UUID.randomUUID().toString();
        final Portal.User creator;
        long created = System.currentTimeMillis();
        final String extractedCode = Portal.digits(8);
        final String transactionNo = Conferences.randomHex(8);
        long modified = created;
        String name;
        String agenda;
        String type;
        String number;
        String pin;
        String guestPin;
        String rooms;
        String screenMode = "three";
        long start;
        long endedAt;
        int duration;
        int version;
        int lines;
        boolean autoRecord;
        boolean autoRecorded;
        boolean cancelled;
        boolean open = true;
        JSONArray participants;
        JSONArray confRooms;
        final JSONArray files = new JSONArray();
        final JSONArray records = new JSONArray();
        final JSONArray notices = new JSONArray();
        JSONObject recording;
        JSONObject live;
        /** Terminal addresses (participants' and dialled ones) and their names. */
        final Map<String, String> terminals = new LinkedHashMap<>();
        final Set<String> readers = new HashSet<>();

        Meeting(Portal.User creator) {
            this.creator = creator;
        }
    }

    private final Portal portal;
    private final Conferences conferences;
    private final String base;
    private final Map<String, Meeting> meetings = new LinkedHashMap<>();
    /** Meeting-room terminals in a call: account -> conference alias. */
    private final Map<String, String> roomCalls = new HashMap<>();
    private int nextNumber = 8000001;

    Meetings(Portal portal, Conferences conferences, String base) {
        this.portal = portal;
        this.conferences = conferences;
        this.base = base;
    }

    /** 1 ready, 6 starting within ten minutes, 2 going, 3 ended, 4 over by the clock, 5 cancelled. */
    private static int status(Meeting m, long now) {
        if (m.cancelled) {
            return 5;
        }
        if (m.endedAt > 0) {
            return 3;
        }
        if (now >= m.start + m.duration * MINUTE) {
            return 4;
        }
        if (now >= m.start) {
            return 2;
        }
        return now >= m.start - 10 * MINUTE ? 6 : 1;
    }

    private static long endTime(Meeting m) {
        return m.endedAt > 0 ? m.endedAt : m.start + m.duration * MINUTE;
    }

    private static boolean visible(Meeting m, Portal.User user) {
        return m.creator == user || m.participants.toString().contains("\"id\":\"" + user.id + "\"");
    }

    private static boolean isHost(Meeting m, Portal.User user) {
        for (int i = 0; i < m.participants.length(); i++) {
            JSONObject p = m.participants.optJSONObject(i);
            if (p.optString("id").equals(user.id) && !p.optBoolean("guest")) {
                return true;
            }
        }
        return m.creator == user;
    }

    /** A meeting the user sees, by its id or, failing that, by its number (the one going, else the latest). */
    private Meeting meeting(Portal.User user, String key) {
        Meeting found = meetings.get(key);
        for (Meeting m : found == null ? meetings.values() : new ArrayList<Meeting>()) {
            if (m.number.equals(key) && (found == null || status(found, System.currentTimeMillis()) != 2)) {
                found = m;
            }
        }
        if (found == null || user != null && !visible(found, user)) {
            throw failure(404, "会议不存在");
        }
        return found;
    }

    private Meeting hosted(Portal.User user, String key) {
        Meeting m = meeting(user, key);
        if (!isHost(m, user)) {
            throw failure(403, "您不是该会议的主持人");
        }
        return m;
    }

    private Meeting going(Portal.User user, String key) {
        Meeting m = hosted(user, key);
        if (status(m, System.currentTimeMillis()) != 2) {
            throw failure(400, "会议未在进行中");
        }
        return m;
    }

    private List<JSONObject> select(Portal.User user, Predicate<Integer> status, boolean newestFirst) throws JSONException {
        long now = System.currentTimeMillis();
        List<Meeting> list = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            if (visible(m, user) && status.test(status(m, now))) {
                list.add(m);
            }
        }
        list.sort((a, b) -> newestFirst ? Long.compare(b.start, a.start) : Long.compare(a.start, b.start));
        List<JSONObject> rows = new ArrayList<>();
        for (Meeting m : list) {
            rows.add(toJson(m, user));
        }
        return rows;
    }

    synchronized JSONArray going(Portal.User user) throws JSONException {
        return new JSONArray(select(user, s -> s == 2, false));
    }

    synchronized JSONArray ready(Portal.User user) throws JSONException {
        return new JSONArray(select(user, s -> s == 1 || s == 6, false));
    }

    synchronized JSONObject history(Portal.User user, int page, int rows) throws JSONException {
        return Portal.page(select(user, s -> s >= 3, true), page, rows);
    }

    synchronized JSONObject search(Portal.User user, String key, int page) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : select(user, s -> true, true)) {
            if ((row.optString("name") + row.optString("number") + row.optString("agenda")).contains(key)) {
                rows.add(row);
            }
        }
        return Portal.page(rows, page, 10);
    }

    /** By meetings shared with the user, most first. */
    synchronized List<String> partners(Portal.User user) {
        Map<String, Integer> counts = new HashMap<>();
        for (Meeting m : meetings.values()) {
            for (int i = 0; visible(m, user) && i < m.participants.length(); i++) {
                counts.merge(m.participants.optJSONObject(i).optString("id"), 1, Integer::sum);
            }
        }
        List<String> ids = new ArrayList<>(counts.keySet());
        ids.sort((a, b) -> counts.get(b) - counts.get(a));
        return ids;
    }

    /** As the app reads it (CONF). */
    private JSONObject toJson(Meeting m, Portal.User viewer) throws JSONException {
        JSONObject status = statusJson(m);
        int liveStatus = m.live == null ? 0 : m.live.getInt("liveStatus");
        JSONObject json = json("id", m.id, "name", m.name, "number", m.number, "startTime", m.start, "endTime", endTime(m),
                "createDatetime", m.created, "modifyDatetime", m.modified, "duration", m.duration, "status", status.get("status"),
                "readyStatus", 1, "type", m.type, "pin", m.pin, "guestPin", m.guestPin, "mcpin", m.pin,
                "extractedCode", m.extractedCode, "agenda", m.agenda, "transactionNo", m.transactionNo, "mobile", true,
                "video", true, "record", m.autoRecord, "live", m.live != null && liveStatus != 4, "liveStatus", liveStatus,
                "readed", m.creator == viewer || m.readers.contains(viewer.id));
        return put(json, "hasHost", status.get("hostTerminal") != JSONObject.NULL, "needHost", false, "autoCall", false,
                "beforeNotice", m.notices.length() > 0, "communicationMode", status.get("communicationMode"),
                "createuser", json("name", m.creator.name, "id", m.creator.id, "deptName", portal.deptName(m.creator),
                        "phone", m.creator.phone),
                "participants", m.participants, "confRooms", m.confRooms, "rooms", m.rooms, "confFiles", m.files,
                "recordFiles", m.records, "notices", m.notices, "noticeFeedbacked", 0, "noticeFeedbacks", m.notices.length(),
                "terminals", status.get("terminals"));
    }

    /** id "" creates; the body is the one NewMeetingActivity builds. */
    synchronized JSONObject save(Portal.User user, JSONObject body) throws JSONException {
        long now = System.currentTimeMillis();
        String id = body.optString("id");
        Meeting m = id.isEmpty() ? new Meeting(user) : hosted(user, id);
        if (status(m, now) >= 3 && !id.isEmpty()) {
            throw failure(400, "会议已结束");
        }
        String name = body.optString("name").trim();
        int duration = body.optInt("duration");
        boolean immediate = "immediate".equals(body.optString("type"));
        long start = immediate ? (id.isEmpty() ? now : m.start) : parseTime(body.optString("startTime"));
        String pin = body.optString("pin", body.optString("mcpin"));
        String guestPin = body.optString("guestPin");
        String number = body.optString("number").trim();
        if (name.isEmpty() || duration <= 0) {
            throw failure(400, "请填写会议主题和时长");
        }
        if (!immediate && start < now - MINUTE && start != m.start) {
            throw failure(400, "开始时间不能早于当前时间");
        }
        if (!pin.matches("(\\d{4})?") || !guestPin.matches("(\\d{4})?")) {
            throw failure(400, "密码须为4位数字");
        }
        if (!number.isEmpty() && portal.roomOwner(number) != user) {
            throw failure(400, "只能使用自己的云会议室");
        }
        number = !number.isEmpty() ? number : m.number != null ? m.number : String.valueOf(nextNumber++);
        for (Meeting other : meetings.values()) {
            if (other != m && other.number.equals(number) && status(other, now) < 3
                    && start < endTime(other) && other.start < start + duration * MINUTE) {
                throw failure(409, "该云会议室在此时间已有会议");
            }
        }
        if (body.optBoolean("record")) {
            checkRecord(user);
        }
        m.name = name;
        m.agenda = body.optString("agenda");
        m.type = immediate ? "immediate" : "common";
        m.start = start;
        m.duration = duration;
        m.number = number;
        m.pin = !pin.isEmpty() ? pin : m.pin != null ? m.pin : Portal.digits(4);
        m.guestPin = !guestPin.isEmpty() ? guestPin : m.guestPin != null ? m.guestPin : Portal.digits(4);
        m.autoRecord = body.optBoolean("record");
        m.confRooms = body.optJSONArray("confRooms") == null ? new JSONArray() : body.getJSONArray("confRooms");
        m.rooms = body.optString("rooms");
        m.participants = participants(m, body.optJSONArray("participants") == null ? new JSONArray() : body.getJSONArray("participants"));
        m.modified = now;
        m.version++;
        meetings.put(m.id, m);
        openConference(m);
        return toJson(m, user);
    }

    private static long parseTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
        } catch (ParseException e) {
            throw failure(400, "开始时间格式错误");
        }
    }

    /** Company users are filled in from the directory; the creator is always a host. */
    private JSONArray participants(Meeting m, JSONArray given) throws JSONException {
        JSONArray list = new JSONArray();
        m.terminals.clear();
        boolean creatorIn = false;
        for (int i = 0; i <= given.length(); i++) {
            JSONObject p = i < given.length() ? given.getJSONObject(i) : creatorIn ? null : json("id", m.creator.id);
            Portal.User user = p == null || p.optString("id").isEmpty() ? null : portal.find(p.optString("id"));
            if (p == null || user != null && list.toString().contains("\"id\":\"" + user.id + "\"")) {
                continue;
            }
            JSONObject row = user == null ? p : portal.contact(user, m.creator);
            String address = user == null ? p.optString("address") : user.address();
            creatorIn |= user == m.creator;
            list.put(json("name", row.optString("name"), "id", user == null ? "" : user.id, "email", row.optString("email"),
                    "phone", row.optString("phone"), "imPhone", "", "deptName", row.optString("deptName"),
                    "positions", row.optString("positionName"), "guest", user != m.creator && p.optBoolean("guest", true),
                    "type", user == null ? "outside" : "user", "conferenceUserId", portal.next("cu"),
                    "accounts", user != null ? row.getJSONArray("accounts") : address.isEmpty() ? new JSONArray()
                            : new JSONArray().put(json("address", address, "status", "offline"))));
            if (!address.isEmpty()) {
                m.terminals.put(address, row.optString("name"));
            }
        }
        return list;
    }

    private void openConference(Meeting m) {
        Conferences.Conference c = conferences.conference(m.number);
        if (c == null || !c.hostPin.equals(m.pin) || !c.guestPin.equals(m.guestPin)) {
            conferences.create(m.number, m.pin, m.guestPin);
        }
    }

    private void close(Meeting m, long now) throws JSONException {
        m.open = false;
        finishRecording(m, now);
        if (m.live != null && m.live.getInt("liveStatus") % 3 != 0) {
            put(m.live, "liveStatus", 3, "endTime", now);
        }
        conferences.remove(m.number);
        portal.reopenRoom(m.number);
    }

    synchronized void tick(long now) throws JSONException {
        for (Meeting m : meetings.values()) {
            int status = status(m, now);
            if (status == 2 && m.open) {
                openConference(m);
                if (m.live != null && m.live.getInt("liveStatus") == 0) {
                    put(m.live, "liveStatus", 1, "startTime", now);
                }
                if (m.autoRecord && !m.autoRecorded) {
                    m.autoRecorded = true;
                    if (m.creator.mayRecord && used(m.creator) < m.creator.recordQuota) {
                        beginRecording(m, now);
                    }
                }
            } else if (status >= 3 && m.open) {
                close(m, now);
            }
            for (int i = 0; i < m.records.length(); i++) {
                JSONObject record = m.records.getJSONObject(i);
                if (record.optString("transferStatus").equals("transfering") && record.getLong("transferAt") <= now) {
                    put(record, "transferStatus", "transfered", "downloadable", true);
                }
            }
        }
    }

    synchronized void start(Portal.User user, String id) {
        Meeting m = hosted(user, id);
        int status = status(m, System.currentTimeMillis());
        if (status >= 3) {
            throw failure(400, "会议已结束");
        }
        if (status != 2) {
            m.start = System.currentTimeMillis();
            m.modified = m.start;
            openConference(m);
        }
    }

    synchronized void end(Portal.User user, String id) throws JSONException {
        Meeting m = going(user, id);
        m.endedAt = System.currentTimeMillis();
        close(m, m.endedAt);
    }

    synchronized void cancel(Portal.User user, String id) throws JSONException {
        Meeting m = meeting(user, id);
        if (m.creator != user) {
            throw failure(403, "只有会议创建者可以取消会议");
        }
        int status = status(m, System.currentTimeMillis());
        if (status != 1 && status != 6) {
            throw failure(400, "会议已开始或已结束，不能取消");
        }
        m.cancelled = true;
        close(m, System.currentTimeMillis());
    }

    synchronized void extend(Portal.User user, String id, int minutes) {
        Meeting m = going(user, id);
        if (minutes <= 0) {
            throw failure(400, "延长时间无效");
        }
        m.duration += minutes;
        m.modified = System.currentTimeMillis();
    }

    /** As if the meeting had been made millis earlier. */
    public synchronized void backdate(String id, long millis) {
        Meeting m = meeting(null, id);
        m.created -= millis;
        m.modified -= millis;
    }

    synchronized void read(Portal.User user, String id) {
        meeting(user, id).readers.add(user.id);
    }

    /** user null: a guest, who must give one of its PINs. */
    synchronized JSONObject byNumber(Portal.User user, String number, String pin) {
        Meeting m = meeting(null, number);
        if (user == null && !pin.equals(m.pin) && !pin.equals(m.guestPin)) {
            throw failure(403, "会议密码错误");
        }
        return json("id", m.id, "number", m.number, "guestPin", m.guestPin, "startTime", m.start, "duration", m.duration,
                "extractedCode", m.extractedCode);
    }

    /** {name, number, guest PIN} of the share code's meeting. */
    synchronized String[] byCode(String code) {
        for (Meeting m : meetings.values()) {
            if (m.extractedCode.equals(code) && !m.cancelled) {
                return new String[]{m.name, m.number, m.guestPin};
            }
        }
        throw failure(404, "会议不存在");
    }

    /** Served by the download path. */
    public synchronized void attach(String meetingId, String fileName, byte[] data) throws JSONException {
        Meeting m = meeting(null, meetingId);
        long now = System.currentTimeMillis();
        String pid = portal.store(m.creator, fileName, "application/octet-stream", data);
        m.files.put(json("id", portal.next("cf"), "createDatetime", now, "modifyDatetime", now, "filePath", fileName,
                "fileName", fileName, "uploader", m.creator.name, "pidPath", pid,
                "confFileType", fileName.substring(fileName.lastIndexOf('.') + 1), "size", data.length));
    }

    private static String address(Conferences.Participant p) {
        return p.uri.isEmpty() ? p.uuid : p.uri.substring(p.uri.indexOf(':') + 1);
    }

    /** The participant at a terminal address: dialled there, with that uuid, or joined under the terminal's name. */
    private Conferences.Participant find(Meeting m, String address) {
        Conferences.Conference c = m.open ? conferences.conference(m.number) : null;
        synchronized (conferences) {
            for (Conferences.Participant p : c == null ? new ArrayList<Conferences.Participant>() : c.participants.values()) {
                if (address.equals(address(p)) || p.uri.isEmpty() && p.displayName.equals(m.terminals.get(address))) {
                    return p;
                }
            }
        }
        return null;
    }

    private JSONObject terminal(Meeting m, String address, String name, Conferences.Participant p) {
        boolean in = p != null;
        String userId = "";
        for (int i = 0; i < m.participants.length(); i++) {
            JSONObject entry = m.participants.optJSONObject(i);
            if (entry.optString("name").equals(in ? p.displayName : name) || entry.toString().contains("\"address\":\"" + address + "\"")) {
                userId = entry.optString("id");
            }
        }
        return json("name", in ? p.displayName : name, "address", address,
                "status", !in ? "disconnected" : p.serviceType.equals("conference") ? "connected" : p.serviceType,
                "audioRxMuted", in && p.muted, "videoRxMuted", in && p.audioOnly, "mainFlag", in && p.spotlight > 0,
                "participantId", in ? p.uuid : "", "participantType", in ? p.protocol : "", "qualityEvaluating", in && p.hasMedia ? 1 : 0,
                "guest", !in || !p.isChair(), "userId", userId);
    }

    private JSONObject statusJson(Meeting m) throws JSONException {
        Conferences.Conference c = m.open ? conferences.conference(m.number) : null;
        JSONArray terminals = new JSONArray();
        Object host = JSONObject.NULL;
        int online = 0;
        synchronized (conferences) {
            Set<Conferences.Participant> shown = new HashSet<>();
            for (Map.Entry<String, String> t : m.terminals.entrySet()) {
                Conferences.Participant p = find(m, t.getKey());
                shown.add(p);
                terminals.put(terminal(m, t.getKey(), t.getValue(), p));
            }
            for (Conferences.Participant p : c == null ? new ArrayList<Conferences.Participant>() : c.participants.values()) {
                if (!shown.contains(p)) {
                    terminals.put(terminal(m, address(p), p.displayName, p));
                }
            }
            for (int i = 0; i < terminals.length(); i++) {
                JSONObject t = terminals.getJSONObject(i);
                online += t.getString("status").equals("connected") ? 1 : 0;
                host = host == JSONObject.NULL && !t.getBoolean("guest") ? t.getString("address") : host;
            }
        }
        boolean muted = c != null && c.guestsMuted;
        int status = status(m, System.currentTimeMillis());
        return json("id", m.id, "status", status, "screenMode", m.screenMode, "communicationMode", muted ? "host" : "voicing",
                "lock", c != null && c.locked, "startTime", m.start, "endTime", endTime(m), "silence", muted,
                "doubleStream", c != null && c.presenter != null, "record", m.recording != null, "autoRecall", false,
                "end", status >= 3, "terminalAmount", terminals.length(), "onlineTerminalAmount", online,
                "offlineTerminalAmount", terminals.length() - online, "hostTerminal", host, "type", m.type,
                "message", JSONObject.NULL, "guestsMuted", muted, "version", m.version, "terminals", terminals);
    }

    synchronized JSONObject status(Portal.User user, String id) throws JSONException {
        return statusJson(meeting(user, id));
    }

    private void command(Meeting m, Conferences.Participant p, String command, JSONObject body) throws JSONException {
        if (p == null) {
            throw failure(404, "终端不在会议中");
        }
        conferences.portalCommand(m.number, p.uuid, command, body);
    }

    private void dial(Meeting m, String address, String name, boolean guest) throws JSONException {
        if (address.isEmpty()) {
            throw failure(400, "终端地址不能为空");
        }
        m.terminals.putIfAbsent(address, name);
        conferences.portalCommand(m.number, "dial", json("destination", address, "protocol", "sip",
                "role", guest ? "guest" : "chair", "display_name", name));
    }

    /**
     * A control action on terminals [{address, ...}]: mute {mute}, hangup, call {guest}, invite {name}, delete,
     * host {guest}, speaker (the first address; none cancels).
     */
    synchronized void control(Portal.User user, String id, String action, JSONArray items) throws JSONException {
        Meeting m = going(user, id);
        if (action.equals("speaker")) {
            synchronized (conferences) {
                for (Conferences.Participant p : new ArrayList<>(conferences.conference(m.number).participants.values())) {
                    if (p.spotlight > 0) {
                        command(m, p, "spotlightoff", new JSONObject());
                    }
                }
            }
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String address = item.optString("address");
            Conferences.Participant p = find(m, address);
            switch (action) {
                case "mute":
                    command(m, p, item.optBoolean("mute", true) ? "mute" : "unmute", new JSONObject());
                    break;
                case "hangup":
                    command(m, p, "disconnect", new JSONObject());
                    break;
                case "call":
                case "invite":
                    if (p == null) {
                        dial(m, address, item.optString("name", m.terminals.getOrDefault(address, address)),
                                action.equals("invite") || item.optBoolean("guest", true));
                    }
                    break;
                case "delete":
                    if (p != null) {
                        command(m, p, "disconnect", new JSONObject());
                    }
                    m.terminals.remove(address);
                    break;
                case "host":
                    command(m, p, "role", json("role", item.optBoolean("guest") ? "guest" : "chair"));
                    break;
                case "speaker":
                    command(m, p, "spotlighton", new JSONObject());
                    break;
                default:
                    throw failure(404, "未知操作");
            }
        }
        m.version++;
    }

    synchronized void muteAll(Portal.User user, String id, boolean mute) throws JSONException {
        conferences.portalCommand(going(user, id).number, mute ? "muteguests" : "unmuteguests", new JSONObject());
    }

    synchronized void lock(Portal.User user, String id, boolean lock) throws JSONException {
        conferences.portalCommand(going(user, id).number, lock ? "lock" : "unlock", new JSONObject());
    }

    synchronized void screenMode(Portal.User user, String id, String mode) throws JSONException {
        Meeting m = going(user, id);
        int index = LAYOUTS.indexOf(mode);
        if (index < 0 || index % 2 != 0) {
            throw failure(400, "未知的分屏模式");
        }
        conferences.portalCommand(m.number, "override_layout", json("view", LAYOUTS.get(index + 1), "override", true));
        m.screenMode = mode;
    }

    /** Mail, SMS and WeChat are outside services: what they would send is kept in notices. */
    synchronized void notice(Portal.User user, String id, JSONObject body) throws JSONException {
        Meeting m = hosted(user, id);
        int before = m.notices.length();
        JSONArray users = body.optJSONArray("users") == null ? new JSONArray() : body.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject to = users.getJSONObject(i);
            for (String[] way : new String[][]{{"mail", "email"}, {"sms", "phone"}, {"webChat", "id"}}) {
                if (body.optBoolean(way[0]) && !to.optString(way[1]).isEmpty()) {
                    m.notices.put(way[0] + ":" + to.optString(way[1]));
                }
            }
        }
        if (m.notices.length() == before) {
            throw failure(400, "没有可通知的联系人");
        }
    }

    /** A room terminal dials a number's conference (number@domain too), or the personal room of the user peer names. */
    synchronized void roomCall(String account, String peer) throws JSONException {
        String name = room(account);
        Conferences.Conference c = conferences.conference(peer);
        Portal.User callee = c == null ? portal.find(peer) : null;
        if (callee != null) {
            c = conferences.conference(callee.vmr.optString("number"));
        }
        if (c == null) {
            throw failure(404, "会议号码不存在");
        }
        roomCalls.put(account, c.alias);
        conferences.portalCommand(c.alias, "dial", json("destination", account, "protocol", "sip", "role", "guest", "display_name", name));
    }

    /** id: the terminal's account or name. */
    synchronized void roomHangUp(String id) throws JSONException {
        for (String[] terminal : portal.terminals) {
            Conferences.Conference c = conferences.conference(roomCalls.getOrDefault(terminal[1], "-"));
            if ((terminal[0].equals(id) || terminal[1].equals(id)) && c != null) {
                synchronized (conferences) {
                    for (Conferences.Participant p : new ArrayList<>(c.participants.values())) {
                        if (address(p).equals(terminal[1])) {
                            conferences.portalCommand(c.alias, p.uuid, "disconnect", new JSONObject());
                        }
                    }
                }
                roomCalls.remove(terminal[1]);
                return;
            }
        }
        throw failure(404, "终端未在通话中");
    }

    private String room(String account) {
        for (String[] terminal : portal.terminals) {
            if (terminal[1].equals(account)) {
                return terminal[0];
            }
        }
        throw failure(404, "终端不存在");
    }

    private long used(Portal.User user) {
        long used = 0;
        for (Meeting m : meetings.values()) {
            for (int i = 0; m.creator == user && i < m.records.length(); i++) {
                used += m.records.optJSONObject(i).optLong("size");
            }
        }
        return used;
    }

    /** 510 without recording permission, 509 once the user's recordings fill recordQuota. */
    synchronized void checkRecord(Portal.User user) {
        if (!user.mayRecord) {
            throw failure(510, "您没有录制权限");
        }
        if (used(user) >= user.recordQuota) {
            throw failure(509, "录制存储空间已用完");
        }
    }

    private void beginRecording(Meeting m, long now) {
        String id = portal.next("r");
        m.recording = json("id", id, "recordId", id, "sid", "s" + id, "downloadUrl", "/" + id + ".mp4", "createDatetime", now,
                "fileCreateTime", now, "conferenceTextList", new JSONArray());
    }

    private void finishRecording(Meeting m, long now) throws JSONException {
        JSONObject record = m.recording;
        if (record != null) {
            m.recording = null;
            long seconds = Math.max(1, (now - record.getLong("fileCreateTime")) / 1000);
            StringBuilder content = new StringBuilder();
            JSONArray lines = record.getJSONArray("conferenceTextList");
            for (int i = 0; i < lines.length(); i++) {
                content.append(lines.getJSONObject(i).getString("speaker")).append(": ").append(lines.getJSONObject(i).getString("onebest")).append('\n');
            }
            m.records.put(put(record, "fileName", m.name + "_" + record.getString("id") + ".mp4", "duration", seconds,
                    "size", seconds * RECORD_RATE, "content", content.toString().trim(), "transfer", m.creator.mayTranscribe,
                    "downloadable", false, "watchable", true, "transferStatus", "untransfer"));
        }
    }

    synchronized void startRecording(Portal.User user, String id) {
        Meeting m = going(user, id);
        if (m.recording != null) {
            throw failure(400, "会议正在录制");
        }
        checkRecord(user);
        beginRecording(m, System.currentTimeMillis());
    }

    synchronized void endRecording(Portal.User user, String id) throws JSONException {
        Meeting m = hosted(user, id);
        if (m.recording == null) {
            throw failure(400, "会议未在录制");
        }
        finishRecording(m, System.currentTimeMillis());
    }

    /** request asks for the transfer, which the clock completes. */
    synchronized JSONObject transfer(Portal.User user, String recordId, boolean request) {
        for (Meeting m : meetings.values()) {
            for (int i = 0; visible(m, user) && i < m.records.length(); i++) {
                JSONObject record = m.records.optJSONObject(i);
                if (record.optString("id").equals(recordId)) {
                    if (request && !record.optBoolean("transfer")) {
                        throw failure(403, "未开通转写服务");
                    }
                    if (request && record.optString("transferStatus").equals("untransfer")) {
                        put(record, "transferStatus", "transfering", "transferAt", System.currentTimeMillis() + TRANSFER_TIME);
                    }
                    return json("id", recordId, "transferStatus", record.optString("transferStatus"));
                }
            }
        }
        throw failure(404, "录制文件不存在");
    }

    /** What the speech recogniser heard: a line of the number's recording in progress; false if none. */
    public synchronized boolean speak(String number, String speaker, String words) throws JSONException {
        Meeting m = meeting(null, number);
        JSONObject record = m.recording;
        if (record == null) {
            return false;
        }
        record.getJSONArray("conferenceTextList").put(json("onebest", words, "speaker", speaker,
                "bg", System.currentTimeMillis() - record.getLong("fileCreateTime"), "seq", ++m.lines,
                "recordId", record.getString("recordId"), "sid", record.getString("sid"), "conferenceId", m.id,
                "fileCreateTime", record.getLong("fileCreateTime")));
        return true;
    }

    /** Lines after query {seq, size, recordId, sid}, of the records and the recording. */
    synchronized JSONArray transcript(Portal.User user, String id, JSONObject query) throws JSONException {
        Meeting m = meeting(user, id);
        JSONArray records = new JSONArray(m.records.toString());
        if (m.recording != null) {
            records.put(m.recording);
        }
        JSONArray lines = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            JSONArray text = record.getJSONArray("conferenceTextList");
            for (int j = 0; j < text.length() && lines.length() < query.optInt("size", 20); j++) {
                JSONObject line = text.getJSONObject(j);
                if (line.getInt("seq") > query.optInt("seq") && record.getString("recordId").equals(query.optString("recordId", record.getString("recordId")))
                        && record.getString("sid").equals(query.optString("sid", record.getString("sid")))) {
                    lines.put(line);
                }
            }
        }
        return lines;
    }

    // liveStatus: 0 not started, 1 living, 2 paused, 3 ended, 4 deleted

    synchronized JSONObject live(Portal.User user, String id) {
        Meeting m = meeting(user, id);
        if (m.live == null) {
            throw failure(404, "该会议未设置直播");
        }
        return m.live;
    }

    synchronized JSONObject saveLive(Portal.User user, JSONObject body) throws JSONException {
        Meeting m = hosted(user, body.optString("conferenceId"));
        long now = System.currentTimeMillis();
        if (m.live == null || m.live.getInt("liveStatus") == 4) {
            String stream = base.replaceFirst("^http", "rtmp") + "/live/" + m.id;
            m.live = json("id", portal.next("l"), "createDatetime", now, "conferenceId", m.id, "liveStatus", 0,
                    "startTime", m.start, "endTime", endTime(m), "title", m.name, "contentType", 1, "payType", 0,
                    "lookBack", false, "imgUrl", "", "password", "", "introduce", "", "introduceImgs", "",
                    "rtmpSDUrl", stream + "_sd", "rtmpHDUrl", stream + "_hd", "hlsSDUrl", base + "/live/" + m.id + "_sd.m3u8",
                    "hlsHDUrl", base + "/live/" + m.id + "_hd.m3u8", "url", base + "/h5/live/watch?id=" + m.id);
        }
        for (String key : new String[]{"imgUrl", "password", "introduce", "introduceImgs", "contentType", "payType", "lookBack", "title"}) {
            if (body.has(key)) {
                m.live.put(key, body.get(key));
            }
        }
        return put(m.live, "modifyDatetime", now);
    }

    synchronized String liveAction(Portal.User user, String id, String action) throws JSONException {
        Meeting m = hosted(user, id);
        int status = m.live == null ? 4 : m.live.getInt("liveStatus");
        long now = System.currentTimeMillis();
        if (status == 4 || status == 3 && !action.equals("delete")) {
            throw failure(400, status == 4 ? "该会议未设置直播" : "直播已结束");
        }
        switch (action) {
            case "start":
                if (status(m, now) != 2) {
                    throw failure(400, "会议未在进行中");
                }
                put(m.live, "liveStatus", 1, "startTime", status == 0 ? now : m.live.getLong("startTime"));
                return "直播已开始";
            case "suspend":
                if (status != 1) {
                    throw failure(400, "直播未在进行中");
                }
                put(m.live, "liveStatus", 2);
                return "直播已暂停";
            case "end":
                put(m.live, "liveStatus", 3, "endTime", now);
                return "直播已结束";
            default:
                put(m.live, "liveStatus", 4);
                return "直播已删除";
        }
    }

    /** The watch page's title and state, or null. */
    synchronized String[] liveTitle(String id) {
        Meeting m = meetings.get(id);
        return m == null || m.live == null ? null
                : new String[]{m.live.optString("title"), new String[]{"未开始", "直播中", "已暂停", "已结束", "已删除"}[m.live.optInt("liveStatus")]};
    }
}
