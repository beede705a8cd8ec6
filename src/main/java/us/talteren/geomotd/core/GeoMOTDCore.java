/*
 * Builds and owns the platform-independent services: message texts, settings, the
 * country-to-language table, the GeoIP lookup service and the version checker. A platform calls
 * init once, then resolves each connecting address to a language and an MOTD through lookup and
 * getMOTD. reload re-reads the files and then runs the registered hooks. The component fields are
 * replaced only by init and are read without locking, so init must finish before any lookup method
 * is used; until then they are null.
 */
package us.talteren.geomotd.core;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import us.talteren.geomotd.core.config.GeoConfig;
import us.talteren.geomotd.core.config.MOTDEntry;
import us.talteren.geomotd.core.config.MessagesManager;
import us.talteren.geomotd.core.geoip.CountryLanguageManager;
import us.talteren.geomotd.core.geoip.GeoIPService;
import us.talteren.geomotd.core.geoip.GeoLookupResult;
import us.talteren.geomotd.core.version.VersionManager;

/**
 * The central, platform-agnostic entry point for GeoMOTD.
 * Initializes and holds references to all core features.
 */
public class GeoMOTDCore {

    private final File dataFolder;
    private final String currentVersion;
    /**
     * Never null after construction: a missing logger is replaced by a no-op, so every later
     * accept call needs no null check.
     */
    private final Consumer<String> logger;

    private MessagesManager messages;
    private GeoConfig config;
    private CountryLanguageManager countryManager;
    private GeoIPService geoIPService;
    private VersionManager versionManager;

    /**
     * A copy-on-write list lets hooks be registered from any thread, and the loop in reload walks
     * a snapshot, so a hook added while hooks are running does not disturb that loop.
     */
    private final List<Runnable> reloadHooks = new CopyOnWriteArrayList<>();

    public GeoMOTDCore(File dataFolder, Consumer<String> logger) {
        // Uses "1.0.0" as the current version, the same value the other constructor substitutes
        // for a null version.
        this(dataFolder, "1.0.0", logger);
    }

    public GeoMOTDCore(File dataFolder, String currentVersion, Consumer<String> logger) {
        this.dataFolder = dataFolder;
        this.currentVersion = currentVersion != null ? currentVersion : "1.0.0";
        this.logger = logger != null ? logger : (m) -> {};
    }

    /**
     * Registers a reload hook.
     * @param hook The reload hook to execute.
     */
    public void registerReloadHook(Runnable hook) {
        // Null hooks are dropped silently, so the loop in reload never meets a null element.
        if (hook != null) {
            reloadHooks.add(hook);
        }
    }

    /**
     * Initializes all core components.
     */
    public synchronized void init() {
        // Messages are created first because every later component is handed this instance and
        // logs through getLog.
        this.messages = new MessagesManager(dataFolder, logger);
        this.messages.load();

        // The config must be loaded before the country manager and GeoIP service are built,
        // because their arguments are read from it.
        this.config = new GeoConfig(dataFolder, messages, logger);
        this.config.load();

        this.countryManager = new CountryLanguageManager(dataFolder, messages, logger);
        this.countryManager.load();

        // Auto-update countries asynchronously if configured
        if (config.isCountriesAutoUpdate() && config.getCountriesUpdateUrl() != null) {
            // Runs on the common fork-join pool, and init does not wait for it or read its result,
            // so lookups start with the table loaded just above.
            CompletableFuture.runAsync(() -> {
                countryManager.updateFromRemote(config.getCountriesUpdateUrl());
            });
        }

        // The database file, URL and auto-download flag are passed only here, and reload
        // re-applies only the two cache values, so a changed database setting needs a fresh init.
        this.geoIPService = new GeoIPService(
                dataFolder,
                config.getDatabaseFile(),
                config.getDatabaseDownloadUrl(),
                config.isDatabaseAutoDownload(),
                config.getCacheMaxEntries(),
                config.getCacheExpireMinutes(),
                messages,
                logger
        );
        this.geoIPService.init();

        this.versionManager = new VersionManager(currentVersion, "example-author/GeoMotd", messages, logger);
        // The update check is started only when check-updates is enabled in the config.
        if (config.isCheckUpdates()) {
            this.versionManager.checkForUpdatesAsync(null);
        }

        logger.accept(messages.getLog("logs.core-initialized"));
    }

    /**
     * Helper to get the best MOTDEntry for an address.
     */
    public MOTDEntry getMOTDEntryForAddress(InetAddress address) {
        // Languages resolved from the country table can fall back to the default or the local
        // language, and getMOTD then falls back further if that language has no MOTDs configured.
        GeoLookupResult lookup = geoIPService.lookup(
                address,
                countryManager,
                config.getDefaultLanguage(),
                config.getLocalLanguage()
        );
        return config.getMOTD(lookup.language());
    }

    /**
     * Helper to get the resolved language code for an address.
     */
    public String getLanguageForAddress(InetAddress address) {
        GeoLookupResult lookup = lookup(address);
        // A null lookup result falls back to the configured default language.
        return lookup != null ? lookup.language() : config.getDefaultLanguage();
    }

    /**
     * Helper to get the MiniMessage Component for an MOTD.
     */
    public Component getComponentForAddress(InetAddress address) {
        // Returns both lines joined by a newline, as prebuilt by MOTDEntry.
        return getMOTDEntryForAddress(address).getFullComponent();
    }

    /**
     * Performs a GeoIP lookup.
     */
    public GeoLookupResult lookup(InetAddress address) {
        return geoIPService.lookup(
                address,
                countryManager,
                config.getDefaultLanguage(),
                config.getLocalLanguage()
        );
    }

    /**
     * Performs a GeoIP lookup from raw string.
     */
    public GeoLookupResult lookup(String ip) {
        return geoIPService.lookup(
                ip,
                countryManager,
                config.getDefaultLanguage(),
                config.getLocalLanguage()
        );
    }

    /**
     * Reloads all configurations and clears the cache.
     */
    public synchronized void reload() {
        // Each step is skipped while its component is null, so calling reload before init only
        // runs the hooks. Config is reloaded before the cache is rebuilt, so the new max-entries
        // and expire-minutes take effect.
        if (messages != null) messages.load();
        if (config != null) config.load();
        if (countryManager != null) countryManager.load();
        if (geoIPService != null) {
            geoIPService.clearCache();
            geoIPService.initCache(config.getCacheMaxEntries(), config.getCacheExpireMinutes());
        }
        
        // Hooks run after every core reload, so they see the new settings. An exception in one
        // hook is logged and the rest still run.
        for (Runnable hook : reloadHooks) {
            try {
                hook.run();
            } catch (Exception e) {
                logger.accept("Error executing reload hook: " + e.getMessage());
            }
        }
    }

    /**
     * Downloads the latest countries map from the update URL.
     */
    public CompletableFuture<Boolean> updateCountries() {
        // Completes with false when init has not run (no country manager) or no update URL is set.
        // Otherwise it completes with the result of updateFromRemote.
        return CompletableFuture.supplyAsync(() -> {
            if (countryManager != null && config.getCountriesUpdateUrl() != null) {
                return countryManager.updateFromRemote(config.getCountriesUpdateUrl());
            }
            return false;
        });
    }

    /**
     * Graceful shutdown of resources.
     */
    public void shutdown() {
        // The GeoIP service is the only component closed here; the null check makes shutdown a
        // no-op if init never ran.
        if (geoIPService != null) {
            geoIPService.close();
        }
    }

    public MessagesManager getMessages() {
        return messages;
    }

    public GeoConfig getConfig() {
        return config;
    }

    public CountryLanguageManager getCountryManager() {
        return countryManager;
    }

    public GeoIPService getGeoIPService() {
        return geoIPService;
    }

    public VersionManager getVersionManager() {
        return versionManager;
    }
}
