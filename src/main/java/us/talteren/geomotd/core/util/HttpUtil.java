/*
 * Plain HTTP GETs for the database download, the countries update and the update check: connect
 * and read timeouts, redirects followed, a User-Agent naming the plug-in, and any status outside
 * 2xx counted as a failure.
 */
package us.talteren.geomotd.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * Fetches the body of a URL as UTF-8 text; throws an IOException naming the status or cause.
     */
    public static String fetchString(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads a URL into a temporary file beside the target and moves it into place only once
     * the whole body has arrived, so a failure never leaves a partial file. A failure is logged
     * and gives false.
     */
    public static boolean downloadFile(String url, File target, Consumer<String> logger) {
        File temp = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".part");
        try {
            HttpURLConnection connection = open(url);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                connection.disconnect();
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            temp.delete();
            logger.accept("Download of " + url + " failed: " + e);
            return false;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "GeoMOTD");
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            connection.disconnect();
            throw new IOException("HTTP status " + status + " from " + url);
        }
        return connection;
    }
}
