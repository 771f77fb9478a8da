// Stand-in (stubs/) for Paper's org.bukkit.event.world.ChunkLoadEvent.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/**
 * Lacks Paper's isNewChunk flag.
 */
public class ChunkLoadEvent {

    private final Chunk chunk;

    public ChunkLoadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() { return chunk; }
}
