// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

public enum Sound { UI_TOAST_CHALLENGE_COMPLETE, ENTITY_LIGHTNING_BOLT_THUNDER, ENTITY_WITHER_SPAWN }
