// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose last;

    public PoseStack(Matrix4f pose) {
        this.last = new Pose(pose);
    }

    /** last */
    public Pose m_85850_() {
        return last;
    }

    /** m_252922_ is pose(). */
    public record Pose(Matrix4f m_252922_) {
    }
}
