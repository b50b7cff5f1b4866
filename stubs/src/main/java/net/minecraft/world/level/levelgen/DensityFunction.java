// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.levelgen;

@FunctionalInterface
public interface DensityFunction {
    /** compute: above 0 is solid, 0 or below is air. */
    double m_207386_(FunctionContext context);

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
