// Stand-in (stubs/) for a Paper server: one world, the players who joined, the plugin on the classpath,
// and a console that reads lines from standard input (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
    }

    final World world = new World("world");
    final Map<String, Player> players = new LinkedHashMap<>();
    final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private JavaPlugin plugin;

    public Server() {
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.run(line);
        }
        server.disable();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    /** Permissions that plugin.yml gives to everyone ({@code default: true}). */
    public Set<String> getDefaultPermissions() { return defaultPermissions; }

    /** Finds plugin.yml on the classpath, registers its commands and permissions, creates the main class and enables it. */
    public void enable() throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(
                getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        description.getPermissions().forEach((name, permission) -> {
            // Only permissions with "default: true" count here; Bukkit also gives "not op"
            // permissions to non-ops, which this stub ignores.
            if (Boolean.TRUE.equals(permission.get("default"))) defaultPermissions.add(name);
        });
        description.getCommands().forEach((name, properties) -> {
            PluginCommand command = new PluginCommand();
            commands.put(name, command);
            for (Object alias : (List<?>) properties.getOrDefault("aliases", List.of())) {
                commands.put(String.valueOf(alias), command);
            }
        });
        // The main class is loaded from the ordinary classpath and built with its no-argument
        // constructor, not through a per-plugin class loader as Bukkit does.
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description);
        plugin.onEnable();
    }

    public void disable() {
        plugin.onDisable();
    }

    /** Runs one console line. */
    public void run(String line) {
        // Each console line is split on runs of spaces. Runtime errors are caught below and
        // printed, so a bad line does not stop the loop in main.
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {}
                case "op" -> player(words[1]).setOp(true);
                case "tp" -> player(words[1]).teleport(new Location(world, Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        words.length > 5 ? Float.parseFloat(words[5]) : 0f, words.length > 6 ? Float.parseFloat(words[6]) : 0f));
                case "block" -> world.setType(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), Material.valueOf(words[4].toUpperCase()));
                case "click" -> click(player(words[1]));
                case "chunk" -> pluginManager.callEvent(new ChunkLoadEvent(
                        world.getChunkAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]))));
                case "complete" -> complete(player(words[1]), line.substring(line.indexOf('/') + 1));
                case "entities" -> world.getEntities().forEach(System.out::println);
                default -> {
                    if (words[0].startsWith("/")) dispatch(console, line.trim().substring(1));
                    else if (words.length > 1 && words[1].startsWith("/")) {
                        dispatch(player(words[0]), line.substring(line.indexOf('/') + 1).trim());
                    } else System.out.println("Unknown console line: " + line);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("Error: " + e);
            e.printStackTrace();
        }
    }

    /** Runs a registered plugin command, else prints the line. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            System.out.println("Dispatched: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Player player(String name) {
        return players.computeIfAbsent(name, n -> {
            System.out.println(n + " joined the game");
            return new Player(n, new Location(world, 0.5, 64, 0.5));
        });
    }

    private void click(Player player) {
        Block block = player.getTargetBlockExact(5);
        if (block == null) System.out.println(player.getName() + " looks at no block within 5 blocks");
        else pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
    }

    private void complete(Player player, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        List<String> completions = command == null ? List.of()
                : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        System.out.println(player.getName() + " completions: " + String.join(" ", completions));
    }
}
