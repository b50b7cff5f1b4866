/*
 * Checks the header and slot layout that PauCBHMemoryBus.writeJson gives a segment file in the
 * bridge's ram folder, read back here as big-endian ints. The header is read at these offsets: 0 a
 * fixed tag, 4 the version (2), 16 the sequence, 20 the active slot, and 24 and 28 the byte
 * lengths of slot 0 and slot 1. Writes alternate between the two slots, and each one raises the
 * sequence by 2. The second test covers name cleaning and the size cap. Both tests depend on their
 * files being new, since the host start deletes the test folder.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The RAM transport's two-slot segment: header fields, slot alternation, file names and the size cap. */
class PauCBHMemoryBusTest {
    /**
     * Both the size of each slot and the largest payload kept: slot 0 starts at byte 64 and slot 1
     * at 64 + SLOT_BYTES, and a payload one byte longer is dropped.
     */
    private static final int SLOT_BYTES = 2097120;

    @Test
    void writesAlternateSlotsAndPublishAnEvenSequence() throws IOException {
        Minecraft mc = TestGame.host().minecraft();
        byte[] first = "{\"rule\":\"first\"}".getBytes(StandardCharsets.UTF_8);
        byte[] second = "{\"rule\":\"second write\"}".getBytes(StandardCharsets.UTF_8);

        // The first write to a new segment goes to slot 1 and publishes sequence 2.
        PauCBHMemoryBus.writeJson(mc, "rule_test_a.json", first);
        ByteBuffer segment = segment("rule_test_a.json");
        assertEquals(1413698098, segment.getInt(0));
        assertEquals(2, segment.getInt(4));
        assertEquals(2, segment.getInt(16));
        assertEquals(1, segment.getInt(20));
        assertEquals(first.length, segment.getInt(28));
        assertArrayEquals(first, bytes(segment, 64 + SLOT_BYTES, first.length));

        // The second write flips to slot 0 and raises the sequence from 2 to 4, while slot 1 keeps
        // its bytes and length, so a reader still holding the old header finds a whole payload.
        PauCBHMemoryBus.writeJson(mc, "rule_test_a.json", second);
        segment = segment("rule_test_a.json");
        assertEquals(4, segment.getInt(16));
        assertEquals(0, segment.getInt(20));
        assertEquals(second.length, segment.getInt(24));
        assertArrayEquals(second, bytes(segment, 64, second.length));
        assertEquals(first.length, segment.getInt(28));
        assertArrayEquals(first, bytes(segment, 64 + SLOT_BYTES, first.length));
    }

    @Test
    void unsafeNameCharactersBecomeUnderscoresAndOversizedPayloadsAreDropped() throws IOException {
        Minecraft mc = TestGame.host().minecraft();
        // The space and the slash both become underscores, so the file is rule_test_b.json.mmap.
        PauCBHMemoryBus.writeJson(mc, "rule test/b.json", "{}");
        assertTrue(Files.exists(TestGame.bridge().resolve("ram").resolve("rule_test_b.json.mmap")));
        assertEquals(2, segment("rule_test_b.json").getInt(16));

        byte[] oversized = new byte[SLOT_BYTES + 1];
        Arrays.fill(oversized, (byte) 'x');
        // The header shows that nothing moved: the sequence stays 2, slot 1 stays active, and slot
        // 0's length stays 0, so no part of the payload was written to the spare slot.
        PauCBHMemoryBus.writeJson(mc, "rule test/b.json", oversized);
        ByteBuffer segment = segment("rule_test_b.json");
        assertEquals(2, segment.getInt(16));
        assertEquals(1, segment.getInt(20));
        assertEquals(0, segment.getInt(24));
    }

    /** The segment file as it is on disk now; ByteBuffer reads big-endian. */
    private static ByteBuffer segment(String fileName) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(TestGame.bridge().resolve("ram").resolve(fileName + ".mmap")));
    }

    private static byte[] bytes(ByteBuffer buffer, int offset, int length) {
        // Copies from the backing array, so offset + length must lie inside the file.
        return Arrays.copyOfRange(buffer.array(), offset, offset + length);
    }
}
