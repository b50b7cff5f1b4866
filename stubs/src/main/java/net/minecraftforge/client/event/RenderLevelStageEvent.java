// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    public enum Stage {
        AFTER_SOLID_BLOCKS
    }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projectionMatrix, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.projectionMatrix = projectionMatrix;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    /** Holds the full world-to-view matrix (rotation and camera translation). */
    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public Camera getCamera() {
        return camera;
    }
}
