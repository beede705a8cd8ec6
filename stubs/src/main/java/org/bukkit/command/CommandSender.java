/*
 * Stand-in for Paper's CommandSender: an adventure Audience, as on Paper, so sendMessage(Component)
 * is adventure's own; only the members GeoMOTD calls.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String name);
}
