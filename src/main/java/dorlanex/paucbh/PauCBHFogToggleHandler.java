package dorlanex.paucbh;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Toggles fog once for each press of the fog key.
 */
public class PauCBHFogToggleHandler {

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        while (PauCBHKeybinds.TOGGLE_FOG.m_90859_()) {
            PauCBHKeybinds.toggleFogWithFeedback();
        }
    }
}
