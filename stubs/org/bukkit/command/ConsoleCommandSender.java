// Stand-in (stubs/) for Paper's org.bukkit.command.ConsoleCommandSender: the server console, with every permission.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String name) { return true; }
}
