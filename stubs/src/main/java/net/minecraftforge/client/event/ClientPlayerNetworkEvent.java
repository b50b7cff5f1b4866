// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves a world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
