/*
 * Test helpers: a data folder with the test database and a config, a core built on it, a local
 * HTTP server whose replies the tests set by path, and https routed to that server in the test
 * JVM, so that GitHub's API and the default download URL are answered here.
 */
package us.talteren.geomotd;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import us.talteren.geomotd.core.GeoMOTDCore;

public final class TestSupport {
    public static final String CONFIG = """
            check-updates: false
            local-language: pt
            database: {auto-download: false}
            icons: {languages: {es: icons/icon_es.png, pt: icons/icon_pt.png}}
            motds:
              en: [{line1: "<red>EN</red>", line2: hello}]
              es: [{line1: "<red>ES</red>", line2: hola}]
              pt: [{line1: "<red>PT</red>", line2: ola}]
            """;

    private record Reply(int status, byte[] body) {
    }

    private static final Map<String, Reply> REPLIES = new ConcurrentHashMap<>();
    private static final HttpServer SERVER;

    static {
        try {
            SERVER = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SERVER.createContext("/", exchange -> {
            Reply reply = REPLIES.getOrDefault(exchange.getRequestURI().getPath(), new Reply(404, new byte[0]));
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
            exchange.close();
        });
        SERVER.start();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL(url("") + url.getFile()).openConnection();
            }
        });
    }

    private TestSupport() {
    }

    /** The local server's address for a path, as http. */
    public static String url(String path) {
        return "http://127.0.0.1:" + SERVER.getAddress().getPort() + path;
    }

    public static void serve(String path, int status, byte[] body) {
        REPLIES.put(path, new Reply(status, body));
    }

    public static byte[] testDatabase() throws IOException {
        try (InputStream in = TestSupport.class.getResourceAsStream("/GeoLite2-Country-Test.mmdb")) {
            return in.readAllBytes();
        }
    }

    /** A data folder holding the test database (unless withDatabase is false) and this config. */
    public static File dataFolder(Path dir, boolean withDatabase, String config) throws IOException {
        Files.createDirectories(dir);
        if (withDatabase) {
            Files.write(dir.resolve("GeoLite2-Country.mmdb"), testDatabase());
        }
        if (config != null) {
            Files.writeString(dir.resolve("config.yml"), config, StandardCharsets.UTF_8);
        }
        return dir.toFile();
    }

    /** A core on that folder, initialized, logging into log. */
    public static GeoMOTDCore core(File dataFolder, List<String> log) {
        GeoMOTDCore core = new GeoMOTDCore(dataFolder, "1.0.0", log::add);
        core.init();
        return core;
    }

    /** Waits up to ten seconds for a log line that contains the text, and returns it. */
    public static String awaitLog(List<String> log, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : log) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log line with '" + text + "' in " + log);
    }

    public static List<String> log() {
        return new CopyOnWriteArrayList<>();
    }
}
