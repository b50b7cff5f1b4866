// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.gui;

/** Measures text only; the stand-in host does not rasterise glyphs. */
public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
