/*
 * Immutable result of a GeoIP lookup: the textual address, a country code or the LOCAL/UNKNOWN
 * marker, the chosen language, and whether it was served from cache.
 */
package us.talteren.geomotd.core.geoip;

/**
 * Compiled result of a GeoIP query operation.
 */
public record GeoLookupResult(
        String ip,
        String countryCode,
        String language,
        boolean cached
) {
    /**
     * Is it a local/internal connection?
     */
    public boolean isLocal() {
        return "LOCAL".equalsIgnoreCase(countryCode);
    }

    /**
     * Is the country unknown?
     */
    public boolean isUnknown() {
        return "UNKNOWN".equalsIgnoreCase(countryCode);
    }
}
