// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

/**
 * Bukkit also has CREATIVE and ADVENTURE.
 */
public enum GameMode { SURVIVAL, SPECTATOR }
