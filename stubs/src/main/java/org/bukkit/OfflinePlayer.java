/*
 * Stand-in for Paper's OfflinePlayer: only the members GeoMOTD calls.
 */
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    boolean isOnline();

    Player getPlayer();
}
