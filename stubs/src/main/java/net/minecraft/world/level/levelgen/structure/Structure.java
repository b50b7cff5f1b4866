// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.levelgen.structure;

/** A structure type; its id comes from the level's structure registry. */
public class Structure {
}
