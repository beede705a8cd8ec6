/*
 * Runs GeoMOTDCore end to end on a temporary data folder built by TestSupport: MOTD choice by
 * address, reload with its hooks, the database download, the countries update and the release
 * check. Every HTTP call lands on TestSupport's local server, so each test sets its reply with
 * serve before calling core, because init is where the download, the countries update and the
 * release check begin. Log lines are collected in a shared list and polled with awaitLog wherever
 * the line may be written after init returns.
 */
package us.talteren.geomotd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.talteren.geomotd.TestSupport.CONFIG;
import static us.talteren.geomotd.TestSupport.awaitLog;
import static us.talteren.geomotd.TestSupport.core;
import static us.talteren.geomotd.TestSupport.dataFolder;
import static us.talteren.geomotd.TestSupport.serve;
import static us.talteren.geomotd.TestSupport.url;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.talteren.geomotd.TestSupport;

class GeoMOTDCoreTest {
    @TempDir
    Path dir;

    /**
     * A CopyOnWriteArrayList, so lines appended by other threads during a check can be read while
     * awaitLog loops over the list.
     */
    private final List<String> log = TestSupport.log();

    /**
     * Renders the MOTD component as plain text, so the two lines come back joined by a newline, as
     * in "ES\nhola".
     */
    private String motd(GeoMOTDCore core, String ip) throws Exception {
        return PlainTextComponentSerializer.plainText().serialize(core.getComponentForAddress(InetAddress.getByName(ip)));
    }

    @Test
    void motdFollowsCountryLanguageLocalAndDefault() throws Exception {
        GeoMOTDCore core = core(dataFolder(dir, true, CONFIG), log);
        // The test database gives this address the country ES, and CONFIG's es MOTD is chosen.
        assertEquals("ES\nhola", motd(core, "81.2.69.5"));
        assertEquals("PT\nola", motd(core, "2.16.1.1"));
        // A private LAN address takes local-language pt from CONFIG instead of a country.
        assertEquals("PT\nola", motd(core, "192.168.1.2"));
        // An address that yields no configured language falls to the default, en.
        assertEquals("EN\nhello", motd(core, "1.0.16.1"));
    }

    @Test
    void reloadRereadsFilesAndRunsEveryHookThoughOneThrows() throws Exception {
        GeoMOTDCore core = core(dataFolder(dir, true, CONFIG), log);
        List<String> ran = new ArrayList<>();
        core.registerReloadHook(() -> {
            throw new IllegalStateException("broken hook");
        });
        core.registerReloadHook(() -> ran.add("second"));
        // The key is inserted before check-updates so that default-language lands at the top level
        // of the YAML mapping.
        Files.writeString(dir.resolve("config.yml"), CONFIG.replace("check-updates", "default-language: es\ncheck-updates"));
        // messages.yml is written only after init, so the prefix can only come from the reload.
        Files.writeString(dir.resolve("messages.yml"), "prefix: 'P '\n");

        core.reload();

        assertEquals("es", core.getConfig().getDefaultLanguage());
        assertEquals("P ", core.getMessages().getRaw("prefix"));
        // The throwing hook was registered first, yet the second hook still ran, and the failure
        // was logged with the exception's message.
        assertEquals(List.of("second"), ran);
        assertTrue(log.contains("Error executing reload hook: broken hook"));
    }

    @Test
    void databaseIsDownloadedWhenMissing() throws Exception {
        // Served before core is built, because init fetches the missing database from
        // download-url.
        serve("/db.mmdb", 200, TestSupport.testDatabase());
        GeoMOTDCore core = core(dataFolder(dir, false, CONFIG.replace("{auto-download: false}",
                "{auto-download: true, download-url: '" + url("/db.mmdb") + "'}")), log);
        // Asserted straight after core returns, so the test expects init to finish the download
        // before it returns.
        assertTrue(core.getGeoIPService().isLoaded());
        assertEquals("ES", core.lookup("81.2.69.5").countryCode());
    }

    @Test
    void failedDownloadLeavesNoFileAndDefaultLanguage() throws Exception {
        File folder = dataFolder(dir, false, CONFIG.replace("{auto-download: false}",
                "{auto-download: true, download-url: '" + url("/missing.mmdb") + "'}"));
        GeoMOTDCore core = core(folder, log);
        assertFalse(core.getGeoIPService().isLoaded());
        assertFalse(new File(folder, "GeoLite2-Country.mmdb").exists());
        // downloadFile deletes its .part temp file on failure, so neither the target nor the
        // partial file is left behind.
        assertFalse(new File(folder, "GeoLite2-Country.mmdb.part").exists());
        // Without a database the address is not local, so it gets the default en rather than
        // local-language pt.
        assertEquals("en", core.lookup("81.2.69.5").language());
        awaitLog(log, "Could not download GeoLite2 database");
    }

    @Test
    void countriesUpdateAtStartAndOnDemandReplacesTableOnlyWithUsableJson() throws Exception {
        serve("/countries.json", 200, "{\"es\": \"PT\"}".getBytes(StandardCharsets.UTF_8));
        GeoMOTDCore core = core(dataFolder(dir, true, CONFIG + "countries: {auto-update: true, update-url: '" + url("/countries.json") + "'}\n"), log);
        awaitLog(log, "Updated countries.json from the update URL (1 countries).");
        // updateCountries returns a future that completes with true when the fetched JSON was
        // used.
        assertTrue(core.updateCountries().get());
        assertEquals("pt", core.lookup("81.2.69.5").language());
        assertTrue(Files.readString(dir.resolve("countries.json")).contains("\"ES\": \"pt\""));

        serve("/countries.json", 200, "{}".getBytes(StandardCharsets.UTF_8));
        // An empty object is rejected: the future gives false and the one-country table from the
        // earlier update stays.
        assertFalse(core.updateCountries().get());
        assertEquals(1, core.getCountryManager().getCountryCount());
    }

    private GeoMOTDCore checkUpdatesAgainst(int status, String release) throws Exception {
        // This is the path VersionManager builds for GitHub's latest-release API; TestSupport
        // reroutes https to the local server, where only the path matters.
        serve("/repos/example-author/GeoMotd/releases/latest", status, release.getBytes(StandardCharsets.UTF_8));
        return core(dataFolder(dir, true, CONFIG.replace("check-updates: false", "check-updates: true")), log);
    }

    @Test
    void newerReleaseIsLoggedAndShownInStatus() throws Exception {
        // The leading v is stripped, and 1.10.0 against 1.0.0 compares 10 to 0 in the second part,
        // so it is newer.
        GeoMOTDCore core = checkUpdatesAgainst(200, "{\"tag_name\": \"v1.10.0\"}");
        awaitLog(log, "A new GeoMOTD release is available: 1.10.0 (running 1.0.0).");
        assertEquals("1.0.0 <yellow>(new release: 1.10.0)</yellow>", core.getVersionManager().getStatusDisplay());
    }

    @Test
    void sameReleaseIsUpToDate() throws Exception {
        // "1.0" has no third part, which counts as 0, so it equals 1.0.0 and is not newer.
        GeoMOTDCore core = checkUpdatesAgainst(200, "{\"tag_name\": \"1.0\"}");
        awaitLog(log, "GeoMOTD is up to date (1.0.0).");
        assertEquals("1.0.0", core.getVersionManager().getStatusDisplay());
    }

    @Test
    void failedUpdateCheckIsLoggedAndStatusShowsCurrentVersion() throws Exception {
        // Status 500 makes HttpUtil throw "HTTP status 500 from …", and that message is what the
        // failure log line carries.
        GeoMOTDCore core = checkUpdatesAgainst(500, "");
        assertTrue(awaitLog(log, "Could not check for GeoMOTD updates:").contains("500"));
        assertEquals("1.0.0", core.getVersionManager().getStatusDisplay());
    }
}
