// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level;

/** What level events carry; Level implements it. */
public interface LevelAccessor {
}
