// Stand-in (stubs/) for Paper's org.bukkit.entity.Entity: a position, scoreboard tags, and removal.
package org.bukkit.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.Location;

public class Entity {

    private final Location location;
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private boolean valid = true;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() { return location.clone(); }

    public Set<String> getScoreboardTags() { return scoreboardTags; }

    public boolean addScoreboardTag(String tag) { return scoreboardTags.add(tag); }

    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        location.getWorld().removeEntity(this);
    }
}
