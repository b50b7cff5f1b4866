/*
 * Writes bridge JSON files through PauCBHPaths.writeAtomic, skipping any payload whose bytes match
 * the last successful write under the same name. Each written payload adds its size to the
 * outbound byte count and is mirrored to PauCBHMemoryBus when RAM transport is on.
 */
package dorlanex.paucbh;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

public final class PauCBHBridgeWriter {

    /**
     * Keyed by file name and filled only after a write succeeds, so a failed write is tried again
     * on the next call.
     */
    private static final Map<String, WriteFingerprint> LAST_WRITES = new ConcurrentHashMap<>();

    private PauCBHBridgeWriter() {
    }

    public static void writeJson(Minecraft mc, String fileName, String content) {
        try {
            byte[] payload = content.getBytes(StandardCharsets.UTF_8);
            // Two different payloads with equal length and equal array hash would be treated as
            // unchanged and skipped.
            WriteFingerprint fingerprint = new WriteFingerprint(payload.length, Arrays.hashCode(payload));
            if (fingerprint.equals(LAST_WRITES.get(fileName))) {
                return;
            }

            PauCBHPaths.writeAtomic(PauCBHPaths.bridgeDir(mc).resolve(fileName), payload);
            PauCBHPerformanceMonitor.addNetworkOutBytes(payload.length);
            if (PauCBHClientSettings.get().isUseRamTransport()) {
                PauCBHMemoryBus.writeJson(mc, fileName, payload);
            }
            LAST_WRITES.put(fileName, fingerprint);
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed writing {}", fileName, e);
        }
    }

    private record WriteFingerprint(int byteLength, int hash) {
    }
}
