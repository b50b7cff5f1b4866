// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeSource {
    /** getNoiseBiome, at quart coordinates */
    Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
