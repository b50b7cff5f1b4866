/*
 * Exercises the LOD region file and the per-seed disk cache through real files in a temporary
 * directory. The tests fix the layout they depend on: sections fall into regions of 32 × 32
 * sections. The header entry for local (x, z) sits at byte (x + 32·z) × 8 and holds a big-endian
 * int offset followed by an int length. Writes and reads go through LodRegionFile. The header
 * tests edit bytes directly with RandomAccessFile and then expect readSection to give null rather
 * than fail.
 */
package dorlanex.paucbh.engine.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LOD region file format and the seed's disk cache: what is written reads back, bad entries read as absent. */
class LodRegionFileTest {
    private static final int CELLS = LodLevel.LOD1.cellsPerSection * LodLevel.LOD1.cellsPerSection;

    /**
     * JUnit gives each test its own fresh directory, so region files written by one test do not
     * reach another.
     */
    @TempDir
    Path dir;

    @Test
    void sectionsOfANegativeRegionRoundTripAndARewriteReadsTheNewData() {
        // (-33, -1) and (-64, -32) both lie in region (-2, -1), at its last and first entry.
        LodRegionFile region = new LodRegionFile(dir, -2, -1, LodLevel.LOD1);
        // Negative heights and colours with the top bit set check that signed shorts and ints
        // survive the round trip.
        short[] heightsA = heights(-200);
        int[] colorsA = colors(0xFF00FF00);
        short[] heightsB = heights(17);
        int[] colorsB = colors(0x80123456);
        region.writeSection(-33, -1, heightsA, colorsA);
        region.writeSection(-64, -32, heightsB, colorsB);

        assertSection(heightsA, colorsA, region.readSection(-33, -1));
        assertSection(heightsB, colorsB, region.readSection(-64, -32));

        short[] heightsC = heights(-64);
        int[] colorsC = colors(0xFFFFFFFF);
        // Rewriting the last entry after the first has been written checks that the new data
        // replaces the old while the other section still reads back unchanged.
        region.writeSection(-33, -1, heightsC, colorsC);
        assertSection(heightsC, colorsC, region.readSection(-33, -1));
        assertSection(heightsB, colorsB, region.readSection(-64, -32));
    }

    @Test
    void threadsWritingOneRegionFileAtOnceLoseNoSection() throws Exception {
        LodRegionFile region = new LodRegionFile(dir, 0, 0, LodLevel.LOD1);
        Thread[] writers = new Thread[4];
        for (int t = 0; t < writers.length; t++) {
            // Each writer owns one z row of 32 sections, so the four threads write 128 different
            // entries of region (0, 0) at the same time.
            int row = t;
            writers[t] = new Thread(() -> {
                for (int x = 0; x < 32; x++) {
                    region.writeSection(x, row, heights(x + row), colors(x * 31 + row));
                }
            });
            writers[t].start();
        }
        // Joining first makes every write finish before the reads check that none was lost to a
        // race on the header or on the file's end.
        for (Thread writer : writers) {
            writer.join();
        }
        for (int row = 0; row < writers.length; row++) {
            for (int x = 0; x < 32; x++) {
                assertSection(heights(x + row), colors(x * 31 + row), region.readSection(x, row));
            }
        }
    }

    @Test
    void badHeaderEntriesReadAsAbsent() throws IOException {
        LodRegionFile region = new LodRegionFile(dir, 0, 0, LodLevel.LOD1);
        region.writeSection(0, 0, heights(5), colors(0xFF0000FF));
        Path file = dir.resolve("r.0.0.lod1.lod");
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            raf.seek(0);
            int offset = raf.readInt();
            int length = raf.readInt();
            long end = raf.length();
            // A valid copy of the data inside the header, pointed at by entry 1.
            byte[] data = new byte[length];
            raf.seek(offset);
            raf.readFully(data);
            // Local x + 32·z runs up to 1023, so the header spans 8192 bytes and 4096 lies inside
            // it. Entry 1 therefore points at a valid copy of the data that must still read as
            // absent.
            raf.seek(4096);
            raf.write(data);
            entry(raf, 1, 4096, length);
            // Entry 2 runs one byte past the end of the file; entry 3 stays 0/0; entry 4's end
            // overflows an int.
            entry(raf, 2, offset, (int) (end - offset) + 1);
            entry(raf, 4, offset, Integer.MAX_VALUE);
        }
        // Entry 0 is untouched and still reads back, so the nulls below come from the edited
        // entries alone.
        assertNotNull(region.readSection(0, 0));
        assertNull(region.readSection(1, 0));
        assertNull(region.readSection(2, 0));
        assertNull(region.readSection(3, 0));
        assertNull(region.readSection(4, 0));

        // A file that ends before the entry: 40 bytes hold entries 0 to 4 only.
        Files.write(dir.resolve("r.1.0.lod1.lod"), new byte[40]);
        // Section x = 37 lies in region 1 at local x 5, whose entry would start at byte 40,
        // exactly where the 40-byte file ends.
        assertNull(new LodRegionFile(dir, 1, 0, LodLevel.LOD1).readSection(32 + 5, 0));
    }

    @Test
    void diskCacheSavesAndLoadsASectionUnderTheSeedsHexDirectory() {
        LodDiskCache cache = LodDiskCache.forWorld(dir, -1L);
        // The directory name is the seed written in unsigned hex, so seed -1 gives sixteen f
        // digits.
        assertEquals(dir.resolve("paucbh").resolve("cache").resolve("ffffffffffffffff"), cache.getCacheDir());

        LodSection saved = new LodSection(-5, 40, LodLevel.LOD1);
        System.arraycopy(heights(-31), 0, saved.getHeights(), 0, CELLS);
        System.arraycopy(colors(0xFE00AA11), 0, saved.getColors(), 0, CELLS);
        saved.setGenerated(true);
        cache.save(saved);
        // Section (-5, 40) falls in region (-1, 1) because the division rounds down: -5 / 32 gives
        // -1 and 40 / 32 gives 1.
        assertTrue(Files.exists(cache.getCacheDir().resolve("r.-1.1.lod1.lod")));

        LodSection loaded = new LodSection(-5, 40, LodLevel.LOD1);
        assertTrue(cache.tryLoad(loaded));
        // Besides copying the arrays, tryLoad must mark the section generated and its mesh dirty.
        assertTrue(loaded.isGenerated() && loaded.isMeshDirty());
        assertArrayEquals(saved.getHeights(), loaded.getHeights());
        assertArrayEquals(saved.getColors(), loaded.getColors());
    }

    private static void entry(RandomAccessFile raf, int index, int offset, int length) throws IOException {
        raf.seek(index * 8L);
        raf.writeInt(offset);
        raf.writeInt(length);
    }

    private static void assertSection(short[] heights, int[] colors, LodRegionFile.SectionData data) {
        assertNotNull(data);
        assertArrayEquals(heights, data.heights());
        assertArrayEquals(colors, data.colors());
    }

    private static short[] heights(int base) {
        short[] heights = new short[CELLS];
        for (int i = 0; i < CELLS; i++) {
            // Heights fall by one per cell, so neighbouring cells always differ: base -200 gives
            // -200, -201, -202 and so on.
            heights[i] = (short) (base - i);
        }
        return heights;
    }

    private static int[] colors(int base) {
        int[] colors = new int[CELLS];
        for (int i = 0; i < CELLS; i++) {
            // XOR with a multiple of the cell index makes neighbouring colours differ in several
            // bytes, while cell 0 keeps base exactly.
            colors[i] = base ^ (i * 0x010203);
        }
        return colors;
    }
}
