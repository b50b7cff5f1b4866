// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<ChunkPos, LevelChunk> loaded = new ConcurrentHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    @Override
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return loaded.get(new ChunkPos(chunkX, chunkZ));
    }

    /** getChunk: loads the chunk when asked to, otherwise returns it only if loaded. */
    public ChunkAccess m_8431_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        // Ignores status and builds a LevelChunk without calling the generator; Minecraft
        // generates the chunk up to the requested status.
        return load ? loaded.computeIfAbsent(pos, key -> new LevelChunk(level, key)) : loaded.get(pos);
    }

    /** getGenerator */
    public ChunkGenerator m_8481_() {
        return generator;
    }

    /** randomState */
    public RandomState m_214994_() {
        return randomState;
    }
}
