/*
 * Stand-in for the Paper server: not the real server, only the part that GeoMOTD needs to be
 * started and run. It loads each plug-in by its plugin.yml, enables it, registers its commands,
 * and takes console lines: a command run as the console, "player <ip> <command>", "tab <command>",
 * "ping <ip>", "legacy-ping <ip>", "papi <ip> <text>" and "stop". The tests drive it in-process.
 */
package standin;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    private static final String DEFAULT_MOTD = "A Minecraft Server";

    /** The icon that Bukkit.loadServerIcon hands out: the stand-in keeps only the file name. */
    public record Icon(String name) implements CachedServerIcon {
    }

    private final File root;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Sender console = new Sender(null);

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setPluginManager(pluginManager);
        // PlaceholderAPI counts as enabled though no such plug-in is loaded, unlike Paper, which
        // reports only loaded, enabled plug-ins.
        pluginManager.setEnabled("PlaceholderAPI", true);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in listFiles order with no depend ordering, unlike Paper.
        for (File jar : jars != null ? jars : new File[0]) {
            server.load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // Each line's output is printed by run; System.out flushes on every println.
        }
        server.stop();
    }

    /** Reads plugin.yml from the loader, creates the main class, registers its commands, enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(key -> own.put(key.toString(), new PluginCommand(key.toString())));
        }
        plugin.init(new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(root, "plugins/" + name), logger(name), own);
        commands.putAll(own);
        plugin.onEnable();
        pluginManager.setEnabled(name, true);
        plugins.add(plugin);
        return plugin;
    }

    /** Runs one console line; false for "stop". */
    public boolean run(String line) throws Exception {
        String[] words = line.split(" ", line.startsWith("tab ") ? -1 : 0);
        switch (words[0]) {
            case "stop" -> {
                return false;
            }
            case "ping", "legacy-ping" -> ping(words[0].equals("ping"), InetAddress.getByName(words[1]));
            case "player" -> command(new Sender(InetAddress.getByName(words[1])), Arrays.copyOfRange(words, 2, words.length));
            case "tab" -> {
                PluginCommand command = commands.get(words[1].toLowerCase(Locale.ROOT));
                if (command != null) {
                    command.tabComplete(console, words[1], Arrays.copyOfRange(words, 2, words.length)).forEach(out::println);
                }
            }
            case "papi" -> out.println(PlaceholderAPI.setPlaceholders(new Sender(InetAddress.getByName(words[1])),
                    String.join(" ", Arrays.copyOfRange(words, 2, words.length))));
            case "" -> { }
            default -> command(console, words);
        }
        return true;
    }

    /** Disables the plug-ins, the last enabled first. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.remove(i);
            plugin.onDisable();
            pluginManager.setEnabled(plugin.getDescription().getName(), false);
        }
    }

    private void command(Sender sender, String[] words) {
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            out.println("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void ping(boolean paper, InetAddress address) throws ReflectiveOperationException {
        // The starting MOTD is fixed here, while Paper takes it from server.properties.
        ServerListPingEvent event = paper
                ? new PaperServerListPingEvent(address, Component.text(DEFAULT_MOTD))
                : new ServerListPingEvent(address, DEFAULT_MOTD);
        pluginManager.callEvent(event);
        out.println("motd: " + (event instanceof PaperServerListPingEvent paperEvent
                ? PlainTextComponentSerializer.plainText().serialize(paperEvent.motd()) : event.getMotd()));
        out.println("icon: " + (event.getServerIcon() instanceof Icon icon ? icon.name() : "none"));
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** The console (no address, every permission) or an online player at an address (no permissions). */
    private class Sender implements Player {
        private final InetAddress address;

        Sender(InetAddress address) {
            this.address = address;
        }

        @Override
        public boolean hasPermission(String name) {
            // Players hold no permission, not even plugin.yml defaults of true, unlike Paper.
            return address == null;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public boolean isOnline() {
            return true;
        }

        @Override
        public Player getPlayer() {
            return this;
        }

        @Override
        public InetSocketAddress getAddress() {
            return new InetSocketAddress(address, 0);
        }
    }
}
