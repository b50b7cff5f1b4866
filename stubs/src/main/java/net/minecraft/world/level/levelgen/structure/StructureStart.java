// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    private final Structure structure;
    private final BoundingBox boundingBox;

    /** A null box makes an invalid start, one that holds no pieces. */
    public StructureStart(Structure structure, BoundingBox boundingBox) {
        this.structure = structure;
        this.boundingBox = boundingBox;
    }

    public Structure getStructure() {
        return structure;
    }

    /** getBoundingBox */
    public BoundingBox m_73601_() {
        return boundingBox;
    }

    /** isValid */
    public boolean m_73603_() {
        return boundingBox != null;
    }
}
