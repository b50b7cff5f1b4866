package dorlanex.paucbh.engine.lod;

/**
 * A single LOD section. Holds height, color and climate data plus GPU handles.
 */
public final class LodSection {

    private final int       sectionX;
    private final int       sectionZ;
    private final LodLevel  level;

    // Heights — stored as short (fits Y from -64 to 320)
    private final short[] heights;

    // Colors — packed ABGR (alpha=255)
    private final int[]   colors;

    // Raw 6D climate data per cell for GPU-sided biome resolution:
    //   [0]=continentalness, [1]=erosion, [2]=temperature,
    //   [3]=humidity, [4]=weirdness, [5]=depth
    // 6 floats per cell. Null until sampleClimateForGpu() runs.
    private float[] climateData;

    // Generation state
    private volatile boolean generated;
    /**
     * Setting a volatile flag publishes the data written before it: a thread that reads the flag
     * as true also sees that data.
     */
    private volatile boolean meshDirty;     // needs GPU mesh rebuild
    private volatile boolean climateReady;  // climate data sampled for GPU

    // LRU tick
    private volatile long lastAccessTick;

    // GPU handles (0 = not allocated)
    private int vaoId;
    /**
     * LodStorage treats vaoId > 0 as holding GPU resources when it decides which evicted sections
     * to return.
     */
    private int vboId;
    private int indexCount;
    private boolean gpuReady;

    public LodSection(int sectionX, int sectionZ, LodLevel level) {
        this.sectionX = sectionX;
        this.sectionZ = sectionZ;
        this.level    = level;
        int cellCount = level.cellsPerSection * level.cellsPerSection;
        // Both arrays hold exactly cellsPerSection² entries, row-major by cz * cps + cx, and are
        // never replaced.
        this.heights  = new short[cellCount];
        this.colors   = new int[cellCount];
    }

    public int      getSectionX()       { return sectionX; }
    public int      getSectionZ()       { return sectionZ; }
    public LodLevel getLevel()          { return level; }

    /**
     * The live arrays are returned, and the sampler fills them in place.
     */
    public short[]  getHeights()        { return heights; }
    public int[]    getColors()         { return colors; }

    public boolean  isGenerated()       { return generated; }
    public void     setGenerated(boolean v) { this.generated = v; }

    public boolean  isMeshDirty()       { return meshDirty; }
    public void     setMeshDirty(boolean v) { this.meshDirty = v; }

    public long     getLastAccessTick() { return lastAccessTick; }
    public void     setLastAccessTick(long v) { this.lastAccessTick = v; }

    public int      getVaoId()          { return vaoId; }
    public void     setVaoId(int v)     { this.vaoId = v; }

    public int      getVboId()          { return vboId; }
    public void     setVboId(int v)     { this.vboId = v; }

    public int      getIndexCount()     { return indexCount; }
    public void     setIndexCount(int v) { this.indexCount = v; }

    public boolean  isGpuReady()        { return gpuReady; }
    public void     setGpuReady(boolean v) { this.gpuReady = v; }

    public float[]  getClimateData()    { return climateData; }
    public void     setClimateData(float[] v) { this.climateData = v; }
    public boolean isClimateReady()         { return climateReady; }
    public void    setClimateReady(boolean v) { this.climateReady = v; }

    /** Block coordinate of the section's world origin corner. */
    public int worldOriginX() { return sectionX << 6; }
    /**
     * Shifting by 6 multiplies by 64 and keeps the sign: section -1 starts at block -64 and
     * section 2 at block 128.
     */
    public int worldOriginZ() { return sectionZ << 6; }

    /** Unique key for storage / hash maps. */
    public LodSectionKey key() {
        return new LodSectionKey(sectionX, sectionZ, level);
    }

    /** Estimated memory in bytes for this section (heights, colors and climate data). */
    public long estimatedMemoryBytes() {
        // Example: LOD0 without climate gives 64 + 4096 × 2 + 4096 × 4 = 24640 bytes. Climate data
        // adds 98304.
        long base = 64;                              // object header + fields
        base += heights.length * 2L;                 // short[]
        base += colors.length * 4L;                  // int[]
        if (climateData != null)
            base += climateData.length * 4L;         // float[]
        return base;
    }
}
