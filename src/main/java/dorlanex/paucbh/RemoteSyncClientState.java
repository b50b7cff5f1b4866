/*
 * Receives the seed, entity and structure JSON payloads sent by the server and writes each to a
 * bridge file through PauCBHBridgeWriter. Each arrival also records the current time, which
 * isRemoteSyncActive checks. Entity payloads also produce a separate player_pos.json, and entity
 * and structure payloads update the counts in PauCBHPerformanceMonitor. Values are read with quick
 * string scans, and a full Gson parse is used only as a fallback for counts.
 */
package dorlanex.paucbh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

public final class RemoteSyncClientState {

    /**
     * Remote mode counts as active for at most this long after the last payload arrived.
     */
    private static final long REMOTE_SYNC_TIMEOUT_MS = 15000L;
    /**
     * Zero means no payload has arrived since start or since clearRemoteMode. The field is
     * volatile, so a write on one thread is visible to reads on any other.
     */
    private static volatile long lastRemotePacketAt = 0L;

    private RemoteSyncClientState() {
    }

    /**
     * Requires a nonzero timestamp and an age of at most 15000 ms. A packet stamped at 1000 keeps
     * remote mode active through 16000 inclusive, and it lapses at 16001.
     */
    public static boolean isRemoteSyncActive() {
        long delta = System.currentTimeMillis() - lastRemotePacketAt;
        return lastRemotePacketAt > 0L && delta <= REMOTE_SYNC_TIMEOUT_MS;
    }

    public static void clearRemoteMode() {
        lastRemotePacketAt = 0L;
    }

    public static void acceptSeedJson(String json) {
        markRemotePacket();
        writeBridgeFile("seed.json", json);
    }

    /**
     * Write failures are logged inside writeBridgeFile rather than thrown, so the entity count and
     * player position still update when the file write fails.
     */
    public static void acceptEntitiesJson(String json) {
        markRemotePacket();
        writeBridgeFile("entities.json", json);
        PauCBHPerformanceMonitor.setLastEntityCount(extractCount(json, "entities"));
        writePlayerPosFromEntities(json);
    }

    public static void acceptStructuresJson(String json) {
        markRemotePacket();
        writeBridgeFile("structures.json", json);
        PauCBHPerformanceMonitor.setLastStructureCount(extractCount(json, "structures"));
    }

    private static void markRemotePacket() {
        lastRemotePacketAt = System.currentTimeMillis();
    }

    /**
     * Builds the player pose from the top-level fields of the entities payload. fastNumber takes
     * the first match, so this depends on the top-level yaw preceding the per-entity yaw keys,
     * which is the order ServerSyncManager writes them in. Missing fields default to zero, the
     * overworld and the current time.
     */
    private static void writePlayerPosFromEntities(String entitiesJson) {
        try {
            JsonObject playerPos = new JsonObject();
            playerPos.addProperty("x", fastDouble(entitiesJson, "player_x", 0.0));
            playerPos.addProperty("y", fastDouble(entitiesJson, "player_y", 0.0));
            playerPos.addProperty("z", fastDouble(entitiesJson, "player_z", 0.0));
            playerPos.addProperty("yaw", fastDouble(entitiesJson, "yaw", 0.0));
            playerPos.addProperty("pitch", fastDouble(entitiesJson, "pitch", 0.0));
            playerPos.addProperty("dimension", fastString(entitiesJson, "dimension", "minecraft:overworld"));
            playerPos.addProperty("timestamp", fastLong(entitiesJson, "timestamp", System.currentTimeMillis()));
            writeBridgeFile("player_pos.json", playerPos.toString());
        } catch (Exception e) {
            PauCBHMod.LOGGER.debug("[PauCBH] Failed to derive player_pos.json from remote entities payload", e);
        }
    }

    /**
     * Writes nothing when m_91087_ returns null. Failures are logged, not rethrown, so callers
     * carry on.
     */
    private static void writeBridgeFile(String fileName, String content) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        try {
            PauCBHBridgeWriter.writeJson(mc, fileName, content);
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to write remote sync file {}", fileName, e);
        }
    }

    /**
     * The string scan for count runs first. A missing or negative result falls back to a full
     * parse, which uses count or else the size of the listField array. Absence or any parse
     * failure yields 0.
     */
    private static int extractCount(String json, String listField) {
        int fast = fastInt(json, "count", -1);
        if (fast >= 0) {
            return fast;
        }
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("count")) {
                return root.get("count").getAsInt();
            }
            if (root.has(listField) && root.get(listField).isJsonArray()) {
                return root.getAsJsonArray(listField).size();
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Rounds to the nearest integer, so 2.6 becomes 3.
     */
    private static int fastInt(String json, String key, int fallback) {
        double value = fastNumber(json, key, Double.NaN);
        if (Double.isNaN(value)) {
            return fallback;
        }
        return (int) Math.round(value);
    }

    /**
     * Truncates toward zero instead of rounding, so 7.9 becomes 7 and -7.9 becomes -7.
     */
    private static long fastLong(String json, String key, long fallback) {
        double value = fastNumber(json, key, Double.NaN);
        if (Double.isNaN(value)) {
            return fallback;
        }
        return (long) value;
    }

    private static double fastDouble(String json, String key, double fallback) {
        return fastNumber(json, key, fallback);
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the text, moves past the next colon
     * and any whitespace, then reads the longest run of number characters. For "x": -12.5 this
     * yields -12.5. It returns fallback when the key, the colon or the digits are missing, or when
     * the run does not parse, as with a lone minus sign.
     */
    private static double fastNumber(String json, String key, double fallback) {
        String marker = "\"" + key + "\"";
        int idx = json.indexOf(marker);
        if (idx < 0) {
            return fallback;
        }
        int colon = json.indexOf(':', idx + marker.length());
        if (colon < 0) {
            return fallback;
        }
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < json.length()) {
            char c = json.charAt(end);
            if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') {
                end++;
            } else {
                break;
            }
        }
        if (end <= start) {
            return fallback;
        }
        try {
            return Double.parseDouble(json.substring(start, end));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns the text between the first two double quotes after the key's colon, with no handling
     * of escape sequences. For "dimension": "minecraft:the_nether" it yields minecraft:the_nether.
     */
    private static String fastString(String json, String key, String fallback) {
        String marker = "\"" + key + "\"";
        int idx = json.indexOf(marker);
        if (idx < 0) {
            return fallback;
        }
        int colon = json.indexOf(':', idx + marker.length());
        if (colon < 0) {
            return fallback;
        }
        int firstQuote = json.indexOf('"', colon + 1);
        if (firstQuote < 0) {
            return fallback;
        }
        int secondQuote = json.indexOf('"', firstQuote + 1);
        if (secondQuote < 0) {
            return fallback;
        }
        return json.substring(firstQuote + 1, secondQuote);
    }
}
