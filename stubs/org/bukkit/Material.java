// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit;

public enum Material {
    AIR, STONE, GRASS_BLOCK, BEDROCK, LAVA, SAND, ARROW, LAVA_BUCKET, LIME_DYE, GRAY_DYE, NETHER_STAR,
    OAK_SAPLING, SNOWBALL, DARK_OAK_LOG, JUNGLE_SAPLING, ACACIA_SAPLING
}
