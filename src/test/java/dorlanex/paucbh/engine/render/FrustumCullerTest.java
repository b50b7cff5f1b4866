package dorlanex.paucbh.engine.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** Frustum culling of LOD sections: boxes ahead are kept, boxes behind or aside are dropped. */
class FrustumCullerTest {

    @Test
    void keepsBoxesAheadAndDropsBoxesBehindOrFarAside() {
        FrustumCuller culler = new FrustumCuller();
        // Before the first update every box counts as visible.
        assertTrue(culler.isBoxVisible(-8, -8, 100, 8, 8, 120));

        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 16f / 9f, 0.05f, 2000f);
        culler.update(projection, new Matrix4f()); // the camera at the origin looks along -Z

        assertTrue(culler.isBoxVisible(-8, -8, -120, 8, 8, -100));
        assertFalse(culler.isBoxVisible(-8, -8, 100, 8, 8, 120));
        assertFalse(culler.isBoxVisible(500, -8, -120, 520, 8, -100));
        assertFalse(culler.isBoxVisible(-520, -8, -120, -500, 8, -100));

        // Turned around, the camera sees the box that was behind it.
        culler.update(projection, new Matrix4f().rotateY((float) Math.PI));
        assertTrue(culler.isBoxVisible(-8, -8, 100, 8, 8, 120));
        assertFalse(culler.isBoxVisible(-8, -8, -120, 8, 8, -100));
    }
}
