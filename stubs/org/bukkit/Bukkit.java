// Stand-in (stubs/) for Paper's org.bukkit.Bukkit: static access to the running stand-in Server.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public final class Bukkit {

    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static List<World> getWorlds() { return List.of(server.world); }

    public static World getWorld(String name) {
        return server.world.getName().equals(name) ? server.world : null;
    }

    /** The player with this UUID if they have joined, else one without a name. */
    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server.players.values().stream().filter(p -> p.getUniqueId().equals(uuid))
                .map(OfflinePlayer.class::cast).findFirst().orElse(new OfflinePlayer(uuid, null));
    }

    public static CommandSender getConsoleSender() { return server.console; }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatch(sender, commandLine);
    }
}
