// Stand-in (stubs/) for Paper's org.bukkit.Chunk: a 16x16 column of the world.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;

public class Chunk {

    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Entity[] getEntities() {
        List<Entity> inChunk = world.getEntities().stream()
                .filter(e -> (int) Math.floor(e.getLocation().getX()) >> 4 == x
                        && (int) Math.floor(e.getLocation().getZ()) >> 4 == z)
                .toList();
        return inChunk.toArray(new Entity[0]);
    }
}
