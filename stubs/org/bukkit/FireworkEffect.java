// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The effect is its own builder: each step sets a part and returns it. */
public class FireworkEffect {
    public enum Type { BALL_LARGE }

    private final List<Color> colors = new ArrayList<>();
    private Type type;
    private boolean trail, flicker;

    /**
     * This returns the effect itself, not a separate Builder as in Bukkit.
     */
    public static FireworkEffect builder() {
        return new FireworkEffect();
    }

    public FireworkEffect withColor(Color... colors) {
        this.colors.addAll(Arrays.asList(colors));
        return this;
    }

    public FireworkEffect with(Type type) {
        this.type = type;
        return this;
    }

    public FireworkEffect trail(boolean trail) {
        this.trail = trail;
        return this;
    }

    public FireworkEffect flicker(boolean flicker) {
        this.flicker = flicker;
        return this;
    }

    public FireworkEffect build() {
        return this;
    }

    @Override
    public String toString() {
        return type + " " + colors + (trail ? " trail" : "") + (flicker ? " flicker" : "");
    }
}
