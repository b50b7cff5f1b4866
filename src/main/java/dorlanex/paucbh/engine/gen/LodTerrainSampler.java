package dorlanex.paucbh.engine.gen;

import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Samples vanilla Minecraft terrain data from a server world's generator and
 * writes heights, colors and raw climate noise into LodSection objects.
 */
public final class LodTerrainSampler {

    /**
     * Submerged cells are stored at this height, and all climate noise is sampled at it.
     */
    private static final int SEA_LEVEL       = 63;
    /**
     * Colors are packed ABGR with red in the low byte, the same layout as the section's color
     * array.
     */
    private static final int WATER_COLOR_ABGR    = 0xFFA05020;
    private static final int WATER_SHALLOW_ABGR  = 0xFFC07030;
    private static final int SAND_COLOR_ABGR     = 0xFF6DC8ED;
    private static final int STONE_COLOR_ABGR    = 0xFF807F80;
    private static final int SNOW_COLOR_ABGR     = 0xFFFAFAFA;
    private static final int ICE_COLOR_ABGR      = 0xFFF0D0A0;

    private final BiomeSource            biomeSource;
    private final NoiseRouter            noiseRouter;
    private final Climate.Sampler        climateSampler;

    private static final int COARSE_STEP = 8;

    private LodTerrainSampler(BiomeSource biomeSource, NoiseRouter noiseRouter, Climate.Sampler climateSampler) {
        this.biomeSource    = biomeSource;
        this.noiseRouter    = noiseRouter;
        this.climateSampler = climateSampler;
    }

    /**
     * Create a sampler from the live server-side ServerLevel.
     */
    public static LodTerrainSampler fromServerLevel(ServerLevel level) {
        ChunkGenerator        gen    = level.m_7726_().m_8481_();
        RandomState           state  = level.m_7726_().m_214994_();
        BiomeSource           biomes = gen.m_62218_();
        NoiseRouter           router = state.m_224578_();
        Climate.Sampler       sampler = state.m_224579_();
        return new LodTerrainSampler(biomes, router, sampler);
    }

    /**
     * Fill section with height + color data.
     *
     * Each cell is sampled at its center. Cells whose surface lies below sea
     * level are displayed at sea level and colored as water.
     */
    public void generateSection(LodSection section) {
        LodLevel level    = section.getLevel();
        int      step     = level.blocksPerCell;
        int      cps      = level.cellsPerSection;
        int      originX  = section.worldOriginX();
        int      originZ  = section.worldOriginZ();
        short[]  heights  = section.getHeights();
        int[]    colors   = section.getColors();

        // Cells are stored row-major at index cz * cps + cx. Every level spans 64 blocks per axis.
        for (int cz = 0; cz < cps; cz++) {
            for (int cx = 0; cx < cps; cx++) {
                // Cells are sampled at their center: at LOD1 (step 4), cell cx=2 samples originX +
                // 10. At LOD0, step / 2 is 0, so the cell's own block coordinate is used.
                int worldX = originX + cx * step + step / 2;
                int worldZ = originZ + cz * step + step / 2;

                short surfaceY = sampleTerrainHeight(worldX, worldZ);
                boolean submerged = surfaceY < SEA_LEVEL;
                short displayY = submerged ? (short) SEA_LEVEL : surfaceY;
                // The color gets the true surface height so water depth can be judged. Only the
                // stored height is raised to sea level.
                int color = sampleColor(worldX, surfaceY, worldZ, submerged);

                heights[cz * cps + cx] = displayY;
                colors[cz * cps + cx] = color;
            }
        }

        // The volatile flag writes come after the array writes, so a thread that sees either flag
        // true also sees the filled arrays.
        section.setGenerated(true);
        section.setMeshDirty(true);
    }

    /**
     * Sample the surface height from the server's noise router.
     * Scans top-down at coarse resolution (8 blocks) until solid terrain is
     * found below air, then refines with 1-block precision.
     * If no air is found in the scan, the range -64..128 is refined instead.
     */
    private short sampleTerrainHeight(int x, int z) {
        DensityFunction finalDensity = noiseRouter.f_209391_();

        // The coarse samples run 300, 292, ... down to -60. Block -64 itself is only reached by
        // refinement.
        int topY = 300;
        int bottomY = -64;

        int solidY = bottomY;
        boolean foundAir = false;

        for (int y = topY; y >= bottomY; y -= COARSE_STEP) {
            double density = sampleDensity(finalDensity, x, y, z);

            // Density at or below zero counts as air and above zero as solid. Solid samples before
            // the first air sample are skipped, so the surface is the first solid sample below
            // air.
            if (density <= 0.0) {
                foundAir = true;
            } else if (foundAir) {
                // First solid sample below air — refine within this coarse step
                solidY = refineTransition(finalDensity, x, z, y, Math.min(y + COARSE_STEP, 320));
                break;
            }
        }

        // If no coarse sample found air, the column is searched from -64 to 128 instead. If that
        // finds no transition either, the result is -64.
        if (!foundAir) {
            solidY = refineTransition(finalDensity, x, z, bottomY, 128);
        }

        // The clamp keeps the result within -64..319, which also fits in a short.
        return (short) Math.max(bottomY, Math.min(319, solidY));
    }

    /** Refine a vertical range to find the topmost solid block with air above it. */
    private int refineTransition(DensityFunction finalDensity, int x, int z,
                                  int low, int high) {
        // Scan from top (high) to bottom (low)
        for (int y = high; y >= low; y--) {
            // Each block can take two samples, so an 8-block window costs up to 18 density
            // evaluations.
            double density = sampleDensity(finalDensity, x, y, z);
            if (density > 0.0) {
                double above = sampleDensity(finalDensity, x, y + 1, z);
                if (above <= 0.0) {
                    return y;
                }
            }
        }
        // If the range has no solid block with air above it, the bottom of the range is returned.
        return low;
    }

    /** Sample density at an exact (x, y, z) block position. */
    private double sampleDensity(DensityFunction function, int x, int y, int z) {
        DensityFunction.SinglePointContext context =
            new DensityFunction.SinglePointContext(x, y, z);
        return function.m_207386_(context);
    }

    /**
     * Sample raw climate noise parameters for GPU-sided biome resolution.
     *
     * Fills the section's climateData array with 6 floats per cell:
     *   [continentalness, erosion, temperature, humidity, weirdness, depth]
     *
     * All values are sampled at sea level.
     */
    public void sampleClimateForGpu(LodSection section) {
        LodLevel level = section.getLevel();
        int step    = level.blocksPerCell;
        int cps     = level.cellsPerSection;
        int originX = section.worldOriginX();
        int originZ = section.worldOriginZ();
        int count   = cps * cps;

        // A new array is made on each call, with 6 floats per cell: LOD0 needs 64 × 64 × 6 = 24576
        // floats and LOD3 needs 6.
        float[] climate = new float[count * 6];

        DensityFunction continentFunc = noiseRouter.f_209386_();
        DensityFunction erosionFunc   = noiseRouter.f_209387_();
        DensityFunction depthFunc     = noiseRouter.f_209388_();
        DensityFunction weirdnessFunc = noiseRouter.f_209389_();

        for (int cz = 0; cz < cps; cz++) {
            for (int cx = 0; cx < cps; cx++) {
                int worldX = originX + cx * step + step / 2;
                int worldZ = originZ + cz * step + step / 2;
                int idx = (cz * cps + cx) * 6;

                DensityFunction.SinglePointContext ctx =
                    new DensityFunction.SinglePointContext(worldX, SEA_LEVEL, worldZ);

                climate[idx + 0] = (float) continentFunc.m_207386_(ctx);
                climate[idx + 1] = (float) erosionFunc.m_207386_(ctx);
                climate[idx + 4] = (float) weirdnessFunc.m_207386_(ctx);
                climate[idx + 5] = (float) depthFunc.m_207386_(ctx);

                // Temperature + Humidity come from the climate sampler in quart coordinates
                int quartX = QuartPos.m_175400_(worldX);
                int quartZ = QuartPos.m_175400_(worldZ);
                int quartY = QuartPos.m_175400_(SEA_LEVEL);
                // A failure here zeroes temperature and humidity for this cell only. The other
                // four slots keep their sampled values.
                try {
                    Climate.TargetPoint target =
                        climateSampler.m_183445_(quartX, quartY, quartZ);
                    climate[idx + 2] = Climate.m_186796_(target.f_187003_());
                    climate[idx + 3] = Climate.m_186796_(target.f_187004_());
                } catch (Exception e) {
                    climate[idx + 2] = 0.0f;
                    climate[idx + 3] = 0.0f;
                }
            }
        }

        // The array is set before the volatile ready flag, so a reader that checks isClimateReady
        // first sees the full array.
        section.setClimateData(climate);
        section.setClimateReady(true);
    }

    /** Sample a color based on the vanilla biome at that location. */
    private int sampleColor(int x, int surfaceY, int z, boolean submerged) {
        int quartX = QuartPos.m_175400_(x);
        // Submerged cells look up the biome at sea level, not at the sea floor.
        int quartY = QuartPos.m_175400_(Math.max(surfaceY, SEA_LEVEL));
        int quartZ = QuartPos.m_175400_(z);

        Holder<Biome> biomeHolder;
        try {
            biomeHolder = biomeSource.m_203407_(quartX, quartY, quartZ, climateSampler);
        } catch (Exception e) {
            // If no biome is found, submerged cells fall back to deep water and land cells fall
            // back to stone.
            return submerged ? WATER_COLOR_ABGR : STONE_COLOR_ABGR;
        }

        Biome biome = biomeHolder.m_203334_();
        float temp  = biome.m_47554_();

        if (submerged) {
            // Example: a floor at 40 is 23 deep and counts as deep water; a floor at 50 is 13 deep
            // and shallow. Biomes with temperature below 0 show ice at any depth.
            int depth = SEA_LEVEL - surfaceY;
            if (temp < 0.0f) return ICE_COLOR_ABGR;
            return (depth > 20) ? WATER_COLOR_ABGR : WATER_SHALLOW_ABGR;
        }

        // Order matters: a cold peak above 200 is snow, not stone. Submerged cells have already
        // returned, so the sand band is really 63..66.
        if (temp < 0.15f && surfaceY > 90) return SNOW_COLOR_ABGR;
        if (surfaceY <= 66 && surfaceY >= 62 && temp > 0.5f) return SAND_COLOR_ABGR;
        if (surfaceY > 200) return STONE_COLOR_ABGR;

        // Use biome grass color
        int biomeGrass;
        try {
            biomeGrass = biome.m_47464_(x, z);
        } catch (Exception e) {
            // This fallback is 0xRRGGBB like the grass color, not ABGR. The channels are reordered
            // below.
            biomeGrass = 0x7CBD6B;  // fallback grass green
        }

        // Height shading: taller areas are brighter,
        // down to 55% at the bottom of the world.
        float heightT = Math.max(0.0f, Math.min(1.0f, (surfaceY + 64.0f) / 384.0f));
        // Only heights 63..200 reach this point, so the factor runs from about 0.70 at y=63
        // ((63+64)/384 ≈ 0.33) to about 0.86 at y=200.
        float shadeFactor = 0.55f + 0.45f * heightT;

        int r = (int)(((biomeGrass >> 16) & 0xFF) * shadeFactor);
        int g = (int)(((biomeGrass >> 8)  & 0xFF) * shadeFactor);
        int b = (int)((biomeGrass & 0xFF) * shadeFactor);

        // The grass color is read as 0xRRGGBB and written as ABGR with full alpha.
        return 0xFF000000
            | ((b & 0xFF) << 16)
            | ((g & 0xFF) << 8)
            | (r & 0xFF);
    }
}
