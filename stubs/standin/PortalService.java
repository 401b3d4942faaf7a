// Stand-in for the portal server's HTTP API (res/values/api.xml): answers {success, code, msg, data}; files as their
// bytes, h5 pages as HTML, /sns/... in WeChat's own JSON.
package standin;

import static standin.Conferences.json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PortalService implements HttpHandler {
    private static final String[][] PAGES = {
            {"user/protocol", "用户协议", "使用云会议服务即表示您同意遵守本服务条款和隐私政策。"},
            {"help/meeting-control", "会议控制", "主持人可在会议控制中静音、挂断、邀请终端，设置主讲人和主持人，锁定会议。"},
            {"help/create-meeting", "创建会议", "填写会议主题、时间和时长，选择参会人后提交，参会人会收到会议通知。"},
            {"help/quick-attend", "快速入会", "输入会议号码和密码即可加入会议。"},
            {"about/favorites", "常用联系人", "收藏的联系人显示在常用联系人中，便于快速邀请。"},
            {"about/contacts", "企业通讯录", "企业通讯录按部门列出同事，可搜索、收藏、呼叫。"},
            {"about/assist", "辅助系统", "会议录制、转写和直播帮助您记录和分享会议。"},
            {"about/cloud-meeting", "云会议", "每位用户拥有个人云会议室，随时召开视频会议。"},
            {"live/paid", "付费直播", "付费直播需观众完成支付后观看。"},
    };

    private final Portal portal;
    private final Meetings meetings;

    PortalService(Portal portal, Meetings meetings, HttpServer server) {
        this.portal = portal;
        this.meetings = meetings;
        for (String context : new String[]{"/api/", "/file/", "/h5/", "/sns/", "/meeting/"}) {
            server.createContext(context, this);
        }
    }

    private class Call {
        final HttpExchange exchange;
        final String[] path;
        final Map<String, String> params = new HashMap<>();
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            path = exchange.getRequestURI().getPath().substring(1).split("/");
            body = exchange.getRequestBody().readAllBytes();
            decode(exchange.getRequestURI().getRawQuery());
            if (header("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                decode(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void decode(String form) {
            for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        String param(String name) {
            return params.getOrDefault(name, "");
        }

        /** The path from part from on, e.g. "password/reset". */
        String route(int from) {
            return String.join("/", Arrays.copyOfRange(path, Math.min(from, path.length), path.length));
        }

        JSONObject json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        }

        JSONArray array() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.startsWith("[") ? new JSONArray(text) : new JSONArray();
        }

        int number(String name, int fallback) {
            return param(name).isEmpty() ? fallback : Integer.parseInt(param(name));
        }

        /** The session values the request carries: URL, token header, JSESSIONID header, cookie. */
        List<String> tokens() {
            Matcher cookie = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(header("Cookie"));
            List<String> tokens = new ArrayList<>();
            for (String token : new String[]{param("token"), header("token"), header("JSESSIONID"), cookie.find() ? cookie.group(1) : ""}) {
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
            return tokens;
        }

        String token() {
            return tokens().isEmpty() ? null : tokens().get(0);
        }

        /** The user of the first live session among tokens(); else 507. */
        Portal.User user() {
            for (String token : tokens()) {
                if (portal.isSession(token)) {
                    return portal.session(token);
                }
            }
            return portal.session(token());
        }

        /** The parts of a multipart body: {file name, content type, bytes}. */
        List<Object[]> parts() {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(header("Content-Type"));
            if (!m.find()) {
                throw Portal.failure(400, "没有上传的文件");
            }
            byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[body.length + 2];
            System.arraycopy("\r\n".getBytes(StandardCharsets.UTF_8), 0, data, 0, 2);
            System.arraycopy(body, 0, data, 2, body.length);
            List<Object[]> parts = new ArrayList<>();
            for (int at = find(data, delimiter, 0); at >= 0 && data.length > at + delimiter.length + 1
                    && data[at + delimiter.length] != '-'; ) {
                int head = at + delimiter.length + 2;
                int start = find(data, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), head) + 4;
                int end = find(data, delimiter, start);
                String headers = new String(data, head, start - head, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                parts.add(new Object[]{name.find() ? name.group(1) : "", type.find() ? type.group(1) : "application/octet-stream",
                        Arrays.copyOfRange(data, start, end)});
                at = end;
            }
            return parts;
        }
    }

    private static int find(byte[] data, byte[] what, int from) {
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        boolean api = exchange.getRequestURI().getPath().startsWith("/api/") && !exchange.getRequestURI().getPath().equals("/api/file/download");
        try {
            Call call = new Call(exchange);
            JSONObject answer = route(call);
            if (answer != null) {
                reply(exchange, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Conferences.Failure failure) {
            reply(exchange, api ? 200 : 404, "application/json;charset=UTF-8", error(failure.status, failure.getMessage()));
        } catch (JSONException | RuntimeException e) {
            reply(exchange, api ? 200 : 400, "application/json;charset=UTF-8", error(400, "请求无效: " + e.getMessage()));
        }
    }

    private static byte[] error(int code, String msg) {
        return json("success", false, "code", code, "msg", msg, "data", "").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject ok(Object data, String msg) {
        return json("success", true, "code", 200, "msg", msg, "data", data);
    }

    private static JSONObject ok(Object data) {
        return ok(data, "操作成功");
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** null when the answer went out already (files and pages). */
    private JSONObject route(Call c) throws IOException, JSONException {
        String area = c.path.length > 1 ? c.path[0] + "/" + c.path[1] : c.path[0];
        switch (area) {
            case "api/user":
                return user(c, c.route(2));
            case "api/feedback":
                portal.feedback(c.user(), c.json());
                return ok("", "感谢您的反馈");
            case "api/call":
                portal.logCall(c.user(), c.json());
                return ok("", "通话记录已保存");
            case "api/meeting":
                return c.path.length == 3 ? meetings(c, c.user(), c.path[2]) : meeting(c, c.user(), c.path[2], c.route(3));
            case "api/conference":
                return ok(c.path[2].equals("guest") ? meetings.byNumber(null, c.param("number"), c.param("cid"))
                        : meetings.byNumber(c.user(), c.path[2], ""));
            case "api/control":
                return control(c, c.user(), c.path[2], c.route(3));
            case "api/record":
                return record(c, c.user(), c.route(2));
            case "api/room":
                return room(c, c.user(), c.route(2));
            case "api/live":
                return live(c, c.user(), c.route(2));
            case "api/image":
                return image(c, c.user(), c.route(2));
            case "api/contact":
                return contact(c, c.user(), c.route(2));
            case "api/group":
                return group(c, c.user(), c.route(2));
            case "api/file":
                c.user();
                return file(c, portal.file(c.param("path")));
            case "file/head":
                return file(c, portal.file(c.param("path")));
            case "meeting/join":
                return joinPage(c);
            default:
                if (c.path[0].equals("sns")) {
                    return portal.wechat(c.route(1), c.params);
                }
                if (c.path[0].equals("h5")) {
                    return page(c, c.route(1));
                }
                throw Portal.failure(404, "接口不存在");
        }
    }

    private JSONObject file(Call c, Portal.StoredFile file) throws IOException {
        c.exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                + java.net.URLEncoder.encode(file.name, StandardCharsets.UTF_8).replace("+", "%20"));
        reply(c.exchange, 200, file.type, file.data);
        return null;
    }

    private JSONObject page(Call c, String route) throws IOException {
        String[] page = null;
        for (String[] known : PAGES) {
            page = known[0].equals(route) ? known : page;
        }
        if (route.equals("terminal/register")) {
            page = new String[]{route, "注册会议室终端", "企业：" + c.param("tenant") + "，申请人：" + c.param("user")
                    + "，邮箱：" + c.param("email") + "，电话：" + c.param("phone") + "。提交后客服将与您联系开通终端。"};
        }
        String[] live = route.equals("live/watch") ? meetings.liveTitle(c.param("id")) : null;
        if (live != null) {
            page = new String[]{route, live[0], "直播状态：" + live[1]};
        }
        if (page == null) {
            throw Portal.failure(404, "页面不存在");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(page[1]) + "</title></head><body><h1>"
                + escape(page[1]) + "</h1><p>" + escape(page[2]) + "</p></body></html>";
        reply(c.exchange, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private JSONObject joinPage(Call c) throws IOException {
        String[] meeting = meetings.byCode(c.param("code"));
        String link = "meeting://join?conference=" + meeting[1] + "&pin=" + meeting[2];
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(meeting[0]) + "</title></head><body><h1>"
                + escape(meeting[0]) + "</h1><p>会议号码：" + meeting[1] + "</p><p><a href=\"" + escape(link) + "\">加入会议</a></p></body></html>";
        reply(c.exchange, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private JSONObject user(Call c, String route) throws JSONException {
        JSONObject b = c.json();
        switch (route) {
            case "login":
                String token = portal.login(b.optString("username"), b.optString("password"));
                return ok(json("JSESSIONID", token, "accounts", portal.accounts(token)), "登录成功");
            case "logout":
                portal.logout(c.token());
                return ok("", "已退出登录");
            case "token/refresh":
                return ok(portal.refresh(c.token()));
            case "register":
                portal.register(b.optString("phone"), b.optString("password"), b.optString("code"));
                return ok("", "注册成功");
            case "code/sms":
            case "code/email":
                boolean email = route.equals("code/email");
                portal.sendCode(b.optString(email ? "email" : "phone"), email);
                return ok("", email ? "验证码已发送至您的邮箱" : "验证码已发送");
            case "password/reset":
                portal.resetPassword(b.optString("account"), b.optString("code"), b.optString("password"));
                return ok("", "密码已重置");
            case "password/change":
                portal.changePassword(c.user(), b.optString("oldPassword"), b.optString("newPassword"));
                return ok("", "密码修改成功");
            case "email/bind":
                portal.bindEmail(c.user(), b.optString("email"));
                return ok("", "邮箱绑定成功");
            case "current":
                return ok(portal.userJson(c.user()));
            case "update":
                portal.update(c.user(), b);
                return ok("", "修改成功");
            case "vmr":
                portal.updateRoom(c.user(), b);
                return ok("", "修改成功");
            case "head":
                Portal.User user = c.user();
                Object[] part = c.parts().get(0);
                portal.setHead(user, portal.store(user, (String) part[0], (String) part[1], (byte[]) part[2]));
                return ok("", "头像上传成功");
            default:
                throw Portal.failure(404, "接口不存在");
        }
    }

    private JSONObject meetings(Call c, Portal.User user, String list) throws JSONException {
        JSONObject b = c.json();
        switch (list) {
            case "going":
                return ok(meetings.going(user));
            case "ready":
                return ok(meetings.ready(user));
            case "history":
                return ok(meetings.history(user, b.optInt("page", 1), b.optInt("rows", 10)));
            case "save":
                return ok(meetings.save(user, b), b.optString("id").isEmpty() ? "会议创建成功" : "会议修改成功");
            case "search":
                return ok(meetings.search(user, b.optString("key"), b.optInt("page", 1)));
            default:
                throw Portal.failure(404, "接口不存在");
        }
    }

    private JSONObject meeting(Call c, Portal.User user, String id, String action) throws JSONException {
        switch (action) {
            case "cancel":
                meetings.cancel(user, id);
                return ok("", "会议已取消");
            case "read":
                meetings.read(user, id);
                return ok("");
            case "start":
                meetings.start(user, id);
                return ok("", "会议已开始");
            case "end":
                meetings.end(user, id);
                return ok("", "会议已结束");
            case "lock":
            case "unlock":
                meetings.lock(user, id, action.equals("lock"));
                return ok("", action.equals("lock") ? "会议已锁定" : "会议已解锁");
            case "status":
                return ok(meetings.status(user, id));
            case "extend":
                meetings.extend(user, id, c.number("minutes", 0));
                return ok("", "会议已延长");
            case "transcript":
                return ok(meetings.transcript(user, id, c.json()));
            default:
                throw Portal.failure(404, "接口不存在");
        }
    }

    private JSONObject control(Call c, Portal.User user, String id, String action) throws JSONException {
        JSONArray at = new JSONArray().put(json("address", c.param("address")));
        switch (action) {
            case "muteall":
                meetings.muteAll(user, id, c.json().optBoolean("mute"));
                break;
            case "screenmode":
                meetings.screenMode(user, id, c.param("mode"));
                break;
            case "notice":
                meetings.notice(user, id, c.json());
                return ok("", "通知已发送");
            case "speaker":
            case "speaker/cancel":
            case "delete":
                meetings.control(user, id, action.startsWith("speaker") ? "speaker" : action, action.equals("speaker/cancel") ? new JSONArray() : at);
                break;
            case "host":
                meetings.control(user, id, action, c.json().getJSONArray("participants"));
                break;
            default:
                meetings.control(user, id, action, c.array());
        }
        return ok("", "操作成功");
    }

    private JSONObject record(Call c, Portal.User user, String action) throws JSONException {
        switch (action) {
            case "permission":
                meetings.checkRecord(user);
                return ok("", "可以录制");
            case "start":
                meetings.startRecording(user, c.param("confId"));
                return ok("", "录制已开始");
            case "end":
                meetings.endRecording(user, c.param("confId"));
                return ok("", "录制已结束");
            case "transfer":
            case "transfer/result":
                return ok(meetings.transfer(user, c.param("recordId"), action.equals("transfer")), "操作成功");
            case "sample":
                return ok(portal.samples);
            default:
                throw Portal.failure(404, "接口不存在");
        }
    }

    private JSONObject room(Call c, Portal.User user, String action) throws JSONException {
        JSONObject b = c.json();
        switch (action) {
            case "list":
                return ok(portal.rooms(c.param("name"), c.number("page", 1), c.number("rows", 10)));
            case "terminals":
                return ok(portal.terminals(b.optInt("page", 1), b.optInt("rows", 10)));
            case "call":
                meetings.roomCall(b.optString("account"), b.optString("peer"));
                return ok("", "正在呼叫");
            case "hangup":
                meetings.roomHangUp(b.optString("id"));
                return ok("", "已挂断");
            default:
                throw Portal.failure(404, "接口不存在");
        }
    }

    private JSONObject live(Call c, Portal.User user, String route) throws JSONException {
        String[] parts = route.split("/");
        if (route.equals("save")) {
            return ok(meetings.saveLive(user, c.json()), "直播设置已保存");
        }
        return parts.length == 1 ? ok(meetings.live(user, route)) : ok("", meetings.liveAction(user, parts[0], parts[1]));
    }

    private JSONObject image(Call c, Portal.User user, String action) {
        if (action.equals("upload")) {
            List<String> pids = new ArrayList<>();
            for (Object[] part : c.parts()) {
                pids.add(portal.store(user, (String) part[0], (String) part[1], (byte[]) part[2]));
            }
            return ok(String.join(";", pids), "上传成功");
        }
        if (action.equals("delete")) {
            portal.deleteFiles(user, c.param("pids"));
            return ok("", "删除成功");
        }
        throw Portal.failure(404, "接口不存在");
    }

    private JSONObject contact(Call c, Portal.User user, String route) throws JSONException {
        String key = c.param("key");
        switch (route) {
            case "personal":
            case "company":
            case "favorites":
            case "search":
                return ok(portal.search(user, route, key));
            case "common":
                return ok(portal.contacts(user, meetings.partners(user), key));
            case "dept":
                return ok(portal.dept(user, c.param("deptId")));
            case "info":
                return ok(portal.contactInfo(user, c.param("id")));
            case "personal/add":
            case "personal/edit":
                portal.savePersonal(user, route.endsWith("add") ? null : c.param("id"), c.json());
                return ok("", route.endsWith("add") ? "添加成功" : "修改成功");
            case "personal/delete":
                portal.deletePersonal(user, c.param("id"));
                return ok("", "删除成功");
            case "favorites/add":
            case "favorites/delete":
                portal.favorites(user, c.json().getJSONArray("ids"), route.endsWith("add"));
                return ok("", route.endsWith("add") ? "收藏成功" : "已取消收藏");
            default:
                throw Portal.failure(404, "接口不存在");
        }
    }

    private JSONObject group(Call c, Portal.User user, String route) throws JSONException {
        String id = c.param("id");
        switch (route) {
            case "search":
                return ok(portal.groups(user, c.param("key")));
            case "detail":
                return ok(portal.groupJson(user, id, ""));
            case "save":
                portal.saveGroup(user, c.json());
                return ok("", "保存成功");
            case "rename":
                portal.renameGroup(user, id, c.json().optString("name"));
                return ok("", "重命名成功");
            case "member/delete":
                portal.deleteGroupMember(user, id, c.param("memberId"));
                return ok("", "删除成功");
            case "delete":
                portal.deleteGroup(user, id);
                return ok("", "删除成功");
            default:
                if (route.endsWith("/members")) {
                    return ok(portal.groupJson(user, c.path[2], c.param("key")).getJSONArray("userGroupDetails"));
                }
                throw Portal.failure(404, "接口不存在");
        }
    }
}
