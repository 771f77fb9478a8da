package de.jalnerio.stackmyhead.chat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Parses {@code & color codes} into Adventure {@link Component}s.
 *
 * <p>Uses {@link LegacyComponentSerializer} with ampersand-style codes:
 * <ul>
 *   <li>{@code &0}-{@code &9}, {@code &a}-{@code &f} - color codes</li>
 *   <li>{@code &l} - bold, {@code &o} - italic, {@code &n} - underline</li>
 *   <li>{@code &m} - strikethrough, {@code &k} - obfuscated</li>
 *   <li>{@code &r} - reset</li>
 * </ul>
 */
public final class TextUtil {

    private static final LegacyComponentSerializer SERIALIZER =
            LegacyComponentSerializer.legacyAmpersand();

    private TextUtil() {}

    /**
     * Parses a string containing {@code & color codes} into an Adventure {@link Component}.
     * Codes like {@code &a} (green), {@code &l} (bold), etc. are converted.
     * Plain text without codes passes through unchanged.
     *
     * @param text The raw text with {@code &} color codes
     * @return An Adventure Component
     */
    public static Component parse(String text) {
        // Null becomes an empty component instead of throwing, so an absent text renders as
        // nothing.
        if (text == null) return Component.empty();
        return SERIALIZER.deserialize(text);
    }

    /**
     * Parses {@code & color codes} into a Component, applying a default color
     * to any content that does not already specify one.
     *
     * @param text         The raw text with {@code &} color codes
     * @param defaultColor The color to apply where none is specified
     * @param decorations  Default decorations to apply where not already set
     * @return An Adventure Component with the default color for unstyled content
     */
    public static Component parseWithDefault(String text, TextColor defaultColor, TextDecoration... decorations) {
        Component parsed = parse(text);
        if (defaultColor != null) {
            // Only the root gets the default color. Parts with their own color code keep it, and
            // parts without one inherit the default.
            parsed = parsed.colorIfAbsent(defaultColor);
        }
        for (TextDecoration deco : decorations) {
            // A decoration is enabled only while it is NOT_SET, so an explicit true or false on
            // the root is kept.
            if (parsed.decoration(deco) == TextDecoration.State.NOT_SET) {
                parsed = parsed.decoration(deco, true);
            }
        }
        return parsed;
    }
}
