/*
 * Stand-in for Paper's CachedServerIcon: a loaded server-list icon.
 */
package org.bukkit.util;

public interface CachedServerIcon {
}
