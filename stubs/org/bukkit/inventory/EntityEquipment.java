// Stand-in (stubs/) for Paper's org.bukkit.inventory.EntityEquipment: the helmet slot.
package org.bukkit.inventory;

public class EntityEquipment {

    private ItemStack helmet;

    public ItemStack getHelmet() { return helmet; }
    public void setHelmet(ItemStack helmet) { this.helmet = helmet; }
}
