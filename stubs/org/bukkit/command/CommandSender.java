// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.command;

/** A player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
