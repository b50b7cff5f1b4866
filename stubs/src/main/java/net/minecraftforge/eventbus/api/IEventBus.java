// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Subscribes every public @SubscribeEvent method of the object, by its parameter type. */
    void register(Object target);

    /** Subscribes the consumer to the event type it takes. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Delivers the event to every listener of its type; returns whether it was cancelled. */
    boolean post(Event event);
}
