// Stand-in for a Minecraft server (none is served here): it loads the plug-in from plugin.yml, runs
// console commands and scheduled tasks on one server thread and keeps the whitelist in memory.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads the plug-in listed in plugin.yml, enables it on a single-threaded executor and then feeds
 * it console lines, so start must run before dispatch, which reads the name, plugin and command
 * map that start fills. Commands, tasks passed to runTask, and the plug-in's onEnable and
 * onDisable calls all run in submission order on that one thread.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    // Keyed by lower-case name: an online-mode server resolves names that differ only in case to one player.
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final File folder;
    private String name;
    private JavaPlugin plugin;
    private boolean enabled;

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"));
        server.start();
        CommandSender console = new Console(true, message -> System.out.println("[Server] " + message));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.dispatch(console, line).get();
            if (line.trim().equals("stop")) System.exit(0);
        }
    }

    // Creates the main class of plugin.yml, registers its commands and enables it on the server thread.
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        ((Map<String, Object>) description.get("commands")).keySet()
            .forEach(command -> commands.put(command, new PluginCommand(command, plugin)));
        plugin.init(new File(folder, "plugins/" + name), commands);
        serverThread.submit(() -> {
            try {
                plugin.onEnable();
                enabled = true;
                System.out.println("[Server] Enabled " + name);
            } catch (Throwable e) {
                // As a server does: the plug-in stays disabled and the server goes on.
                System.out.println("[Server] Error occurred while enabling " + name);
                e.printStackTrace(System.out);
            }
        }).get();
    }

    // Runs one console line on the server thread: a command of plugin.yml, "whitelist list" or "stop".
    public Future<?> dispatch(CommandSender sender, String line) {
        return serverThread.submit(() -> {
            String trimmed = line.trim();
            String[] words = trimmed.split("\\s+");
            PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
            if (command != null && enabled) {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            } else if (command != null) {
                sender.sendMessage("Cannot execute command '" + words[0] + "' in plugin " + name + " - plugin is disabled.");
            } else if (trimmed.equals("whitelist list")) {
                sender.sendMessage("Whitelisted players: " + getWhitelistedPlayers().stream()
                    .map(OfflinePlayer::getName).collect(Collectors.joining(", ")));
            } else if (trimmed.equals("stop")) {
                if (enabled) plugin.onDisable();
                enabled = false;
            } else {
                sender.sendMessage("Unknown command.");
            }
        });
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        return players.values().stream().filter(player -> player.whitelisted)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return name.equals(this.name) ? plugin : null;
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        // Unlike Bukkit, where runTask returns a BukkitTask and the task runs on the next server
        // tick, this stub returns nothing and queues the task straight onto the server thread.
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        serverThread.execute(task);
    }

    // A command sender that has every permission or none and hands its messages to output.
    public record Console(boolean permitted, Consumer<String> output) implements CommandSender {
        @Override
        public boolean hasPermission(String permission) {
            return permitted;
        }

        @Override
        public void sendMessage(String message) {
            output.accept(message);
        }
    }

    private static final class Player implements OfflinePlayer {
        private final String name;
        private boolean whitelisted;

        Player(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setWhitelisted(boolean value) {
            whitelisted = value;
        }
    }
}
