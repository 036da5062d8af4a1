// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

public class Color {
    public static final Color ORANGE = new Color(0xFFA500);
    public static final Color YELLOW = new Color(0xFFFF00);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
