// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.block;

public enum Biome { PLAINS, FOREST, DESERT, SNOWY_PLAINS, DARK_FOREST, JUNGLE, SAVANNA }
