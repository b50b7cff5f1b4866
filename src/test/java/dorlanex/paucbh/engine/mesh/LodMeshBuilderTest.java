/*
 * Checks the vertex and index data that LodMeshBuilder produces for LOD2 sections by reading float
 * positions straight out of the mesh's vertex buffer. Each cell yields one quad of four vertices
 * starting at (cz·N + cx)·4, ordered BL, BR, TR, TL. Every corner but BL takes its height from a
 * neighbouring cell, or from the east section in the last column. The shared index buffer is then
 * checked to draw each quad from its own four vertices, with both triangles facing up.
 */
package dorlanex.paucbh.engine.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;
import dorlanex.paucbh.engine.lod.LodStorage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The LOD mesh: corners shared by neighbouring cells, seams to the east neighbour, and top faces wound counter-clockwise. */
class LodMeshBuilderTest {
    private static final LodLevel LEVEL = LodLevel.LOD2; // 4 x 4 cells of 16 blocks
    private static final int N = LEVEL.cellsPerSection;

    @Test
    void adjacentCellsMeetAtTheirSharedCorners() {
        MeshData mesh = LodMeshBuilder.buildMesh(section(-1, 2, 10));
        float[][] own = quad(mesh, 1, 1);
        float x = -64 + 16;
        float z = 128 + 16;
        // Cell (1, 1) of section (-1, 2) starts one 16-block cell in from the section corner (-64,
        // 128), and its BL height is its own h(10, 1, 1) = 18.
        assertArrayEquals(new float[] {x, h(10, 1, 1), z}, own[0]);
        // BR, TR and TL are the BL corners of the east, diagonal and south cells.
        assertArrayEquals(quad(mesh, 2, 1)[0], own[1]);
        assertArrayEquals(quad(mesh, 2, 2)[0], own[2]);
        assertArrayEquals(quad(mesh, 1, 2)[0], own[3]);
        // The point (x + 16, z + 16) is the same for all four cells around it.
        assertArrayEquals(own[2], quad(mesh, 2, 1)[3]);
        assertArrayEquals(own[2], quad(mesh, 1, 2)[1]);
    }

    @Test
    void theLastColumnMeetsAGeneratedEastNeighbourAndOtherwiseKeepsItsOwnHeight() {
        LodStorage storage = new LodStorage(16);
        LodSection section = section(0, 0, 10);
        LodSection east = section(1, 0, 200);
        storage.put(section);
        storage.put(east);
        float own = h(10, N - 1, 1);

        // With a generated east section, the right edge takes that section's column 0 heights:
        // h(200, 0, 1) = 205 for BR and h(200, 0, 2) = 220 for TR.
        float[][] seamed = quad(LodMeshBuilder.buildMesh(section, storage), N - 1, 1);
        assertEquals(h(200, 0, 1), seamed[1][1]);
        assertEquals(h(200, 0, 2), seamed[2][1]);

        east.setGenerated(false);
        // Once the neighbour is not generated, both right corners fall back to the cell's own
        // height h(10, 3, 1) = 24; TR does not take row 2's value of 39.
        float[][] ungenerated = quad(LodMeshBuilder.buildMesh(section, storage), N - 1, 1);
        assertEquals(own, ungenerated[1][1]);
        assertEquals(own, ungenerated[2][1]);

        // An empty storage, with no east section at all, gives the same corners as an ungenerated
        // neighbour.
        float[][] absent = quad(LodMeshBuilder.buildMesh(section, new LodStorage(16)), N - 1, 1);
        assertArrayEquals(ungenerated[1], absent[1]);
        assertArrayEquals(ungenerated[2], absent[2]);
    }

    @Test
    void sharedIndicesStayInTheirQuadAndWindCounterClockwiseSeenFromAbove() {
        ByteBuffer vertices = vertices(LodMeshBuilder.buildMesh(section(-3, -2, 40)));
        int quads = N * N;
        // Each quad needs six ints, two triangles of three, and the bytes are read back in native
        // order.
        ByteBuffer indices = LodMeshBuilder.buildSharedIndexBuffer(quads).order(ByteOrder.nativeOrder());
        assertEquals(quads * 6, indices.remaining() / Integer.BYTES);
        for (int q = 0; q < quads; q++) {
            Set<Integer> used = new HashSet<>();
            for (int t = 0; t < 2; t++) {
                float[][] tri = new float[3][];
                for (int k = 0; k < 3; k++) {
                    int index = indices.getInt((q * 6 + t * 3 + k) * Integer.BYTES);
                    // Quad q owns vertices 4q to 4q + 3, for example 20 to 23 for cell (1, 1), so
                    // an index outside that range would join two cells.
                    assertTrue(index >= 4 * q && index <= 4 * q + 3, "quad " + q + " index " + index);
                    used.add(index);
                    tri[k] = position(vertices, index);
                }
                float[] a = minus(tri[1], tri[0]);
                float[] b = minus(tri[2], tri[0]);
                // This is the Y component of a × b. It is positive when the corners run
                // counter-clockwise seen from above, so the triangle's normal points up.
                float crossY = a[2] * b[0] - a[0] * b[2];
                assertTrue(crossY > 0, "quad " + q + " triangle " + t + " faces down");
            }
            // The two triangles together must use all four corners, so the quad is fully covered
            // and not drawn as the same triangle twice.
            assertEquals(4, used.size());
        }
    }

    /** A generated section whose heights rise unevenly across both axes from base. */
    private static LodSection section(int sx, int sz, int base) {
        LodSection section = new LodSection(sx, sz, LEVEL);
        for (int cz = 0; cz < N; cz++) {
            for (int cx = 0; cx < N; cx++) {
                // Heights are stored row by row, z major. Marking the section generated below lets
                // it serve as a usable neighbour.
                section.getHeights()[cz * N + cx] = (short) h(base, cx, cz);
            }
        }
        section.setGenerated(true);
        return section;
    }

    private static int h(int base, int cx, int cz) {
        // Height rises linearly with x and quadratically with z, so neighbouring rows have
        // different slopes and a corner taken from the wrong cell shows up.
        return base + cx * 3 + cz * cz * 5;
    }

    /** The four corners (x, y, z) of a cell's quad: BL, BR, TR, TL. */
    private static float[][] quad(MeshData mesh, int cx, int cz) {
        ByteBuffer vertices = vertices(mesh);
        float[][] corners = new float[4][];
        for (int i = 0; i < 4; i++) {
            corners[i] = position(vertices, (cz * N + cx) * 4 + i);
        }
        return corners;
    }

    private static ByteBuffer vertices(MeshData mesh) {
        // duplicate has its own position and byte order, so setting native order here leaves the
        // mesh's buffer as it was.
        return mesh.getVertexData().duplicate().order(ByteOrder.nativeOrder());
    }

    private static float[] position(ByteBuffer vertices, int vertex) {
        // Each vertex takes 16 bytes, with x, y and z as its first three floats; the last four
        // bytes are not read here.
        int at = vertex * 16;
        return new float[] {vertices.getFloat(at), vertices.getFloat(at + 4), vertices.getFloat(at + 8)};
    }

    private static float[] minus(float[] a, float[] b) {
        return new float[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }
}
