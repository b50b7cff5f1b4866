/*
 * Scans a square of chunks around the player for structure starts and writes them as
 * structures.json through PauCBHBridgeWriter. This happens in bridge mode every
 * STRUCTURE_EXPORT_INTERVAL_TICKS_CLIENT end-of-tick, once PauCBHLocalExportGuard allows it and
 * shouldRefresh agrees. Entries are deduplicated by structure id and bounds, and the header
 * carries the dimension, player position, scan radius and overlay settings. lastExportCenter links
 * the tick handler and shouldRefresh: it is null until the first attempt, then holds the player
 * chunk of the latest attempt. Caught failures and successful writes are reported to the guard
 * under the key "structures".
 */
package dorlanex.paucbh;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Scans client-loaded chunks for structure starts and exports them through the bridge.
 */
public class StructureTracker {
    /**
     * One shared Gson instance serializes every export.
     */
    private static final Gson GSON = new Gson();

    private int tickCounter = 0;
    /**
     * Set after every attempt, including ones that fail inside exportStructures. Movement is
     * therefore measured from the last attempt, not the last successful write.
     */
    private ChunkPos lastExportCenter;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (!settings.isBridgeMode()) {
            return;
        }

        tickCounter++;
        // The counter counts only END ticks in bridge mode. It is reset even when a check below
        // ends this attempt.
        if (tickCounter < PauCBHPerfConfig.STRUCTURE_EXPORT_INTERVAL_TICKS_CLIENT) {
            return;
        }
        tickCounter = 0;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // When allow returns false, the attempt is skipped and lastExportCenter is left unchanged.
        if (!PauCBHLocalExportGuard.allow("structures", mc)) {
            return;
        }

        ChunkPos currentCenter = mc.f_91074_.m_146902_();
        // The player's f_19797_ is passed as playerTick for the periodic window test.
        boolean shouldRefresh = shouldRefresh(currentCenter, mc.f_91074_.f_19797_);
        if (!shouldRefresh) {
            return;
        }

        exportStructures(mc, settings);
        lastExportCenter = currentCenter;
    }

    /**
     * The first call always refreshes. After that, a refresh needs a move of at least 2 chunks on
     * either axis, or a player tick within the first 20 of each 200. Only every 20th tick is
     * sampled, so the periodic branch fires once every 200 ticks.
     */
    private boolean shouldRefresh(ChunkPos current, int playerTick) {
        if (lastExportCenter == null) {
            return true;
        }

        // Each axis is tested on its own, so reaching the threshold on one axis is enough. A
        // diagonal move one short of the threshold on both axes does not count.
        int dx = Math.abs(current.f_45578_ - lastExportCenter.f_45578_);
        int dz = Math.abs(current.f_45579_ - lastExportCenter.f_45579_);
        boolean movedEnough = dx >= PauCBHPerfConfig.STRUCTURE_EXPORT_MOVE_THRESHOLD_CHUNKS
                || dz >= PauCBHPerfConfig.STRUCTURE_EXPORT_MOVE_THRESHOLD_CHUNKS;
        // The window is exactly as wide as the sampling interval. When samples are spaced by that
        // interval, one of them lands in each period.
        boolean periodicRefresh = (playerTick % PauCBHPerfConfig.STRUCTURE_EXPORT_PERIODIC_REFRESH_TICKS)
                < PauCBHPerfConfig.STRUCTURE_EXPORT_INTERVAL_TICKS_CLIENT;
        return movedEnough || periodicRefresh;
    }

    private void exportStructures(Minecraft mc, PauCBHClientSettings settings) {
        try {
            ClientLevel level = mc.f_91073_;
            if (level == null || mc.f_91074_ == null) {
                return;
            }

            // The lookup yields an Optional. When it is empty, the attempt counts as a failure and
            // is logged only at debug level.
            Registry<Structure> structureRegistry =
                    level.m_9598_().m_6632_(Registries.f_256944_).orElse(null);
            if (structureRegistry == null) {
                PauCBHLocalExportGuard.reportFailure("structures");
                PauCBHMod.LOGGER.debug("[PauCBH] Structure registry unavailable on client, skipping local structure export");
                return;
            }

            ChunkPos center = mc.f_91074_.m_146902_();
            // The scan covers (2 × radius + 1)² chunk positions, so a radius of 8 means 17 × 17 =
            // 289 lookups.
            int radius = PauCBHPerfConfig.STRUCTURE_SCAN_RADIUS_CHUNKS_CLIENT;

            JsonObject root = new JsonObject();
            root.addProperty("dimension", level.m_46472_().m_135782_().toString());
            root.addProperty("player_x", mc.f_91074_.m_20185_());
            root.addProperty("player_z", mc.f_91074_.m_20189_());
            root.addProperty("radius_chunks", radius);
            root.addProperty("timestamp", System.currentTimeMillis());
            root.addProperty("source", "client_local");
            root.addProperty("overlay_distance_chunks", settings.getActiveDistanceChunks());
            root.addProperty("overlay_quality_scale", settings.getQualityScale());
            root.addProperty("overlay_preset", settings.getGraphicsPreset().name().toLowerCase());

            JsonArray structures = new JsonArray();
            Set<String> seen = new HashSet<>();

            for (int cx = center.f_45578_ - radius; cx <= center.f_45578_ + radius; cx++) {
                for (int cz = center.f_45579_ - radius; cz <= center.f_45579_ + radius; cz++) {
                    // Positions where m_7131_ returns null are skipped.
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
                        // Starts that are null or fail m_73603_ are not exported.
                        if (start == null || !start.m_73603_()) {
                            continue;
                        }

                        BoundingBox box = start.m_73601_();
                        ResourceLocation structureId = structureRegistry.m_7981_(entry.getKey());
                        if (box == null || structureId == null) {
                            continue;
                        }

                        // The key joins the id with the four bounds written below as min_x, min_z,
                        // max_x and max_z, so a repeat met from another chunk is kept once.
                        // Because cx runs in the outer loop, the first chunk in that order
                        // supplies source_chunk_x and source_chunk_z.
                        String dedupeKey = structureId + ":" + box.m_162395_() + ":" + box.m_162398_() + ":"
                                + box.m_162399_() + ":" + box.m_162401_();
                        if (!seen.add(dedupeKey)) {
                            continue;
                        }

                        JsonObject structureJson = new JsonObject();
                        structureJson.addProperty("id", structureId.toString());
                        structureJson.addProperty("min_x", box.m_162395_());
                        structureJson.addProperty("min_z", box.m_162398_());
                        structureJson.addProperty("max_x", box.m_162399_());
                        structureJson.addProperty("max_z", box.m_162401_());
                        // Dividing by 2.0 keeps the half on odd spans: bounds 100 and 131 give
                        // 115.5.
                        structureJson.addProperty("center_x", (box.m_162395_() + box.m_162399_()) / 2.0);
                        structureJson.addProperty("center_z", (box.m_162398_() + box.m_162401_()) / 2.0);
                        structureJson.addProperty("source_chunk_x", chunk.m_7697_().f_45578_);
                        structureJson.addProperty("source_chunk_z", chunk.m_7697_().f_45579_);

                        structures.add(structureJson);
                    }
                }
            }

            root.add("structures", structures);
            root.addProperty("count", structures.size());
            // The count reaches PauCBHPerformanceMonitor before the write. It is still recorded if
            // writeJson then throws and the attempt is reported as a failure.
            PauCBHPerformanceMonitor.setLastStructureCount(structures.size());

            PauCBHBridgeWriter.writeJson(mc, "structures.json", GSON.toJson(root));
            // Success is reported only after writeJson returns without throwing.
            PauCBHLocalExportGuard.reportSuccess("structures");
        } catch (Exception e) {
            // Any exception from the scan or the write is reported and logged with its stack
            // trace. The next try waits for the next refresh condition.
            PauCBHLocalExportGuard.reportFailure("structures");
            PauCBHMod.LOGGER.error("[PauCBH] Structure export failed", e);
        }
    }
}
