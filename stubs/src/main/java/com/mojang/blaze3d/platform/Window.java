// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** A GLFW window with an OpenGL 3.2 core context, current on the thread that made it. */
public final class Window {
    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(int width, int height, String title) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not be initialised (no display?)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        this.handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not open an OpenGL 3.2 core window");
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        this.width = width;
        this.height = height;
        // The largest scale that keeps at least 320 x 240 GUI pixels: 854 x 480 gives 2.
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        this.guiScale = scale;
    }

    public long getWindow() {
        return handle;
    }

    /** getGuiScaledWidth */
    public int m_85445_() {
        return width / guiScale;
    }

    /** getGuiScaledHeight */
    public int m_85446_() {
        return height / guiScale;
    }

    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
