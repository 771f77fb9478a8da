/*
 * Holds a world name, coordinates and yaw. It converts them to and from a comma-separated string
 * for storage, and to and from a Bukkit Location.
 */
package de.jalnerio.stackmyhead.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A place in a world, stored as {@code world,x,y,z[,yaw]}. */
public record PollLocation(String worldName, double x, double y, double z, float yaw) {

    /** Parses {@code world,x,y,z[,yaw]}; null when malformed. */
    public static PollLocation parse(String s) {
        if (s == null) return null;
        String[] parts = s.split(",");
        if (parts.length < 4 || parts.length > 5) return null;
        try {
            // With four parts the yaw defaults to 0; " world, 1, 64, -2" gives world "world" after
            // trimming.
            float yaw = parts.length == 5 ? Float.parseFloat(parts[4].trim()) : 0f;
            return new PollLocation(parts[0].trim(), Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()), yaw);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String serialize() {
        // Always writes five parts, so "world,1,64,-2" comes back as "world,1.0,64.0,-2.0,0.0".
        return worldName + "," + x + "," + y + "," + z + "," + yaw;
    }

    /** The Bukkit location, or null when the world is not loaded. */
    public Location toBukkitLocation() {
        World world = Bukkit.getWorld(worldName);
        // Pitch is always 0, because only yaw is stored.
        return world != null ? new Location(world, x, y, z, yaw, 0f) : null;
    }

    public static PollLocation fromBukkitLocation(Location location) {
        // The location must have a world, since its name is read directly.
        return new PollLocation(location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ(), location.getYaw());
    }
}
