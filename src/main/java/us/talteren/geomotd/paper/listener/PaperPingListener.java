/*
 * Sets the server-list message and icon for each pinging address. On Paper's ping event, a
 * HIGHEST-priority handler asks the core for the address's MOTD entry and language and sets the
 * Adventure component directly. The plain Bukkit handler skips Paper events and otherwise turns
 * the same component into legacy section-sign text. An icon from PaperIconManager is applied only
 * when one resolves; otherwise the existing icon stays.
 */
package us.talteren.geomotd.paper.listener;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.net.InetAddress;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.util.CachedServerIcon;

import us.talteren.geomotd.core.GeoMOTDCore;
import us.talteren.geomotd.core.config.MOTDEntry;
import us.talteren.geomotd.paper.icon.PaperIconManager;

public class PaperPingListener implements Listener {

    private final GeoMOTDCore core;
    private final PaperIconManager iconManager;

    public PaperPingListener(GeoMOTDCore core, PaperIconManager iconManager) {
        this.core = core;
        this.iconManager = iconManager;
    }

    /**
     * HIGHEST priority runs this after lower-priority listeners, so its MOTD replaces theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPaperPing(PaperServerListPingEvent event) {
        InetAddress address = event.getAddress();
        MOTDEntry motd = core.getMOTDEntryForAddress(address);
        
        // Use native Adventure API
        event.motd(motd.getFullComponent());

        if (iconManager != null) {
            String language = core.getLanguageForAddress(address);
            CachedServerIcon icon = iconManager.getIcon(motd, language);
            if (icon != null) {
                event.setServerIcon(icon);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBukkitPing(ServerListPingEvent event) {
        // Paper's event is a subclass of the Bukkit one, so without this check both handlers would
        // process the same ping.
        if (event instanceof PaperServerListPingEvent) return; // Already handled by onPaperPing
        // Any exception is swallowed, so a failed lookup leaves the ping response as it was
        // instead of breaking it.
        try {
            InetAddress address = event.getAddress();
            MOTDEntry motd = core.getMOTDEntryForAddress(address);
            // legacySection turns colours and styles into § codes, the form setMotd takes as a
            // String.
            String legacy = LegacyComponentSerializer.legacySection().serialize(motd.getFullComponent());
            event.setMotd(legacy);

            if (iconManager != null) {
                String language = core.getLanguageForAddress(address);
                CachedServerIcon icon = iconManager.getIcon(motd, language);
                if (icon != null) {
                    event.setServerIcon(icon);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
