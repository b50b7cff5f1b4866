/*
 * Stores JSON payloads in memory-mapped files, one per name, in a "ram" folder under the bridge
 * directory, so that another process can read them without normal file writes. Each file is a
 * fixed 4 MiB: a 64-byte header followed by two equal payload slots. Each write fills the slot
 * that is not currently active, then switches the active-slot index in the header. A sequence
 * number in the header is odd while a slot is being filled and even once the switch is done. The
 * mappings are cached by name, and all access goes through synchronized static methods.
 */
package dorlanex.paucbh;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class PauCBHMemoryBus {
    /**
     * Written at offset 0 together with VERSION_V2, and re-stamped on every write.
     */
    private static final int MAGIC_JSON_V2 = 1413698098;
    private static final int VERSION_V2 = 2;
    private static final int HEADER_SIZE = 64;
    private static final int SEGMENT_BYTES = 4 * 1024 * 1024;
    /**
     * (4,194,304 − 64) / 2 = 2,097,120 bytes per slot. Slot 0 starts at 64 and slot 1 at
     * 2,097,184, so slot 1 ends exactly at the end of the file.
     */
    private static final int SLOT_BYTES = (SEGMENT_BYTES - HEADER_SIZE) / 2;

    /**
     * The header uses the first 32 of its 64 bytes. The timestamp is a long covering bytes 8 to
     * 15, which is why the sequence starts at 16.
     */
    private static final int OFF_MAGIC = 0;
    private static final int OFF_VERSION = 4;
    private static final int OFF_TIMESTAMP = 8;
    private static final int OFF_SEQUENCE = 16;
    private static final int OFF_ACTIVE_SLOT = 20;
    private static final int OFF_SLOT0_LEN = 24;
    private static final int OFF_SLOT1_LEN = 28;

    /**
     * Keyed by the unsanitized name passed in by the caller. It is only touched from synchronized
     * writeJson, including through jsonSegment.
     */
    private static final Map<String, Segment> JSON_SEGMENTS = new HashMap<>();

    private PauCBHMemoryBus() {
    }

    /**
     * The size limit applies to the UTF-8 encoded length, not the character count.
     */
    public static synchronized void writeJson(Minecraft mc, String fileName, String content) {
        writeJson(mc, fileName, content.getBytes(StandardCharsets.UTF_8));
    }

    public static synchronized void writeJson(Minecraft mc, String fileName, byte[] payload) {
        try {
            // An oversized payload is logged and dropped, and the previously active slot stays
            // readable.
            if (payload.length > SLOT_BYTES) {
                PauCBHMod.LOGGER.warn("[PauCBH] RAM segment too small for {} ({} > {})", fileName, payload.length, SLOT_BYTES);
                return;
            }
            Segment segment = jsonSegment(mc, fileName);
            // Null means the file could not be opened. Nothing was cached, so the next call tries
            // to open it again.
            if (segment == null) {
                return;
            }

            // Flips between the two slots: active 0 writes 1, and active 1 writes 0. The slot the
            // header marks active is not touched during the write.
            int nextSlot = (segment.activeSlot + 1) & 1;
            int writeSequence = segment.sequence + 1;
            // Keeps the in-progress sequence odd. For example, a stored 2 becomes 3.
            if ((writeSequence & 1) == 0) {
                writeSequence++;
            }

            MappedByteBuffer buffer = segment.buffer;
            // The odd sequence is published before any payload byte changes.
            buffer.putInt(OFF_SEQUENCE, writeSequence);
            writeHeaderStatic(buffer);

            int slotOffset = slotOffset(nextSlot);
            // Sets an absolute position, then does a relative bulk put. The buffer position is
            // shared state, and the synchronized methods keep writes from interleaving.
            buffer.position(slotOffset);
            buffer.put(payload);

            // Only the first length bytes of a slot are valid. Older bytes beyond that length are
            // left in place.
            if (nextSlot == 0) {
                buffer.putInt(OFF_SLOT0_LEN, payload.length);
            } else {
                buffer.putInt(OFF_SLOT1_LEN, payload.length);
            }
            buffer.putLong(OFF_TIMESTAMP, System.currentTimeMillis());
            // The active slot switches only after the payload, its length and the timestamp are in
            // place.
            buffer.putInt(OFF_ACTIVE_SLOT, nextSlot);

            segment.activeSlot = nextSlot;
            // Completes the sequence as an even number, for example 3 becomes 4. The value is
            // cached so the next write continues from it without reading the header.
            segment.sequence = writeSequence + 1;
            buffer.putInt(OFF_SEQUENCE, segment.sequence);
            // Reports the whole segment size, not the payload size.
            PauCBHPerformanceMonitor.setOverlayBufferBytes(SEGMENT_BYTES);
        } catch (Exception e) {
            PauCBHMod.LOGGER.debug("[PauCBH] RAM JSON write failed for {}", fileName, e);
        }
    }

    /**
     * Returns the cached segment, or creates the file, maps it and resets its header.
     */
    private static Segment jsonSegment(Minecraft mc, String fileName) {
        Segment existing = JSON_SEGMENTS.get(fileName);
        if (existing != null) {
            return existing;
        }
        RandomAccessFile raf = null;
        try {
            Path bridge = PauCBHPaths.bridgeDir(mc);
            Path ramDir = bridge.resolve("ram");
            Files.createDirectories(ramDir);
            // Any character outside letters, digits, dot, underscore and dash becomes "_". For
            // example, "a/b c.json" becomes "a_b_c.json.mmap".
            String safeName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");
            Path segmentPath = ramDir.resolve(safeName + ".mmap");
            raf = new RandomAccessFile(segmentPath.toFile(), "rw");
            // Forces the file to exactly 4 MiB, truncating or extending an existing file.
            raf.setLength(SEGMENT_BYTES);
            FileChannel channel = raf.getChannel();
            MappedByteBuffer mapped = channel.map(FileChannel.MapMode.READ_WRITE, 0, SEGMENT_BYTES);
            writeHeaderStatic(mapped);
            mapped.putLong(OFF_TIMESTAMP, System.currentTimeMillis());
            // The header is reset on open, so anything left in an existing file is treated as
            // empty. This matches the new Segment's activeSlot 0 and sequence 0.
            mapped.putInt(OFF_SEQUENCE, 0);
            mapped.putInt(OFF_ACTIVE_SLOT, 0);
            mapped.putInt(OFF_SLOT0_LEN, 0);
            mapped.putInt(OFF_SLOT1_LEN, 0);
            Segment segment = new Segment(raf, channel, mapped);
            JSON_SEGMENTS.put(fileName, segment);
            return segment;
        } catch (Exception e) {
            // Closes the file on failure. The segment is not cached.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
            PauCBHMod.LOGGER.debug("[PauCBH] Failed to open RAM segment for {}", fileName, e);
            return null;
        }
    }

    private static void writeHeaderStatic(MappedByteBuffer buffer) {
        buffer.putInt(OFF_MAGIC, MAGIC_JSON_V2);
        buffer.putInt(OFF_VERSION, VERSION_V2);
    }

    /**
     * Clamps the slot into 0..1. For example, slot 1 gives 64 + 2,097,120 = 2,097,184.
     */
    private static int slotOffset(int slot) {
        return HEADER_SIZE + (Math.max(0, Math.min(1, slot)) * SLOT_BYTES);
    }

    /**
     * Holds the open file, its channel and the mapping, plus the last active slot and completed
     * sequence, mirroring the header.
     */
    private static final class Segment {
        private final RandomAccessFile raf;
        private final FileChannel channel;
        private final MappedByteBuffer buffer;
        private int activeSlot = 0;
        private int sequence = 0;

        private Segment(RandomAccessFile raf, FileChannel channel, MappedByteBuffer buffer) {
            this.raf = raf;
            this.channel = channel;
            this.buffer = buffer;
        }
    }
}
