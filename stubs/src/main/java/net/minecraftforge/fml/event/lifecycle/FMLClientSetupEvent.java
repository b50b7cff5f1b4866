// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;

/** Mod-bus event; enqueued work runs on the main thread after every mod's setup. */
public class FMLClientSetupEvent extends Event {
    private final ModContainer container;

    public FMLClientSetupEvent(ModContainer container) {
        this.container = container;
    }

    public void enqueueWork(Runnable work) {
        container.enqueueWork(work);
    }
}
