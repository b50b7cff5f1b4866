// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.biome;

public class Biome {
    private final float baseTemperature;
    private final int grassColor;

    public Biome(float baseTemperature, int grassColor) {
        this.baseTemperature = baseTemperature;
        this.grassColor = grassColor;
    }

    /** getGrassColor, 0xRRGGBB */
    public int m_47464_(double x, double z) {
        return grassColor;
    }

    /** getBaseTemperature */
    public float m_47554_() {
        return baseTemperature;
    }
}
