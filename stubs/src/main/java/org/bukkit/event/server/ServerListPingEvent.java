/*
 * Stand-in for Paper's plain Bukkit ServerListPingEvent: the pinging address, the legacy MOTD text
 * and the icon.
 */
package org.bukkit.event.server;

import java.net.InetAddress;

import org.bukkit.util.CachedServerIcon;

public class ServerListPingEvent {
    private final InetAddress address;
    private String motd;
    private CachedServerIcon icon;

    public ServerListPingEvent(InetAddress address, String motd) {
        this.address = address;
        this.motd = motd;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public CachedServerIcon getServerIcon() {
        return icon;
    }

    public void setServerIcon(CachedServerIcon icon) {
        this.icon = icon;
    }
}
