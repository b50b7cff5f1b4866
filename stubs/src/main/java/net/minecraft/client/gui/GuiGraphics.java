// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Keeps what was drawn in one frame (text, fills, blits) so it can be read back. */
public class GuiGraphics {
    public record Text(String text, int x, int y, int color) {
    }

    public record Fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public record Blit(ResourceLocation texture, int x, int y, int width, int height, int textureWidth, int textureHeight) {
    }

    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Blit> blits = new ArrayList<>();

    /** blit: width x height pixels at x, y, from texel u, v of a textureWidth x textureHeight texture. */
    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blits.add(new Blit(texture, x, y, width, height, textureWidth, textureHeight));
    }

    /** drawString */
    public void m_280488_(Font font, String text, int x, int y, int color) {
        texts.add(new Text(text, x, y, color));
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        fills.add(new Fill(x1, y1, x2, y2, argb));
    }

    /** drawCenteredString */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String value = text.getString();
        texts.add(new Text(value, centerX - font.width(value) / 2, y, color));
    }
}
