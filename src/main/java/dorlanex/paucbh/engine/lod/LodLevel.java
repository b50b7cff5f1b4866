package dorlanex.paucbh.engine.lod;

/**
 * LOD resolution levels. LOD0 is full block resolution; higher numbers are coarser.
 * Each level carries its real block step and cell count.
 */
public enum LodLevel {
    /**
     * blocksPerCell × cellsPerSection is 64 at every level, which matches the 64-block section
     * width in LodSection.worldOriginX.
     */
    LOD0(1, 64),      // full block resolution
    LOD1(4, 16),      // 4×4 blocks per cell
    LOD2(16, 4),      // 16×16 blocks per cell
    LOD3(64, 1);      // 1 cell per section (64×64)

    /** How many real blocks each cell represents. */
    public final int blocksPerCell;
    /** How many cells along each axis in a section. */
    public final int cellsPerSection;

    LodLevel(int blocksPerCell, int cellsPerSection) {
        this.blocksPerCell = blocksPerCell;
        this.cellsPerSection = cellsPerSection;
    }

    /** Total vertex count for a single section at this LOD. */
    public int verticesPerSection() {
        // Cells share no vertices: LOD0 gives 64 × 64 × 4 = 16384 vertices and 24576 indices.
        return cellsPerSection * cellsPerSection * 4; // 4 vertices per cell (quad)
    }

    /** Total index count for a single section at this LOD. */
    public int indicesPerSection() {
        return cellsPerSection * cellsPerSection * 6; // 2 triangles per cell
    }
}
