/*
 * Holds the client's render and overlay settings in one shared instance and saves them as
 * pretty-printed JSON in client_settings.json, in the directory given by PauCBHPaths.bridgeDir.
 * load reads that file once, clamping or parsing each value, and writes the current values out
 * when no file exists yet. Every getter and setter is synchronized on the one instance. Setters
 * clamp or default their input and raise a dirty flag, and consumeDirty reads and clears that flag
 * in one step. The two distance setters and resetAdaptiveToTarget keep active distance at or below
 * target distance.
 */
package dorlanex.paucbh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class PauCBHClientSettings {
    public enum GraphicsPreset {
        LOW,
        MEDIUM,
        HIGH,
        ULTRA;

        /**
         * Lowercases the constant name, then capitalizes its first letter, so ULTRA shows as
         * Ultra.
         */
        public String displayName() {
            String lower = this.name().toLowerCase();
            return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
        }
    }

    public enum OverlayUploadMode {
        AUTO,
        CPU,
        PBO;

        /**
         * Returns the constant name unchanged, so the HUD shows AUTO, CPU or PBO in capitals.
         */
        public String displayName() {
            return this.name();
        }
    }

    public enum RenderMode {
        ENGINE,
        BRIDGE;

        public String displayName() {
            String lower = this.name().toLowerCase();
            return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
        }
    }

    /**
     * Pretty printing only affects the layout of the written file; reading goes through JsonParser
     * instead.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created eagerly; its monitor is the lock for every synchronized instance method below.
     */
    private static final PauCBHClientSettings INSTANCE = new PauCBHClientSettings();

    /**
     * Shared bounds for both target and active distance, applied through clampDistance.
     */
    private static final int MIN_DISTANCE = 8;
    private static final int MAX_DISTANCE = 256;

    private int targetDistanceChunks = 128;
    /**
     * Starts equal to target; the distance setters keep it at or below target.
     */
    private int activeDistanceChunks = 128;
    private double qualityScale = 1.0;
    private GraphicsPreset graphicsPreset = GraphicsPreset.HIGH;
    private boolean adaptiveQualityEnabled = true;
    private boolean debugHudEnabled = false;
    private boolean useRamTransport = false;
    private boolean overlayEnabled = true;
    private int overlaySizePercent = 30;
    private OverlayUploadMode overlayUploadMode = OverlayUploadMode.AUTO;
    private boolean fogDisabled = true;
    private RenderMode renderMode = RenderMode.ENGINE;
    private int lodDistanceChunks = 128;
    private int pregenRadiusChunks = 64;
    private double lodDetailBias = 0.5;
    private boolean chunkPreloadEnabled = true;
    /**
     * Starts true, so the first consumeDirty after startup reports a change even if no setter ran.
     */
    private boolean dirty = true;

    private PauCBHClientSettings() {
    }

    public static PauCBHClientSettings get() {
        return INSTANCE;
    }

    public static void load(Minecraft mc) {
        INSTANCE.loadInternal(mc);
    }

    private synchronized void loadInternal(Minecraft mc) {
        try {
            // With no file yet, the in-memory defaults are written out and kept.
            Path config = PauCBHPaths.bridgeDir(mc).resolve("client_settings.json");
            if (!Files.exists(config)) {
                saveInternal(mc);
                return;
            }
            String raw = Files.readString(config, StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            // Each key falls back to its current value when absent. Target is read first because
            // active falls back to the freshly loaded target, so a file holding only target 64
            // gives active 64.
            this.targetDistanceChunks = clampDistance(getInt(json, "target_distance_chunks", this.targetDistanceChunks));
            this.activeDistanceChunks = clampDistance(getInt(json, "active_distance_chunks", this.targetDistanceChunks));
            this.qualityScale = clampQuality(getDouble(json, "quality_scale", this.qualityScale));
            // Enum names are saved in lowercase and uppercased here, so "high" round-trips;
            // unknown names fall back to each parser's default.
            this.graphicsPreset = parsePreset(getString(json, "graphics_preset", this.graphicsPreset.name()));
            this.adaptiveQualityEnabled = getBoolean(json, "adaptive_quality_enabled", this.adaptiveQualityEnabled);
            this.debugHudEnabled = getBoolean(json, "debug_hud_enabled", this.debugHudEnabled);
            this.useRamTransport = getBoolean(json, "use_ram_transport", this.useRamTransport);
            this.overlayEnabled = getBoolean(json, "overlay_enabled", this.overlayEnabled);
            this.overlaySizePercent = clampOverlaySize(getInt(json, "overlay_size_percent", this.overlaySizePercent));
            this.overlayUploadMode = parseUploadMode(getString(json, "overlay_upload_mode", this.overlayUploadMode.name()));
            this.fogDisabled = getBoolean(json, "fog_disabled", this.fogDisabled);
            this.renderMode = parseRenderMode(getString(json, "render_mode", this.renderMode.name()));
            this.lodDistanceChunks = clampLodDistance(getInt(json, "lod_distance_chunks", this.lodDistanceChunks));
            this.pregenRadiusChunks = clampPregenRadius(getInt(json, "pregen_radius_chunks", this.pregenRadiusChunks));
            this.lodDetailBias = clampBias(getDouble(json, "lod_detail_bias", this.lodDetailBias));
            this.chunkPreloadEnabled = getBoolean(json, "chunk_preload_enabled", this.chunkPreloadEnabled);
            // Flags the loaded values as changed for the next consumeDirty.
            this.dirty = true;
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to load client settings, using defaults", e);
        }
    }

    public synchronized void save(Minecraft mc) {
        saveInternal(mc);
    }

    /**
     * Not synchronized itself; it is reached through save and loadInternal, which already hold the
     * lock.
     */
    private void saveInternal(Minecraft mc) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("target_distance_chunks", this.targetDistanceChunks);
            json.addProperty("active_distance_chunks", this.activeDistanceChunks);
            json.addProperty("quality_scale", this.qualityScale);
            json.addProperty("graphics_preset", this.graphicsPreset.name().toLowerCase());
            json.addProperty("adaptive_quality_enabled", this.adaptiveQualityEnabled);
            json.addProperty("debug_hud_enabled", this.debugHudEnabled);
            json.addProperty("use_ram_transport", this.useRamTransport);
            json.addProperty("overlay_enabled", this.overlayEnabled);
            json.addProperty("overlay_size_percent", this.overlaySizePercent);
            json.addProperty("overlay_upload_mode", this.overlayUploadMode.name().toLowerCase());
            json.addProperty("fog_disabled", this.fogDisabled);
            json.addProperty("render_mode", this.renderMode.name().toLowerCase());
            json.addProperty("lod_distance_chunks", this.lodDistanceChunks);
            json.addProperty("pregen_radius_chunks", this.pregenRadiusChunks);
            json.addProperty("lod_detail_bias", this.lodDetailBias);
            json.addProperty("chunk_preload_enabled", this.chunkPreloadEnabled);

            // Written to the file only; loadInternal never reads this key.
            json.addProperty("timestamp", System.currentTimeMillis());
            String payload = GSON.toJson(json);
            Path config = PauCBHPaths.bridgeDir(mc).resolve("client_settings.json");
            PauCBHPaths.writeAtomic(config, payload);
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to save client settings", e);
        }
    }

    /**
     * Reading and clearing happen under one lock, so two callers can't both see true for a single
     * change. It returns false until the next setter, markDirty or load.
     */
    public synchronized boolean consumeDirty() {
        boolean value = this.dirty;
        this.dirty = false;
        return value;
    }

    public synchronized void markDirty() {
        this.dirty = true;
    }

    public synchronized int getTargetDistanceChunks() {
        return this.targetDistanceChunks;
    }

    /**
     * Clamps to 8..256, then moves active into line: it is pulled down if it now exceeds target,
     * or raised to the minimum. For example, with active at 128, a value of 300 gives target 256
     * and leaves active at 128, while a value of 64 drops active to 64.
     */
    public synchronized void setTargetDistanceChunks(int value) {
        int clamped = clampDistance(value);
        this.targetDistanceChunks = clamped;
        if (this.activeDistanceChunks > clamped) {
            this.activeDistanceChunks = clamped;
        } else if (this.activeDistanceChunks < MIN_DISTANCE) {
            this.activeDistanceChunks = MIN_DISTANCE;
        }
        this.dirty = true;
    }

    public synchronized int getActiveDistanceChunks() {
        return this.activeDistanceChunks;
    }

    public synchronized void setActiveDistanceChunks(int value) {
        // Capped by target before the range clamp: with target 64, a value of 100 gives 64 and a
        // value of 2 gives 8.
        this.activeDistanceChunks = clampDistance(Math.min(value, this.targetDistanceChunks));
        this.dirty = true;
    }

    public synchronized double getQualityScale() {
        return this.qualityScale;
    }

    public synchronized void setQualityScale(double value) {
        this.qualityScale = clampQuality(value);
        this.dirty = true;
    }

    public synchronized GraphicsPreset getGraphicsPreset() {
        return this.graphicsPreset;
    }

    public synchronized void setGraphicsPreset(GraphicsPreset value) {
        // Null falls back to HIGH, matching the field default; the upload-mode and render-mode
        // setters do the same with AUTO and ENGINE.
        this.graphicsPreset = value == null ? GraphicsPreset.HIGH : value;
        this.dirty = true;
    }

    public synchronized boolean isAdaptiveQualityEnabled() {
        return this.adaptiveQualityEnabled;
    }

    public synchronized void setAdaptiveQualityEnabled(boolean value) {
        this.adaptiveQualityEnabled = value;
        this.dirty = true;
    }

    public synchronized boolean isDebugHudEnabled() {
        return this.debugHudEnabled;
    }

    public synchronized void setDebugHudEnabled(boolean value) {
        this.debugHudEnabled = value;
        this.dirty = true;
    }

    public synchronized boolean isUseRamTransport() {
        return this.useRamTransport;
    }

    public synchronized void setUseRamTransport(boolean value) {
        this.useRamTransport = value;
        this.dirty = true;
    }

    public synchronized boolean isOverlayEnabled() {
        return this.overlayEnabled;
    }

    public synchronized void setOverlayEnabled(boolean value) {
        this.overlayEnabled = value;
        this.dirty = true;
    }

    public synchronized int getOverlaySizePercent() {
        return this.overlaySizePercent;
    }

    public synchronized void setOverlaySizePercent(int value) {
        this.overlaySizePercent = clampOverlaySize(value);
        this.dirty = true;
    }

    public synchronized OverlayUploadMode getOverlayUploadMode() {
        return this.overlayUploadMode;
    }

    public synchronized void setOverlayUploadMode(OverlayUploadMode value) {
        this.overlayUploadMode = value == null ? OverlayUploadMode.AUTO : value;
        this.dirty = true;
    }

    public synchronized boolean isFogDisabled() {
        return this.fogDisabled;
    }

    public synchronized void setFogDisabled(boolean value) {
        this.fogDisabled = value;
        this.dirty = true;
    }

    public synchronized RenderMode getRenderMode() {
        return this.renderMode;
    }

    public synchronized boolean isEngineMode() {
        return this.renderMode == RenderMode.ENGINE;
    }

    public synchronized boolean isBridgeMode() {
        return this.renderMode == RenderMode.BRIDGE;
    }

    public synchronized void setRenderMode(RenderMode value) {
        this.renderMode = value == null ? RenderMode.ENGINE : value;
        this.dirty = true;
    }

    public synchronized int getLodDistanceChunks() {
        return this.lodDistanceChunks;
    }

    public synchronized void setLodDistanceChunks(int value) {
        this.lodDistanceChunks = clampLodDistance(value);
        this.dirty = true;
    }

    public synchronized int getPregenRadiusChunks() {
        return this.pregenRadiusChunks;
    }

    public synchronized void setPregenRadiusChunks(int value) {
        this.pregenRadiusChunks = clampPregenRadius(value);
        this.dirty = true;
    }

    public synchronized double getLodDetailBias() {
        return this.lodDetailBias;
    }

    public synchronized void setLodDetailBias(double value) {
        this.lodDetailBias = clampBias(value);
        this.dirty = true;
    }

    public synchronized boolean isChunkPreloadEnabled() {
        return this.chunkPreloadEnabled;
    }

    public synchronized void setChunkPreloadEnabled(boolean value) {
        this.chunkPreloadEnabled = value;
        this.dirty = true;
    }

    /**
     * Sets active back to target, undoing any lowering made through setActiveDistanceChunks.
     */
    public synchronized void resetAdaptiveToTarget() {
        this.activeDistanceChunks = this.targetDistanceChunks;
        this.dirty = true;
    }

    /**
     * Clamps into MIN_DISTANCE..MAX_DISTANCE, so 4 becomes 8 and 1000 becomes 256.
     */
    private static int clampDistance(int value) {
        return Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, value));
    }

    /**
     * Overlay size is held between 15 and 60 percent.
     */
    private static int clampOverlaySize(int value) {
        return Math.max(15, Math.min(60, value));
    }

    /**
     * Quality scale stays between 0.25 and 1.0; the HUD shows it as a rounded percent, for example
     * 25%.
     */
    private static double clampQuality(double value) {
        return Math.max(0.25, Math.min(1.0, value));
    }

    /**
     * Any failure, including an unknown name, yields HIGH; the same pattern yields ENGINE and AUTO
     * in the two parsers below.
     */
    private static GraphicsPreset parsePreset(String value) {
        try {
            return GraphicsPreset.valueOf(value.toUpperCase());
        } catch (Exception ignored) {
            return GraphicsPreset.HIGH;
        }
    }

    private static RenderMode parseRenderMode(String value) {
        try {
            return RenderMode.valueOf(value.toUpperCase());
        } catch (Exception ignored) {
            return RenderMode.ENGINE;
        }
    }

    /**
     * LOD distance range is 32..512 chunks, wider than the 8..256 view-distance range.
     */
    private static int clampLodDistance(int value) {
        return Math.max(32, Math.min(512, value));
    }

    /**
     * Pregen radius range is 16..256 chunks.
     */
    private static int clampPregenRadius(int value) {
        return Math.max(16, Math.min(256, value));
    }

    /**
     * Detail bias is held between 0.0 and 1.0; the HUD shows 0.5 as 50%.
     */
    private static double clampBias(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static OverlayUploadMode parseUploadMode(String value) {
        try {
            return OverlayUploadMode.valueOf(value.toUpperCase());
        } catch (Exception ignored) {
            return OverlayUploadMode.AUTO;
        }
    }

    /**
     * A missing key gives the fallback. A present value that can't be converted throws, and
     * loadInternal catches it; the three helpers below behave the same way.
     */
    private static int getInt(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    private static double getDouble(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }

    private static String getString(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static boolean getBoolean(JsonObject json, String key, boolean fallback) {
        return json.has(key) ? json.get(key).getAsBoolean() : fallback;
    }
}
