package dorlanex.paucbh.engine.cache;

import dorlanex.paucbh.PauCBHMod;
import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Seed-aware disk cache for LOD sections.
 * Organizes .lod region files by world seed so each seed gets its own cache
 * directory.
 *
 * <p>Directory layout:
 * <pre>
 *   {gameDir}/paucbh/cache/{seed_hex}/r.{rx}.{rz}.{level}.lod
 * </pre>
 */
public final class LodDiskCache {

    private final Path cacheDir;
    /**
     * One handle per region x, region z and level ordinal. The map is concurrent because loads and
     * saves may come from several threads.
     */
    private final ConcurrentHashMap<String, LodRegionFile> regionFiles = new ConcurrentHashMap<>();
    /**
     * Cleared only when the directory cannot be created and never set again, so that cache stays a
     * no-op for its lifetime.
     */
    private volatile boolean enabled = true;

    private LodDiskCache(Path cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Creates (or opens) a disk cache for the given world seed.
     *
     * @param gameDir  game directory
     * @param worldSeed the world seed
     * @return a new cache instance
     */
    public static LodDiskCache forWorld(Path gameDir, long worldSeed) {
        // Negative seeds produce 16 hex digits, e.g. -1 gives "ffffffffffffffff" and 255 gives
        // "ff".
        String hash = Long.toHexString(worldSeed);
        Path cacheDir = gameDir.resolve("paucbh").resolve("cache").resolve(hash);

        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            // Still returns an instance so callers need no null check; every load and save then
            // returns immediately.
            PauCBHMod.LOGGER.warn("[PauCBH] Could not create cache dir {}, disk cache disabled", cacheDir);
            LodDiskCache cache = new LodDiskCache(cacheDir);
            cache.enabled = false;
            return cache;
        }

        PauCBHMod.LOGGER.info("[PauCBH] Disk cache active at {}", cacheDir);
        return new LodDiskCache(cacheDir);
    }

    /**
     * Attempts to load a section from the disk cache.
     *
     * @param section section with sectionX, sectionZ, level set
     * @return true if data was loaded
     */
    public boolean tryLoad(LodSection section) {
        if (!enabled) return false;

        // Creates a handle even when no file exists; the read then reports the section as absent.
        LodRegionFile region = getRegion(section.getSectionX(), section.getSectionZ(), section.getLevel());
        LodRegionFile.SectionData data = region.readSection(section.getSectionX(), section.getSectionZ());
        if (data == null) return false;

        // Copy data into the section
        short[] heights = section.getHeights();
        int[] colors = section.getColors();
        int cellCount = section.getLevel().cellsPerSection * section.getLevel().cellsPerSection;
        // Data of the wrong size is rejected before copying, and the section is left untouched.
        if (data.heights().length != cellCount || data.colors().length != cellCount) return false;

        System.arraycopy(data.heights(), 0, heights, 0, cellCount);
        System.arraycopy(data.colors(), 0, colors, 0, cellCount);
        // Marked generated so it is not generated again, and mesh-dirty so a mesh is built from
        // the loaded data.
        section.setGenerated(true);
        section.setMeshDirty(true);
        return true;
    }

    /**
     * Saves a generated section to the disk cache.
     *
     * @param section must be generated (isGenerated() == true)
     */
    public void save(LodSection section) {
        // Ungenerated sections are skipped so unfilled arrays never reach disk.
        if (!enabled || !section.isGenerated()) return;

        LodRegionFile region = getRegion(section.getSectionX(), section.getSectionZ(), section.getLevel());
        region.writeSection(section.getSectionX(), section.getSectionZ(),
                section.getHeights(), section.getColors());
    }

    /**
     * Clears all cached data for the current world.
     */
    public void clearAll() {
        // Handles are dropped first. Only .lod files are deleted; the directory and any other
        // files stay, and failures on single files are ignored.
        regionFiles.clear();
        if (Files.exists(cacheDir)) {
            try (Stream<Path> stream = Files.list(cacheDir)) {
                stream.filter(p -> p.toString().endsWith(".lod"))
                      .forEach(p -> {
                          try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                      });
            } catch (IOException e) {
                PauCBHMod.LOGGER.debug("[PauCBH] Failed to clear cache: {}", e.getMessage());
            }
        }
    }

    /** Shuts down the cache and drops the known region files. */
    public void shutdown() {
        // Only forgets the handles. Files stay on disk, and no handle keeps a file open between
        // calls.
        regionFiles.clear();
    }

    public boolean isEnabled() { return enabled; }
    public Path getCacheDir() { return cacheDir; }

    private LodRegionFile getRegion(int sectionX, int sectionZ, LodLevel level) {
        int rx = LodRegionFile.toRegion(sectionX);
        int rz = LodRegionFile.toRegion(sectionZ);
        // The key uses the level ordinal, while the file name uses the level name.
        String key = rx + "," + rz + "," + level.ordinal();
        return regionFiles.computeIfAbsent(key,
                k -> new LodRegionFile(cacheDir, rx, rz, level));
    }
}
