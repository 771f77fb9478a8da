// Stand-in (stubs/) for Paper's org.bukkit.Sound: a few of its sounds for button-sound.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_PLAYER_LEVELUP
}
