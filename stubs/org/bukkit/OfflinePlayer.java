// Stand-in (stubs/) for Paper's org.bukkit.OfflinePlayer.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {

    private final UUID uniqueId;
    private final String name;

    public OfflinePlayer(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() { return uniqueId; }

    /** Null for a player who has not joined. */
    public String getName() { return name; }
}
