/*
 * Handles the admin command and suggests its subcommands. Every call first checks the
 * geomotd.admin permission. With no arguments or "help" it prints three help lines. "reload" calls
 * the core's reload and confirms. "status" prints version, platform, database, country, language
 * and cache figures read from the core, and any other word gets the unknown-command message. All
 * text comes from the core's MessagesManager: prefixed messages for one-line replies, and
 * components filled from a single-entry placeholder map for the help and status lines. Tab
 * completion offers the three subcommand names filtered by the typed prefix.
 */
package us.talteren.geomotd.paper.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import us.talteren.geomotd.core.GeoMOTDCore;
import us.talteren.geomotd.core.config.MessagesManager;

public class PaperCommand implements CommandExecutor, TabCompleter {
    private final GeoMOTDCore core;

    public PaperCommand(GeoMOTDCore core) {
        this.core = core;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessagesManager msg = core.getMessages();
        // The permission check runs before any argument is read, so no subcommand, not even help,
        // runs for a sender without geomotd.admin. Returning true stops Bukkit from also sending
        // the command's usage text.
        if (!sender.hasPermission("geomotd.admin")) {
            sender.sendMessage(msg.getPrefixed("general.no-permission"));
            return true;
        }

        if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            sendHelp(sender, msg);
            return true;
        }

        // Lower-casing with Locale.ROOT keeps matching the same under locales such as Turkish,
        // where the case of "i" maps differently.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                core.reload();
                sender.sendMessage(msg.getPrefixed("commands.reload.success"));
            }
            case "status" -> sendStatus(sender, msg);
            default -> sender.sendMessage(msg.getPrefixed("general.unknown-command"));
        }

        // This is always true, even for unknown subcommands, because the unknown-command message
        // takes the place of Bukkit's usage reply.
        return true;
    }

    private void sendHelp(CommandSender sender, MessagesManager msg) {
        sender.sendMessage(msg.getComponent("commands.help.header"));
        sender.sendMessage(msg.getComponent("commands.help.reload"));
        sender.sendMessage(msg.getComponent("commands.help.status"));
    }

    private void sendStatus(CommandSender sender, MessagesManager msg) {
        sender.sendMessage(msg.getComponent("commands.status.header"));
        
        // Version
        String versionStr = core.getVersionManager() != null ? core.getVersionManager().getStatusDisplay() : "1.0.0";
        // When the core has no version manager, the status line shows a fixed fallback string
        // instead.
        sender.sendMessage(msg.getComponent("commands.status.version", Collections.singletonMap("version", versionStr)));
        
        // Platform
        sender.sendMessage(msg.getComponent("commands.status.platform", Collections.singletonMap("platform", "Paper / Folia")));
        
        // Database
        boolean isLoaded = core.getGeoIPService().isLoaded();
        // The loaded or unloaded wording comes from two raw message keys, so it can be inserted as
        // plain text into the database-loaded line.
        String statusStr = isLoaded ? msg.getRaw("commands.status.database-loaded-true") : msg.getRaw("commands.status.database-loaded-false");
        sender.sendMessage(msg.getComponent("commands.status.database-loaded", Collections.singletonMap("status", statusStr)));
        sender.sendMessage(msg.getComponent("commands.status.countries-count", Collections.singletonMap("count", String.valueOf(core.getCountryManager().getCountryCount()))));
        
        // Languages
        sender.sendMessage(msg.getComponent("commands.status.configured-languages", Collections.singletonMap("languages", core.getConfig().getConfiguredLanguages().toString())));
        sender.sendMessage(msg.getComponent("commands.status.default-language", Collections.singletonMap("language", core.getConfig().getDefaultLanguage())));
        
        // Cache
        sender.sendMessage(msg.getComponent("commands.status.cache-size", Collections.singletonMap("size", String.valueOf(core.getGeoIPService().getCacheSize()))));
        // The hit rate is read as a fraction and multiplied by 100. For example, 0.8734 prints as
        // "87.34%": "%%" gives the literal percent sign, and Locale.ROOT keeps a dot as the
        // decimal separator.
        sender.sendMessage(msg.getComponent("commands.status.cache-hit-rate", Collections.singletonMap("rate", String.format(Locale.ROOT, "%.2f%%", core.getGeoIPService().getCacheHitRate() * 100))));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("geomotd.admin")) return Collections.emptyList();
        
        // Only the first argument is completed. No arguments counts as an empty prefix, so all
        // three options appear; "re" gives only reload, and any later argument gets nothing.
        if (args.length <= 1) {
            String current = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
            List<String> options = Arrays.asList("reload", "status", "help");
            List<String> result = new ArrayList<>();
            for (String opt : options) {
                if (opt.toLowerCase(Locale.ROOT).startsWith(current)) {
                    result.add(opt);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }
}
