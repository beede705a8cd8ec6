/*
 * Loads GeoMOTDPaper into a StandInServer rooted in a temporary folder with plugins/GeoMOTD
 * prepared, then drives it with console lines such as ping, legacy-ping, geomotd, tab, papi and
 * player. Each run clears the captured output first, so an assertion sees only what that line
 * printed. The server is stopped after every test, which also disables the plug-in.
 */
package us.talteren.geomotd.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.talteren.geomotd.TestSupport.CONFIG;
import static us.talteren.geomotd.TestSupport.dataFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Enables the real plug-in on the stand-in server and runs each job as a console line. */
class GeoMOTDPaperTest {
    @TempDir
    Path root;

    /**
     * Everything the server prints goes here through an auto-flushing UTF-8 PrintStream.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    private Path pluginFolder() {
        return root.resolve("plugins/GeoMOTD");
    }

    /**
     * The folder is prepared before the server starts, so the plug-in finds the database and
     * config on enable; a null config leaves config.yml absent.
     */
    private void start(String config) throws Exception {
        dataFolder(pluginFolder(), true, config);
        server = new StandInServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(GeoMOTDPaper.class.getClassLoader());
    }

    /** Runs a console line and returns what it printed. */
    private String run(String line) throws Exception {
        // Cleared first, so the returned text is only this line's output.
        output.reset();
        server.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void paperPingAnswersByCountryAndLocalAddress() throws Exception {
        start(CONFIG);
        assertEquals("motd: ES\nhola\nicon: icon_es.png\n", run("ping 81.2.69.5"));
        // Loopback is local, so the pt MOTD and pt icon answer.
        assertEquals("motd: PT\nola\nicon: icon_pt.png\n", run("ping 127.0.0.1"));
    }

    @Test
    void bukkitPingAnswersWithLegacyText() throws Exception {
        start(CONFIG);
        // The legacy ping prints <red> as §c followed by a reset code.
        assertEquals("motd: §cES§r\nhola\nicon: icon_es.png\n", run("legacy-ping 81.2.69.5"));
    }

    @Test
    void commandWithoutArgumentsPrintsHelp() throws Exception {
        start(CONFIG);
        String help = run("geomotd");
        assertTrue(help.startsWith("GeoMOTD Commands"));
        assertTrue(help.contains("/geomotd reload - ") && help.contains("/geomotd status - "));
    }

    @Test
    void reloadPicksUpEditedConfigAndSkipsBadIcons() throws Exception {
        start(CONFIG);
        Files.writeString(pluginFolder().resolve("config.yml"), CONFIG.replace("hola", "buenas"));
        // A 32 by 32 PNG, which reload is expected to reject with a message while still loading
        // the other icons.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", pluginFolder().resolve("icons/small.png").toFile());
        String reload = run("geomotd reload");
        assertTrue(reload.contains("Could not load server icon 'icons/small.png'"));
        assertTrue(reload.contains("Loaded 4 custom server icon(s)"));
        // The prefixed success message is the last thing reload prints.
        assertTrue(reload.endsWith("GeoMOTD » Configuration, messages, countries, and cache reloaded successfully!\n"));
        assertTrue(run("ping 81.2.69.5").contains("ES\nbuenas"));
    }

    @Test
    void statusPrintsItsLines() throws Exception {
        start(CONFIG);
        // One ping first, so the cache count and the hit rate in the status output are nonzero.
        run("ping 81.2.69.5");
        String status = run("geomotd status");
        for (String line : new String[]{"=== GeoMOTD System Status ===", "Version: 1.0.0", "Platform: Paper / Folia",
                "GeoLite2 Database: Loaded & Active", "Mapped Countries: 39", "Default Fallback Language: en",
                "Cached IP Addresses: 1", "RAM Cache Hit Rate: 50.00%"}) {
            // Each status line must appear whole and end in a newline.
            assertTrue(status.contains(line + "\n"), line + " in " + status);
        }
    }

    @Test
    void refusesPlayerWithoutPermissionAndUnknownSubcommand() throws Exception {
        start(CONFIG);
        // The player prefix runs the command as a player at that address who lacks the permission.
        assertEquals("GeoMOTD » You do not have permission to execute this command.\n", run("player 8.8.8.8 geomotd status"));
        assertEquals("GeoMOTD » Unknown sub-command. Type /geomotd for available commands.\n", run("geomotd nonsense"));
    }

    @Test
    void tabCompletesSubcommands() throws Exception {
        start(CONFIG);
        // Only reload starts with "re".
        assertEquals("reload\n", run("tab geomotd re"));
    }

    @Test
    void placeholdersAnswerForPlayerAndServer() throws Exception {
        start(CONFIG);
        assertEquals("Spain es 81.2.69.5 en\n", run("papi 81.2.69.5 %geomotd_country% %geomotd_language% %geomotd_ip% %geomotd_default_language%"));
    }

    @Test
    void disablingClosesTheDatabase() throws Exception {
        start(CONFIG);
        // With a null player the placeholder gives the server-wide database status.
        assertEquals("Active", PlaceholderAPI.setPlaceholders(null, "%geomotd_database_status%"));
        server.stop();
        assertEquals("Offline", PlaceholderAPI.setPlaceholders(null, "%geomotd_database_status%"));
        // The disable log line is the last output once the server has stopped.
        assertTrue(output.toString(StandardCharsets.UTF_8).endsWith("[GeoMOTD] GeoMOTD disabled.\n"));
    }

    @Test
    void firstStartExportsDefaultsAndStatusShowsNoRawKey() throws Exception {
        // No config.yml is written, so the first start must export every default file.
        start(null);
        File folder = pluginFolder().toFile();
        for (String file : new String[]{"config.yml", "messages.yml", "countries.json", "icons/default.png",
                "icons/icon_en.png", "icons/icon_es.png", "icons/icon_pt.png"}) {
            assertTrue(new File(folder, file).isFile(), file);
        }
        String status = run("geomotd status");
        assertTrue(status.contains("Mapped Countries: 39\n"));
        // The three languages may appear in any order.
        assertTrue(status.matches("(?s).*Configured Languages: \\[(en|es|pt)(, (en|es|pt)){2}].*"), status);
        // No message key may be printed in place of its text.
        assertFalse(status.contains("commands."), status);
    }
}
