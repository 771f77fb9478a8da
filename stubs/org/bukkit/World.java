// Stand-in (stubs/) for Paper's org.bukkit.World: a block map (air where nothing was set) and its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class World {

    private final String name;
    /**
     * A block that was never set reads as AIR here, whereas a Paper world has generated terrain.
     */
    private final Map<String, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /**
     * Unlike Paper, which loads the chunk, this only builds a view over the world's entity list.
     */
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }

    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        try {
            T entity = clazz.getConstructor(Location.class).newInstance(location.clone());
            function.accept(entity);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName(), e);
        }
    }

    /** Called by the stand-in entities and blocks. */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }
}
