/*
 * Stand-in for Paper's Bukkit class: only the members GeoMOTD calls. The plug-in manager is the
 * one the stand-in server sets; loadServerIcon reads the image and refuses one that is not 64x64.
 */
package org.bukkit;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.bukkit.plugin.PluginManager;
import org.bukkit.util.CachedServerIcon;

import standin.StandInServer;

public final class Bukkit {
    private static PluginManager pluginManager;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Stand-in only: the stand-in server hands over its plug-in manager. */
    public static void setPluginManager(PluginManager manager) {
        pluginManager = manager;
    }

    public static CachedServerIcon loadServerIcon(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IllegalArgumentException("Not an image: " + file.getName());
        }
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IllegalArgumentException("Must be 64 pixels wide and 64 pixels high");
        }
        return new StandInServer.Icon(file.getName());
    }
}
