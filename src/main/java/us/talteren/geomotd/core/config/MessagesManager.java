/*
 * Holds every message template in a flat map keyed by dot paths. load() builds it from the
 * built-in defaults and then lays the values from messages.yml in the data folder on top, first
 * copying the bundled messages.yml there if the file is absent. Until load() runs, and for any key
 * the file leaves out, lookups fall back to the static defaults and finally to the key text
 * itself. Console text goes through getLog, which fills MessageFormat indices such as {0}. Player
 * text goes through MiniMessage after named tags such as <count> have been swapped for plain
 * strings, with the shared prefix template optionally put in front.
 */
package us.talteren.geomotd.core.config;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.yaml.snakeyaml.Yaml;

/**
 * Manages all plugin messages and translation strings.
 * Merges a custom messages.yml over hardcoded defaults and renders Adventure Components.
 */
public class MessagesManager {
    /**
     * Folder that holds messages.yml; exportDefaultMessages creates it if it is missing.
     */
    private final File dataFolder;
    private final File messagesFile;
    private final Consumer<String> fallbackLogger;

    /**
     * One MiniMessage instance, reused by every getComponent and getPrefixed call.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Live key-to-template map. load() clears it and then refills it, so a reader that runs
     * between those two steps finds nothing here and gets the DEFAULTS fallback in getRaw.
     */
    private final Map<String, String> messages = new ConcurrentHashMap<>();

    // Hardcoded default messages used as fallback
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        // getPrefixed puts this text in front of the message before parsing, so its tags are
        // parsed together with the message. The trailing space keeps it apart from the message
        // body.
        DEFAULTS.put("prefix", "<gradient:#FFD700:#FFA500><bold>GeoMOTD</bold></gradient> <dark_gray>»</dark_gray> ");

        // General
        DEFAULTS.put("general.no-permission", "<red>You do not have permission to execute this command.</red>");
        DEFAULTS.put("general.unknown-command", "<red>Unknown sub-command. Type <yellow>/geomotd</yellow> for available commands.</red>");

        // Command help output
        DEFAULTS.put("commands.help.header", "<gradient:#FFD700:#FFA500><bold>GeoMOTD Commands</bold></gradient> <dark_gray>(docs.example)</dark_gray>");
        DEFAULTS.put("commands.help.reload", "<yellow>/geomotd reload</yellow> <gray>- Reloads configuration, messages, and country database</gray>");
        DEFAULTS.put("commands.help.status", "<yellow>/geomotd status</yellow> <gray>- Displays system status, cache metrics, and mappings</gray>");

        // Command specific
        DEFAULTS.put("commands.reload.success", "<green>Configuration, messages, countries, and cache reloaded successfully!</green>");
        DEFAULTS.put("commands.status.header", "<gradient:#FFD700:#FFA500><bold>=== GeoMOTD System Status ===</bold></gradient>");
        // Angle-bracket names such as <platform> are not standard MiniMessage tags. The
        // placeholder overloads of getComponent and getPrefixed replace the literal text
        // "<platform>" with the supplied value before parsing.
        DEFAULTS.put("commands.status.version", "<gray>Version: <white><version></white></gray>");
        DEFAULTS.put("commands.status.version-outdated", "{0} <yellow>(new release: {1})</yellow>");
        DEFAULTS.put("commands.status.platform", "<gray>Platform: <aqua><platform></aqua></gray>");
        DEFAULTS.put("commands.status.database-loaded", "<gray>GeoLite2 Database: <status></gray>");
        DEFAULTS.put("commands.status.database-loaded-true", "<green>Loaded & Active</green>");
        DEFAULTS.put("commands.status.database-loaded-false", "<red>Not loaded (check .mmdb file)</red>");
        DEFAULTS.put("commands.status.countries-count", "<gray>Mapped Countries: <green><count></green></gray>");
        DEFAULTS.put("commands.status.configured-languages", "<gray>Configured Languages: <gold><languages></gold></gray>");
        DEFAULTS.put("commands.status.default-language", "<gray>Default Fallback Language: <white><language></white></gray>");
        DEFAULTS.put("commands.status.cache-size", "<gray>Cached IP Addresses: <aqua><size></aqua></gray>");
        DEFAULTS.put("commands.status.cache-hit-rate", "<gray>RAM Cache Hit Rate: <green><rate></green></gray>");
        DEFAULTS.put("commands.update-countries.checking", "Checking for an updated countries.json...");

        // Logs / Console logging
        DEFAULTS.put("logs.plugin-enabling", "Enabling GeoMOTD ({0})...");
        DEFAULTS.put("logs.plugin-enabled", "GeoMOTD enabled successfully in {0} ms!");
        DEFAULTS.put("logs.plugin-disabled", "GeoMOTD disabled.");
        DEFAULTS.put("logs.core-initialized", "GeoMOTD Core engine initialized successfully.");
        DEFAULTS.put("logs.countries-loaded-file", "Loaded {0} countries from countries.json.");
        DEFAULTS.put("logs.countries-loaded-internal", "Loaded {0} countries from internal fallback.");
        DEFAULTS.put("logs.countries-exported", "Exported default countries.json successfully to {0}.");
        DEFAULTS.put("logs.countries-update-invalid", "The downloaded countries.json is empty or invalid; keeping the current table.");
        DEFAULTS.put("logs.countries-updated-remote", "Updated countries.json from the update URL ({0} countries).");
        DEFAULTS.put("logs.countries-update-failed", "Could not update countries.json: {0}");
        DEFAULTS.put("logs.db-found-root", "Found local GeoLite2 database in server root. Copying...");
        DEFAULTS.put("logs.db-downloading", "GeoLite2 database not found. Downloading automatically...");
        DEFAULTS.put("logs.db-download-success", "GeoLite2 database downloaded successfully ({0} MB).");
        DEFAULTS.put("logs.db-download-failed", "ERROR: Could not download GeoLite2 database. Please place it manually in {0}.");
        DEFAULTS.put("logs.db-missing", "WARNING: GeoLite2 database missing. GeoIP detection will fall back to default language.");
        DEFAULTS.put("logs.db-loaded", "GeoLite2 database loaded into memory successfully (CHMCache active).");
        DEFAULTS.put("logs.db-load-error", "Error opening GeoLite2 database: {0}");
        DEFAULTS.put("logs.config-loaded", "Configuration loaded. Configured languages: {0}");
        DEFAULTS.put("logs.config-default-exported", "Default config.yml created.");
        DEFAULTS.put("logs.messages-loaded", "Messages loaded from messages.yml.");
        DEFAULTS.put("logs.messages-default-exported", "Default messages.yml created.");
        DEFAULTS.put("logs.update-available", "A new GeoMOTD release is available: {0} (running {1}).");
        DEFAULTS.put("logs.update-none", "GeoMOTD is up to date ({0}).");
        DEFAULTS.put("logs.update-check-failed", "Could not check for GeoMOTD updates: {0}");
    }

    /**
     * Only records the paths; nothing is read until load(). A null logger is replaced by one that
     * prints to standard output.
     */
    public MessagesManager(File dataFolder, Consumer<String> fallbackLogger) {
        this.dataFolder = dataFolder;
        this.messagesFile = new File(dataFolder, "messages.yml");
        this.fallbackLogger = fallbackLogger != null ? fallbackLogger : System.out::println;
    }

    /**
     * Loads custom messages.yml while merging with hardcoded defaults.
     */
    public synchronized void load() {
        // The bundled copy is written only when no file exists, so a messages.yml the user has
        // edited is never overwritten. If the export writes nothing, the file check below fails
        // and only the defaults remain.
        if (!messagesFile.exists()) {
            exportDefaultMessages();
        }

        // Clearing the map and then loading the defaults first means that a key removed from the
        // file goes back to its default on reload. Values from the file then overwrite the
        // defaults one key at a time.
        messages.clear();
        messages.putAll(DEFAULTS); // Load fallback defaults first

        if (messagesFile.exists()) {
            try (Reader reader = Files.newBufferedReader(messagesFile.toPath(), StandardCharsets.UTF_8)) {
                Yaml yaml = new Yaml();
                Map<String, Object> data = yaml.load(reader);
                // An empty YAML document loads as null. The defaults stay in place, and no
                // "loaded" line is logged.
                if (data == null) {
                    return;
                }
                // Nested sections are joined with dots. For example, commands: reload: success:
                // "x" becomes the key "commands.reload.success".
                flattenYaml("", data, messages);
                fallbackLogger.accept(getLog("logs.messages-loaded"));
            } catch (Exception e) {
                fallbackLogger.accept("Error loading messages.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Walks the YAML tree depth first and writes straight into out. Keys pass through toString, so
     * numeric or boolean YAML keys become text. A list is stored as its toString form, not as
     * separate entries.
     */
    private void flattenYaml(String prefix, Map<?, ?> map, Map<String, String> out) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // At the top level the prefix is empty, so no leading dot is added.
            String key = prefix.isEmpty() ? entry.getKey().toString() : prefix + "." + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> subMap) {
                flattenYaml(key, subMap, out);
            } else if (value != null) {
                out.put(key, value.toString());
            }
        }
    }

    /**
     * Copies the /messages.yml resource from the classpath. If there is no such resource, nothing
     * is written and nothing is logged. The log line here still resolves, because getRaw falls
     * back to DEFAULTS.
     */
    private void exportDefaultMessages() {
        try {
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            try (InputStream in = getClass().getResourceAsStream("/messages.yml")) {
                if (in != null) {
                    Files.copy(in, messagesFile.toPath());
                    fallbackLogger.accept(getLog("logs.messages-default-exported"));
                }
            }
        } catch (Exception e) {
            fallbackLogger.accept("Error exporting default messages.yml: " + e.getMessage());
        }
    }

    /**
     * Retrieves raw template string without parsing.
     */
    public String getRaw(String key) {
        // Looks in the loaded map, then in DEFAULTS, then returns the key itself, so a key nobody
        // defines shows up as its own name, e.g. getRaw("foo.bar") returns "foo.bar". A null key
        // throws NullPointerException from ConcurrentHashMap.
        return messages.getOrDefault(key, DEFAULTS.getOrDefault(key, key));
    }

    /**
     * Returns message string with java MessageFormat placeholders parameters (e.g. {0}, {1})
     */
    public String getLog(String key, Object... args) {
        String template = getRaw(key);
        // Without arguments the template is returned as it is, with no MessageFormat processing:
        // {0} stays literal and quotes are not unescaped.
        if (args != null && args.length > 0) {
            try {
                // MessageFormat treats single quotes as escape marks, so a template such as "Can't
                // load {0}" comes out as "Cant load {0}" with the placeholder left unfilled.
                return MessageFormat.format(template, args);
            } catch (Exception ignored) {
                // Malformed pattern: substitute indexed placeholders manually
                for (int i = 0; i < args.length; i++) {
                    // Used only when MessageFormat rejects the pattern, e.g. because of an
                    // unmatched brace. Each {i} is replaced with String.valueOf, so a null
                    // argument becomes "null" and numbers get no grouping.
                    template = template.replace("{" + i + "}", String.valueOf(args[i]));
                }
                return template;
            }
        }
        return template;
    }

    /**
     * Renders component directly from message key without any placeholder replacements.
     */
    public Component getComponent(String key) {
        // No placeholder replacement happens, so any <name> markers left in the template reach
        // MiniMessage unchanged.
        return mm.deserialize(getRaw(key));
    }

    /**
     * Renders component from message key with custom placeholders.
     */
    public Component getComponent(String key, Map<String, String> placeholders) {
        String str = getRaw(key);
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // This is a plain text swap, done in the order the map iterates, before parsing. A
                // value that contains MiniMessage tags is therefore parsed as markup, and a null
                // value throws from String.replace. Example: {"count": "12"} turns
                // "<green><count></green>" into "<green>12</green>".
                str = str.replace("<" + entry.getKey() + ">", entry.getValue());
            }
        }
        return mm.deserialize(str);
    }

    /**
     * Prepends the prefix component before the parsed message key.
     */
    public Component getPrefixed(String key) {
        String prefix = getRaw("prefix");
        // The prefix and message are joined as raw text and parsed once, so any tag the prefix
        // left open would also style the message.
        return mm.deserialize(prefix + getRaw(key));
    }

    /**
     * Prepends prefix with custom placeholders.
     */
    public Component getPrefixed(String key, Map<String, String> placeholders) {
        String prefix = getRaw("prefix");
        String str = getRaw(key);
        // Placeholders are applied only to the message. The prefix is used as it stands.
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                str = str.replace("<" + entry.getKey() + ">", entry.getValue());
            }
        }
        return mm.deserialize(prefix + str);
    }
}
