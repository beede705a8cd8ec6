/*
 * Reads config.yml into typed settings, per-language MOTD lists and icon mappings. On first use it
 * copies the bundled config and icons into the data folder. load may run again on reload: it
 * refills the maps in place without emptying them first, and any missing or malformed value falls
 * back to the same default the field starts with. getMOTD and resolveIconPath then pick an entry
 * and an icon through a chain of fallbacks.
 */
package us.talteren.geomotd.core.config;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.yaml.snakeyaml.Yaml;

/**
 * Parses config.yml from the data folder, supporting multi-MOTD lists,
 * database settings, caching and icons.
 */
public class GeoConfig {

    private final File dataFolder;
    private final File configFile;
    private final MessagesManager messages;
    private final Consumer<String> logger;

    // Settings
    private String defaultLanguage = "en";
    /**
     * These initial values hold only until the first load, which overwrites every one of them with
     * either the file value or the same default.
     */
    private String localLanguage = "en";
    private String databaseFile = "GeoLite2-Country.mmdb";
    private String databaseDownloadUrl = "https://raw.githubusercontent.com/P3TERX/GeoLite.mmdb/download/GeoLite2-Country.mmdb";
    private boolean databaseAutoDownload = true;
    private String countriesFile = "countries.json";
    private boolean countriesAutoUpdate = false;
    private String countriesUpdateUrl = "https://geomotd-data.example/main/countries.json";
    private int cacheMaxEntries = 50000;
    private int cacheExpireMinutes = 1440;
    private boolean checkUpdates = true;
    private boolean metricsEnabled = true;

    private boolean iconsEnabled = true;
    private String defaultIcon = "icons/default.png";
    /**
     * Keys are stored lower-cased so they match the lower-cased language codes used in lookups.
     */
    private final Map<String, String> iconsByLanguage = new ConcurrentHashMap<>();

    // MOTDs mapped by language
    private final Map<String, List<MOTDEntry>> motdsByLanguage = new ConcurrentHashMap<>();
    /**
     * Returned by getMOTD only when no language has any MOTD entries loaded.
     */
    private final MOTDEntry fallbackEntry = new MOTDEntry(
            "<gradient:#00FFAA:#00AAFF><bold>Minecraft Server</bold></gradient>",
            "<yellow>Welcome to our server!</yellow>",
            "icons/default.png"
    );

    public GeoConfig(File dataFolder, MessagesManager messages, Consumer<String> logger) {
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.messages = messages;
        this.logger = logger != null ? logger : (m) -> {};
    }

    @SuppressWarnings("unchecked")
    public synchronized void load() {
        if (!configFile.exists()) {
            // The bundled config is copied only when no file exists, so a user's edited config is
            // never overwritten.
            exportDefaultConfig();
        }

        // Export default icons on first run if missing
        exportDefaultIcons();

        Yaml yaml = new Yaml();
        Map<String, Object> data = null;

        // A read or parse failure is logged and data stays null. A top-level value that is not a
        // mapping fails the cast inside this try and is handled the same way.
        try (Reader reader = Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8)) {
            data = yaml.load(reader);
        } catch (Exception e) {
            logger.accept("Error loading config.yml: " + e.getMessage());
        }

        if (data == null) {
            // An empty map makes every getter below return its default, so an empty or broken file
            // still yields a full working config.
            data = new HashMap<>();
        }

        // Load primary sections
        this.defaultLanguage = getString(data, "default-language", "en").toLowerCase(Locale.ROOT);
        // Lower-casing both language settings keeps them comparable with the lower-cased MOTD and
        // icon keys, so a default of "EN" still matches a "en" list.
        this.localLanguage = getString(data, "local-language", "en").toLowerCase(Locale.ROOT);
        this.checkUpdates = getBoolean(data, "check-updates", true);
        this.metricsEnabled = getBoolean(data, "metrics", true);

        // Load Icons config
        Map<?, ?> iconsSection = getSection(data, "icons");
        // getSection returns null for a missing or non-map section, and every helper returns its
        // default for a null map, so absent sections need no special case.
        this.iconsEnabled = getBoolean(iconsSection, "enabled", true);
        this.defaultIcon = getString(iconsSection, "default", "icons/default.png");
        // The new entries are put in and then the keys they lack are dropped, so languages removed
        // from the file do not survive a reload and a concurrent lookup never meets an empty map.
        Map<String, String> icons = new HashMap<>();
        Map<?, ?> langIcons = getSection(iconsSection, "languages");
        if (langIcons != null) {
            for (Map.Entry<?, ?> e : langIcons.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    // Entries with a null key or value are skipped.
                    icons.put(e.getKey().toString().toLowerCase(Locale.ROOT), e.getValue().toString());
                }
            }
        }
        this.iconsByLanguage.putAll(icons);
        this.iconsByLanguage.keySet().retainAll(icons.keySet());

        // Database section
        Map<?, ?> dbSection = getSection(data, "database");
        this.databaseFile = getString(dbSection, "file", "GeoLite2-Country.mmdb");
        this.databaseDownloadUrl = getString(dbSection, "download-url", "https://raw.githubusercontent.com/P3TERX/GeoLite.mmdb/download/GeoLite2-Country.mmdb");
        this.databaseAutoDownload = getBoolean(dbSection, "auto-download", true);

        // Countries section
        Map<?, ?> countriesSection = getSection(data, "countries");
        this.countriesFile = getString(countriesSection, "file", "countries.json");
        this.countriesAutoUpdate = getBoolean(countriesSection, "auto-update", false);
        this.countriesUpdateUrl = getString(countriesSection, "update-url", "https://geomotd-data.example/main/countries.json");

        // Cache section
        Map<?, ?> cacheSection = getSection(data, "cache");
        // Accepts either a YAML number or a numeric string; anything else, such as "lots", gives
        // the default.
        this.cacheMaxEntries = getInt(cacheSection, "max-entries", 50000);
        this.cacheExpireMinutes = getInt(cacheSection, "expire-minutes", 1440);

        // Parse MOTDs
        Map<String, List<MOTDEntry>> motds = new HashMap<>();
        Map<?, ?> motdsSection = getSection(data, "motds");
        if (motdsSection != null) {
            for (Map.Entry<?, ?> entry : motdsSection.entrySet()) {
                String langKey = entry.getKey().toString().toLowerCase(Locale.ROOT);
                Object val = entry.getValue();

                List<MOTDEntry> list = new ArrayList<>();
                // Only list values are read, and only their mapping items count. A missing line1
                // or line2 becomes an empty line, and a missing icon becomes null.
                if (val instanceof List<?> rawList) {
                    for (Object item : rawList) {
                        if (item instanceof Map<?, ?> map) {
                            Object o1 = map.get("line1");
                            Object o2 = map.get("line2");
                            Object oIcon = map.get("icon");
                            String l1 = o1 != null ? o1.toString() : "";
                            String l2 = o2 != null ? o2.toString() : "";
                            String icon = oIcon != null ? oIcon.toString() : null;
                            list.add(new MOTDEntry(l1, l2, icon));
                        }
                    }
                }
                // A language whose list held no usable items is not stored at all, so getMOTD
                // treats it as unconfigured and moves on to the fallbacks.
                if (!list.isEmpty()) {
                    motds.put(langKey, list);
                }
            }
        }
        this.motdsByLanguage.putAll(motds);
        this.motdsByLanguage.keySet().retainAll(motds.keySet());

        logger.accept(messages.getLog("logs.config-loaded", this.motdsByLanguage.keySet()));
    }

    /**
     * Creates the data folder if needed and copies the bundled /config.yml. If that resource is
     * absent nothing is written, and the read in load then fails and falls back to defaults.
     */
    private void exportDefaultConfig() {
        try {
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                if (in != null) {
                    Files.copy(in, configFile.toPath());
                    logger.accept(messages.getLog("logs.config-default-exported"));
                }
            }
        } catch (Exception e) {
            logger.accept("Error exporting default config.yml: " + e.getMessage());
        }
    }

    /**
     * Selects an MOTD entry from the list of configured MOTDs for the given language.
     * If the language is not specified or has no configured MOTDs,
     * it falls back to the default language list, then to the first
     * configured list, and finally to a built-in entry.
     * Selects randomly if multiple variations exist for the selected language.
     */
    public MOTDEntry getMOTD(String language) {
        // A null language means the default language. Others are lower-cased to match the stored
        // keys, so "PT" finds the "pt" list.
        String lang = language != null ? language.toLowerCase(Locale.ROOT) : defaultLanguage;
        List<MOTDEntry> entries = motdsByLanguage.get(lang);

        // Priority 1: Specific language match
        // Priority 2: Default language match
        if ((entries == null || entries.isEmpty()) && !lang.equals(defaultLanguage)) {
            // Skipped when the requested language already is the default, since that list was just
            // found missing.
            entries = motdsByLanguage.get(defaultLanguage);
        }

        // Priority 3: Any other configured language list
        if ((entries == null || entries.isEmpty()) && !motdsByLanguage.isEmpty()) {
            // Takes whichever list the ConcurrentHashMap iterates first. That order is not the
            // order in the file, so which language wins here is not fixed by the config.
            entries = motdsByLanguage.values().iterator().next();
        }

        // Priority 4: Hardcoded fallback if no config items were loaded
        if (entries == null || entries.isEmpty()) {
            return fallbackEntry;
        }

        // A single variation is returned directly, without drawing a random number.
        if (entries.size() == 1) {
            return entries.get(0);
        }

        // Random choice for multiple variations
        int idx = ThreadLocalRandom.current().nextInt(entries.size());
        return entries.get(idx);
    }

    // YAML extract helpers
    private String getString(Map<?, ?> map, String key, String def) {
        // The YAML helpers below return the given default for a null map or a missing key, so
        // callers can chain them on absent sections.
        if (map == null) return def;
        Object val = map.get(key);
        return val != null ? val.toString() : def;
    }

    private boolean getBoolean(Map<?, ?> map, String key, boolean def) {
        if (map == null) return def;
        Object val = map.get(key);
        if (val instanceof Boolean b) return b;
        // A non-boolean value is read as text, and only "true" in any letter case gives true; a
        // value such as 1 yields false.
        if (val != null) return Boolean.parseBoolean(val.toString());
        return def;
    }

    private int getInt(Map<?, ?> map, String key, int def) {
        if (map == null) return def;
        Object val = map.get(key);
        // Fractional numbers are truncated by intValue, so 2.9 becomes 2.
        if (val instanceof Number n) return n.intValue();
        if (val != null) {
            try {
                return Integer.parseInt(val.toString());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    private Map<?, ?> getSection(Map<?, ?> map, String key) {
        if (map == null) return null;
        Object val = map.get(key);
        // A value that is present but not a mapping, such as a string, is treated like a missing
        // section.
        return (val instanceof Map<?, ?> m) ? m : null;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getLocalLanguage() {
        return localLanguage;
    }

    public String getDatabaseFile() {
        return databaseFile;
    }

    public String getDatabaseDownloadUrl() {
        return databaseDownloadUrl;
    }

    public boolean isDatabaseAutoDownload() {
        return databaseAutoDownload;
    }

    public String getCountriesFile() {
        return countriesFile;
    }

    public boolean isCountriesAutoUpdate() {
        return countriesAutoUpdate;
    }

    public String getCountriesUpdateUrl() {
        return countriesUpdateUrl;
    }

    public int getCacheMaxEntries() {
        return cacheMaxEntries;
    }

    public int getCacheExpireMinutes() {
        return cacheExpireMinutes;
    }

    public Set<String> getConfiguredLanguages() {
        // Read-only live view: it reflects the next load without being fetched again.
        return Collections.unmodifiableSet(motdsByLanguage.keySet());
    }

    public boolean isCheckUpdates() {
        return checkUpdates;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public boolean isIconsEnabled() {
        return iconsEnabled;
    }

    public String getDefaultIcon() {
        return defaultIcon;
    }

    public Map<String, String> getIconsByLanguage() {
        return Collections.unmodifiableMap(iconsByLanguage);
    }

    public String resolveIconPath(MOTDEntry entry, String language) {
        // While icons are disabled this returns null regardless of the entry or language.
        if (!iconsEnabled) return null;
        // 1. Explicit icon-path in this specific MOTD variation
        if (entry != null && entry.getIconPath() != null) {
            return entry.getIconPath();
        }
        // 2. Language-specific icon mapping
        if (language != null) {
            // The language is lower-cased to match the stored keys. For example, an entry with no
            // icon and language "ES" gets the "es" mapping if one exists; otherwise the default
            // language's icon is tried, then defaultIcon.
            String langIcon = iconsByLanguage.get(language.toLowerCase(Locale.ROOT));
            if (langIcon != null) return langIcon;
        }
        // 3. Default language icon
        if (defaultLanguage != null) {
            String defLangIcon = iconsByLanguage.get(defaultLanguage.toLowerCase(Locale.ROOT));
            if (defLangIcon != null) return defLangIcon;
        }
        // 4. Global default fallback
        return defaultIcon;
    }

    /**
     * Gathers every icon path the config can hand out, plus the PNG files actually present in the
     * icons folder. The set removes duplicates only when paths are spelled identically.
     */
    public Set<String> getAllReferencedIconPaths() {
        Set<String> paths = new HashSet<>();
        if (defaultIcon != null) paths.add(defaultIcon);
        paths.addAll(iconsByLanguage.values());
        for (List<MOTDEntry> entries : motdsByLanguage.values()) {
            for (MOTDEntry entry : entries) {
                if (entry.getIconPath() != null) {
                    paths.add(entry.getIconPath());
                }
            }
        }

        // Add files listed physically in the data folder /icons/ directory (to catch files user added manually but not in YAML)
        File iconsDir = new File(dataFolder, "icons");
        if (iconsDir.isDirectory()) {
            // The extension test ignores case, so "A.PNG" is included. Files are added with the
            // "icons/" prefix and a forward slash, the form used by the defaults.
            File[] files = iconsDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
            // listFiles returns null on an I/O error, and the check turns that into simply adding
            // no files.
            if (files != null) {
                for (File f : files) {
                    paths.add("icons/" + f.getName());
                }
            }
        }
        return paths;
    }

    /**
     * Runs on every load and copies each bundled icon only when its target file is missing. Icons
     * the user replaced are kept, and any deleted default comes back. A missing resource or a copy
     * failure is ignored without logging.
     */
    private void exportDefaultIcons() {
        File iconsDir = new File(dataFolder, "icons");
        if (!iconsDir.exists()) {
            iconsDir.mkdirs();
        }

        String[] defaultIcons = {"default.png", "icon_en.png", "icon_es.png", "icon_pt.png"};
        for (String iconName : defaultIcons) {
            File target = new File(iconsDir, iconName);
            if (!target.exists()) {
                try (InputStream in = getClass().getResourceAsStream("/icons/" + iconName)) {
                    if (in != null) {
                        Files.copy(in, target.toPath());
                    }
                } catch (Exception ignored) {}
            }
        }
    }
}
