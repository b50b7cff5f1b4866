// Stand-in world generation for the stand-in Minecraft host, written for PauCBH; not Minecraft's code.
package standin;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * Analytic terrain for one seed: the surface height varies smoothly with x and z, the final
 * density is positive below it, and the climate picks one of four biomes.
 */
final class Terrain {
    private static final Holder<Biome> SNOWY = new Holder.Direct<>(new Biome(0.0F, 0x80B497));
    private static final Holder<Biome> DESERT = new Holder.Direct<>(new Biome(2.0F, 0xBFB755));
    private static final Holder<Biome> FOREST = new Holder.Direct<>(new Biome(0.7F, 0x79C05A));
    private static final Holder<Biome> PLAINS = new Holder.Direct<>(new Biome(0.8F, 0x91BD59));

    private final double phase;

    Terrain(long seed) {
        this.phase = Math.floorMod(seed, 10007L) / 10007.0 * Math.PI * 2.0;
    }

    double continents(double x, double z) {
        return Math.sin(x / 620.0 + phase) * Math.cos(z / 540.0 - phase);
    }

    double erosion(double x, double z) {
        return 0.5 * Math.sin((x - z) / 410.0 + 2.0 * phase);
    }

    double ridges(double x, double z) {
        return Math.sin(x / 97.0 + phase) * Math.sin(z / 113.0 - phase);
    }

    /** The height of the topmost solid block's top face. */
    double surface(double x, double z) {
        return 64.0 + 56.0 * continents(x, z) + 18.0 * ridges(x, z) * (1.0 - Math.abs(erosion(x, z)));
    }

    double temperature(double x, double z) {
        return 0.8 * Math.sin(x / 900.0 + phase) + 0.4 * Math.cos(z / 700.0);
    }

    double humidity(double x, double z) {
        return Math.sin(z / 800.0 - phase);
    }

    /** depth is the distance below the surface in units of 128 blocks; finalDensity in units of 8. */
    NoiseRouter router() {
        return new NoiseRouter(
                context -> continents(context.blockX(), context.blockZ()),
                context -> erosion(context.blockX(), context.blockZ()),
                context -> (surface(context.blockX(), context.blockZ()) - context.blockY()) / 128.0,
                context -> ridges(context.blockX(), context.blockZ()),
                context -> (surface(context.blockX(), context.blockZ()) - context.blockY()) / 8.0);
    }

    Climate.Sampler sampler() {
        return (quartX, quartY, quartZ) -> new Climate.TargetPoint(
                Climate.quantizeCoord((float) temperature(quartX * 4.0, quartZ * 4.0)),
                Climate.quantizeCoord((float) humidity(quartX * 4.0, quartZ * 4.0)));
    }

    BiomeSource biomes() {
        return (quartX, quartY, quartZ, sampler) -> {
            Climate.TargetPoint point = sampler.m_183445_(quartX, quartY, quartZ);
            float temperature = Climate.m_186796_(point.f_187003_());
            float humidity = Climate.m_186796_(point.f_187004_());
            if (temperature < -0.45F) {
                return SNOWY;
            }
            if (temperature > 0.6F) {
                return DESERT;
            }
            return humidity > 0.3F ? FOREST : PLAINS;
        };
    }
}
