/*
 * Holds fixed compile-time tuning values: sync and export intervals in ticks, scan radii in
 * chunks, per-frame and per-tick time budgets in milliseconds, queue and failure limits, and LOD
 * memory and upload limits in bytes. The class only declares constants and cannot be instantiated.
 */
package dorlanex.paucbh;

public final class PauCBHPerfConfig {
    /**
     * Intervals are in game ticks. At Minecraft's 20 ticks per second, 4 ticks is 0.2 s, 20 ticks
     * is 1 s and 200 ticks is 10 s.
     */
    public static final int ENTITY_SYNC_INTERVAL_TICKS = 4;
    public static final int STRUCTURE_SYNC_INTERVAL_TICKS = 20;
    public static final int SEED_SYNC_INTERVAL_TICKS = 200;

    public static final int ENTITY_RADIUS_MAX_CHUNKS = 32;
    public static final int STRUCTURE_SCAN_RADIUS_CHUNKS_SERVER = 24;
    public static final int STRUCTURE_SCAN_RADIUS_CHUNKS_CLIENT = 20;

    // Client exporter
    public static final int STRUCTURE_EXPORT_INTERVAL_TICKS_CLIENT = 20;
    /**
     * Distance moved, in chunks, measured separately from the periodic refresh interval below.
     */
    public static final int STRUCTURE_EXPORT_MOVE_THRESHOLD_CHUNKS = 2;
    public static final int STRUCTURE_EXPORT_PERIODIC_REFRESH_TICKS = 200;

    // Overlay budgets
    public static final long OVERLAY_POLL_INTERVAL_MS = 120L;
    /**
     * The per-stage budgets are in milliseconds per frame.
     */
    public static final double OVERLAY_IO_BUDGET_MS = 0.5;
    public static final double OVERLAY_APPLY_BUDGET_MS = 1.2;
    public static final double OVERLAY_DRAW_BUDGET_MS = 0.8;
    public static final double OVERLAY_TOTAL_BUDGET_MS = 2.0;
    public static final int OVERLAY_QUEUE_MAX_FRAMES = 2;
    /**
     * A count of failures, paired with a cooldown of 60,000 ms, which is one minute.
     */
    public static final int EXPORTER_FAILURE_THRESHOLD = 3;
    public static final long EXPORTER_COOLDOWN_MS = 60_000L;
    public static final boolean REMOTE_FIRST_STRICT_MULTIPLAYER = true;
    /**
     * Stream identifier values, kept next to the tile stream version.
     */
    public static final int OVERLAY_TILE_STREAM_MAGIC = 1413697620;
    public static final int OVERLAY_TILE_STREAM_VERSION = 1;

    // Bridge orchestration
    public static final int BRIDGE_STATE_POLL_TICKS = 20;
    /**
     * In chunks, unlike the latency limit, which is in milliseconds.
     */
    public static final int BRIDGE_TARGET_DISTANCE_MAX_CHUNKS = 256;
    public static final int BRIDGE_MAX_OVERLAY_LATENCY_MS = 350;

    // LOD budgets
    public static final double LOD_GEN_BUDGET_MS_PER_TICK = 4.0;
    public static final double LOD_RENDER_BUDGET_MS = 3.0;
    public static final int LOD_MAX_SECTIONS_PER_FRAME = 2048;
    public static final int LOD_PREGEN_THREAD_COUNT = 2;
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes.
     */
    public static final long LOD_VBO_MEMORY_BUDGET_BYTES = 256L * 1024L * 1024L;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes per frame.
     */
    public static final long LOD_MAX_UPLOAD_BYTES_PER_FRAME = 4L * 1024L * 1024L;
    public static final int LOD_SECTION_SIZE_BLOCKS = 64;

    public static final int CHUNK_PRELOAD_BUDGET_PER_TICK = 4;
    public static final int CHUNK_PRELOAD_RADIUS = 12;
    public static final int LOD_GPU_GEN_BUDGET_PER_FRAME = 8;

    private PauCBHPerfConfig() {
    }
}
