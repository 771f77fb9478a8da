// Stand-in (stubs/) for Paper's org.bukkit.attribute.Attribute.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_SCALE
}
