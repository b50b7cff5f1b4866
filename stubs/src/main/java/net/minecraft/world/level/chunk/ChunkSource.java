// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    /** getChunkNow: the loaded chunk, or null. */
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);
}
