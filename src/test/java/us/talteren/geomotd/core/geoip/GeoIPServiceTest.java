/*
 * Drives GeoIPService through a full core to check cache hits and the hit rate, lookups made
 * without a database, and that initCache starts a new, empty cache.
 */
package us.talteren.geomotd.core.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.talteren.geomotd.TestSupport.CONFIG;
import static us.talteren.geomotd.TestSupport.core;
import static us.talteren.geomotd.TestSupport.dataFolder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.talteren.geomotd.TestSupport;
import us.talteren.geomotd.core.GeoMOTDCore;

class GeoIPServiceTest {
    @TempDir
    Path dir;

    @Test
    void secondLookupIsServedFromCacheAndCounted() throws Exception {
        GeoMOTDCore core = core(dataFolder(dir, true, CONFIG), TestSupport.log());
        // The first lookup is a miss, the second a hit: 1 hit in 2 lookups gives the 0.5 rate.
        assertFalse(core.lookup("81.2.69.5").cached());
        GeoLookupResult again = core.lookup("81.2.69.5");
        assertTrue(again.cached());
        assertEquals("es", again.language());
        assertEquals(0.5, core.getGeoIPService().getCacheHitRate());
    }

    @Test
    void localAddressesAreLocalWithoutDatabaseAndUnparsableOnesUnknown() throws Exception {
        // No database file is written, so only address checks that need no database can succeed.
        GeoMOTDCore core = core(dataFolder(dir, false, CONFIG), TestSupport.log());
        assertFalse(core.getGeoIPService().isLoaded());
        assertTrue(core.lookup("127.0.0.1").isLocal());
        GeoLookupResult lan = core.lookup("10.1.2.3");
        assertTrue(lan.isLocal());
        // A 10.x address counts as local and takes local-language pt from CONFIG.
        assertEquals("pt", lan.language());
        // The bracketed text cannot be parsed as an address, so the result is unknown and the
        // language is the default, en.
        GeoLookupResult bad = core.lookup("[not-an-address]");
        assertTrue(bad.isUnknown());
        assertEquals("en", bad.language());
    }

    @Test
    void initCacheDropsOldEntries() throws Exception {
        GeoMOTDCore core = core(dataFolder(dir, true, CONFIG), TestSupport.log());
        core.lookup("81.2.69.5");
        assertEquals(1, core.getGeoIPService().getCacheSize());
        // initCache replaces the cache, so the entry from the lookup above is gone and the next
        // lookup misses.
        core.getGeoIPService().initCache(10, 10);
        assertEquals(0, core.getGeoIPService().getCacheSize());
        assertFalse(core.lookup("81.2.69.5").cached());
    }
}
