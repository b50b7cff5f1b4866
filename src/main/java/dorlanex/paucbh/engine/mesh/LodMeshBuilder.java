package dorlanex.paucbh.engine.mesh;

import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;
import dorlanex.paucbh.engine.lod.LodStorage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds GPU-ready vertex buffers for LOD sections.
 *
 * <p>Each cell becomes one quad of 4 vertices, starting at the cell's
 * origin corner and spanning {@code blocksPerCell} blocks in X and Z,
 * producing {@code N × N} quads per section. Each corner takes the height
 * of the cell whose origin it is, so the four quads that share a corner meet there.
 *
 * <p>At section boundaries, edge heights from adjacent sections of the same
 * level are used to prevent seams (cracks) between sections.
 */
public final class LodMeshBuilder {

    /**
     * Three position floats (12 bytes) plus one packed color int (4 bytes). This must match the
     * stride and the attribute offsets set in LodRenderer.setupVertexAttributes.
     */
    private static final int BYTES_PER_VERTEX = 16;

    private LodMeshBuilder() {}

    /**
     * Builds a mesh for the given LOD section.
     *
     * <p>The section contains {@code cellsPerSection} cells per axis.
     * The mesh has {@code cellsPerSection} quads per axis, each
     * with 4 vertices and 6 indices.
     *
     * <p>At the east and south section boundaries, neighbour heights from
     * adjacent sections are queried from {@code storage} to prevent seams.
     *
     * @param section the LOD section with generated height/color data
     * @param storage the LOD storage for cross-section neighbour lookups, may be null
     * @return mesh data with vertex buffer and index count
     */
    public static MeshData buildMesh(LodSection section, LodStorage storage) {
        LodLevel level = section.getLevel();
        int cellSize = level.blocksPerCell;
        int cellsPerSection = level.cellsPerSection;

        // Every cell emits exactly one quad, so the buffer is filled to capacity. For example, 32
        // cells per axis give 1024 quads, 4096 vertices (65536 bytes) and 6144 indices.
        int totalQuads = cellsPerSection * cellsPerSection;
        int maxVertices = totalQuads * 4;
        int maxIndices = totalQuads * 6;

        ByteBuffer vertexBuf = ByteBuffer.allocateDirect(maxVertices * BYTES_PER_VERTEX);
        // Native order matters for the color int: the GPU reads its four bytes as separate
        // unsigned bytes in memory order.
        vertexBuf.order(ByteOrder.nativeOrder());

        float worldOriginX = section.worldOriginX();
        float worldOriginZ = section.worldOriginZ();

        // Both arrays are indexed as z * cellsPerSection + x and must hold at least
        // cellsPerSection² entries.
        short[] heightMap = section.getHeights();
        int[] colorMap = section.getColors();

        // Pre-fetch neighbour edge data for seam prevention
        short[] eastNeighborHeights = getNeighborEdge(storage, section, +1, 0);
        // Each edge is null when storage is null, or when that neighbour is absent or not
        // generated. Boundary corners then fall back to the cell's own height.
        short[] southNeighborHeights = getNeighborEdge(storage, section, 0, +1);

        for (int cellZ = 0; cellZ < cellsPerSection; cellZ++) {
            for (int cellX = 0; cellX < cellsPerSection; cellX++) {
                int idx = cellZ * cellsPerSection + cellX;

                // World XZ position of this cell's origin corner.
                // The quad for a cell spans from this corner to corner+cellSize in each axis.
                float px = worldOriginX + cellX * cellSize;
                float pz = worldOriginZ + cellZ * cellSize;

                // Heights of this cell and its east, south and diagonal neighbours.
                float hBL = heightMap[idx];
                // At cellX = N-1 the east cell lies in the next section, so it is read at index
                // cellZ of that section's west column. Without that edge, hEast equals hBL, and so
                // yBR equals hBL.
                float hEast = getNeighborHeight(heightMap, cellX + 1, cellZ, cellsPerSection, eastNeighborHeights, 0, cellZ, hBL);
                // Here cx stays inside the section, so at cellZ = N-1 the neighbour edge is
                // indexed by neighborOffsetX, which is cellX.
                float hSouth = getNeighborHeight(heightMap, cellX, cellZ + 1, cellsPerSection, southNeighborHeights, cellX, 0, hBL);
                // Inside the section this reads cell (cellX+1, cellZ+1). On the east boundary it
                // reads the east edge at cellZ+1, and on the south boundary the south edge at
                // cellX+1, each clamped to the edge's last entry.
                float hDiag = getDiagHeight(heightMap, cellX + 1, cellZ + 1, cellsPerSection,
                    eastNeighborHeights, southNeighborHeights, cellZ, cellX, hBL);

                int color = colorMap[idx];

                // BL (cell origin)
                float xBL = px, zBL = pz;
                float yBL = hBL;

                // BR (x + cellSize): the east cell's origin
                float xBR = px + cellSize, zBR = pz;
                float yBR = hEast;

                // TR (x + cellSize, z + cellSize): the diagonal cell's origin
                float xTR = px + cellSize, zTR = pz + cellSize;
                float yTR = hDiag;

                // TL (z + cellSize): the south cell's origin
                float xTL = px, zTL = pz + cellSize;
                float yTL = hSouth;

                // 4 vertices per quad, indexed through the shared index buffer
                putVertex(vertexBuf, xBL, yBL, zBL, color);
                putVertex(vertexBuf, xBR, yBR, zBR, color);
                putVertex(vertexBuf, xTR, yTR, zTR, color);
                putVertex(vertexBuf, xTL, yTL, zTL, color);
            }
        }

        // The loop advanced the position to capacity; flip resets it to 0 so glBufferData uploads
        // every written byte.
        vertexBuf.flip();
        // The index count is cellsPerSection² × 6 for this section's level. It is drawn against
        // the shared index buffer, which must hold at least that many indices.
        return new MeshData(vertexBuf, maxIndices);
    }

    /**
     * Convenience: builds mesh without cross-section neighbour lookups.
     * Used when no storage reference is available.
     */
    public static MeshData buildMesh(LodSection section) {
        return buildMesh(section, null);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Neighbour height helpers (seam prevention)
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Extracts the edge height array from a neighbouring section: the row or
     * column of the neighbour that touches the current section.
     *
     * @param storage section storage for lookups
     * @param section current section
     * @param dx      east/west offset (+1 = east, -1 = west, 0 = none)
     * @param dz      south/north offset (+1 = south, -1 = north, 0 = none)
     * @return edge heights array, or null if neighbour unavailable
     */
    private static short[] getNeighborEdge(LodStorage storage, LodSection section, int dx, int dz) {
        // A null return means the caller uses the cell's own heights at that boundary.
        if (storage == null) return null;
        LodSection neighbor = storage.getOrNull(
            section.getSectionX() + dx, section.getSectionZ() + dz, section.getLevel()
        );
        // An allocated but ungenerated neighbour is treated like an absent one, so only generated
        // heights reach the edges.
        if (neighbor == null || !neighbor.isGenerated()) return null;
        // The neighbour is looked up at the same level, so its grid is taken to have the same
        // cellsPerSection and the same row-major layout.
        int cellsPerSection = section.getLevel().cellsPerSection;
        short[] neighborHeights = neighbor.getHeights();
        short[] edge = new short[cellsPerSection];
        // Exactly one of dx and dz is expected to be ±1. dx is checked first.
        if (dx == 1) {
            // West column of the east neighbour
            for (int cz = 0; cz < cellsPerSection; cz++) {
                edge[cz] = neighborHeights[cz * cellsPerSection];
            }
        } else if (dx == -1) {
            // East column of the west neighbour
            for (int cz = 0; cz < cellsPerSection; cz++) {
                edge[cz] = neighborHeights[cz * cellsPerSection + (cellsPerSection - 1)];
            }
        } else if (dz == 1) {
            // North row of the south neighbour
            System.arraycopy(neighborHeights, 0, edge, 0, cellsPerSection);
        } else if (dz == -1) {
            // South row of the north neighbour
            int offset = (cellsPerSection - 1) * cellsPerSection;
            System.arraycopy(neighborHeights, offset, edge, 0, cellsPerSection);
        }
        return edge;
    }

    /**
     * Gets a neighbour height for the east or south corner, with fallback to current cell's own height.
     *
     * @param heightMap         current section's heightmap
     * @param cx                X coordinate of the requested cell (may be ≥ N at the east boundary)
     * @param cz                Z coordinate of the requested cell (may be ≥ N at the south boundary)
     * @param n                 cells per axis
     * @param neighborEdge      preloaded neighbour edge array
     * @param neighborOffsetX   index into neighborEdge used when cx is inside the section
     * @param neighborOffsetZ   index into neighborEdge used when cx is past the east boundary
     * @param fallbackHeight    own cell's height (fallback)
     * @return the height to use
     */
    private static float getNeighborHeight(short[] heightMap, int cx, int cz, int n,
                                            short[] neighborEdge, int neighborOffsetX, int neighborOffsetZ,
                                            float fallbackHeight) {
        // Inside the section: read directly from heightmap
        if (cx >= 0 && cx < n && cz >= 0 && cz < n) {
            return heightMap[cz * n + cx];
        }

        // At section boundary: try neighbour edge data with bounds check
        if (neighborEdge != null) {
            // cx past N means the east edge, which is indexed along Z. Otherwise it is the south
            // edge, which is indexed along X.
            int edgeIdx = (cx >= n) ? neighborOffsetZ : neighborOffsetX;
            // Out-of-range indices fall through to the fallback instead of throwing.
            if (edgeIdx >= 0 && edgeIdx < neighborEdge.length) {
                return neighborEdge[edgeIdx];
            }
        }

        // No valid neighbour: use fallback
        return fallbackHeight;
    }

    /**
     * Gets the diagonal neighbour height (TR corner) for boundary quads.
     * The diagonal corner can come from two possible neighbours; we try both.
     */
    private static float getDiagHeight(short[] heightMap, int cx, int cz, int n,
                                        short[] eastEdge, short[] southEdge,
                                        int eastIdx, int southIdx, float fallbackHeight) {
        // Inside section
        if (cx >= 0 && cx < n && cz >= 0 && cz < n) {
            return heightMap[cz * n + cx];
        }

        // Try east neighbour (for east-boundary cells)
        if (cx >= n && eastEdge != null) {
            // Clamping keeps cz = N (the south-east corner cell) inside the east edge. That cell
            // therefore reads the east edge's last entry.
            int idx = Math.min(cz, eastEdge.length - 1);
            if (idx >= 0) return eastEdge[idx];
        }

        // Try south neighbour (for south-boundary cells)
        if (cz >= n && southEdge != null) {
            // Only reached when cx < N or the east edge is null. cx = N is clamped to the south
            // edge's last entry.
            int idx = Math.min(cx, southEdge.length - 1);
            if (idx >= 0) return southEdge[idx];
        }

        // Fallback: own cell's height
        return fallbackHeight;
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Shared index buffer
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Creates a shared index buffer for all LOD sections covering {@code maxQuads} quads.
     * Each quad: 4 vertices → 6 indices (2 triangles).
     */
    public static ByteBuffer buildSharedIndexBuffer(int maxQuads) {
        // These are 32-bit indices, matching GL_UNSIGNED_INT in the draw call. For example, 1024
        // quads take 6144 indices, or 24576 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(maxQuads * 6 * Integer.BYTES);
        buf.order(ByteOrder.nativeOrder());
        for (int quad = 0; quad < maxQuads; quad++) {
            // Quad q owns vertices 4q..4q+3, matching the four putVertex calls per cell in
            // buildMesh.
            int base = quad * 4;
            // Both triangles wind counter-clockwise seen from above, so the top faces are the
            // front faces that the renderer's back-face culling keeps.
            // Triangle 1
            buf.putInt(base);
            buf.putInt(base + 3);
            buf.putInt(base + 2);
            // Triangle 2
            buf.putInt(base + 2);
            buf.putInt(base + 1);
            buf.putInt(base);
        }
        buf.flip();
        return buf;
    }

    /**
     * Writes one 16-byte vertex at the current position. The order x, y, z, color matches
     * attribute offsets 0 and 12.
     */
    private static void putVertex(ByteBuffer buf, float x, float y, float z, int color) {
        buf.putFloat(x);
        buf.putFloat(y);
        buf.putFloat(z);
        // Packed color, written in native byte order
        buf.putInt(color);
    }
}
