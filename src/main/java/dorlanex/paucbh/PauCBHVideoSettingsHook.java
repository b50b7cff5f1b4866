/*
 * After any VideoSettingsScreen initializes, adds a render-distance slider and a button that opens
 * PauCBHVideoSettingsScreen, passing it the current screen.
 */
package dorlanex.paucbh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PauCBHVideoSettingsHook {
    @SubscribeEvent
    public void onVideoSettingsInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof VideoSettingsScreen)) {
            return;
        }

        // Two 150-wide controls centred with a gap of 10: if f_96543_ is 400, leftX is 45, the
        // slider ends at 195 and rightX is 205.
        int leftX = (screen.f_96543_ / 2) - 155;
        int rightX = (screen.f_96543_ / 2) + 5;
        int y = screen.f_96544_ - 52;

        event.addListener(new PauCBHRenderDistanceSlider(leftX, y, 150));

        Button openPauCBH = Button.m_253074_(
                Component.m_237113_("PauCBH graphics"),
                button -> Minecraft.m_91087_().m_91152_(new PauCBHVideoSettingsScreen(screen))
        ).m_252987_(rightX, y, 150, 20).m_253136_();
        event.addListener(openPauCBH);
    }
}
