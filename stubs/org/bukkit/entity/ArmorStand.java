// Stand-in (stubs/) for Paper's org.bukkit.entity.ArmorStand, with the setters HeadDisplayManager calls.
package org.bukkit.entity;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class ArmorStand extends Entity {

    private final EntityEquipment equipment = new EntityEquipment();
    private final AttributeInstance scale = new AttributeInstance(1.0);
    private Component customName;
    private boolean visible = true, customNameVisible;

    public ArmorStand(Location location) {
        super(location);
    }

    public void setVisible(boolean visible) { this.visible = visible; }
    // The stand-in world has no physics, hitboxes, base plates or items to pick up
    public void setGravity(boolean gravity) {}
    /**
     * Like setGravity, these setters ignore their argument, so calling them changes nothing the
     * console line shows.
     */
    public void setBasePlate(boolean basePlate) {}
    public void setMarker(boolean marker) {}
    public void setCanPickupItems(boolean pickup) {}
    public void setCustomNameVisible(boolean flag) { this.customNameVisible = flag; }
    public void customName(Component customName) { this.customName = customName; }
    public EntityEquipment getEquipment() { return equipment; }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute other than GENERIC_SCALE gives null in this stub, whereas a Paper armor
        // stand has others too, such as max health.
        return attribute == Attribute.GENERIC_SCALE ? scale : null;
    }

    /** The console's line for this stand. */
    @Override
    public String toString() {
        Location l = getLocation();
        ItemStack helmet = equipment.getHelmet();
        OfflinePlayer owner = helmet != null && helmet.getItemMeta() instanceof SkullMeta skull ? skull.getOwningPlayer() : null;
        String ownerName = owner == null ? "-" : owner.getName() != null ? owner.getName() : owner.getUniqueId().toString();
        String name = customName == null || !customNameVisible ? "-"
                : "\"" + PlainTextComponentSerializer.plainText().serialize(customName) + "\"";
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f yaw %.1f tags %s name %s helmet %s scale %s",
                visible ? "ArmorStand" : "Invisible ArmorStand", l.getX(), l.getY(), l.getZ(), l.getYaw(),
                getScoreboardTags(), name, ownerName, scale.getBaseValue());
    }
}
