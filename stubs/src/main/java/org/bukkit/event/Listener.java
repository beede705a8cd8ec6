/*
 * Stand-in for Paper's Listener marker interface.
 */
package org.bukkit.event;

public interface Listener {
}
