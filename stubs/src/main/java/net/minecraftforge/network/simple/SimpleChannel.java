// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Carries messages from the in-process server to the client: each message is encoded with its
 * index into a byte buffer, decoded on the client side and handed to its handler.
 */
public class SimpleChannel {
    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        }
        Message<M> message = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, message);
        byType.put(messageType, message);
    }

    /** Delivers to a player whose client is connected; others have nobody to receive it. */
    public void send(PacketDistributor.PacketTarget target, Object message) {
        if (target.target() instanceof ServerPlayer player && player.connected) {
            FriendlyByteBuf buf = encode(message);
            receive(buf);
        }
    }

    public <M> FriendlyByteBuf encode(M message) {
        @SuppressWarnings("unchecked")
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(registered.index());
        registered.encoder().accept(message, buf);
        return buf;
    }

    /** The client side: decodes one message and runs its handler. */
    public void receive(FriendlyByteBuf buf) {
        int index = buf.m_130242_();
        handle(byIndex.get(index), buf);
    }

    private <M> void handle(Message<M> message, FriendlyByteBuf buf) {
        if (message == null) {
            throw new IllegalArgumentException("Unknown message index on " + name);
        }
        M decoded = message.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT);
        message.handler().accept(decoded, () -> context);
    }
}
