package dorlanex.paucbh.engine.render;

import org.joml.Matrix4f;

/**
 * Frustum culling for LOD sections.
 *
 * <p>Extracts 6 frustum planes from the combined projection × modelview
 * matrix (Gribb-Hartmann method) and tests AABB corners against them.
 */
public final class FrustumCuller {

    /** Plane equation: ax + by + cz + d = 0, with inward-pointing normal. */
    private final float[][] planes = new float[6][4];

    /**
     * Extracts frustum planes from the combined projection × modelview matrix.
     * Call once per frame before any isBoxVisible() queries.
     *
     * @param projection the projection matrix
     * @param modelView  the model-view matrix
     */
    public void update(Matrix4f projection, Matrix4f modelView) {
        Matrix4f combined = new Matrix4f();
        // JOML writes projection × modelView into combined and leaves projection unchanged.
        // Projection must stay on the left.
        projection.mul(modelView, combined);

        // JOML names elements m<column><row>, so row r is m0r, m1r, m2r, m3r. Each plane below
        // adds or subtracts rows.
        float m00 = combined.m00(), m01 = combined.m01(), m02 = combined.m02(), m03 = combined.m03();
        float m10 = combined.m10(), m11 = combined.m11(), m12 = combined.m12(), m13 = combined.m13();
        float m20 = combined.m20(), m21 = combined.m21(), m22 = combined.m22(), m23 = combined.m23();
        float m30 = combined.m30(), m31 = combined.m31(), m32 = combined.m32(), m33 = combined.m33();

        // Left:   row3 + row0
        setPlane(0, m03 + m00, m13 + m10, m23 + m20, m33 + m30);
        // Right:  row3 - row0
        setPlane(1, m03 - m00, m13 - m10, m23 - m20, m33 - m30);
        // Bottom: row3 + row1
        setPlane(2, m03 + m01, m13 + m11, m23 + m21, m33 + m31);
        // Top:    row3 - row1
        setPlane(3, m03 - m01, m13 - m11, m23 - m21, m33 - m31);
        // Near:   row3 + row2
        setPlane(4, m03 + m02, m13 + m12, m23 + m22, m33 + m32);
        // Far:    row3 - row2
        setPlane(5, m03 - m02, m13 - m12, m23 - m22, m33 - m32);
    }

    /**
     * Tests whether an AABB is potentially visible (intersects or inside frustum).
     * Conservative: returns true if any part may be visible.
     *
     * @param minX world-space AABB min X
     * @param minY world-space AABB min Y
     * @param minZ world-space AABB min Z
     * @param maxX world-space AABB max X
     * @param maxY world-space AABB max Y
     * @param maxZ world-space AABB max Z
     * @return true if the AABB is inside or intersecting the frustum
     */
    public boolean isBoxVisible(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Before the first update() all planes are zero. Every test is then 0 < 0, which is false,
        // so every box counts as visible.
        for (int i = 0; i < 6; i++) {
            float a = planes[i][0], b = planes[i][1], c = planes[i][2], d = planes[i][3];
            // AABB → test the "p-vertex" (corner most in direction of plane normal).
            // If that corner is outside, the entire box is outside.
            float px = (a > 0) ? maxX : minX;
            float py = (b > 0) ? maxY : minY;
            float pz = (c > 0) ? maxZ : minZ;
            // Only the p-vertex is tested, so a box near a frustum edge or corner can pass even
            // though it lies wholly outside.
            if (a * px + b * py + c * pz + d < 0) {
                return false; // entire box is on the outside half-space
            }
        }
        return true;
    }

    private void setPlane(int index, float a, float b, float c, float d) {
        float len = (float) Math.sqrt(a * a + b * b + c * c);
        // Normalising makes d a true distance. The visibility test only uses the sign, which a
        // positive scale never changes, so near-degenerate planes are kept unscaled.
        if (len > 0.0001f) {
            float invLen = 1.0f / len;
            planes[index][0] = a * invLen;
            planes[index][1] = b * invLen;
            planes[index][2] = c * invLen;
            planes[index][3] = d * invLen;
        } else {
            planes[index][0] = a;
            planes[index][1] = b;
            planes[index][2] = c;
            planes[index][3] = d;
        }
    }
}
