// Stand-in (stubs/) for Paper's org.bukkit.command.CommandSender: what it is sent prints after its name.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {

    String getName();

    boolean hasPermission(String name);

    default void sendMessage(Component message) {
        System.out.println(getName() + ": " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
