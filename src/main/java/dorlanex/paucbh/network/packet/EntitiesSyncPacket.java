/*
 * Carries entity data as JSON, compressed into a byte payload on the sending side. encode writes a
 * length prefix and the bytes and adds both to the outgoing traffic count. decode rejects lengths
 * outside 0 to 2 MiB before reading, then adds to the incoming count. handle decompresses the
 * payload and passes the JSON to the client sync state on the game thread.
 */
package dorlanex.paucbh.network.packet;

import dorlanex.paucbh.PauCBHPerformanceMonitor;
import dorlanex.paucbh.RemoteSyncClientState;
import dorlanex.paucbh.network.PayloadCompression;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class EntitiesSyncPacket {
    /**
     * A 2 MiB cap on the compressed size, checked before the payload bytes are read.
     */
    private static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;

    private final byte[] payload;

    /**
     * Compression happens here, so the payload field always holds compressed bytes and never the
     * raw JSON.
     */
    public EntitiesSyncPacket(String json) {
        this.payload = PayloadCompression.compress(json);
    }

    private EntitiesSyncPacket(byte[] payload) {
        this.payload = payload;
    }

    public static void encode(EntitiesSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.payload.length);
        buf.m_130087_(msg.payload);
        // Counts the exact bytes written: the payload plus its VarInt prefix. For example, a
        // 300-byte payload counts as 302.
        PauCBHPerformanceMonitor.addNetworkOutBytes(msg.payload.length + varIntSize(msg.payload.length));
    }

    public static EntitiesSyncPacket decode(FriendlyByteBuf buf) {
        int len = buf.m_130242_();
        if (len < 0 || len > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid entities payload size: " + len);
        }
        byte[] payload = buf.m_130101_(len);
        PauCBHPerformanceMonitor.addNetworkInBytes(len + varIntSize(len));
        return new EntitiesSyncPacket(payload);
    }

    public static void handle(EntitiesSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Decompression and the state update run later in the queued task, not on the network
        // thread where decode ran.
        context.enqueueWork(() -> RemoteSyncClientState.acceptEntitiesJson(PayloadCompression.decompress(msg.payload)));
        context.setPacketHandled(true);
    }

    // Number of bytes the value takes when written as a VarInt.
    private static int varIntSize(int value) {
        int size = 1;
        // Loops while any bit above the low seven is set. For 300, one shift leaves 2 and the
        // result is 2. The 2 MiB limit takes 4 bytes. The unsigned shift makes any negative value
        // end at 5.
        while ((value & -128) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
