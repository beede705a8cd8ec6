/*
 * Keeps server-list icons in memory, keyed by the path string the config references. reload clears
 * the cache and, when icons are enabled, loads every referenced path at once, logging failures and
 * a count. getIcon asks the config which path applies to an entry and language, then serves the
 * icon from the cache or loads it on first use. Both routes go through resolveFile, which looks in
 * the data folder first.
 */
package us.talteren.geomotd.paper.icon;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.util.CachedServerIcon;

import us.talteren.geomotd.core.GeoMOTDCore;
import us.talteren.geomotd.core.config.MOTDEntry;

public class PaperIconManager {
    private final File dataFolder;
    private final GeoMOTDCore core;
    private final Consumer<String> logger;
    /**
     * A concurrent map is needed because getIcon is not synchronized and can insert entries while
     * reload is filling the map.
     */
    private final Map<String, CachedServerIcon> iconCache = new ConcurrentHashMap<>();

    public PaperIconManager(File dataFolder, GeoMOTDCore core, Consumer<String> logger) {
        this.dataFolder = dataFolder;
        this.core = core;
        // A null logger becomes a no-op, so later accept calls need no null checks.
        this.logger = logger != null ? logger : s -> {};
    }

    public synchronized void reload() {
        // Clearing first means that turning icons off in the config drops every cached icon.
        iconCache.clear();
        if (!core.getConfig().isIconsEnabled()) {
            return;
        }

        Set<String> paths = core.getConfig().getAllReferencedIconPaths();
        int loaded = 0;
        for (String relPath : paths) {
            File file = resolveFile(relPath);
            // Missing files are skipped without a message; only files that exist but fail to load
            // produce a warning.
            if (file != null && file.exists() && file.isFile()) {
                try {
                    CachedServerIcon icon = Bukkit.loadServerIcon(file);
                    iconCache.put(relPath, icon);
                    loaded++;
                } catch (Exception e) {
                    logger.accept("Warning: Could not load server icon '" + relPath + "': " + e.getMessage() + ". Minecraft server icons must be 64x64 PNG images.");
                }
            }
        }
        if (loaded > 0) {
            logger.accept("Loaded " + loaded + " custom server icon(s) into memory cache.");
        }
    }

    public CachedServerIcon getIcon(MOTDEntry entry, String language) {
        if (!core.getConfig().isIconsEnabled()) return null;

        String path = core.getConfig().resolveIconPath(entry, language);
        if (path == null) return null;

        // The key is the same path string that reload uses, so eager and lazy loads share cache
        // entries.
        CachedServerIcon icon = iconCache.get(path);
        if (icon == null) {
            // Lazy load if not in cache
            File file = resolveFile(path);
            if (file != null && file.exists() && file.isFile()) {
                try {
                    // A failed lazy load is swallowed and null is returned. Since nothing is
                    // cached, the load is tried again on the next request for that path.
                    icon = Bukkit.loadServerIcon(file);
                    iconCache.put(path, icon);
                } catch (Exception ignored) {}
            }
        }
        return icon;
    }

    private File resolveFile(String relPath) {
        File file = new File(dataFolder, relPath);
        if (file.exists()) return file;
        File direct = new File(relPath);
        // If neither file exists, the data-folder file is returned, and the callers' exists check
        // then rejects it.
        return direct.exists() ? direct : file;
    }
}
