// Stand-in for the portal server's accounts, contacts, files and rooms, in memory. SMS and mail are outside
// services: codes stay here for code(). All methods hold this object's lock.
package standin;

import static standin.Conferences.json;
import static standin.Conferences.put;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps accounts, sessions, verification codes, uploaded files, contacts, groups and rooms in
 * memory, seeding the tenant, departments, users, rooms, terminals and recording samples from the
 * directory.tsv resource when it is built. Every user that add() takes in gets a conference room
 * opened through Conferences, and each password that account() or setPassword() sets is registered
 * there under the user's address, so Conferences must be ready before this constructor runs. Login
 * and refresh hand out random hex tokens that session() maps back to a user, checking the
 * account's expiry again on every call.
 */
public class Portal {
    /** The conference domain the app appends to numbers by default (its conference_domain setting). */
    public static final String DOMAIN = "conference.example";
    /** On registering. */
    static final long TRIAL = 30L * 24 * 3600 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public class User {
        public final String id;
        public final String userName;
        String name;
        String deptId = "";
        String position = "";
        String phone = "";
        String email = "";
        String displayName;
        String head = "";
        String password;
        /** When the account's use ends: from then on login answers 507. */
        public long expiresAt = Long.MAX_VALUE;
        /** Whether the user may record (else 510), and the KB the recordings of the user's meetings may fill (else 509). */
        public boolean mayRecord = true;
        public long recordQuota = 4L << 20;
        /** Whether the transcription service is open for the user. */
        public boolean mayTranscribe = true;
        final JSONObject vmr;
        final List<JSONObject> personal = new ArrayList<>();
        final Set<String> favorites = new LinkedHashSet<>();
        final List<JSONObject> groups = new ArrayList<>();
        final List<JSONObject> calls = new ArrayList<>();

        User(String id, String userName, String name, String vmrNumber) {
            this.id = id;
            this.userName = userName;
            this.name = name;
            vmr = json("id", "v" + id, "name", name, "number", vmrNumber, "pin", digits(4), "guestPin", digits(4));
        }

        /** The user's conference address, which the SDK registers and meetings dial. */
        public String address() {
            return userName + "@" + DOMAIN;
        }
    }

    static class StoredFile {
        final String name;
        final String type;
        final byte[] data;
        final User owner;

        StoredFile(String name, String type, byte[] data, User owner) {
            this.name = name;
            this.type = type;
            this.data = data;
            this.owner = owner;
        }
    }

    private final Conferences conferences;
    private String tenant = "";
    private String model = "model2";
    private final Map<String, String[]> depts = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    final List<String[]> rooms = new ArrayList<>();
    final List<String[]> terminals = new ArrayList<>();
    final JSONArray samples = new JSONArray();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, String[]> wechatTokens = new HashMap<>();
    private final Set<String> wechatCodes = new LinkedHashSet<>();
    private int nextId = 1000;
    private int nextRoom = 6100001;

    Portal(Conferences conferences) throws IOException {
        this.conferences = conferences;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Portal.class.getResourceAsStream("directory.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                switch (line.startsWith("#") ? "" : f[0]) {
                    case "tenant":
                        tenant = f[1];
                        model = f[2];
                        break;
                    case "dept":
                        depts.put(f[1], new String[]{f[1], f[2], f[3].equals("-") ? "" : f[3]});
                        break;
                    case "user":
                        User user = add(new User(f[1], f[2], f[3], f[8]));
                        user.deptId = f[4];
                        user.position = f[5];
                        user.phone = f[6];
                        user.email = f[7];
                        break;
                    case "room":
                    case "terminal":
                        (f[0].equals("room") ? rooms : terminals).add(new String[]{f[1], f[2]});
                        break;
                    case "sample":
                        samples.put(sample(f));
                        break;
                }
            }
        }
    }

    private JSONObject sample(String[] f) {
        JSONArray lines = new JSONArray();
        long created = System.currentTimeMillis();
        String id = next("s");
        for (String said : f[3].split("\\|")) {
            int colon = said.indexOf(": ");
            lines.put(json("onebest", said.substring(colon + 2), "speaker", said.substring(0, colon), "bg", lines.length() * 5000L,
                    "seq", lines.length() + 1, "recordId", id, "sid", id, "conferenceId", "", "fileCreateTime", created));
        }
        int seconds = Integer.parseInt(f[2]);
        return json("id", id, "recordId", id, "sid", id, "fileName", f[1], "downloadUrl", "/play/" + id + ".mp4", "duration", seconds,
                "size", seconds * Meetings.RECORD_RATE, "content", f[3].replace('|', '\n'), "createDatetime", created,
                "fileCreateTime", created, "watchable", true, "downloadable", true, "conferenceTextList", lines);
    }

    private User add(User user) {
        users.put(user.id, user);
        openRoom(user);
        return user;
    }

    private void openRoom(User user) {
        conferences.create(user.vmr.optString("number"), user.vmr.optString("pin"), user.vmr.optString("guestPin"));
    }

    synchronized String next(String prefix) {
        return prefix + nextId++;
    }

    static String digits(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(RANDOM.nextInt(10));
        }
        return text.toString();
    }

    static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Conferences.Failure failure(int code, String msg) {
        return new Conferences.Failure(code, msg);
    }

    /** A directory user, or a new one outside it, that logs in with this password until expiresAt. */
    public synchronized User account(String userName, String password, long expiresAt) {
        User user = find(userName);
        if (user == null) {
            user = add(new User(next("u"), userName, userName, String.valueOf(nextRoom++)));
        }
        user.password = password;
        user.expiresAt = expiresAt;
        conferences.addAccount(user.address(), user.userName, password);
        return user;
    }

    /** The last verification code sent to this phone number or email address, or null. */
    public synchronized String code(String target) {
        return codes.get(target);
    }

    /** The user with this id, login name, phone number or email address, or null. */
    synchronized User find(String account) {
        for (User user : account.isEmpty() ? new ArrayList<User>() : users.values()) {
            if (user.id.equals(account) || user.userName.equalsIgnoreCase(account) || user.phone.equals(account)
                    || user.email.equalsIgnoreCase(account)) {
                return user;
            }
        }
        return null;
    }

    /** An expired account fails with 507. */
    public synchronized String login(String account, String password) {
        User user = find(account);
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw failure(401, "用户名或密码错误");
        }
        checkExpiry(user);
        String token = Conferences.randomHex(16);
        sessions.put(token, user);
        return token;
    }

    private static void checkExpiry(User user) {
        if (System.currentTimeMillis() >= user.expiresAt) {
            throw failure(507, "账号已过期");
        }
    }

    /** An unknown session or an expired account fails with 507. */
    synchronized User session(String token) {
        User user = token == null ? null : sessions.get(token);
        if (user == null) {
            throw failure(507, "登录已失效，请重新登录");
        }
        checkExpiry(user);
        return user;
    }

    synchronized boolean isSession(String token) {
        return sessions.containsKey(token);
    }

    synchronized void logout(String token) {
        sessions.remove(token);
    }

    synchronized String refresh(String token) {
        User user = session(token);
        sessions.remove(token);
        String fresh = Conferences.randomHex(16);
        sessions.put(fresh, user);
        return fresh;
    }

    /** The pexip account the app reads from the login answer. */
    synchronized JSONArray accounts(String token) {
        User user = session(token);
        return new JSONArray().put(json("platType", "pexip", "address", user.address(), "name", user.userName));
    }

    synchronized void sendCode(String target, boolean email) {
        if (email ? find(target) == null : !target.matches("\\+?\\d{5,15}")) {
            throw failure(404, email ? "邮箱不存在" : "手机号码无效");
        }
        codes.put(target, digits(6));
    }

    private void useCode(String target, String code) {
        if (code.isEmpty() || !code.equals(codes.get(target))) {
            throw failure(400, "验证码错误");
        }
        codes.remove(target);
    }

    synchronized User register(String phone, String password, String code) {
        if (password.length() < 6) {
            throw failure(400, "密码至少6位");
        }
        if (find(phone) != null) {
            throw failure(409, "该手机号已注册");
        }
        useCode(phone, code);
        User user = account(phone, password, System.currentTimeMillis() + TRIAL);
        user.phone = phone;
        return user;
    }

    synchronized void resetPassword(String account, String code, String password) {
        User user = find(account);
        if (user == null) {
            throw failure(404, "账号不存在");
        }
        useCode(account, code);
        setPassword(user, password);
    }

    synchronized void changePassword(User user, String oldPassword, String password) {
        if (!oldPassword.equals(user.password)) {
            throw failure(400, "原密码错误");
        }
        setPassword(user, password);
    }

    private void setPassword(User user, String password) {
        if (password.length() < 6) {
            throw failure(400, "密码至少6位");
        }
        user.password = password;
        conferences.addAccount(user.address(), user.userName, password);
    }

    synchronized void bindEmail(User user, String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw failure(400, "邮箱格式错误");
        }
        User other = find(email);
        if (other != null && other != user) {
            throw failure(409, "该邮箱已被使用");
        }
        user.email = email;
    }

    synchronized JSONObject userJson(User user) {
        return json("id", user.id, "name", user.name, "email", user.email, "userName", user.userName,
                "displayName", user.displayName == null ? JSONObject.NULL : user.displayName, "vmr", user.vmr,
                "headImageUrl", user.head, "deptName", deptName(user), "phone", user.phone, "tenantName", tenant,
                "positionName", user.position, "tenantModel", model, "account", json("address", user.address()),
                "expireTime", user.expiresAt == Long.MAX_VALUE ? 0 : user.expiresAt);
    }

    synchronized void update(User user, JSONObject body) {
        if (!body.optString("id", user.id).equals(user.id)) {
            throw failure(403, "只能修改自己的资料");
        }
        for (String key : new String[]{"email", "phone"}) {
            User other = body.has(key) ? find(body.optString(key)) : null;
            if (other != null && other != user) {
                throw failure(409, "该号码或邮箱已被使用");
            }
        }
        user.name = body.optString("name", user.name);
        user.email = body.optString("email", user.email);
        user.phone = body.optString("phone", user.phone);
        user.displayName = body.optString("displayName", user.displayName);
    }

    synchronized void updateRoom(User user, JSONObject body) {
        if (!body.optString("id").equals(user.vmr.optString("id"))) {
            throw failure(403, "不是您的云会议室");
        }
        if (body.has("name")) {
            put(user.vmr, "name", body.optString("name"));
            return;
        }
        String pin = body.optString("pin");
        String guestPin = body.optString("guestPin");
        if (!pin.matches("\\d{4}") || !guestPin.matches("(\\d{4})?")) {
            throw failure(400, "密码须为4位数字");
        }
        put(user.vmr, "pin", pin, "guestPin", guestPin);
        openRoom(user);
    }

    synchronized User roomOwner(String number) {
        for (User user : users.values()) {
            if (user.vmr.optString("number").equals(number)) {
                return user;
            }
        }
        return null;
    }

    /** After a meeting in it ended. */
    synchronized void reopenRoom(String number) {
        User owner = roomOwner(number);
        if (owner != null) {
            openRoom(owner);
        }
    }

    synchronized void feedback(User user, JSONObject body) {
        if (body.optString("content").trim().isEmpty()) {
            throw failure(400, "反馈内容不能为空");
        }
        feedback.add(put(body, "userId", user.id, "createDatetime", System.currentTimeMillis()));
    }

    synchronized void logCall(User user, JSONObject call) {
        user.calls.add(put(call, "id", next("c"), "createDatetime", System.currentTimeMillis()));
    }

    public synchronized List<JSONObject> callLog(User user) {
        return new ArrayList<>(user.calls);
    }

    synchronized String store(User owner, String name, String type, byte[] data) {
        String pid = next("f");
        files.put(pid, new StoredFile(name, type, data, owner));
        return pid;
    }

    synchronized StoredFile file(String pid) {
        StoredFile file = files.get(pid);
        if (file == null) {
            throw failure(404, "文件不存在");
        }
        return file;
    }

    /** pids "a;b;"; only the user's own uploads go. */
    synchronized void deleteFiles(User user, String pids) {
        for (String pid : pids.split(";")) {
            if (files.containsKey(pid) && files.get(pid).owner == user) {
                files.remove(pid);
            }
        }
    }

    synchronized void setHead(User user, String pid) {
        user.head = pid;
    }

    String deptName(User user) {
        String[] dept = depts.get(user.deptId);
        return dept == null ? "" : dept[1];
    }

    private static String firstLetter(String... names) {
        for (String name : names) {
            char c = name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                return String.valueOf(c);
            }
        }
        return "#";
    }

    private static boolean matches(String key, String... values) {
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** A company user as a contact row (source "0"). */
    synchronized JSONObject contact(User user, User viewer) {
        String address = user.address();
        return json("id", user.id, "userId", "", "name", user.name, "positionName", user.position, "deptName", deptName(user),
                "phone", user.phone, "email", user.email, "number", user.vmr.optString("number"), "headImageUrl", user.head,
                "source", "0", "firstLetter", firstLetter(user.name, user.userName), "collected", viewer.favorites.contains(user.id),
                "accounts", new JSONArray().put(json("address", address, "account", address,
                        "status", conferences.isRegistered(address) ? "online" : "offline")));
    }

    /** A personal contact as a contact row (source "1"). */
    private JSONObject personalRow(JSONObject contact, User viewer) {
        JSONObject row = put(copy(contact), "userId", "", "source", "1", "headImageUrl", "",
                "firstLetter", firstLetter(contact.optString("name"), contact.optString("email")),
                "collected", viewer.favorites.contains(contact.optString("id")));
        String address = contact.optString("address");
        return address.isEmpty() ? row : put(row, "accounts", new JSONArray().put(json("address", address, "account", address)));
    }

    private JSONArray rows(User viewer, String key, boolean company, boolean personal, Set<String> only) {
        JSONArray rows = new JSONArray();
        for (User user : company ? users.values() : new ArrayList<User>()) {
            if (!user.deptId.isEmpty() && (only == null || only.contains(user.id))
                    && matches(key, user.name, user.userName, user.phone, user.email, user.position, deptName(user))) {
                rows.put(contact(user, viewer));
            }
        }
        for (JSONObject contact : personal ? viewer.personal : new ArrayList<JSONObject>()) {
            if ((only == null || only.contains(contact.optString("id"))) && matches(key, contact.optString("name"),
                    contact.optString("phone"), contact.optString("email"), contact.optString("number"))) {
                rows.put(personalRow(contact, viewer));
            }
        }
        return rows;
    }

    synchronized JSONArray search(User viewer, String type, String key) {
        switch (type) {
            case "company":
                return rows(viewer, key, true, false, null);
            case "personal":
                return rows(viewer, key, false, true, null);
            case "favorites":
                return rows(viewer, key, true, true, viewer.favorites);
            default:
                return rows(viewer, key, true, true, null);
        }
    }

    synchronized JSONArray contacts(User viewer, List<String> ids, String key) {
        JSONArray rows = new JSONArray();
        for (String id : ids) {
            User user = users.get(id);
            if (user != null && user != viewer && !user.deptId.isEmpty() && matches(key, user.name, user.userName, user.phone, user.email)) {
                rows.put(contact(user, viewer));
            }
        }
        return rows;
    }

    /** One level of the company tree; num counts all users under a department. */
    synchronized JSONObject dept(User viewer, String deptId) {
        JSONArray rows = new JSONArray();
        for (User user : users.values()) {
            if (!deptId.isEmpty() && user.deptId.equals(deptId)) {
                rows.put(contact(user, viewer));
            }
        }
        JSONArray children = new JSONArray();
        for (String[] dept : depts.values()) {
            if (dept[2].equals(deptId)) {
                children.put(json("id", dept[0], "name", dept[1], "num", count(dept[0])));
            }
        }
        return json("users", rows, "depts", children);
    }

    private int count(String deptId) {
        int count = 0;
        for (User user : users.values()) {
            count += user.deptId.equals(deptId) ? 1 : 0;
        }
        for (String[] dept : depts.values()) {
            count += dept[2].equals(deptId) ? count(dept[0]) : 0;
        }
        return count;
    }

    synchronized JSONObject contactInfo(User viewer, String id) {
        User user = users.get(id);
        if (user != null) {
            return contact(user, viewer);
        }
        return personalRow(personal(viewer, id), viewer);
    }

    private JSONObject personal(User viewer, String id) {
        for (JSONObject contact : viewer.personal) {
            if (contact.optString("id").equals(id)) {
                return contact;
            }
        }
        throw failure(404, "联系人不存在");
    }

    /** id null adds. */
    synchronized void savePersonal(User viewer, String id, JSONObject body) throws JSONException {
        if (body.optString("name").trim().isEmpty()) {
            throw failure(400, "姓名不能为空");
        }
        JSONObject contact = id == null ? json("id", next("p")) : personal(viewer, id);
        for (String key : new String[]{"name", "email", "phone", "number", "deptName", "positionName", "address"}) {
            contact.put(key, body.optString(key));
        }
        if (id == null) {
            viewer.personal.add(contact);
        }
    }

    synchronized void deletePersonal(User viewer, String id) {
        viewer.personal.remove(personal(viewer, id));
        viewer.favorites.remove(id);
    }

    synchronized void favorites(User viewer, JSONArray ids, boolean add) {
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            if (!add) {
                viewer.favorites.remove(id);
            } else if (users.containsKey(id) || viewer.personal.contains(personal(viewer, id))) {
                viewer.favorites.add(id);
            }
        }
    }

    // groups: {id, name, members [{id, userId, source} or {id, name, email, phone, deptName}]}

    private JSONObject group(User viewer, String id) {
        for (JSONObject group : viewer.groups) {
            if (group.optString("id").equals(id)) {
                return group;
            }
        }
        throw failure(404, "群组不存在");
    }

    /** Member rows: id is the member entry, userId the contact. */
    synchronized JSONObject groupJson(User viewer, String id, String key) {
        JSONObject group = group(viewer, id);
        JSONArray rows = new JSONArray();
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            User user = users.get(member.optString("userId"));
            JSONObject row = user != null ? contact(user, viewer) : put(copy(member), "source", "1",
                    "number", "", "positionName", "", "headImageUrl", "");
            put(row, "id", member.optString("id"), "userId", member.optString("userId"));
            if (matches(key, row.optString("name"), row.optString("phone"), row.optString("email"))) {
                rows.put(row);
            }
        }
        return json("id", id, "name", group.optString("name"), "userGroupDetails", rows);
    }

    synchronized JSONArray groups(User viewer, String key) {
        JSONArray list = new JSONArray();
        for (JSONObject group : viewer.groups) {
            if (matches(key, group.optString("name"))) {
                list.put(groupJson(viewer, group.optString("id"), ""));
            }
        }
        return list;
    }

    synchronized void saveGroup(User viewer, JSONObject body) throws JSONException {
        String name = body.optString("name").trim();
        if (name.isEmpty()) {
            throw failure(400, "群组名称不能为空");
        }
        String id = body.optString("id");
        JSONObject group = id.isEmpty() ? json("id", next("g"), "members", new JSONArray()) : group(viewer, id);
        group.put("name", name);
        JSONArray members = group.getJSONArray("members");
        JSONArray added = body.optJSONArray("userGroupDetails");
        for (int i = 0; added != null && i < added.length(); i++) {
            JSONObject member = added.getJSONObject(i);
            String userId = member.optString("userId");
            if (!userId.isEmpty() && !users.containsKey(userId)) {
                member = personal(viewer, userId);
                userId = "";
            }
            if (userId.isEmpty() || !members.toString().contains("\"userId\":\"" + userId + "\"")) {
                members.put(json("id", next("gm"), "userId", userId, "name", member.optString("name"),
                        "email", member.optString("email"), "phone", member.optString("phone"), "deptName", member.optString("deptName")));
            }
        }
        if (id.isEmpty()) {
            viewer.groups.add(group);
        }
    }

    synchronized void renameGroup(User viewer, String id, String name) {
        if (name.trim().isEmpty()) {
            throw failure(400, "群组名称不能为空");
        }
        put(group(viewer, id), "name", name.trim());
    }

    synchronized void deleteGroupMember(User viewer, String id, String memberId) {
        JSONArray members = group(viewer, id).optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.optJSONObject(i).optString("id").equals(memberId)) {
                members.remove(i);
                return;
            }
        }
        throw failure(404, "成员不存在");
    }

    synchronized void deleteGroup(User viewer, String id) {
        viewer.groups.remove(group(viewer, id));
    }

    // meeting rooms and room terminals: pages of {total, rows}

    static JSONObject page(List<JSONObject> all, int page, int rows) {
        JSONArray slice = new JSONArray();
        for (int i = Math.max(0, (page - 1) * rows); i < Math.min(all.size(), page * rows); i++) {
            slice.put(all.get(i));
        }
        return json("total", all.size(), "rows", slice);
    }

    synchronized JSONObject rooms(String name, int page, int rows) {
        List<JSONObject> all = new ArrayList<>();
        for (String[] room : rooms) {
            if (matches(name, room[1])) {
                all.add(json("id", room[0], "name", room[1]));
            }
        }
        return page(all, page, rows);
    }

    synchronized JSONObject terminals(int page, int rows) {
        List<JSONObject> all = new ArrayList<>();
        for (String[] terminal : terminals) {
            all.add(json("name", terminal[0], "account", terminal[1]));
        }
        return page(all, page, rows);
    }

    // WeChat sign-in: code -> access and refresh tokens of an openid -> nickname

    /** Answers one /sns/... request in the sign-in service's own form ({errcode, errmsg} on errors). */
    synchronized JSONObject wechat(String path, Map<String, String> query) {
        String[] token = wechatTokens.get(query.getOrDefault(path.equals("oauth2/refresh_token") ? "refresh_token" : "access_token", ""));
        switch (path) {
            case "oauth2/access_token":
                String code = query.getOrDefault("code", "");
                // Any non-empty code that was not seen before is accepted here, and a code once
                // used is refused from then on with no time limit; WeChat rejects codes it never
                // issued and lets each code lapse after five minutes even when unused.
                if (code.isEmpty() || !wechatCodes.add(code)) {
                    return json("errcode", 40029, "errmsg", "invalid code");
                }
                // The openid is built from the code's hash, so two different codes sign in as two
                // different openids; WeChat returns the same openid for one user of one app on
                // every sign-in.
                return wechatTokens("o" + Integer.toHexString(code.hashCode()));
            case "oauth2/refresh_token":
                // Refresh tokens in this stub never expire, since their third field is left empty
                // and is not checked, while WeChat's refresh_token lasts thirty days.
                return token == null || !token[1].equals("refresh") ? json("errcode", 40030, "errmsg", "invalid refresh_token")
                        : wechatTokens(token[0]);
            case "auth":
            case "userinfo":
                if (token == null || !token[1].equals("access") || Long.parseLong(token[2]) < System.currentTimeMillis()
                        || !token[0].equals(query.get("openid"))) {
                    return json("errcode", 40001, "errmsg", "invalid credential");
                }
                return path.equals("auth") ? json("errcode", 0, "errmsg", "ok")
                        : json("openid", token[0], "nickname", "微信用户" + token[0].substring(Math.max(1, token[0].length() - 4)));
            default:
                throw failure(404, "not found");
        }
    }

    private JSONObject wechatTokens(String openid) {
        String access = Conferences.randomHex(16);
        String refresh = Conferences.randomHex(16);
        wechatTokens.put(access, new String[]{openid, "access", String.valueOf(System.currentTimeMillis() + 7200 * 1000L)});
        wechatTokens.put(refresh, new String[]{openid, "refresh", ""});
        return json("access_token", access, "expires_in", 7200, "refresh_token", refresh, "openid", openid, "scope", "snsapi_userinfo");
    }
}
