/*
 * Resolves client IP addresses to a country code and a language. It queries a local MMDB country
 * database through a MaxMind Reader and stores results in a bounded, expiring Caffeine cache keyed
 * by the textual address. The constructor only builds the cache, so init() must succeed before
 * non-local lookups return real codes; until then they return UNKNOWN with the default language.
 * init() finds the database in the data folder, or copies it from the working directory, or
 * downloads it if allowed, and then reopens the reader. The language is chosen by
 * CountryLanguageManager at first lookup and cached with the result.
 */
package us.talteren.geomotd.core.geoip;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import us.talteren.geomotd.core.config.MessagesManager;
import us.talteren.geomotd.core.util.HttpUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.maxmind.db.CHMCache;
import com.maxmind.db.Reader;

/**
 * GeoIP database service backed by a MaxMind reader and an in-memory lookup cache.
 */
public class GeoIPService {
    private final File dataFolder;
    private final String dbFileName;
    private final String downloadUrl;
    private final boolean autoDownload;
    private final MessagesManager messages;
    private final Consumer<String> logger;

    /**
     * Opened by init, closed and replaced on the next init, and closed again by close().
     */
    private volatile Reader maxmindReader;
    private Cache<String, GeoLookupResult> ipCache;
    /**
     * Gates database queries in lookup. It becomes true only after a reader opens successfully.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    public GeoIPService(File dataFolder, String dbFileName, String downloadUrl, boolean autoDownload, int maxEntries, int expireMinutes, MessagesManager messages, Consumer<String> logger) {
        this.dataFolder = dataFolder;
        this.dbFileName = dbFileName != null ? dbFileName : "GeoLite2-Country.mmdb";
        this.downloadUrl = downloadUrl;
        this.autoDownload = autoDownload;
        this.messages = messages;
        this.logger = logger != null ? logger : (msg) -> {};
        initCache(maxEntries, expireMinutes);
    }

    /**
     * Re-initializes or hot-reloads caches.
     */
    public void initCache(int maxEntries, int expireMinutes) {
        // Builds a new cache, which drops all old entries and hit statistics. Values of zero or
        // less fall back: maxEntries 0 becomes 50000, and expireMinutes 0 becomes 1440, which is
        // one day. Expiry counts from the write, so cache hits do not extend an entry's life.
        this.ipCache = Caffeine.newBuilder()
                .maximumSize(maxEntries > 0 ? maxEntries : 50000)
                .expireAfterWrite(Duration.ofMinutes(expireMinutes > 0 ? expireMinutes : 1440))
                .recordStats()
                .build();
    }

    /**
     * Verifies, locates, downloads, and loads MaxMind database file.
     */
    public synchronized boolean init() {
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        File dbFile = new File(dataFolder, dbFileName);

        // Copy a database found in the server root if none is in the data folder
        if (!dbFile.exists()) {
            // A relative path, resolved against the process working directory, and always this
            // fixed name whatever dbFileName is. A failed copy is ignored, and the code moves on
            // to the download or "missing" branch.
            File fallbackGeo = new File("GeoLite2-Country.mmdb");
            if (fallbackGeo.exists()) {
                logger.accept(messages.getLog("logs.db-found-root"));
                try {
                    Files.copy(fallbackGeo.toPath(), dbFile.toPath());
                } catch (Exception ignored) {}
            }
        }

        // Attempt auto download if absent
        if (!dbFile.exists() && autoDownload && downloadUrl != null && !downloadUrl.isEmpty()) {
            logger.accept(messages.getLog("logs.db-downloading"));
            // Runs only if the file is still absent after the root copy, auto-download is on, and
            // the URL is non-empty.
            boolean success = HttpUtil.downloadFile(downloadUrl, dbFile, logger);
            if (!success) {
                logger.accept(messages.getLog("logs.db-download-failed", dbFile.getAbsolutePath()));
                // Returns before the reader is touched, so a reader opened by an earlier init
                // stays open and the loaded flag keeps its value.
                return false;
            }
            // Integer division gives whole megabytes: 7,340,032 bytes logs as 7, and a file under
            // 1 MB logs as 0.
            logger.accept(messages.getLog("logs.db-download-success", dbFile.length() / 1024 / 1024));
        }

        if (!dbFile.exists()) {
            logger.accept(messages.getLog("logs.db-missing"));
            return false;
        }

        try {
            // The new reader is opened before the old one is closed, so lookups during a reload
            // keep a working reader and a reload does not keep two open. If the new open fails,
            // the old reader's reference remains, but loaded is false, so lookups skip it.
            Reader oldReader = maxmindReader;
            // Open the MaxMind reader with a CHM node cache
            this.maxmindReader = new Reader(dbFile, new CHMCache(4096));
            loaded.set(true);
            if (oldReader != null) {
                try {
                    oldReader.close();
                } catch (Exception ignored) {}
            }
            logger.accept(messages.getLog("logs.db-loaded"));
            return true;
        } catch (IOException e) {
            logger.accept(messages.getLog("logs.db-load-error", e.getMessage()));
            loaded.set(false);
            return false;
        }
    }

    /**
     * Resolves IP address to country code and associated locale language.
     */
    public GeoLookupResult lookup(InetAddress address, CountryLanguageManager countryManager, String defaultLanguage, String localLanguage) {
        if (address == null) {
            // A null address gives ip "unknown", and that result is not cached.
            return new GeoLookupResult("unknown", "UNKNOWN", defaultLanguage, false);
        }

        String ipStr = address.getHostAddress();

        // Check the in-memory cache first
        GeoLookupResult cached = ipCache.getIfPresent(ipStr);
        if (cached != null) {
            // A hit returns a copy flagged cached=true. The stored entry itself keeps
            // cached=false.
            return new GeoLookupResult(cached.ip(), cached.countryCode(), cached.language(), true);
        }

        // Detect local loopbacks/LAN addresses immediately to prevent unnecessary DB polling
        if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || "127.0.0.1".equals(ipStr)) {
            GeoLookupResult localRes = new GeoLookupResult(ipStr, "LOCAL", localLanguage, false);
            ipCache.put(ipStr, localRes);
            return localRes;
        }

        // Query the MMDB database
        String countryCode = "UNKNOWN";
        if (loaded.get() && maxmindReader != null) {
            try {
                // Reads the record as a plain map and expects the country → iso_code nesting used
                // by country databases. The result is null when the address is not in the
                // database.
                Map<?, ?> record = maxmindReader.get(address, Map.class);
                if (record != null) {
                    Object countryObj = record.get("country");
                    if (countryObj instanceof Map<?, ?> countryMap) {
                        Object isoObj = countryMap.get("iso_code");
                        if (isoObj != null) {
                            // Typically a two-letter code such as "DE", which countryManager
                            // upper-cases for its lookup.
                            countryCode = isoObj.toString();
                        }
                    }
                }
            } catch (Exception e) {
                // Lookup failure leaves the country as UNKNOWN
            }
        }

        // UNKNOWN is passed on as well. With no mapping for it, getLanguage returns
        // defaultLanguage.
        String language = countryManager.getLanguage(countryCode, defaultLanguage);
        GeoLookupResult result = new GeoLookupResult(ipStr, countryCode, language, false);
        // UNKNOWN results are cached too, so an address looked up before init() keeps UNKNOWN
        // until the entry expires or clearCache runs.
        ipCache.put(ipStr, result);
        return result;
    }

    /**
     * Resolves an IP string; input that cannot be resolved yields UNKNOWN.
     */
    public GeoLookupResult lookup(String ipStr, CountryLanguageManager countryManager, String defaultLanguage, String localLanguage) {
        try {
            // A literal IP is parsed without any network call, but a hostname triggers DNS. Per
            // InetAddress, a null or empty string yields the loopback address, which resolves to
            // LOCAL. Failures here are not cached.
            InetAddress addr = InetAddress.getByName(ipStr);
            return lookup(addr, countryManager, defaultLanguage, localLanguage);
        } catch (Exception e) {
            // Invalid IP format, return fallback UNKNOWN
            return new GeoLookupResult(ipStr, "UNKNOWN", defaultLanguage, false);
        }
    }

    public void clearCache() {
        if (ipCache != null) {
            ipCache.invalidateAll();
        }
    }

    public long getCacheSize() {
        // Caffeine's size is an estimate and can include expired entries not yet evicted.
        return ipCache != null ? ipCache.estimatedSize() : 0;
    }

    public double getCacheHitRate() {
        // Counts every getIfPresent in lookup: 3 hits and 1 miss give 0.75. Caffeine reports 1.0
        // before any request has been made.
        return ipCache != null ? ipCache.stats().hitRate() : 0.0;
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    public void close() {
        // The reference is kept; clearing loaded is what stops lookups, and a later init() opens a
        // fresh reader.
        if (maxmindReader != null) {
            try {
                maxmindReader.close();
            } catch (Exception ignored) {}
            loaded.set(false);
        }
    }
}
