/*
 * Checks that the decoders of the three sync packets refuse a leading length above their cap or
 * below zero before reading the payload. It also checks that PayloadCompression.decompress rejects
 * input it cannot fully decompress. The buffers are built in memory with Netty's Unpooled and
 * wrapped in FriendlyByteBuf.
 */
package dorlanex.paucbh.network.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dorlanex.paucbh.network.PayloadCompression;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The sync packets' size caps and the payload compression's checks. */
class PacketCapsTest {
    private static final int MIB = 1024 * 1024;

    @Test
    void lengthsOverTheCapOrNegativeAreRefusedBeforeTheBytesAreRead() {
        assertCap(SeedSyncPacket::decode, MIB);
        assertCap(EntitiesSyncPacket::decode, 2 * MIB);
        assertCap(StructuresSyncPacket::decode, 2 * MIB);
    }

    @Test
    void compressionRefusesForeignAndTruncatedStreams() {
        byte[] whole = PayloadCompression.compress("{\"rule\":\"" + "abc".repeat(200) + "\"}");
        assertThrows(IllegalArgumentException.class,
                () -> PayloadCompression.decompress("not deflate at all".getBytes(StandardCharsets.UTF_8)));
        // Cutting the last 6 bytes leaves a stream that ends early, which must raise
        // IllegalArgumentException as well.
        assertThrows(IllegalArgumentException.class,
                () -> PayloadCompression.decompress(Arrays.copyOf(whole, whole.length - 6)));
    }

    /**
     * A leading length of cap + 1 or -1 is refused with the 4 bytes after it unread; one of exactly
     * the cap is accepted (the byte array inside is only 3 bytes long).
     */
    private static void assertCap(Function<FriendlyByteBuf, ?> decode, int cap) {
        for (int length : new int[] {cap + 1, -1}) {
            FriendlyByteBuf buf = buffer(length);
            assertThrows(IllegalArgumentException.class, () -> decode.apply(buf), "length " + length);
            // Four readable bytes left means decode consumed only the leading length and threw
            // before touching the array written after it.
            assertEquals(4, buf.readableBytes(), "length " + length);
        }
        FriendlyByteBuf atCap = buffer(cap);
        decode.apply(atCap);
        // At exactly the cap, decode must read the whole buffer.
        assertEquals(0, atCap.readableBytes());
    }

    private static FriendlyByteBuf buffer(int leadingLength) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(leadingLength);
        buf.m_130087_(new byte[] {1, 2, 3});
        return buf;
    }
}
