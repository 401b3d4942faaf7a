// Stand-in for the conference server's state and rules, in memory; each change goes out as an event to the
// clients it concerns. All methods hold this object's lock.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conferences {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> LAYOUTS = Arrays.asList("1:0", "4:0", "1:7", "1:21");

    /** The client reads the reason from "result". */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    public class Conference {
        public final String alias;
        public final String hostPin;
        public final String guestPin;
        boolean locked;
        boolean guestsMuted;
        String layout = "1:7";
        final Map<String, Participant> participants = new LinkedHashMap<>();
        Participant presenter;
        byte[] presentation;
        int frameId;

        Conference(String alias, String hostPin, String guestPin) {
            this.alias = alias;
            this.hostPin = hostPin;
            this.guestPin = guestPin;
        }
    }

    class Participant {
        final String uuid = UUID.randomUUID().toString();
        Conference conference;
        String displayName;
        String role;
        final String uri;
        final String protocol;
        final String callDirection;
        final String vendor;
        String serviceType = "conference";
        boolean muted;
        boolean presenting;
        boolean hasMedia;
        boolean audioOnly;
        boolean rxPresentation = true;
        long spotlight;
        final long startTime = System.currentTimeMillis() / 1000;
        String callUuid;
        String answer;
        EventStream stream;

        Participant(Conference conference, String displayName, String role, String uri, String protocol, String callDirection, String vendor) {
            this.conference = conference;
            this.displayName = displayName;
            this.role = role;
            this.uri = uri;
            this.protocol = protocol;
            this.callDirection = callDirection;
            this.vendor = vendor;
        }

        boolean isChair() {
            return "chair".equals(role);
        }

        JSONObject toJson() {
            return json("local_alias", conference.alias, "display_name", displayName,
                    "api_url", ConferenceService.BASE + "conferences/" + conference.alias + "/participants/" + uuid,
                    "is_streaming_conference", false, "call_direction", callDirection, "encryption", "On",
                    "start_time", String.valueOf(startTime), "uri", uri, "vendor", vendor,
                    "spotlight", String.valueOf(spotlight), "rx_presentation_policy", rxPresentation ? "ALLOW" : "DENY",
                    "is_muted", yes(muted), "service_type", serviceType, "role", role, "is_presenting", yes(presenting),
                    "has_media", hasMedia, "protocol", protocol, "presentation_supported", yes("webrtc".equals(protocol)),
                    "overlay_text", displayName, "uuid", uuid, "is_audio_only_call", yes(hasMedia && audioOnly),
                    "is_video_call", yes(hasMedia && !audioOnly));
        }
    }

    class Account {
        final String username;
        final String password;
        final List<Session> sessions = new ArrayList<>();

        Account(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    /** A registered device; events wait for its stream to open. */
    class Session {
        final Account account;
        final List<Object[]> pending = new ArrayList<>();
        EventStream stream;

        Session(Account account) {
            this.account = account;
        }

        void send(String event, Object data) {
            if (stream != null) {
                stream.send(event, data);
            } else {
                pending.add(new Object[]{event, data});
            }
        }
    }

    /** A dial-out; its participant is "connecting" until answered. */
    class Call {
        final Participant participant;
        final String destination;
        final String domain;

        Call(Participant participant, String destination) {
            this.participant = participant;
            this.destination = destination;
            int at = destination.indexOf('@');
            this.domain = at < 0 ? "" : "@" + destination.substring(at + 1);
        }

        String conferenceAddress() {
            return participant.conference.alias + domain;
        }
    }

    class Token {
        final String value = randomHex(16);
        final Object owner;
        final long expiresAt;

        Token(Object owner) {
            this.owner = owner;
            this.expiresAt = System.currentTimeMillis() + tokenExpiry * 1000L;
        }
    }

    static class EventStream {
        private final HttpExchange exchange;
        private final OutputStream out;
        private int nextId = 1;
        private boolean open = true;

        EventStream(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            this.out = exchange.getResponseBody();
        }

        synchronized void send(String event, Object data) {
            if (!open) {
                return;
            }
            StringBuilder text = new StringBuilder("id: ").append(nextId++).append("\nevent: ").append(event).append('\n');
            for (String line : String.valueOf(data).split("\n", -1)) {
                text.append("data: ").append(line).append('\n');
            }
            try {
                out.write(text.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        synchronized void close() {
            if (open) {
                open = false;
                exchange.close();
            }
        }
    }

    private final Map<String, Conference> conferences = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private int tokenExpiry = 120;

    /** An empty host PIN lets everyone in as chair. */
    public synchronized Conference create(String alias, String hostPin, String guestPin) {
        Conference conference = new Conference(alias, hostPin == null ? "" : hostPin, guestPin == null ? "" : guestPin);
        conferences.put(alias.toLowerCase(), conference);
        return conference;
    }

    /** The alias may carry its @domain. */
    public synchronized Conference conference(String alias) {
        int at = alias.indexOf('@');
        return conferences.get((at < 0 ? alias : alias.substring(0, at)).toLowerCase());
    }

    /** May register its alias (user@domain) for incoming calls. */
    public synchronized void addAccount(String alias, String username, String password) {
        accounts.put(alias.toLowerCase(), new Account(username, password));
    }

    public synchronized void setTokenExpiry(int seconds) {
        tokenExpiry = seconds;
    }

    private JSONObject newToken(Object owner) {
        Token token = new Token(owner);
        tokens.put(token.value, token);
        return json("token", token.value, "expires", String.valueOf(tokenExpiry));
    }

    private Token token(String value) {
        Token token = value == null ? null : tokens.get(value);
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new Failure(403, "invalid_token");
        }
        return token;
    }

    private void dropTokens(Object owner) {
        tokens.values().removeIf(token -> token.owner == owner);
    }

    synchronized JSONObject refreshToken(String value) {
        return newToken(token(value).owner);
    }

    /** A participant leaves, a registration ends, a ringing call is rejected. */
    synchronized void releaseToken(String value) {
        Object owner = token(value).owner;
        if (owner instanceof Participant) {
            leave((Participant) owner, null);
        } else if (owner instanceof Session) {
            closeSession((Session) owner);
        } else {
            endCall((Call) owner, "rejected");
        }
    }

    /** Also drops whatever is left without a live token. */
    synchronized void expire(long now) {
        Set<Object> owners = new LinkedHashSet<>();
        for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
            Token token = it.next();
            if (token.expiresAt < now) {
                it.remove();
                owners.add(token.owner);
            }
        }
        for (Token token : tokens.values()) {
            owners.remove(token.owner);
        }
        for (Object owner : owners) {
            if (owner instanceof Participant && ((Participant) owner).conference.participants.containsValue(owner)) {
                leave((Participant) owner, "Token expired");
            } else if (owner instanceof Session) {
                closeSession((Session) owner);
            } else if (owner instanceof Call) {
                endCall((Call) owner, "timeout");
            }
        }
    }

    synchronized void closeStreams() {
        for (Conference conference : conferences.values()) {
            for (Participant participant : conference.participants.values()) {
                if (participant.stream != null) {
                    participant.stream.close();
                }
            }
        }
        for (Account account : accounts.values()) {
            for (Session session : account.sessions) {
                if (session.stream != null) {
                    session.stream.close();
                }
            }
        }
    }

    /** By PIN (see role()), or by the token of a ringing call as its dialled participant. */
    synchronized JSONObject requestToken(String alias, String pin, String displayName, String vendor) {
        Conference conference = conference(alias);
        if (conference == null) {
            throw new Failure(404, "conference_not_found");
        }
        Token callToken = pin == null ? null : tokens.get(pin);
        Participant participant;
        if (callToken != null && callToken.owner instanceof Call && ((Call) callToken.owner).participant.conference == conference) {
            participant = ((Call) callToken.owner).participant;
            dropTokens(callToken.owner);
            participant.displayName = displayName;
            participant.serviceType = "conference";
            publish(conference, null, "participant_update", participant.toJson());
            publishStage(conference);
        } else {
            String role = role(conference, pin);
            participant = new Participant(conference, displayName, role, "", "webrtc", "in", vendor);
            boolean guest = !participant.isChair();
            participant.serviceType = guest && conference.locked ? "waiting_room" : "conference";
            participant.muted = guest && conference.guestsMuted;
            add(conference, participant);
        }
        JSONObject result = newToken(participant);
        return put(result, "participant_uuid", participant.uuid, "display_name", participant.displayName,
                "role", participant.role, "service_type", participant.serviceType);
    }

    private String role(Conference conference, String pin) {
        if (conference.hostPin.isEmpty()) {
            return "chair";
        }
        if (pin == null || pin.isEmpty()) {
            throw new Failure(403, conference.guestPin.isEmpty() ? "guest_only" : "pin_required");
        }
        if (pin.equals(conference.hostPin)) {
            return "chair";
        }
        if (conference.guestPin.isEmpty() ? pin.equals("#") : pin.equals(conference.guestPin)) {
            return "guest";
        }
        throw new Failure(403, "pin_invalid");
    }

    private void add(Conference conference, Participant participant) {
        participant.conference = conference;
        conference.participants.put(participant.uuid, participant);
        publish(conference, participant, "participant_create", participant.toJson());
        publishStage(conference);
    }

    private void remove(Participant participant) {
        Conference conference = participant.conference;
        conference.participants.remove(participant.uuid);
        if (conference.presenter == participant) {
            stopPresentation(conference);
        }
        publish(conference, null, "participant_delete", json("uuid", participant.uuid));
        publishStage(conference);
    }

    /** reason (null when it left by itself) is sent to it before its stream closes. */
    private void leave(Participant participant, String reason) {
        dropTokens(participant);
        for (Token token : new ArrayList<>(tokens.values())) {
            if (token.owner instanceof Call && ((Call) token.owner).participant == participant) {
                endCall((Call) token.owner, "cancelled");
                return;
            }
        }
        remove(participant);
        if (participant.stream != null) {
            if (reason != null) {
                participant.stream.send("disconnect", json("reason", reason));
            }
            participant.stream.close();
        }
    }

    synchronized void openConferenceStream(String tokenValue, HttpExchange exchange) throws IOException {
        Participant participant = participant(tokenValue);
        if (participant.stream != null) {
            participant.stream.close();
        }
        participant.stream = new EventStream(exchange);
        sync(participant);
    }

    private void sync(Participant participant) {
        Conference conference = participant.conference;
        EventStream stream = participant.stream;
        stream.send("participant_sync_begin", "{}");
        for (Participant other : conference.participants.values()) {
            stream.send("participant_create", other.toJson());
        }
        stream.send("participant_sync_end", "{}");
        stream.send("conference_update", conferenceState(conference));
        stream.send("layout", json("view", conference.layout));
        stream.send("stage", stage(conference));
        if (conference.presenter != null && participant.rxPresentation) {
            stream.send("presentation_start", presenter(conference));
            stream.send("presentation_frame", put(presenter(conference), "id", conference.frameId));
        }
    }

    private Participant participant(String tokenValue) {
        Object owner = token(tokenValue).owner;
        if (!(owner instanceof Participant)) {
            throw new Failure(403, "invalid_token");
        }
        return (Participant) owner;
    }

    synchronized Object conferenceCommand(String tokenValue, String command, JSONObject body) throws JSONException {
        Participant self = participant(tokenValue);
        return conferenceCommand(self.conference, self, command, body);
    }

    private Object conferenceCommand(Conference conference, Participant self, String command, JSONObject body) throws JSONException {
        if (command.equals("message") && self != null) {
            JSONObject message = json("origin", self.displayName, "uuid", self.uuid,
                    "type", body.optString("type", "text/plain"), "payload", body.getString("payload"));
            publish(conference, self, "message_received", message);
            return true;
        }
        requireChair(self);
        switch (command) {
            case "lock":
            case "unlock":
                conference.locked = command.equals("lock");
                publish(conference, null, "conference_update", conferenceState(conference));
                return true;
            case "muteguests":
            case "unmuteguests":
                conference.guestsMuted = command.equals("muteguests");
                for (Participant participant : conference.participants.values()) {
                    if (!participant.isChair() && participant.muted != conference.guestsMuted) {
                        participant.muted = conference.guestsMuted;
                        publish(conference, null, "participant_update", participant.toJson());
                    }
                }
                publish(conference, null, "conference_update", conferenceState(conference));
                return true;
            case "start_conference":
                for (Participant participant : conference.participants.values()) {
                    admit(participant);
                }
                return true;
            case "disconnect":
                for (Participant participant : new ArrayList<>(conference.participants.values())) {
                    leave(participant, "Conference terminated by a host");
                }
                return true;
            case "override_layout":
                String view = body.getString("view");
                if (!LAYOUTS.contains(view)) {
                    throw new Failure(400, "invalid_layout");
                }
                conference.layout = view;
                publish(conference, null, "layout", json("view", view, "override", body.optBoolean("override")));
                return true;
            case "dial":
                return new JSONArray().put(dial(conference, self, body));
            default:
                throw new Failure(404, "unknown_command");
        }
    }

    /** Each device registered with the destination gets an "incoming" event whose token admits the callee. */
    private String dial(Conference conference, Participant caller, JSONObject body) throws JSONException {
        String destination = body.getString("destination");
        String protocol = body.optString("protocol", "sip");
        String role = body.optString("role", "guest");
        String displayName = body.optString("display_name", destination);
        Participant participant = new Participant(conference, displayName, role.equals("chair") ? "chair" : "guest",
                protocol + ":" + destination, protocol, "out", "");
        participant.serviceType = "connecting";
        add(conference, participant);
        Call call = new Call(participant, destination);
        JSONObject callToken = newToken(call);
        Account account = accounts.get(destination.toLowerCase());
        if (account != null) {
            JSONObject incoming = json("conference_alias", call.conferenceAddress(), "remote_alias", call.conferenceAddress(),
                    "remote_display_name", caller == null ? conference.alias : caller.displayName, "service_type", "conference",
                    "token", callToken.getString("token"));
            for (Session session : account.sessions) {
                session.send("incoming", incoming);
            }
        }
        return participant.uuid;
    }

    /** An unanswered call: its participant goes, the registrations stop ringing. */
    private void endCall(Call call, String reason) {
        dropTokens(call);
        remove(call.participant);
        Account account = accounts.get(call.destination.toLowerCase());
        if (account != null) {
            JSONObject cancelled = json("conference_alias", call.conferenceAddress(), "reason", reason);
            for (Session session : account.sessions) {
                session.send("incoming_cancelled", cancelled);
            }
        }
    }

    synchronized Object participantCommand(String tokenValue, String uuid, String command, JSONObject body, byte[] bytes) throws JSONException {
        Participant self = participant(tokenValue);
        return participantCommand(self.conference, self, uuid, command, body, bytes);
    }

    private Object participantCommand(Conference conference, Participant self, String uuid, String command, JSONObject body, byte[] bytes) throws JSONException {
        Participant target = conference.participants.get(uuid);
        if (target == null) {
            throw new Failure(404, "participant_not_found");
        }
        switch (command) {
            case "mute":
            case "unmute":
            case "disconnect":
                if (target != self) {
                    requireChair(self);
                }
                if (command.equals("disconnect")) {
                    leave(target, "Disconnected by a host");
                    return true;
                }
                target.muted = command.equals("mute");
                break;
            case "dtmf":
                if (!body.getString("digits").matches("[0-9*#A-D]+")) {
                    throw new Failure(400, "invalid_digits");
                }
                return true;
            case "presentation":
                requireSelf(self, target);
                if (conference.presenter != target) {
                    if (conference.presenter != null) {
                        stopPresentation(conference);
                    }
                    conference.presenter = target;
                    target.presenting = true;
                    publishPresentation(conference, "presentation_start", presenter(conference));
                }
                conference.presentation = bytes;
                conference.frameId++;
                publishPresentation(conference, "presentation_frame", put(presenter(conference), "id", conference.frameId));
                break;
            case "release_floor":
                requireSelf(self, target);
                if (conference.presenter == target) {
                    stopPresentation(conference);
                }
                return true;
            case "calls":
                requireSelf(self, target);
                target.answer = SdpAnswer.answer(body.getString("sdp"), conference.alias);
                target.callUuid = UUID.randomUUID().toString();
                return json("call_uuid", target.callUuid, "sdp", target.answer);
            default:
                requireChair(self);
                switch (command) {
                    case "unlock":
                        admit(target);
                        return true;
                    case "role":
                        String role = body.getString("role");
                        if (!role.equals("chair") && !role.equals("guest")) {
                            throw new Failure(400, "invalid_role");
                        }
                        target.role = role;
                        break;
                    case "spotlighton":
                    case "spotlightoff":
                        target.spotlight = command.equals("spotlighton") ? System.currentTimeMillis() / 1000 : 0;
                        break;
                    case "allowrxpresentation":
                    case "denyrxpresentation":
                        target.rxPresentation = command.equals("allowrxpresentation");
                        break;
                    case "transfer":
                        transfer(target, body.getString("conference_alias"), body.optString("role", target.role));
                        return true;
                    default:
                        throw new Failure(404, "unknown_command");
                }
        }
        publish(conference, null, "participant_update", target.toJson());
        return true;
    }

    synchronized Object callCommand(String tokenValue, String uuid, String callUuid, String command) {
        Participant self = participant(tokenValue);
        if (!self.uuid.equals(uuid) || !callUuid.equals(self.callUuid)) {
            throw new Failure(404, "call_not_found");
        }
        if (command.equals("ack")) {
            self.hasMedia = true;
            self.audioOnly = !SdpAnswer.hasVideo(self.answer);
        } else if (command.equals("disconnect")) {
            self.callUuid = null;
            self.hasMedia = false;
        } else {
            throw new Failure(404, "unknown_command");
        }
        publish(self.conference, null, "participant_update", self.toJson());
        return true;
    }

    synchronized byte[] presentationImage(String tokenValue) {
        Participant self = participant(tokenValue);
        if (self.conference.presentation == null || self.conference.presenter == null || !self.rxPresentation) {
            throw new Failure(404, "no_presentation");
        }
        return self.conference.presentation;
    }

    private void transfer(Participant participant, String alias, String role) {
        Conference target = conference(alias);
        if (target == null) {
            throw new Failure(404, "conference_not_found");
        }
        remove(participant);
        participant.role = role.equals("chair") ? "chair" : "guest";
        add(target, participant);
        if (participant.stream != null) {
            sync(participant);
        }
    }

    private void admit(Participant participant) {
        if (participant.serviceType.equals("waiting_room")) {
            participant.serviceType = "conference";
            publish(participant.conference, null, "participant_update", participant.toJson());
            publishStage(participant.conference);
        }
    }

    private void stopPresentation(Conference conference) {
        Participant presenter = conference.presenter;
        conference.presenter = null;
        conference.presentation = null;
        presenter.presenting = false;
        publishPresentation(conference, "presentation_stop", json("presenter_uuid", presenter.uuid));
        publish(conference, null, "participant_update", presenter.toJson());
    }

    /** null is the portal, which acts as a chair. */
    private void requireChair(Participant participant) {
        if (participant != null && !participant.isChair()) {
            throw new Failure(403, "forbidden");
        }
    }

    private void requireSelf(Participant self, Participant target) {
        if (self != target) {
            throw new Failure(403, "forbidden");
        }
    }

    public synchronized Object portalCommand(String alias, String command, JSONObject body) throws JSONException {
        return conferenceCommand(existing(alias), null, command, body);
    }

    public synchronized Object portalCommand(String alias, String uuid, String command, JSONObject body) throws JSONException {
        return participantCommand(existing(alias), null, uuid, command, body, new byte[0]);
    }

    /** For good: the alias then admits no one. */
    public synchronized void remove(String alias) throws JSONException {
        if (conference(alias) != null) {
            portalCommand(alias, "disconnect", new JSONObject());
            conferences.remove(existing(alias).alias.toLowerCase());
        }
    }

    public synchronized boolean isRegistered(String alias) {
        Account account = accounts.get(alias.toLowerCase());
        return account != null && !account.sessions.isEmpty();
    }

    private Conference existing(String alias) {
        Conference conference = conference(alias);
        if (conference == null) {
            throw new Failure(404, "conference_not_found");
        }
        return conference;
    }

    synchronized JSONObject register(String alias, String username, String password) {
        Account account = accounts.get(alias.toLowerCase());
        if (account == null || !account.username.equals(username) || !account.password.equals(password)) {
            throw new Failure(401, "invalid_credentials");
        }
        Session session = new Session(account);
        account.sessions.add(session);
        return newToken(session);
    }

    synchronized void openRegistrationStream(String tokenValue, HttpExchange exchange) throws IOException {
        Object owner = token(tokenValue).owner;
        if (!(owner instanceof Session)) {
            throw new Failure(403, "invalid_token");
        }
        Session session = (Session) owner;
        if (session.stream != null) {
            session.stream.close();
        }
        session.stream = new EventStream(exchange);
        for (Object[] event : session.pending) {
            session.stream.send((String) event[0], event[1]);
        }
        session.pending.clear();
    }

    private void closeSession(Session session) {
        dropTokens(session);
        session.account.sessions.remove(session);
        if (session.stream != null) {
            session.stream.close();
        }
    }

    private void publish(Conference conference, Participant except, String event, Object data) {
        for (Participant participant : conference.participants.values()) {
            if (participant != except && participant.stream != null) {
                participant.stream.send(event, data);
            }
        }
    }

    private void publishPresentation(Conference conference, String event, JSONObject data) {
        for (Participant participant : conference.participants.values()) {
            if (participant != conference.presenter && participant.rxPresentation && participant.stream != null) {
                participant.stream.send(event, data);
            }
        }
    }

    private void publishStage(Conference conference) {
        publish(conference, null, "stage", stage(conference));
    }

    /** Not those waiting or connecting; in join order. */
    private JSONArray stage(Conference conference) {
        JSONArray stage = new JSONArray();
        for (Participant participant : conference.participants.values()) {
            if (participant.serviceType.equals("conference")) {
                stage.put(json("participant_uuid", participant.uuid, "stage_index", stage.length(), "vad", 0));
            }
        }
        return stage;
    }

    private JSONObject conferenceState(Conference conference) {
        return json("locked", conference.locked, "guests_muted", conference.guestsMuted);
    }

    private JSONObject presenter(Conference conference) {
        return json("presenter_uuid", conference.presenter.uuid, "presenter_name", conference.presenter.displayName);
    }

    static JSONObject json(Object... namesAndValues) {
        return put(new JSONObject(), namesAndValues);
    }

    static JSONObject put(JSONObject object, Object... namesAndValues) {
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static String yes(boolean value) {
        return value ? "YES" : "NO";
    }

    static String randomHex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            text.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return text.toString();
    }
}
