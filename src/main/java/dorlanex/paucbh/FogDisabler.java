/*
 * Whenever fog is switched off in the client settings, pushes both fog distances far beyond the
 * view for each fog render event.
 */
package dorlanex.paucbh;

import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Disables vanilla fog when configured.
 */
public class FogDisabler {

    @SubscribeEvent
    public void onRenderFog(ViewportEvent.RenderFog event) {
        if (!PauCBHClientSettings.get().isFogDisabled()) {
            return;
        }

        // Example: a far plane of 200 is raised to 1024 and scaled to 16384, which puts the near
        // plane at about 16220. Cancelling the event makes Forge apply the changed distances.
        float farPlane = Math.max(event.getFarPlaneDistance(), 1024f) * 16f;
        event.setNearPlaneDistance(farPlane * 0.99f);
        event.setFarPlaneDistance(farPlane);
        event.setCanceled(true);
    }
}
