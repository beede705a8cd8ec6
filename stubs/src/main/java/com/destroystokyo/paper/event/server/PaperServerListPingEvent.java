/*
 * Stand-in for Paper's PaperServerListPingEvent: the ping event with an adventure MOTD.
 */
package com.destroystokyo.paper.event.server;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent {
    private Component motd;

    public PaperServerListPingEvent(InetAddress address, Component motd) {
        // getMotd stays null, unlike Paper, where it mirrors motd().
        super(address, null);
        this.motd = motd;
    }

    public Component motd() {
        return motd;
    }

    public void motd(Component motd) {
        this.motd = motd;
    }
}
