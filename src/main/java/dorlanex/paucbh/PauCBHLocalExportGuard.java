/*
 * Rate-limits named exporters: after a run of consecutive failures reaches a threshold, that
 * exporter is blocked for a cooldown, and any success clears its record. Per-key state lives in
 * one shared map. Every method is static synchronized on the class, so the map and its counters
 * change under a single lock.
 */
package dorlanex.paucbh;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class PauCBHLocalExportGuard {
    private static final Map<String, State> STATES = new HashMap<>();

    private PauCBHLocalExportGuard() {}

    public static synchronized boolean allow(String exporterKey, Minecraft mc) {
        if (isRemoteFirstBlocked(exporterKey, mc)) {
            return false;
        }
        // State is created on first use, and its blockedUntilMs of 0 lets the exporter through at
        // once.
        State state = STATES.computeIfAbsent(exporterKey, key -> new State());
        long now = System.currentTimeMillis();
        return now >= state.blockedUntilMs;
    }

    public static synchronized void reportSuccess(String exporterKey) {
        State state = STATES.computeIfAbsent(exporterKey, key -> new State());
        state.consecutiveFailures = 0;
        state.blockedUntilMs = 0L;
    }

    public static synchronized void reportFailure(String exporterKey) {
        State state = STATES.computeIfAbsent(exporterKey, key -> new State());
        state.consecutiveFailures++;
        // Reaching the threshold sets the block deadline and resets the count, so the next
        // cooldown needs another full run of failures; failures reported while blocked still
        // count.
        if (state.consecutiveFailures >= PauCBHPerfConfig.EXPORTER_FAILURE_THRESHOLD) {
            state.blockedUntilMs = System.currentTimeMillis() + PauCBHPerfConfig.EXPORTER_COOLDOWN_MS;
            state.consecutiveFailures = 0;
            PauCBHMod.LOGGER.warn("[PauCBH] Exporter '{}' cooled down for {} ms after repeated failures",
                    exporterKey, PauCBHPerfConfig.EXPORTER_COOLDOWN_MS);
        }
    }

    public static synchronized long getBlockedRemainingMs(String exporterKey) {
        // Uses get rather than computeIfAbsent, so querying an unknown key adds no entry and
        // returns 0.
        State state = STATES.get(exporterKey);
        return state == null ? 0L : Math.max(0L, state.blockedUntilMs - System.currentTimeMillis());
    }

    // The structures exporter only runs when the client hosts the server itself
    private static boolean isRemoteFirstBlocked(String exporterKey, Minecraft mc) {
        return "structures".equals(exporterKey)
                && !mc.m_91091_();
    }

    private static final class State {
        private int consecutiveFailures = 0;
        private long blockedUntilMs = 0L;
    }
}
