// Stand-in for the conference server and the portal, in one process on 127.0.0.1 (see README.md).
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static KeyStore keyStore;

    private final Conferences conferences = new Conferences();
    private final SSLContext sslContext;
    private final HttpsServer apiServer;
    private final HttpServer httpServer;
    private final Portal portal;
    private final Meetings meetings;
    private final AppStore appStore;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "standin");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "standin-clock");
        thread.setDaemon(true);
        return thread;
    });

    private StandInServer() throws IOException, GeneralSecurityException {
        sslContext = createSslContext();
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        apiServer = HttpsServer.create(loopback, 0);
        apiServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        apiServer.setExecutor(executor);
        new ConferenceService(conferences, apiServer);
        httpServer = HttpServer.create(loopback, 0);
        httpServer.setExecutor(executor);
        portal = new Portal(conferences);
        meetings = new Meetings(portal, conferences, portalUrl());
        new PortalService(portal, meetings, httpServer);
        appStore = new AppStore(httpServer, portalUrl());
    }

    /** Also starts the clock that expires tokens and moves meetings on. */
    public static StandInServer start() throws IOException, GeneralSecurityException {
        StandInServer server = new StandInServer();
        server.apiServer.start();
        server.httpServer.start();
        server.clock.scheduleWithFixedDelay(server::tick, 200, 200, TimeUnit.MILLISECONDS);
        return server;
    }

    private void tick() {
        long now = System.currentTimeMillis();
        conferences.expire(now);
        try {
            meetings.tick(now);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        clock.shutdownNow();
        conferences.closeStreams();
        apiServer.stop(0);
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public Conferences conferences() {
        return conferences;
    }

    public Portal portal() {
        return portal;
    }

    public Meetings meetings() {
        return meetings;
    }

    public AppStore appStore() {
        return appStore;
    }

    public String portalUrl() {
        return "http://127.0.0.1:" + httpPort();
    }

    private int apiPort() {
        return apiServer.getAddress().getPort();
    }

    public String node() {
        return "127.0.0.1:" + apiPort();
    }

    private int httpPort() {
        return httpServer.getAddress().getPort();
    }

    /** Trusts this server alone: its certificate is both its key and the one trusted certificate. */
    public SSLContext sslContext() {
        return sslContext;
    }

    private static SSLContext createSslContext() throws IOException, GeneralSecurityException {
        KeyStore keys = keyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore != null) {
            return keyStore;
        }
        File dir = Files.createTempDirectory("standin").toFile();
        File file = new File(dir, "standin.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(process.getInputStream().readAllBytes()));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        file.delete();
        dir.delete();
        keyStore = store;
        return store;
    }
}
