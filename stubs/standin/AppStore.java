// Stand-in for the app store the update check reads: /o/simple.jsp?pkgname=... sets window.AppInfoData=
// {"appDetail":{versionCode, versionName, newFeature, apkUrl}} of the newest version; the APK is /o/apk/<package>.apk.
package standin;

import static standin.Conferences.json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppStore implements HttpHandler {
    /** Per package: version code, version name, new features, APK bytes. */
    private final Map<String, Object[]> apps = new HashMap<>();
    private final String baseUrl;

    AppStore(HttpServer server, String baseUrl) {
        this.baseUrl = baseUrl;
        server.createContext("/o/", this);
    }

    /** Ignored if a newer version is out. */
    public synchronized void publish(String packageName, int versionCode, String versionName, String newFeature, byte[] apk) {
        Object[] current = apps.get(packageName);
        if (current == null || (int) current[0] < versionCode) {
            apps.put(packageName, new Object[]{versionCode, versionName, newFeature, apk});
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher query = Pattern.compile("(?:^|&)pkgname=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        Matcher apk = Pattern.compile("/o/apk/(.+)\\.apk").matcher(path);
        String packageName = path.equals("/o/simple.jsp") && query.find() ? query.group(1) : apk.matches() ? apk.group(1) : "";
        Object[] app;
        synchronized (this) {
            app = apps.get(packageName);
        }
        if (app == null) {
            reply(exchange, 404, "text/html;charset=UTF-8", "<html><body>应用不存在</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (apk.matches()) {
            reply(exchange, 200, "application/vnd.android.package-archive", (byte[]) app[3]);
        } else {
            String detail = json("appDetail", json("pkgName", packageName, "versionCode", app[0], "versionName", app[1],
                    "newFeature", app[2], "apkUrl", baseUrl + "/o/apk/" + packageName + ".apk")).toString();
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>\nwindow.AppInfoData=" + detail
                    + ";\n</script></head><body></body></html>";
            reply(exchange, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
