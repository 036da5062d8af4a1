// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
