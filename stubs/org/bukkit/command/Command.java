// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
