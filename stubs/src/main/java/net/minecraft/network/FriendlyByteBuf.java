// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Minecraft's wire helpers over a Netty buffer: VarInts and length-prefixed byte arrays. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeVarInt: 7 bits a byte, low bits first, the high bit set on every byte but the last. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            if (shift >= 35) {
                throw new IllegalArgumentException("VarInt too big");
            }
            current = source.readByte();
            value |= (current & 127) << shift;
            shift += 7;
        } while ((current & 128) != 0);
        return value;
    }

    /** writeByteArray: VarInt length, then the bytes. */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray: at most maxLength bytes. */
    public byte[] m_130101_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public int readableBytes() {
        return source.readableBytes();
    }
}
