// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public RandomState(NoiseRouter router, Climate.Sampler sampler) {
        this.router = router;
        this.sampler = sampler;
    }

    /** router */
    public NoiseRouter m_224578_() {
        return router;
    }

    /** sampler */
    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
