/*
 * Identifies a LOD section by its section X, Z and level, so maps can find a section from
 * coordinates alone; two keys are equal exactly when all three values match.
 */
package dorlanex.paucbh.engine.lod;

import java.util.Objects;

/**
 * Immutable key for a LOD section.
 */
public final class LodSectionKey {

    private final int sectionX;
    private final int sectionZ;
    private final LodLevel level;
    private final int hash;

    public LodSectionKey(int sectionX, int sectionZ, LodLevel level) {
        this.sectionX = sectionX;
        this.sectionZ = sectionZ;
        this.level = level;
        // Computed once here, since every field is final and cannot change afterwards.
        this.hash = Objects.hash(sectionX, sectionZ, level);
    }

    public int sectionX() { return sectionX; }
    public int sectionZ() { return sectionZ; }
    public LodLevel level() { return level; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Level is an enum, so == is enough to compare it.
        if (!(o instanceof LodSectionKey other)) return false;
        return sectionX == other.sectionX
            && sectionZ == other.sectionZ
            && level == other.level;
    }

    @Override
    public int hashCode() { return hash; }
}
