// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11C;

/** Owns one GL texture name, made on first use. */
public abstract class AbstractTexture implements AutoCloseable {
    private int id = -1;

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        int min = blur ? (mipmap ? GL11C.GL_LINEAR_MIPMAP_LINEAR : GL11C.GL_LINEAR) : (mipmap ? GL11C.GL_NEAREST_MIPMAP_LINEAR : GL11C.GL_NEAREST);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, m_117963_());
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, min);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, blur ? GL11C.GL_LINEAR : GL11C.GL_NEAREST);
    }

    /** getId */
    public int m_117963_() {
        if (id == -1) {
            id = GL11C.glGenTextures();
        }
        return id;
    }

    @Override
    public void close() {
        if (id != -1) {
            GL11C.glDeleteTextures(id);
            id = -1;
        }
    }
}
