// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

public class RenderGuiEvent extends Event {
    private final Window window;
    private final GuiGraphics guiGraphics;

    protected RenderGuiEvent(Window window, GuiGraphics guiGraphics) {
        this.window = window;
        this.guiGraphics = guiGraphics;
    }

    public Window getWindow() {
        return window;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    /** Posted after the HUD is drawn, when no screen is open. */
    public static class Post extends RenderGuiEvent {
        public Post(Window window, GuiGraphics guiGraphics) {
            super(window, guiGraphics);
        }
    }
}
