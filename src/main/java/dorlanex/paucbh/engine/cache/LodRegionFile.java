package dorlanex.paucbh.engine.cache;

import dorlanex.paucbh.PauCBHMod;
import dorlanex.paucbh.engine.lod.LodLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * 32×32 section region file for LOD data. Each region file stores up to 1024
 * LOD sections compressed with DEFLATE. Writes are serialised per object and guarded by a file lock.
 *
 * File format:
 *   Header (8192 bytes, 1024 × 8-byte entries):
 *     int offset, int length  — 0/0 if absent
 *   Section data (located by header offset):
 *     DEFLATE(short[height] + int[color] arrays)
 */
public final class LodRegionFile {

    /**
     * Regions cover 32×32 sections, giving one header entry per section.
     */
    private static final int REGION_SIZE = 32;
    private static final int HEADER_ENTRIES = REGION_SIZE * REGION_SIZE; // 1024
    private static final int HEADER_BYTES = HEADER_ENTRIES * 8; // 8192

    private final Path filePath;
    private final LodLevel level;

    public LodRegionFile(Path directory, int regionX, int regionZ, LodLevel level) {
        // Uses the lowercase level name, so renaming a LodLevel constant leaves earlier files
        // unreferenced.
        String name = String.format("r.%d.%d.%s.lod", regionX, regionZ, level.name().toLowerCase());
        this.filePath = directory.resolve(name);
        this.level = level;
    }

    /**
     * Writes a generated section's data into the region file.
     * Guarded by this object's monitor against other threads and by FileChannel locking
     * against other processes.
     */
    public synchronized void writeSection(int sectionX, int sectionZ, short[] heights, int[] colors) {
        int localX = Math.floorMod(sectionX, REGION_SIZE);
        int localZ = Math.floorMod(sectionZ, REGION_SIZE);
        // Row-major index. Section (33, -1) maps to local (1, 31), index 31*32+1 = 993, header
        // byte 7944.
        int entryIndex = localZ * REGION_SIZE + localX;

        // Compress height + color data
        byte[] compressed = compress(heights, colors);
        if (compressed == null) return;

        try {
            ensureFile();
            try (RandomAccessFile raf = new RandomAccessFile(filePath.toFile(), "rw")) {
                FileChannel ch = raf.getChannel();
                try (FileLock lock = ch.lock()) {
                    // Find append position (after header + existing data)
                    long headerPos = (long) entryIndex * 8;
                    // Data is always appended, so rewriting a section leaves its old bytes
                    // unreferenced and the file only grows. The max keeps data out of a header
                    // that is shorter than expected.
                    long appendPos = Math.max(HEADER_BYTES, raf.length());
                    // Write compressed data at append position (not within header region)
                    raf.seek(appendPos);
                    // Data is written before the header entry, so a write that fails partway
                    // leaves the entry pointing at the previous data.
                    raf.write(compressed);
                    // Update header with (offset, length)
                    raf.seek(headerPos);
                    raf.writeInt((int) appendPos);
                    raf.writeInt(compressed.length);
                }
            }
        } catch (IOException e) {
            PauCBHMod.LOGGER.debug("[PauCBH] Failed to write cache section ({},{}): {}", sectionX, sectionZ, e.getMessage());
        }
    }

    /**
     * Reads a section from the region file.
     * @return SectionData with heights and colors, or null if absent
     */
    public SectionData readSection(int sectionX, int sectionZ) {
        // A missing file means the section is absent, not an error.
        if (!Files.exists(filePath)) return null;

        int localX = Math.floorMod(sectionX, REGION_SIZE);
        int localZ = Math.floorMod(sectionZ, REGION_SIZE);
        int entryIndex = localZ * REGION_SIZE + localX;

        try (RandomAccessFile raf = new RandomAccessFile(filePath.toFile(), "r")) {
            long headerPos = (long) entryIndex * 8;
            // A file that ends before this entry is treated as absent.
            if (raf.length() < headerPos + 8) return null;

            raf.seek(headerPos);
            int offset = raf.readInt();
            int length = raf.readInt();
            // 0/0 marks an unused entry, which is what the zero-filled header from setLength
            // holds.
            if (offset == 0 && length == 0) return null;
            // Validate header entry
            if (offset < HEADER_BYTES || length <= 0) return null;
            // Entries pointing into the header or past the end of the file are treated as absent.
            if ((long) offset + length > raf.length()) return null;

            byte[] compressed = new byte[length];
            raf.seek(offset);
            raf.readFully(compressed);
            return decompress(compressed, level);
        } catch (IOException e) {
            PauCBHMod.LOGGER.debug("[PauCBH] Failed to read cache section ({},{}): {}", sectionX, sectionZ, e.getMessage());
            return null;
        }
    }

    private void ensureFile() throws IOException {
        if (!Files.exists(filePath)) {
            Files.createDirectories(filePath.getParent());
            try (RandomAccessFile raf = new RandomAccessFile(filePath.toFile(), "rw")) {
                // Pre-allocate the header so seeks into it work
                raf.setLength(HEADER_BYTES);
            }
        }
    }

    private byte[] compress(short[] heights, int[] colors) {
        try {
            // Sized to the uncompressed payload of 6 bytes per cell, e.g. 16 heights and 16 colors
            // give 96 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(heights.length * 2 + colors.length * 4);
            // Closing the stream finishes the DEFLATE data, so toByteArray must come after this
            // block.
            try (DeflaterOutputStream dos = new DeflaterOutputStream(baos)) {
                for (short h : heights) {
                    // Big-endian, matching the byte order decompress reads back.
                    dos.write((h >> 8) & 0xFF);
                    dos.write(h & 0xFF);
                }
                // All heights come first, then all colors; decompress relies on this layout.
                for (int c : colors) {
                    dos.write((c >> 24) & 0xFF);
                    dos.write((c >> 16) & 0xFF);
                    dos.write((c >> 8) & 0xFF);
                    dos.write(c & 0xFF);
                }
            }
            return baos.toByteArray();
        } catch (IOException e) {
            PauCBHMod.LOGGER.debug("[PauCBH] Compression failed: {}", e.getMessage());
            return null;
        }
    }

    private static SectionData decompress(byte[] compressed, LodLevel level) {
        // The cell count comes from the level passed in, not from the file, so data must be read
        // with the level it was written for.
        int cellCount = level.cellsPerSection * level.cellsPerSection;
        int expectedBytes = cellCount * 2 + cellCount * 4; // short[] + int[]

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
            byte[] raw;
            try (InflaterInputStream iis = new InflaterInputStream(bais)) {
                raw = iis.readAllBytes();
            }
            // Short payloads are rejected; trailing extra bytes are ignored.
            if (raw.length < expectedBytes) return null;

            short[] heights = new short[cellCount];
            int[] colors = new int[cellCount];
            int pos = 0;
            for (int i = 0; i < cellCount; i++) {
                // Sign is restored by the short cast, e.g. bytes 0xFF 0x38 give -200.
                heights[i] = (short)(((raw[pos] & 0xFF) << 8) | (raw[pos + 1] & 0xFF));
                pos += 2;
            }
            for (int i = 0; i < cellCount; i++) {
                colors[i] = (raw[pos] & 0xFF) << 24 | (raw[pos + 1] & 0xFF) << 16
                           | (raw[pos + 2] & 0xFF) << 8 | (raw[pos + 3] & 0xFF);
                pos += 4;
            }
            return new SectionData(heights, colors);
        } catch (IOException e) {
            PauCBHMod.LOGGER.debug("[PauCBH] Decompression failed: {}", e.getMessage());
            return null;
        }
    }

    /** Converts section coordinate to region coordinate (floor div by 32). */
    public static int toRegion(int sectionCoord) {
        // floorDiv keeps negative coordinates in the right region: 31 gives 0, -1 and -32 give -1,
        // and -33 gives -2.
        return Math.floorDiv(sectionCoord, REGION_SIZE);
    }

    /** Decompressed section data. */
    public record SectionData(short[] heights, int[] colors) {}
}
