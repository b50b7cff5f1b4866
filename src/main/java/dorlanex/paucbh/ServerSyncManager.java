/*
 * Builds per-player JSON snapshots on the server (the world seed, nearby living entities and
 * structures around the player's chunk) and sends each through PauCBHNetwork as its own packet
 * type. Player ticks drive periodic sends at intervals taken from PauCBHPerfConfig. Login, respawn
 * and dimension-change events reset that player's state and push fresh data at once. Each payload
 * is hashed before its timestamp is added, and the per-player hash maps suppress a send whose hash
 * matches the last one, until the state is cleared.
 */
package dorlanex.paucbh;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dorlanex.paucbh.network.PauCBHNetwork;
import dorlanex.paucbh.network.packet.EntitiesSyncPacket;
import dorlanex.paucbh.network.packet.SeedSyncPacket;
import dorlanex.paucbh.network.packet.StructuresSyncPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;

public class ServerSyncManager {

    private static final Gson GSON = new Gson();
    /**
     * Chunk the player stood in when the tick handler last scanned structures. A missing entry
     * makes the next structure check scan.
     */
    private final Map<UUID, ChunkPos> lastStructureCenterByPlayer = new HashMap<>();
    /**
     * Hash of the last payload sent to each player, taken without the timestamp and compared by
     * shouldSend. All four maps are emptied together by clearPlayerState.
     */
    private final Map<UUID, Integer> lastSeedHashByPlayer = new HashMap<>();
    private final Map<UUID, Integer> lastEntitiesHashByPlayer = new HashMap<>();
    private final Map<UUID, Integer> lastStructuresHashByPlayer = new HashMap<>();

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player.m_20148_());
            sendSeed(player);
        }
    }

    /**
     * Unlike login and respawn, this event sends structures at once. The center entry stays empty,
     * so the next structure-interval tick rescans, but an unchanged result is then suppressed by
     * its hash.
     */
    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player.m_20148_());
            sendSeed(player);
            sendStructures(player);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearPlayerState(player.m_20148_());
            sendSeed(player);
        }
    }

    /**
     * Clearing on logout stops the maps from keeping entries for players who have left.
     */
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayerState(event.getEntity().m_20148_());
    }

    /**
     * Acts only in the END phase on the logical server. Each sync kind fires when the tick counter
     * is a multiple of its interval; with an interval of 20, ticks 0, 20 and 40 send.
     */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.side != LogicalSide.SERVER || event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        int tick = player.f_19797_;
        if (tick % PauCBHPerfConfig.ENTITY_SYNC_INTERVAL_TICKS == 0) {
            sendEntities(player);
        }
        // The center is stored whenever a scan runs, even when shouldSend then suppresses the
        // packet, so movement is measured from the last scan.
        if (tick % PauCBHPerfConfig.STRUCTURE_SYNC_INTERVAL_TICKS == 0 && shouldRefreshStructures(player, tick)) {
            sendStructures(player);
            lastStructureCenterByPlayer.put(player.m_20148_(), player.m_146902_());
        }
        if (tick % PauCBHPerfConfig.SEED_SYNC_INTERVAL_TICKS == 0) {
            sendSeed(player);
        }
    }

    /**
     * Scans on the first check, or after a move of at least two chunks on either axis, or on the
     * periodic resync. A move from chunk 5,5 to 7,5 qualifies, while a move to 6,6 does not.
     */
    private boolean shouldRefreshStructures(ServerPlayer player, int tick) {
        ChunkPos current = player.m_146902_();
        ChunkPos previous = lastStructureCenterByPlayer.get(player.m_20148_());
        if (previous == null) {
            return true;
        }

        int dx = Math.abs(current.f_45578_ - previous.f_45578_);
        int dz = Math.abs(current.f_45579_ - previous.f_45579_);
        boolean movedEnough = dx >= 2 || dz >= 2;
        // This is reached only on ticks already divisible by the structure interval. A forced
        // resync therefore needs the tick to be a multiple of both that interval and 200.
        boolean periodicResync = tick % 200 == 0;
        return movedEnough || periodicResync;
    }

    /**
     * Sends the overworld's seed when the server returns that level, falling back to the player's
     * current level, together with the player's current dimension.
     */
    private void sendSeed(ServerPlayer player) {
        try {
            ServerLevel level = player.m_284548_();
            ServerLevel overworld = player.f_8924_.m_129880_(Level.f_46428_);
            long seed = overworld != null ? overworld.m_7328_() : level.m_7328_();

            JsonObject root = new JsonObject();
            root.addProperty("seed", seed);
            root.addProperty("dimension", level.m_46472_().m_135782_().toString());
            root.addProperty("version", "1.20.1");
            root.addProperty("source", "server_sync");

            // Hashed before the timestamp is added, because the changing time would make every
            // payload differ and defeat the duplicate check.
            String stablePayload = GSON.toJson(root);
            if (!shouldSend(lastSeedHashByPlayer, player.m_20148_(), stablePayload.hashCode())) {
                return;
            }

            root.addProperty("timestamp", System.currentTimeMillis());
            PauCBHNetwork.sendTo(player, new SeedSyncPacket(GSON.toJson(root)));
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to sync seed packet", e);
        }
    }

    private void sendEntities(ServerPlayer player) {
        try {
            ServerLevel level = player.m_284548_();
            // The radius follows the server's simulation distance, capped by
            // ENTITY_RADIUS_MAX_CHUNKS. At 10 chunks it is 160 blocks, with a squared limit of
            // 25600.
            int simulationDistance = player.f_8924_.m_6846_().m_184213_();

            // Cap the scan radius at 32 chunks.
            simulationDistance = Math.min(simulationDistance, PauCBHPerfConfig.ENTITY_RADIUS_MAX_CHUNKS);
            double radiusBlocks = simulationDistance * 16.0;
            double radiusSquared = radiusBlocks * radiusBlocks;

            JsonObject root = new JsonObject();
            root.addProperty("sim_distance_chunks", simulationDistance);
            root.addProperty("player_x", player.m_20185_());
            root.addProperty("player_y", player.m_20186_());
            root.addProperty("player_z", player.m_20189_());
            root.addProperty("yaw", player.m_146908_());
            root.addProperty("pitch", player.m_146909_());
            root.addProperty("dimension", level.m_46472_().m_135782_().toString());
            root.addProperty("source", "server_sync");

            JsonArray entities = new JsonArray();
            // The query box is the player's bounding box grown by the radius horizontally and by
            // 256 blocks vertically. It is filtered to living entities for which m_6084_ is true.
            List<Entity> nearby = level.m_6249_(player,
                player.m_20191_().m_82377_(radiusBlocks, 256.0D, radiusBlocks),
                entity -> entity instanceof LivingEntity && entity.m_6084_());

            for (Entity entity : nearby) {
                // Skips the player itself and binds the LivingEntity needed for the health fields.
                if (!(entity instanceof LivingEntity livingEntity) || entity == player) {
                    continue;
                }

                // Distance is horizontal only, which trims the square box to a circle. An entity
                // 30 blocks east and 40 blocks south is 50 blocks away, and dist_chunks records it
                // as 3.125.
                double dx = entity.m_20185_() - player.m_20185_();
                double dz = entity.m_20189_() - player.m_20189_();
                double distSquared = dx * dx + dz * dz;
                if (distSquared > radiusSquared) {
                    continue;
                }

                JsonObject entityJson = new JsonObject();
                entityJson.addProperty("id", entity.m_19879_());
                entityJson.addProperty("type", getEntityRegistryName(entity));
                entityJson.addProperty("category", classifyEntity(entity));
                entityJson.addProperty("x", entity.m_20185_());
                entityJson.addProperty("y", entity.m_20186_());
                entityJson.addProperty("z", entity.m_20189_());
                entityJson.addProperty("yaw", entity.m_146908_());
                entityJson.addProperty("health", livingEntity.m_21223_());
                entityJson.addProperty("max_health", livingEntity.m_21233_());
                entityJson.addProperty("dist_chunks", Math.sqrt(distSquared) / 16.0);
                entities.add(entityJson);
            }

            root.add("entities", entities);
            root.addProperty("count", entities.size());

            String stablePayload = GSON.toJson(root);
            if (!shouldSend(lastEntitiesHashByPlayer, player.m_20148_(), stablePayload.hashCode())) {
                return;
            }

            root.addProperty("timestamp", System.currentTimeMillis());
            PauCBHNetwork.sendTo(player, new EntitiesSyncPacket(GSON.toJson(root)));
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to sync entities packet", e);
        }
    }

    /**
     * Scans a square of (2r+1) squared chunks around the player's chunk, for example 81 chunks at
     * a radius of 4. It lists each structure start that passes m_73603_, with its horizontal
     * bounding box.
     */
    private void sendStructures(ServerPlayer player) {
        try {
            ServerLevel level = player.m_284548_();
            ChunkPos center = player.m_146902_();
            Registry<Structure> structureRegistry = level.m_9598_().m_175515_(Registries.f_256944_);
            int radius = PauCBHPerfConfig.STRUCTURE_SCAN_RADIUS_CHUNKS_SERVER;

            JsonObject root = new JsonObject();
            root.addProperty("dimension", level.m_46472_().m_135782_().toString());
            root.addProperty("player_x", player.m_20185_());
            root.addProperty("player_z", player.m_20189_());
            root.addProperty("radius_chunks", radius);
            root.addProperty("source", "server_sync");

            JsonArray structures = new JsonArray();
            Set<String> seen = new HashSet<>();

            for (int cx = center.f_45578_ - radius; cx <= center.f_45578_ + radius; cx++) {
                for (int cz = center.f_45579_ - radius; cz <= center.f_45579_ + radius; cz++) {
                    // Chunks for which m_7131_ returns null are skipped.
                    LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                    if (chunk == null) {
                        continue;
                    }

                    Map<Structure, StructureStart> starts = chunk.m_6633_();
                    if (starts.isEmpty()) {
                        continue;
                    }

                    for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
                        StructureStart start = entry.getValue();
                        if (start == null || !start.m_73603_()) {
                            continue;
                        }

                        BoundingBox box = start.m_73601_();
                        ResourceLocation structureId = structureRegistry.m_7981_(entry.getKey());
                        if (box == null || structureId == null) {
                            continue;
                        }

                        // The key combines the structure id with the horizontal box corners, so a
                        // structure reached through more than one chunk is listed once, from the
                        // first chunk scanned.
                        String dedupeKey = structureId + ":" + box.m_162395_() + ":" + box.m_162398_() + ":" + box.m_162399_() + ":" + box.m_162401_();
                        if (!seen.add(dedupeKey)) {
                            continue;
                        }

                        JsonObject structureJson = new JsonObject();
                        structureJson.addProperty("id", structureId.toString());
                        structureJson.addProperty("min_x", box.m_162395_());
                        structureJson.addProperty("min_z", box.m_162398_());
                        structureJson.addProperty("max_x", box.m_162399_());
                        structureJson.addProperty("max_z", box.m_162401_());
                        // Centers are the midpoints of the corners, so min_x 100 and max_x 131
                        // give 115.5.
                        structureJson.addProperty("center_x", (box.m_162395_() + box.m_162399_()) / 2.0);
                        structureJson.addProperty("center_z", (box.m_162398_() + box.m_162401_()) / 2.0);
                        structureJson.addProperty("source_chunk_x", chunk.m_7697_().f_45578_);
                        structureJson.addProperty("source_chunk_z", chunk.m_7697_().f_45579_);
                        structures.add(structureJson);
                    }
                }
            }

            root.add("structures", structures);
            // The client's extractCount reads this top-level count before anything else.
            root.addProperty("count", structures.size());

            String stablePayload = GSON.toJson(root);
            if (!shouldSend(lastStructuresHashByPlayer, player.m_20148_(), stablePayload.hashCode())) {
                return;
            }

            root.addProperty("timestamp", System.currentTimeMillis());
            PauCBHNetwork.sendTo(player, new StructuresSyncPacket(GSON.toJson(root)));
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to sync structures packet", e);
        }
    }

    /**
     * Removing every entry makes the next send of each kind go out whatever its hash, and makes
     * the next structure check scan.
     */
    private void clearPlayerState(UUID playerId) {
        lastStructureCenterByPlayer.remove(playerId);
        lastSeedHashByPlayer.remove(playerId);
        lastEntitiesHashByPlayer.remove(playerId);
        lastStructuresHashByPlayer.remove(playerId);
    }

    /**
     * Returns false only when a stored hash equals the new one. Otherwise it stores the new hash
     * and returns true, so a first send, a changed payload and a cleared player all go out.
     */
    private boolean shouldSend(Map<UUID, Integer> hashMap, UUID playerId, int currentHash) {
        Integer previous = hashMap.get(playerId);
        if (previous != null && previous == currentHash) {
            return false;
        }
        hashMap.put(playerId, currentHash);
        return true;
    }

    private static String getEntityRegistryName(Entity entity) {
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
    }

    /**
     * The order of checks matters: players come first, then monsters, then animals. Any other mob,
     * and any non-mob, falls into other.
     */
    private static String classifyEntity(Entity entity) {
        if (entity instanceof Player) {
            return "player";
        }
        if (entity instanceof Monster) {
            return "hostile";
        }
        if (entity instanceof Animal) {
            return "passive";
        }
        if (entity instanceof Mob) {
            return "other";
        }
        return "other";
    }
}
