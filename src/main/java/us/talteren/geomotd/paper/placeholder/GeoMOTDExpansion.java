/*
 * Supplies PlaceholderAPI values under the "geomotd" identifier. onRequest first answers
 * server-wide keys from the core's GeoIP service, country manager and config; these need no
 * player. The remaining keys need an online player with a known socket address. That player's IP
 * is looked up through the core once per request and mapped to a country code, an English country
 * name, a language or the IP text. Unknown keys return null.
 */
package us.talteren.geomotd.paper.placeholder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import us.talteren.geomotd.core.GeoMOTDCore;
import us.talteren.geomotd.core.geoip.GeoLookupResult;

public class GeoMOTDExpansion extends PlaceholderExpansion {

    private final GeoMOTDCore core;
    private final String version;

    public GeoMOTDExpansion(GeoMOTDCore core, String version) {
        this.core = core;
        // A null version becomes a fixed fallback string, so getVersion never returns null.
        this.version = version != null ? version : "1.0.0";
    }

    @Override
    public @NotNull String getIdentifier() {
        return "geomotd";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return this.version;
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        // Keys are lower-cased first, so "Country" and "country" give the same result.
        String lower = params.toLowerCase(Locale.ROOT);

        // Server status / global placeholders
        switch (lower) {
            case "cache_hit_rate":
                return String.format(Locale.ROOT, "%.2f%%", core.getGeoIPService().getCacheHitRate() * 100);
            case "cache_size":
                return String.valueOf(core.getGeoIPService().getCacheSize());
            case "database_status":
                return core.getGeoIPService().isLoaded() ? "Active" : "Offline";
            case "countries_count":
                return String.valueOf(core.getCountryManager().getCountryCount());
            case "default_language":
                return core.getConfig().getDefaultLanguage();
            default:
                break;
        }

        // Player specific placeholders
        if (offlinePlayer == null || !offlinePlayer.isOnline()) {
            return null;
        }

        Player player = offlinePlayer.getPlayer();
        if (player == null) {
            return null;
        }

        InetSocketAddress socketAddress = player.getAddress();
        if (socketAddress == null) {
            return null;
        }

        InetAddress address = socketAddress.getAddress();
        // The lookup runs for every player-specific key, including unknown keys that end up
        // returning null.
        GeoLookupResult result = core.lookup(address);

        return switch (lower) {
            case "country_code" -> result.countryCode();
            case "country" -> {
                String cc = result.countryCode();
                // Only two-letter codes are turned into English names, for example "DE" to
                // "Germany". An empty display name falls back to the code, and null or codes of
                // other lengths are returned as they are.
                if (cc != null && cc.length() == 2) {
                    String display = new Locale("", cc).getDisplayCountry(Locale.ENGLISH);
                    yield display.isEmpty() ? cc : display;
                }
                yield cc;
            }
            case "language" -> result.language();
            case "ip" -> address.getHostAddress();
            default -> null;
        };
    }
}
