// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

public enum ChatColor {
    /**
     * Only some of Bukkit's colours.
     */
    DARK_BLUE('1'), DARK_GREEN('2'), DARK_RED('4'), GOLD('6'), GRAY('7'), DARK_GRAY('8'),
    GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
