// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    public static long quantizeCoord(float value) {
        return (long) (value * 10000.0F);
    }

    /** unquantizeCoord */
    public static float m_186796_(long value) {
        return (float) value / 10000.0F;
    }

    /** Quantized temperature (f_187003_) and humidity (f_187004_). */
    public record TargetPoint(long f_187003_, long f_187004_) {
    }

    @FunctionalInterface
    public interface Sampler {
        /** sample, at quart coordinates */
        TargetPoint m_183445_(int quartX, int quartY, int quartZ);
    }
}
