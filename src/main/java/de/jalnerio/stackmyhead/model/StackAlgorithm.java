/*
 * Names the head-stacking algorithms; parse matches text case-insensitively and gives STRAIGHT for
 * null or unknown input.
 */
package de.jalnerio.stackmyhead.model;

public enum StackAlgorithm {
    STRAIGHT,
    WOBBLE,
    SPIRAL,
    ZIGZAG,
    WAVE,
    CONE;

    public static StackAlgorithm parse(String s) {
        if (s == null) return STRAIGHT;
        try { return valueOf(s.toUpperCase()); } catch (IllegalArgumentException e) { return STRAIGHT; }
    }
}
