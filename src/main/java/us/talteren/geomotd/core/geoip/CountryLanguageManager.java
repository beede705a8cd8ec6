/*
 * Keeps an in-memory map from upper-case country codes to lower-case language codes and answers
 * lookups with a default the caller supplies. load() fills it from countries.json in the data
 * folder, creating that file from the bundled resource or the built-in table when it is absent.
 * When the file cannot be used, it falls back to the bundled resource and then to the built-in
 * table. updateFromRemote replaces the map with fetched JSON and writes it back to the same file.
 * Methods that write are synchronized, while readers use the concurrent map directly; writes put the
 * new entries in before dropping the old keys, so a reader never meets an empty or half-filled map.
 */
package us.talteren.geomotd.core.geoip;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import us.talteren.geomotd.core.config.MessagesManager;
import us.talteren.geomotd.core.util.HttpUtil;

/**
 * Manages country-to-language mapping and support for dynamic download/update.
 */
public class CountryLanguageManager {
    private final File dataFolder;
    /**
     * The file that export, load and saveToDisk all work on.
     */
    private final File countriesFile;
    /**
     * Used only to format log text through getLog.
     */
    private final MessagesManager messages;
    private final Consumer<String> logger;

    /**
     * Keys are upper-cased and values lower-cased on each normal insert, so lookups ignore case.
     * For example, a file entry "br": "PT" is stored as "BR" → "pt".
     */
    private final Map<String, String> countryToLanguage = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public CountryLanguageManager(File dataFolder, MessagesManager messages, Consumer<String> logger) {
        this.dataFolder = dataFolder;
        this.countriesFile = new File(dataFolder, "countries.json");
        this.messages = messages;
        // A null logger becomes a callback that does nothing.
        this.logger = logger != null ? logger : (msg) -> {};
    }

    /**
     * Loads countries.json mapping into memory.
     */
    public synchronized void load() {
        if (!countriesFile.exists()) {
            exportDefaultCountries();
        }

        if (countriesFile.exists()) {
            try (Reader reader = Files.newBufferedReader(countriesFile.toPath(), StandardCharsets.UTF_8)) {
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                Map<String, String> loaded = gson.fromJson(reader, type);
                // A null result (an empty file) or an empty object is treated as unusable and
                // falls through to the bundled copy. The live map is replaced only after a
                // non-empty parse.
                if (loaded != null && !loaded.isEmpty()) {
                    replaceMappings(loaded);
                    logger.accept(messages.getLog("logs.countries-loaded-file", countryToLanguage.size()));
                    return;
                }
            } catch (Exception e) {
                // Read or parse errors are logged, and control falls through to the bundled
                // fallback below.
                logger.accept("Error reading countries.json: " + e.getMessage());
            }
        }

        // Fallback to internal bundled defaults if file is corrupted or missing
        loadInternalBundled();
    }

    /**
     * Copies the bundled resource byte for byte. If the jar has no such resource, it writes the
     * built-in table instead, so the file exists for the next load either way.
     */
    private void exportDefaultCountries() {
        try {
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            try (InputStream in = getClass().getResourceAsStream("/countries.json")) {
                if (in != null) {
                    Files.copy(in, countriesFile.toPath());
                    logger.accept(messages.getLog("logs.countries-exported", countriesFile.getName()));
                } else {
                    saveToDisk(getDefaultHardcodedMap());
                }
            }
        } catch (Exception e) {
            logger.accept("Could not export countries.json: " + e.getMessage());
        }
    }

    private void loadInternalBundled() {
        try (InputStream in = getClass().getResourceAsStream("/countries.json")) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Type type = new TypeToken<Map<String, String>>() {}.getType();
                    Map<String, String> loaded = gson.fromJson(reader, type);
                    // Unlike the file path, an empty object is accepted here. It clears the map,
                    // logs a count of 0 and returns.
                    if (loaded != null) {
                        replaceMappings(loaded);
                        logger.accept(messages.getLog("logs.countries-loaded-internal", countryToLanguage.size()));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            logger.accept("Error loading internal countries.json resource: " + e.getMessage());
        }

        // Ultimate fallback (hardcoded in code)
        replaceMappings(getDefaultHardcodedMap());
    }

    /**
     * Normalizes the entries into a new map first, so an entry with a null value throws before
     * the live map is touched. Keys that differ only in case collapse into one entry, and whichever
     * is seen last in iteration wins.
     */
    private void replaceMappings(Map<String, String> source) {
        Map<String, String> next = new HashMap<>();
        source.forEach((k, v) -> next.put(k.toUpperCase(Locale.ROOT), v.toLowerCase(Locale.ROOT)));
        countryToLanguage.putAll(next);
        countryToLanguage.keySet().retainAll(next.keySet());
    }

    /**
     * Downloads the latest countries mapping JSON from a remote URL.
     */
    public synchronized boolean updateFromRemote(String url) {
        try {
            logger.accept(messages.getLog("commands.update-countries.checking"));
            // If the fetch throws, or an entry has a null value, control goes to the catch below
            // before anything is replaced, so the current mapping stays as it is.
            String jsonContent = HttpUtil.fetchString(url);
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> downloaded = gson.fromJson(jsonContent, type);

            // An empty or null response is rejected before the map is replaced, which keeps the
            // existing mapping.
            if (downloaded == null || downloaded.isEmpty()) {
                logger.accept(messages.getLog("logs.countries-update-invalid"));
                return false;
            }

            replaceMappings(downloaded);
            // Written after the swap so the next load reads the same data. A failed save is only
            // logged: the in-memory map stays updated and the method still returns true.
            saveToDisk(countryToLanguage);
            logger.accept(messages.getLog("logs.countries-updated-remote", countryToLanguage.size()));
            return true;
        } catch (Exception e) {
            logger.accept(messages.getLog("logs.countries-update-failed", e.getMessage()));
            return false;
        }
    }

    private void saveToDisk(Map<String, String> map) {
        try {
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            // Replaces the whole file with pretty-printed JSON of the given map.
            try (Writer writer = Files.newBufferedWriter(countriesFile.toPath(), StandardCharsets.UTF_8)) {
                gson.toJson(map, writer);
            }
        } catch (Exception e) {
            logger.accept("Could not save countries.json to disk: " + e.getMessage());
        }
    }

    /**
     * Retrieves associated language code for a given country code,
     * or the default language if there is no mapping.
     */
    public String getLanguage(String countryCode, String defaultLanguage) {
        // A null or empty code returns the default without touching the map.
        if (countryCode == null || countryCode.isEmpty()) {
            return defaultLanguage;
        }
        String lang = countryToLanguage.get(countryCode.toUpperCase(Locale.ROOT));
        // A mapped value that is empty counts as no mapping. With the built-in table,
        // getLanguage("mx", "en") returns "es", and getLanguage("JP", "en") returns "en".
        return lang != null && !lang.isEmpty() ? lang : defaultLanguage;
    }

    public int getCountryCount() {
        return countryToLanguage.size();
    }

    public Map<String, String> getAllMappings() {
        // A read-only view, not a copy, so later loads and updates show through it.
        return Collections.unmodifiableMap(countryToLanguage);
    }

    /**
     * Builds a new map on every call, with keys already in upper case and values in lower case.
     * Its concurrent type lets it go straight into saveToDisk or putAll.
     */
    private Map<String, String> getDefaultHardcodedMap() {
        Map<String, String> map = new ConcurrentHashMap<>();
        // Spanish-speaking
        for (String c : new String[]{"ES", "MX", "AR", "CO", "CL", "PE", "VE", "UY", "EC", "GT", "CR", "PA", "BO", "PY", "SV", "HN", "NI", "DO", "PR", "CU", "GQ"}) {
            map.put(c, "es");
        }
        // Portuguese-speaking
        for (String c : new String[]{"BR", "PT", "AO", "MZ", "CV", "GW", "ST", "TL"}) {
            map.put(c, "pt");
        }
        // English-speaking
        for (String c : new String[]{"US", "GB", "CA", "AU", "NZ", "IE", "ZA", "PH", "IN", "SG"}) {
            map.put(c, "en");
        }
        return map;
    }
}
