package dorlanex.paucbh.engine.lod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Storage for LOD sections with LRU eviction.
 * Thread-safe via ConcurrentHashMap.
 */
public final class LodStorage {

    private final ConcurrentHashMap<LodSectionKey, LodSection> sections;
    private final int maxSections;

    public LodStorage(int maxSections) {
        this.maxSections = maxSections;
        this.sections = new ConcurrentHashMap<>(maxSections / 2);
    }

    /** Retrieve a section, or null if not present. Thread-safe. */
    public LodSection getOrNull(int sectionX, int sectionZ, LodLevel level) {
        return sections.get(new LodSectionKey(sectionX, sectionZ, level));
    }

    /** Retrieve or create a section. Thread-safe. */
    public LodSection getOrCreate(int sectionX, int sectionZ, LodLevel level) {
        LodSectionKey key = new LodSectionKey(sectionX, sectionZ, level);
        // computeIfAbsent gives one shared section per key even when several threads ask at once.
        return sections.computeIfAbsent(key, k -> new LodSection(sectionX, sectionZ, level));
    }

    /** Store a section. */
    public void put(LodSection section) {
        sections.put(section.key(), section);
    }

    /** Returns true if a section exists. */
    public boolean contains(int sectionX, int sectionZ, LodLevel level) {
        return sections.containsKey(new LodSectionKey(sectionX, sectionZ, level));
    }

    /**
     * Evict sections that are too far from the player.
     * Returns the removed sections that still hold GPU resources.
     */
    public List<LodSection> evictFarSections(int playerSectionX, int playerSectionZ, int maxRadiusSections) {
        List<LodSection> evicted = new ArrayList<>();
        List<LodSectionKey> toRemove = new ArrayList<>();

        for (Map.Entry<LodSectionKey, LodSection> entry : sections.entrySet()) {
            LodSectionKey key = entry.getKey();
            // Distance is checked per axis, so the kept area is a square and all levels are judged
            // alike. With radius 8 around (0,0), (8,-8) stays and (9,0) is removed.
            int dx = Math.abs(key.sectionX() - playerSectionX);
            int dz = Math.abs(key.sectionZ() - playerSectionZ);
            if (dx > maxRadiusSections || dz > maxRadiusSections) {
                toRemove.add(key);
            }
        }

        // Keys are gathered first and removed afterwards. A key that another thread removed in
        // between yields null and is not reported.
        for (LodSectionKey key : toRemove) {
            LodSection removed = sections.remove(key);
            // Sections without a VAO are dropped without being reported. The caller must free the
            // GPU handles of the returned sections.
            if (removed != null && removed.getVaoId() > 0) {
                evicted.add(removed);
            }
        }
        return evicted;
    }

    /**
     * If over capacity, evict least-recently-accessed sections.
     * Returns the removed sections that still hold GPU resources.
     */
    public List<LodSection> evictIfOverCapacity(int playerSectionX, int playerSectionZ) {
        if (sections.size() <= maxSections) return List.of();

        List<LodSection> evicted = new ArrayList<>();
        List<LodSection> all = new ArrayList<>(sections.values());
        // Sort by last access tick (oldest first)
        all.sort(Comparator.comparingLong(LodSection::getLastAccessTick));

        int toEvict = all.size() - maxSections;
        for (int i = 0; i < toEvict && i < all.size(); i++) {
            LodSection removed = sections.remove(all.get(i).key());
            if (removed != null && removed.getVaoId() > 0) {
                evicted.add(removed);
            }
        }
        return evicted;
    }

    /** Returns all tracked sections. */
    public List<LodSection> allSections() {
        return new ArrayList<>(sections.values());
    }

    /** Returns the number of tracked sections. */
    public int sectionCount() {
        return sections.size();
    }

    /** Estimated total memory in bytes. */
    public long estimatedMemoryBytes() {
        long total = 0;
        for (LodSection s : sections.values()) {
            total += s.estimatedMemoryBytes();
        }
        return total;
    }

    /** Clear all sections. */
    public void clear() {
        // Nothing is returned, so call sectionsWithGpu before clearing to free their GPU handles.
        sections.clear();
    }

    /** Returns all sections with GPU resources allocated (for cleanup). */
    public List<LodSection> sectionsWithGpu() {
        List<LodSection> result = new ArrayList<>();
        for (LodSection s : sections.values()) {
            if (s.getVaoId() > 0) result.add(s);
        }
        return result;
    }
}
