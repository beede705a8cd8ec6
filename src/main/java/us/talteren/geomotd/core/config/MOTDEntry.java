/*
 * Holds one immutable two-line MOTD with an optional icon path. The MiniMessage markup is parsed
 * once at construction, so each ping reuses the same components instead of parsing again.
 */
package us.talteren.geomotd.core.config;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Represents a two-line MOTD parsed using MiniMessage.
 */
public class MOTDEntry {
    private final String rawLine1;
    private final String rawLine2;
    private final String iconPath;
    private final Component line1Component;
    private final Component line2Component;
    private final Component fullComponent;

    public MOTDEntry(String rawLine1, String rawLine2) {
        this(rawLine1, rawLine2, null);
    }

    public MOTDEntry(String rawLine1, String rawLine2, String iconPath) {
        this.rawLine1 = rawLine1 != null ? rawLine1 : "";
        this.rawLine2 = rawLine2 != null ? rawLine2 : "";
        // A blank or whitespace-only icon becomes null, so GeoConfig.resolveIconPath moves on to
        // the language and default icons. Other values are trimmed.
        this.iconPath = iconPath != null && !iconPath.trim().isEmpty() ? iconPath.trim() : null;

        MiniMessage mm = MiniMessage.miniMessage();
        this.line1Component = mm.deserialize(this.rawLine1);
        this.line2Component = mm.deserialize(this.rawLine2);
        // The second line follows an explicit newline component, which splits the two lines of the
        // server-list MOTD.
        this.fullComponent = Component.text().append(line1Component).append(Component.newline()).append(line2Component).build();
    }

    public String getRawLine1() {
        return rawLine1;
    }

    public String getRawLine2() {
        return rawLine2;
    }

    public String getIconPath() {
        return iconPath;
    }

    public Component getLine1Component() {
        return line1Component;
    }

    public Component getLine2Component() {
        return line2Component;
    }

    public Component getFullComponent() {
        return fullComponent;
    }
}
