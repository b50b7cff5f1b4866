/*
 * Sets up one Forge channel that carries three kinds of compressed JSON sync messages from the
 * server to a client, and sends any of them to one player. register must run before sendTo is
 * used; it gives each message class a numeric id in a fixed order and ignores every call after the
 * first.
 */
package dorlanex.paucbh.network;

import dorlanex.paucbh.network.packet.EntitiesSyncPacket;
import dorlanex.paucbh.network.packet.SeedSyncPacket;
import dorlanex.paucbh.network.packet.StructuresSyncPacket;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PauCBHNetwork {
    /**
     * The server-side and client-side checks both accept only this exact string, so a peer that
     * reports any other version fails the check for this channel.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * Guards register so the three messages are added to the channel only once, however often it
     * is called.
     */
    private static boolean registered = false;

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("paucbh", "sync"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    private PauCBHNetwork() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        // Ids follow call order: 0 for seed, 1 for entities, 2 for structures. Both sides must
        // register in this same order, or a message would be decoded as the wrong class.
        int id = 0;
        CHANNEL.registerMessage(id++, SeedSyncPacket.class,
                SeedSyncPacket::encode, SeedSyncPacket::decode, SeedSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id++, EntitiesSyncPacket.class,
                EntitiesSyncPacket::encode, EntitiesSyncPacket::decode, EntitiesSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));

        CHANNEL.registerMessage(id, StructuresSyncPacket.class,
                StructuresSyncPacket::encode, StructuresSyncPacket::decode, StructuresSyncPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Only the three classes registered above have an encoder on this channel, and each is
     * registered for the server-to-client direction only.
     */
    public static void sendTo(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
