// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.opengl.GL11C;

public final class RenderSystem {
    private static final Queue<Runnable> RECORDED = new ConcurrentLinkedQueue<>();
    private static Thread renderThread;
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;

    private RenderSystem() {
    }

    /** Makes the calling thread, which holds the GL context, the render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static boolean isOnRenderThreadOrInit() {
        return renderThread == null || isOnRenderThread();
    }

    /** Runs the call on the render thread at the start of the next frame. */
    public static void recordRenderCall(Runnable call) {
        RECORDED.add(call);
    }

    public static void replayQueue() {
        Runnable call;
        while ((call = RECORDED.poll()) != null) {
            call.run();
        }
    }

    public static float[] getShaderFogColor() {
        // This stub returns a copy. Minecraft's getShaderFogColor returns its own array, so there
        // a caller's writes to the result change the stored fog colour.
        return SHADER_FOG_COLOR.clone();
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFog(float start, float end, float red, float green, float blue) {
        shaderFogStart = start;
        shaderFogEnd = end;
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = 1.0F;
    }

    public static void enableDepthTest() {
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11C.glDisable(GL11C.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean flag) {
        GL11C.glDepthMask(flag);
    }

    public static void enableBlend() {
        GL11C.glEnable(GL11C.GL_BLEND);
    }

    public static void disableBlend() {
        GL11C.glDisable(GL11C.GL_BLEND);
    }

    public static void enableCull() {
        GL11C.glEnable(GL11C.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11C.glDisable(GL11C.GL_CULL_FACE);
    }
}
