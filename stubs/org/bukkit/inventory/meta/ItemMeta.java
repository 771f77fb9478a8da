// Stand-in (stubs/) for Paper's org.bukkit.inventory.meta.ItemMeta.
package org.bukkit.inventory.meta;

public class ItemMeta {
}
