// Stand-in (stubs/) for Paper's org.bukkit.inventory.meta.SkullMeta.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() { return owningPlayer; }
    /**
     * Returns nothing; Paper's returns boolean.
     */
    public void setOwningPlayer(OfflinePlayer owner) { this.owningPlayer = owner; }
}
