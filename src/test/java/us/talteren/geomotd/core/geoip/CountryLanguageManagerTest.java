/*
 * Checks that CountryLanguageManager reads countries.json with codes upper-cased and languages
 * lower-cased, and falls back to its bundled table when the file is empty or unusable.
 */
package us.talteren.geomotd.core.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.talteren.geomotd.core.config.MessagesManager;

class CountryLanguageManagerTest {
    @TempDir
    Path dir;

    /**
     * The file is written before load; the manager is given a MessagesManager on the same folder
     * and null as its third argument.
     */
    private CountryLanguageManager load(String json) throws Exception {
        Files.writeString(dir.resolve("countries.json"), json);
        CountryLanguageManager manager = new CountryLanguageManager(dir.toFile(), new MessagesManager(dir.toFile(), s -> {}), null);
        manager.load();
        return manager;
    }

    @Test
    void codesAndLanguagesAreCaseFolded() throws Exception {
        CountryLanguageManager manager = load("{\"de\": \"DE\"}");
        // The key "de" is stored as "DE" and the value "DE" as "de", so a lookup by "De" matches.
        assertEquals("de", manager.getLanguage("De", "en"));
        assertEquals("de", manager.getAllMappings().get("DE"));
        // An unmapped code gets the fallback passed in.
        assertEquals("en", manager.getLanguage("FR", "en"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "{}", "{ not json"})
    void unusableFileFallsBackToBundledTable(String json) throws Exception {
        // An empty file, an empty object and broken JSON all give the bundled 39-country table, in
        // which MX maps to es.
        CountryLanguageManager manager = load(json);
        assertEquals(39, manager.getCountryCount());
        assertEquals("es", manager.getLanguage("MX", "en"));
    }
}
