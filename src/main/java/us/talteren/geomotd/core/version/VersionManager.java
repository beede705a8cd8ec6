/*
 * Checks GitHub's latest release of the plug-in's repository against the running version and
 * keeps a newer release, if one was found, for the status command.
 */
package us.talteren.geomotd.core.version;

import com.google.gson.JsonParser;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import us.talteren.geomotd.core.config.MessagesManager;
import us.talteren.geomotd.core.util.HttpUtil;

public class VersionManager {
    private final String currentVersion;
    private final String repository;
    private final MessagesManager messages;
    private final Consumer<String> logger;

    /**
     * The newer release found by the last check, or null.
     */
    private volatile String latestVersion;

    public VersionManager(String currentVersion, String repository, MessagesManager messages, Consumer<String> logger) {
        this.currentVersion = currentVersion;
        this.repository = repository;
        this.messages = messages;
        this.logger = logger != null ? logger : (m) -> {};
    }

    /**
     * Runs the check off the caller's thread and logs its outcome. The callback, when given, is
     * told whether a newer release exists: true or false, or null when the check failed.
     */
    public void checkForUpdatesAsync(Consumer<Boolean> callback) {
        CompletableFuture.runAsync(() -> {
            Boolean newer = null;
            try {
                String json = HttpUtil.fetchString("https://api.github.com/repos/" + repository + "/releases/latest");
                String tag = JsonParser.parseString(json).getAsJsonObject().get("tag_name").getAsString();
                String latest = tag.startsWith("v") ? tag.substring(1) : tag;
                newer = compare(latest, currentVersion) > 0;
                if (newer) {
                    latestVersion = latest;
                    logger.accept(messages.getLog("logs.update-available", latest, currentVersion));
                } else {
                    logger.accept(messages.getLog("logs.update-none", currentVersion));
                }
            } catch (Exception e) {
                logger.accept(messages.getLog("logs.update-check-failed", e.getMessage()));
            }
            if (callback != null) {
                callback.accept(newer);
            }
        });
    }

    /**
     * The running version, and the newer release when the check found one.
     */
    public String getStatusDisplay() {
        String latest = latestVersion;
        return latest != null ? messages.getLog("commands.status.version-outdated", currentVersion, latest) : currentVersion;
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part or one without digits
     * counts as 0, so 1.0 equals 1.0.0 and 1.10.0 is newer than 1.9.2.
     */
    private static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Integer.compare(number(left, i), number(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
