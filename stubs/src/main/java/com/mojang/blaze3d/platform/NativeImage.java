// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package com.mojang.blaze3d.platform;

/** An image of ABGR pixels (red in the low byte). */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** setPixelRGBA, the value in ABGR order */
    public void m_84988_(int x, int y, int abgr) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds " + width + "x" + height);
        }
        pixels[x + y * width] = abgr;
    }

    public int[] pixels() {
        return pixels;
    }

    @Override
    public void close() {
    }
}
