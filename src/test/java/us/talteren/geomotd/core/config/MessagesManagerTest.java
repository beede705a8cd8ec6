/*
 * Checks that MessagesManager lays messages.yml over its built-in defaults key by key, fills
 * numbered placeholders in log lines and named ones in prefixed chat messages, and rebuilds from
 * the defaults on each load.
 */
package us.talteren.geomotd.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesManagerTest {
    @TempDir
    Path dir;

    /**
     * Writes messages.yml before each load; the logger passed in discards everything.
     */
    private MessagesManager load(String yaml) throws Exception {
        Files.writeString(dir.resolve("messages.yml"), yaml);
        MessagesManager messages = new MessagesManager(dir.toFile(), s -> {});
        messages.load();
        return messages;
    }

    @Test
    void fileOverridesNestedKeysAndRemovedKeysReturnToDefaults() throws Exception {
        MessagesManager messages = load("commands:\n  reload:\n    success: Done\n");
        // Only this nested key comes from the file; the neighbouring keys checked next still come
        // from the defaults.
        assertEquals("Done", messages.getRaw("commands.reload.success"));
        assertEquals("GeoMOTD disabled.", messages.getRaw("logs.plugin-disabled"));
        assertEquals("<gray>Version: <white><version></white></gray>", messages.getRaw("commands.status.version"));
        // {0} is filled with the argument.
        assertEquals("GeoMOTD is up to date (1.0.0).", messages.getLog("logs.update-none", "1.0.0"));

        Files.writeString(dir.resolve("messages.yml"), "prefix: ''\n");
        // The file no longer names the key, so after load the default text returns rather than the
        // earlier "Done".
        messages.load();
        assertEquals("<green>Configuration, messages, countries, and cache reloaded successfully!</green>",
                messages.getRaw("commands.reload.success"));
    }

    @Test
    void getLogFillsPlaceholdersAndSubstitutesByHandWhenMessageFormatRejectsTemplate() throws Exception {
        // The unmatched { makes MessageFormat reject the template, so getLog replaces {0} by hand
        // and leaves the brace as written.
        MessagesManager messages = load("logs:\n  broken: 'Value {0} with an open {'\n");
        assertEquals("Loaded 39 countries from countries.json.", messages.getLog("logs.countries-loaded-file", 39));
        assertEquals("Value 7 with an open {", messages.getLog("logs.broken", 7));
    }

    @Test
    void getPrefixedFillsPlaceholdersAfterThePrefix() throws Exception {
        // The prefix is MiniMessage markup; serializing to plain text drops the tags, and count is
        // filled into the text after the prefix.
        MessagesManager messages = load("prefix: '<red>[Geo]</red> '\n");
        assertEquals("[Geo] Mapped Countries: 12", PlainTextComponentSerializer.plainText().serialize(
                messages.getPrefixed("commands.status.countries-count", Map.of("count", "12"))));
    }
}
