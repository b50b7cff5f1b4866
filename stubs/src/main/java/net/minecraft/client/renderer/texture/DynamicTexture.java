// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

/** A texture of its image's size; upload copies the image's pixels into it. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, m_117963_());
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, pixels.getWidth(), pixels.getHeight(), 0,
                GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (IntBuffer) null);
        m_117985_();
    }

    /** upload: ABGR ints in little-endian memory are the bytes R, G, B, A. */
    public void m_117985_() {
        IntBuffer buffer = MemoryUtil.memAllocInt(pixels.pixels().length);
        try {
            buffer.put(pixels.pixels()).flip();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, m_117963_());
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, pixels.getWidth(), pixels.getHeight(),
                    GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buffer);
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        super.close();
    }
}
