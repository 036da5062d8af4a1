// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.advancement;

public class Advancement {
    private final String key;

    public Advancement(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
