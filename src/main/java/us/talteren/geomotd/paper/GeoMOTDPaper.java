/*
 * The plug-in's main class on Paper and Folia. onEnable builds the core and joins it to the
 * server: the icon manager (reloaded with the core), the ping listener, the /geomotd command and,
 * when PlaceholderAPI is present, the placeholder expansion. onDisable shuts the core down.
 */
package us.talteren.geomotd.paper;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import us.talteren.geomotd.core.GeoMOTDCore;
import us.talteren.geomotd.paper.command.PaperCommand;
import us.talteren.geomotd.paper.icon.PaperIconManager;
import us.talteren.geomotd.paper.listener.PaperPingListener;
import us.talteren.geomotd.paper.placeholder.GeoMOTDExpansion;

public class GeoMOTDPaper extends JavaPlugin {
    private GeoMOTDCore core;

    @Override
    public void onEnable() {
        long start = System.currentTimeMillis();
        String version = getDescription().getVersion();
        core = new GeoMOTDCore(getDataFolder(), version, getLogger()::info);
        core.init();
        getLogger().info(core.getMessages().getLog("logs.plugin-enabling", version));

        PaperIconManager iconManager = new PaperIconManager(getDataFolder(), core, getLogger()::info);
        iconManager.reload();
        core.registerReloadHook(iconManager::reload);

        Bukkit.getPluginManager().registerEvents(new PaperPingListener(core, iconManager), this);

        PaperCommand command = new PaperCommand(core);
        PluginCommand geomotd = getCommand("geomotd");
        geomotd.setExecutor(command);
        geomotd.setTabCompleter(command);

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new GeoMOTDExpansion(core, version).register();
        }

        getLogger().info(core.getMessages().getLog("logs.plugin-enabled", System.currentTimeMillis() - start));
    }

    @Override
    public void onDisable() {
        if (core != null) {
            core.shutdown();
            getLogger().info(core.getMessages().getLog("logs.plugin-disabled"));
        }
    }
}
