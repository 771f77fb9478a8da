// Stand-in (stubs/) for Paper's org.bukkit.Material: the materials the plugin and the console use.
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    OAK_PLANKS,
    PLAYER_HEAD,
    STONE_BUTTON,
    OAK_BUTTON
}
