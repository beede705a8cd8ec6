/*
 * Loads config.yml from a temporary folder into GeoConfig and checks the MOTD fallback chain, the
 * order of icon resolution, defaults for malformed values, and that a new load replaces the
 * earlier state instead of merging with it.
 */
package us.talteren.geomotd.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeoConfigTest {
    @TempDir
    Path dir;

    /**
     * Each call overwrites config.yml and builds a new MessagesManager and GeoConfig; messages are
     * loaded first because GeoConfig is handed them.
     */
    private GeoConfig load(String yaml) throws Exception {
        Files.writeString(dir.resolve("config.yml"), yaml);
        MessagesManager messages = new MessagesManager(dir.toFile(), s -> {});
        messages.load();
        GeoConfig config = new GeoConfig(dir.toFile(), messages, null);
        config.load();
        return config;
    }

    @Test
    void getMotdFallsBackFromLanguageToDefaultToAnyListToBuiltIn() throws Exception {
        GeoConfig config = load("motds:\n  en: [{line1: EN}]\n  pt: [{line1: PT}]\n");
        // The lookup ignores case, so "PT" finds the pt list.
        assertEquals("PT", config.getMOTD("PT").getRawLine1());
        // de has no list, so the default language en is used.
        assertEquals("EN", config.getMOTD("de").getRawLine1());

        // The default fr has no list and es is plain text rather than a list, so the only usable
        // list, pt, is taken.
        config = load("default-language: fr\nmotds:\n  pt: [{line1: PT}]\n  es: text\n");
        assertEquals("PT", config.getMOTD("de").getRawLine1());

        // With no lists at all, a built-in entry is returned whose first line contains "Minecraft
        // Server".
        config = load("motds: {}\n");
        assertTrue(config.getMOTD("en").getRawLine1().contains("Minecraft Server"));
    }

    @Test
    void iconResolvesFromMotdThenLanguageThenDefaultLanguageThenDefault() throws Exception {
        GeoConfig config = load("icons:\n  default: icons/d.png\n  languages: {en: icons/en.png, es: icons/es.png}\n"
                + "motds:\n  es: [{line1: ES, icon: icons/motd.png}]\n");
        MOTDEntry withIcon = config.getMOTD("es");
        // The MOTD's own icon wins over the language's icon.
        assertEquals("icons/motd.png", config.resolveIconPath(withIcon, "es"));
        // An entry without an icon falls to the language icon, and the uppercase "ES" still
        // matches es.
        assertEquals("icons/es.png", config.resolveIconPath(new MOTDEntry("", ""), "ES"));
        // pt has no icon, so the icon of the default language en is used.
        assertEquals("icons/en.png", config.resolveIconPath(null, "pt"));
        // Neither pt nor any language icon exists, so icons.default is returned.
        assertEquals("icons/d.png", load("default-language: pt\nicons: {default: icons/d.png}\n").resolveIconPath(null, "pt"));
        // With icons disabled the result is null, even though the MOTD names its own icon.
        assertNull(load("icons: {enabled: false}\n").resolveIconPath(withIcon, "es"));
    }

    @Test
    void malformedValuesFallBackToDefaults() throws Exception {
        // "lots" is not a number and falls to 50000, while the quoted '30' is still read as 30;
        // icons given as a scalar leave icons enabled with the default path.
        GeoConfig config = load("cache: {max-entries: lots, expire-minutes: '30'}\nicons: not a section\n");
        assertEquals(50000, config.getCacheMaxEntries());
        assertEquals(30, config.getCacheExpireMinutes());
        assertTrue(config.isIconsEnabled());
        assertEquals("icons/default.png", config.getDefaultIcon());
        // A top-level list instead of a mapping still loads, with en as the default language.
        assertEquals("en", load("[a list, not a mapping]\n").getDefaultLanguage());
    }

    @Test
    void languageRemovedFromFileIsGoneAfterLoad() throws Exception {
        GeoConfig config = load("motds:\n  en: [{line1: EN}]\n  es: [{line1: ES}]\nicons: {languages: {es: icons/es.png}}\n");
        Files.writeString(dir.resolve("config.yml"), "motds:\n  en: [{line1: EN}]\n");
        // Reloading after the file lost es must drop it from both the language list and the icon
        // map.
        config.load();
        assertFalse(config.getConfiguredLanguages().contains("es"));
        assertFalse(config.getIconsByLanguage().containsKey("es"));
    }
}
