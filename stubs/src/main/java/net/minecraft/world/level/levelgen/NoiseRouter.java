// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.levelgen;

/** continents, erosion, depth, ridges (weirdness) and finalDensity. */
public record NoiseRouter(DensityFunction f_209386_, DensityFunction f_209387_, DensityFunction f_209388_,
        DensityFunction f_209389_, DensityFunction f_209391_) {
}
