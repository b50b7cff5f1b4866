// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.server.level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ServerLevel extends Level {
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<ChunkPos, Map<Structure, StructureStart>> structureStarts = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, ChunkGenerator generator,
            RandomState randomState, RegistryAccess registryAccess) {
        // The server argument is dropped, whereas Minecraft's ServerLevel keeps it for getServer.
        super(dimension, false, registryAccess);
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, randomState);
    }

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public List<Entity> entities() {
        return entities;
    }

    /**
     * Always adds, with no events or duplicate-UUID check; Minecraft's addFreshEntity returns a
     * boolean and can refuse.
     */
    public void addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Places a structure start in the chunk that holds it. */
    public void addStructureStart(ChunkPos pos, StructureStart start) {
        // Starts are kept per level by position, even for unloaded chunks; Minecraft stores them
        // on the chunk.
        structureStarts.computeIfAbsent(pos, key -> new LinkedHashMap<>()).put(start.getStructure(), start);
    }

    public Map<Structure, StructureStart> structureStartsAt(ChunkPos pos) {
        return Collections.unmodifiableMap(structureStarts.getOrDefault(pos, Map.of()));
    }
}
