// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    /** Block coordinate to quart (4-block) coordinate. */
    public static int m_175400_(int blockCoord) {
        return blockCoord >> 2;
    }
}
