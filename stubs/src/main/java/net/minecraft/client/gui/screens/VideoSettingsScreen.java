// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/** The vanilla Video Settings screen, without vanilla's own options. */
public class VideoSettingsScreen extends Screen {
    private final Screen lastScreen;

    public VideoSettingsScreen(Screen lastScreen, Options options) {
        super(Component.m_237113_("Video Settings"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
