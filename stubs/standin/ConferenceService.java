// Stand-in for the conference server's client REST API v2, HTTP side: routes to Conferences, answers
// {"status": "success"|"failed", "result": ...}; event streams are server-sent events.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class ConferenceService implements HttpHandler {
    static final String BASE = "/api/client/v2/";

    private final Conferences state;

    ConferenceService(Conferences state, HttpServer server) {
        this.state = state;
        server.createContext(BASE, this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
            String token = query(exchange, "token");
            if (token == null) {
                token = exchange.getRequestHeaders().getFirst("token");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.length < 3) {
                throw new Conferences.Failure(404, "not_found");
            }
            String alias = path[1];
            String[] rest = Arrays.copyOfRange(path, 2, path.length);
            if (path[0].equals("registrations")) {
                registration(exchange, alias, rest[0], token);
            } else if (path[0].equals("conferences")) {
                conference(exchange, alias, rest, token, body);
            } else {
                throw new Conferences.Failure(404, "not_found");
            }
        } catch (Conferences.Failure failure) {
            reply(exchange, failure.status, Conferences.json("status", "failed", "result", failure.getMessage()));
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, Conferences.json("status", "failed", "result", "bad_request: " + e.getMessage()));
        }
    }

    private void conference(HttpExchange exchange, String alias, String[] rest, String token, byte[] body) throws IOException, JSONException {
        String command = rest[rest.length - 1];
        if (exchange.getRequestMethod().equals("GET")) {
            if (command.equals("events")) {
                state.openConferenceStream(token, exchange);
                return;
            }
            if (command.equals("presentation.jpeg")) {
                byte[] image = state.presentationImage(token);
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
                return;
            }
            throw new Conferences.Failure(404, "not_found");
        }
        boolean isJson = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json");
        JSONObject json = isJson && body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        Object result;
        if (rest.length == 1 && command.equals("request_token")) {
            result = state.requestToken(alias, exchange.getRequestHeaders().getFirst("pin"), json.getString("display_name"),
                    Objects.toString(exchange.getRequestHeaders().getFirst("User-Agent"), ""));
        } else if (rest.length == 1 && command.equals("refresh_token")) {
            result = state.refreshToken(token);
        } else if (rest.length == 1 && command.equals("release_token")) {
            state.releaseToken(token);
            result = true;
        } else if (rest.length == 1) {
            result = state.conferenceCommand(token, command, json);
        } else if (rest.length == 3 && rest[0].equals("participants")) {
            result = state.participantCommand(token, rest[1], command, json, body);
        } else if (rest.length == 5 && rest[0].equals("participants") && rest[2].equals("calls")) {
            result = state.callCommand(token, rest[1], rest[3], command);
        } else {
            throw new Conferences.Failure(404, "not_found");
        }
        reply(exchange, 200, Conferences.json("status", "success", "result", result));
    }

    private void registration(HttpExchange exchange, String alias, String command, String token) throws IOException {
        Object result = true;
        switch (command) {
            case "events":
                state.openRegistrationStream(token, exchange);
                return;
            case "request_token":
                String[] credentials = credentials(exchange.getRequestHeaders().getFirst("Authorization"));
                result = state.register(alias, credentials[0], credentials[1]);
                break;
            case "refresh_token":
                result = state.refreshToken(token);
                break;
            case "release_token":
                state.releaseToken(token);
                break;
            default:
                throw new Conferences.Failure(404, "not_found");
        }
        reply(exchange, 200, Conferences.json("status", "success", "result", result));
    }

    /** User and password of an Authorization header "<scheme> base64(user:password)" whose scheme ends in "basic". */
    private static String[] credentials(String authorization) {
        String[] parts = authorization == null ? new String[0] : authorization.trim().split(" ");
        if (parts.length != 2 || !parts[0].toLowerCase().endsWith("basic")) {
            throw new Conferences.Failure(401, "invalid_credentials");
        }
        String decoded = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            throw new Conferences.Failure(401, "invalid_credentials");
        }
        return new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
