/*
 * Once every 20 client ticks, saves the client settings if they changed. In bridge mode it also
 * writes a render_config.json snapshot combining those settings, fixed LOD ring and budget values,
 * the runtime info, pipeline state and bridge state. A dirty change exports on the next pass;
 * otherwise exports come only from the periodic window below.
 */
package dorlanex.paucbh;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PauCBHSettingsExporter {
    private static final int EXPORT_INTERVAL_TICKS = 20;
    /**
     * Per-instance count of END-phase ticks; it resets to 0 at 20 before the null check, so a
     * skipped pass still waits another 20 ticks.
     */
    private int tickCounter = 0;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END phases count, so each client tick advances the counter once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        tickCounter++;
        if (tickCounter < EXPORT_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        PauCBHClientSettings settings = PauCBHClientSettings.get();
        // Read once because consumeDirty() clears the flag; the same value drives both saving and
        // the export decision, and saving happens even outside bridge mode.
        boolean dirty = settings.consumeDirty();
        if (dirty) {
            settings.save(mc);
        }

        if (!settings.isBridgeMode()) {
            return;
        }
        // Without a dirty flag, an export needs f_19797_ % 100 to fall in the first 20 ticks,
        // which one of every five of these every-20-tick passes does.
        if (!dirty && mc.f_91074_.f_19797_ % 100 >= EXPORT_INTERVAL_TICKS) {
            return;
        }

        JsonObject root = new JsonObject();
        root.addProperty("target_distance_chunks", settings.getTargetDistanceChunks());
        root.addProperty("active_distance_chunks", settings.getActiveDistanceChunks());
        root.addProperty("max_supported_distance_chunks", PauCBHPerfConfig.BRIDGE_TARGET_DISTANCE_MAX_CHUNKS);
        root.addProperty("quality_scale", settings.getQualityScale());
        root.addProperty("graphics_preset", settings.getGraphicsPreset().name().toLowerCase());
        root.addProperty("adaptive_quality_enabled", settings.isAdaptiveQualityEnabled());
        root.addProperty("debug_hud_enabled", settings.isDebugHudEnabled());
        root.addProperty("use_ram_transport", settings.isUseRamTransport());
        root.addProperty("overlay_enabled", settings.isOverlayEnabled());
        root.addProperty("overlay_size_percent", settings.getOverlaySizePercent());
        root.addProperty("overlay_upload_mode", settings.getOverlayUploadMode().name().toLowerCase());
        root.addProperty("fog_disabled", settings.isFogDisabled());
        root.addProperty("camera_chunk_x", mc.f_91074_.m_146902_().f_45578_);
        root.addProperty("camera_chunk_z", mc.f_91074_.m_146902_().f_45579_);
        // Carries the same value as target_distance_chunks.
        root.addProperty("desired_lod_radius_chunks", settings.getTargetDistanceChunks());
        root.addProperty("max_overlay_latency_ms", PauCBHPerfConfig.BRIDGE_MAX_OVERLAY_LATENCY_MS);
        root.addProperty("overlay_mode", "tile_lod_incremental");
        root.addProperty("timestamp", System.currentTimeMillis());

        JsonArray lod = new JsonArray();
        lod.add(32);
        lod.add(96);
        lod.add(160);
        // The outer ring bound is the active distance capped at BRIDGE_TARGET_DISTANCE_MAX_CHUNKS.
        lod.add(Math.min(PauCBHPerfConfig.BRIDGE_TARGET_DISTANCE_MAX_CHUNKS, settings.getActiveDistanceChunks()));
        root.add("lod_rings_chunks", lod);

        JsonArray lodSpec = new JsonArray();
        lodSpec.add(lodRing(0, 32, 1.0));
        lodSpec.add(lodRing(32, 96, 0.5));
        lodSpec.add(lodRing(96, 160, 0.25));
        // Resolution halves per ring: 1.0, 0.5, 0.25, 0.125. If the capped active distance is
        // below 160, say 100, lodRing raises max_chunks to 160, giving an empty last ring while
        // lod_rings_chunks still lists 100.
        lodSpec.add(lodRing(160, Math.min(PauCBHPerfConfig.BRIDGE_TARGET_DISTANCE_MAX_CHUNKS, settings.getActiveDistanceChunks()), 0.125));
        root.add("lod_ring_spec", lodSpec);

        JsonObject budget = new JsonObject();
        budget.addProperty("overlay_io_ms", PauCBHPerfConfig.OVERLAY_IO_BUDGET_MS);
        budget.addProperty("overlay_apply_ms", PauCBHPerfConfig.OVERLAY_APPLY_BUDGET_MS);
        budget.addProperty("overlay_draw_ms", PauCBHPerfConfig.OVERLAY_DRAW_BUDGET_MS);
        budget.addProperty("overlay_total_ms", PauCBHPerfConfig.OVERLAY_TOTAL_BUDGET_MS);
        root.add("budget", budget);
        // Embeds the cached runtime snapshot, so the module data stays the same across exports.
        root.add("runtime", PauCBHRuntimeInfo.toJson());
        root.add("pipeline", PauCBHRenderPipelineState.get().toJson());
        PauCBHBridgeState bridge = PauCBHBridgeState.get();
        JsonObject bridgeState = new JsonObject();
        bridgeState.addProperty("status", bridge.getStatus());
        bridgeState.addProperty("bridge_version", bridge.getBridgeVersion());
        bridgeState.addProperty("protocol_version", bridge.getProtocolVersion());
        bridgeState.addProperty("overlay_age_ms", bridge.getOverlayAgeMs());
        root.add("bridge", bridgeState);

        // The whole tree is written as one JSON string under the name render_config.json.
        PauCBHBridgeWriter.writeJson(mc, "render_config.json", root.toString());
    }

    /**
     * max_chunks is clamped to at least min_chunks so a ring never has a negative span.
     */
    private static JsonObject lodRing(int min, int max, double scale) {
        JsonObject ring = new JsonObject();
        ring.addProperty("min_chunks", min);
        ring.addProperty("max_chunks", Math.max(min, max));
        ring.addProperty("resolution_scale", scale);
        return ring;
    }
}
