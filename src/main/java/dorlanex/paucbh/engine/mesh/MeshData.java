package dorlanex.paucbh.engine.mesh;

import java.nio.ByteBuffer;

/**
 * Vertex buffer data ready for GPU upload.
 *
 * <p>Layout: each vertex is 16 bytes (3 floats position + 4 bytes color packed as vec4).
 * Index count is precomputed for glDrawElements.
 */
public final class MeshData {

    private final ByteBuffer vertexData;
    /**
     * This counts indices into the shared index buffer, not vertices: six per quad, against four
     * vertices per quad.
     */
    private final int indexCount;

    public MeshData(ByteBuffer vertexData, int indexCount) {
        this.vertexData = vertexData;
        this.indexCount = indexCount;
    }

    /** Raw vertex buffer containing interleaved position + color data. */
    public ByteBuffer getVertexData() { return vertexData; }

    /** Number of indices to draw. */
    public int getIndexCount() { return indexCount; }

    /** Size in bytes for VBO allocation. */
    public long byteSize() { return vertexData.capacity(); }
}
