/*
 * Holds one process-wide record of the external bridge's last reported status and counters.
 * Updates are synchronized, and every field is volatile so getters read without a lock. A reader
 * may still see fields from two different updates mixed together. Until the first update, the
 * status is "missing", both versions are "unknown" and the numbers are zero.
 */
package dorlanex.paucbh;

import com.google.gson.JsonObject;

public final class PauCBHBridgeState {

    private static final PauCBHBridgeState INSTANCE = new PauCBHBridgeState();

    private volatile String status = "missing";
    private volatile String bridgeVersion = "unknown";
    private volatile String protocolVersion = "unknown";
    private volatile double overlayFps = 0.0;
    private volatile int inputQueueDepth = 0;
    private volatile int dropCount = 0;
    private volatile int errorsRecent = 0;
    private volatile long lastOverlayPushMs = 0L;
    private volatile long lastStateUpdateMs = 0L;

    private PauCBHBridgeState() {
    }

    public static PauCBHBridgeState get() {
        return INSTANCE;
    }

    /**
     * Keys that are absent keep their previous values, so partial JSON only changes what it names.
     * A value that cannot be converted throws out of the method, leaving the fields already
     * assigned changed and lastStateUpdateMs untouched.
     */
    public synchronized void update(JsonObject json) {
        this.status = getString(json, "status", this.status);
        this.bridgeVersion = getString(json, "bridge_version", this.bridgeVersion);
        this.protocolVersion = getString(json, "protocol_version", this.protocolVersion);
        this.overlayFps = getDouble(json, "overlay_fps", this.overlayFps);
        this.inputQueueDepth = getInt(json, "input_queue_depth", this.inputQueueDepth);
        this.dropCount = getInt(json, "drop_count", this.dropCount);
        this.errorsRecent = getInt(json, "errors_recent", this.errorsRecent);
        this.lastOverlayPushMs = getLong(json, "last_overlay_push_ms", this.lastOverlayPushMs);
        this.lastStateUpdateMs = System.currentTimeMillis();
    }

    /**
     * Zeroing the timestamp separates "no file" from a real update time. The other fields keep
     * their last values.
     */
    public synchronized void markMissing() {
        this.status = "missing";
        this.lastStateUpdateMs = 0L;
    }

    /**
     * Only the status and time change. The last good counters and versions stay readable.
     */
    public synchronized void markError() {
        this.status = "error";
        this.lastStateUpdateMs = System.currentTimeMillis();
    }

    public String getStatus() {
        return status;
    }

    public String getBridgeVersion() {
        return bridgeVersion;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public double getOverlayFps() {
        return overlayFps;
    }

    public int getInputQueueDepth() {
        return inputQueueDepth;
    }

    public int getDropCount() {
        return dropCount;
    }

    public int getErrorsRecent() {
        return errorsRecent;
    }

    public long getLastOverlayPushMs() {
        return lastOverlayPushMs;
    }

    /**
     * Returns -1 when no push time has been recorded. Otherwise the age is clamped at 0 in case
     * the clock is behind the push time. Example: a push at 1000 read at 1250 gives 250.
     */
    public long getOverlayAgeMs() {
        if (lastOverlayPushMs <= 0L) {
            return -1L;
        }
        return Math.max(0L, System.currentTimeMillis() - lastOverlayPushMs);
    }

    public long getLastStateUpdateMs() {
        return lastStateUpdateMs;
    }

    /**
     * Each helper returns the converted value when the key exists and the fallback otherwise.
     */
    private static String getString(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    private static long getLong(JsonObject json, String key, long fallback) {
        return json.has(key) ? json.get(key).getAsLong() : fallback;
    }

    private static double getDouble(JsonObject json, String key, double fallback) {
        return json.has(key) ? json.get(key).getAsDouble() : fallback;
    }
}
