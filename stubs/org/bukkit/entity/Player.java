// Stand-in (stubs/) for Paper's org.bukkit.entity.Player: a console player with a place, a view and op status.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {

    private static final double EYE_HEIGHT = 1.62;

    private Location location;
    private boolean op;

    /** Joins with the offline-mode UUID of the name. */
    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.location = location;
    }

    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    public void setOp(boolean op) { this.op = op; }

    /** An op has every permission; others those that plugin.yml gives to everyone. */
    @Override
    public boolean hasPermission(String name) {
        return op || Bukkit.getServer().getDefaultPermissions().contains(name);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println(getName() + " hears " + sound);
    }

    /** The first solid block along the player's view from the eye, within range. */
    public Block getTargetBlockExact(int maxDistance) {
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = location.getWorld().getBlockAt((int) Math.floor(location.getX() + dx * d),
                    (int) Math.floor(location.getY() + EYE_HEIGHT + dy * d), (int) Math.floor(location.getZ() + dz * d));
            if (block.getType() != Material.AIR) return block;
        }
        return null;
    }
}
