/*
 * Drives the bridge overlay through the host's tick loop. Each test writes frame files into the
 * bridge folder and ticks until the last GUI blit's GL texture, read back with glGetTexImage, has
 * the expected size and pixels. The helpers build three formats. A raw frame is little-endian
 * width and height followed by RGBA. A tile stream is a little-endian six-int header followed by
 * tiles. A RAM segment has a big-endian two-slot header. Settings come from one shared instance,
 * so the fields capture them and restore() puts them back after each test. Each test also deletes
 * its files so the reader cannot pick up a stale one later.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;

import standin.Host;

/** The overlay the bridge sends: raw scaling by quality and preset, tile patches, and the RAM segment. */
class PauCBHOverlayRendererTest {
    private static final Path RAW = TestGame.bridge().resolve("overlay.raw");
    private static final Path TILES = TestGame.bridge().resolve("overlay.tiles");
    private static final Path RAM = TestGame.bridge().resolve("ram").resolve("overlay.mmap");
    /**
     * The test puts a plain raw frame here, not a slotted segment.
     */
    private static final Path RAM_FALLBACK = TestGame.bridge().resolve("ram").resolve("overlay.raw.mmap");

    /**
     * Captured when the test instance is built; JUnit builds one instance per test method by
     * default, so restore() puts back what that test found.
     */
    private final PauCBHClientSettings settings = PauCBHClientSettings.get();
    private final double quality = settings.getQualityScale();
    private final PauCBHClientSettings.GraphicsPreset preset = settings.getGraphicsPreset();
    private final PauCBHClientSettings.OverlayUploadMode uploadMode = settings.getOverlayUploadMode();

    @AfterEach
    void restore() {
        settings.setQualityScale(quality);
        settings.setGraphicsPreset(preset);
        settings.setOverlayUploadMode(uploadMode);
        // RAM transport is switched off rather than restored to a captured value.
        settings.setUseRamTransport(false);
    }

    @Test
    void rawOverlaysAreScaledByQualityAndPresetWithSidesOfAtLeast64() throws Exception {
        Host host = open(PauCBHClientSettings.OverlayUploadMode.CPU);
        try {
            // At quality 1.0 with ULTRA, a 96x80 frame is shown at its own size, byte for byte.
            settings.setQualityScale(1.0);
            settings.setGraphicsPreset(PauCBHClientSettings.GraphicsPreset.ULTRA);
            byte[] rgba = pattern(96, 80, 11);
            TestGame.write(RAW, raw(96, 80, rgba));
            await(host, blit -> size(host, blit, 96, 80) && Arrays.equals(rgba, pixels(host, blit)));

            // A frame that differs from the last in one byte (payload byte 9) is a new frame.
            byte[] changed = rgba.clone();
            changed[1] ^= 1;
            TestGame.write(RAW, raw(96, 80, changed));
            await(host, blit -> Arrays.equals(changed, pixels(host, blit)));

            // At quality 1.0, MEDIUM scales each side by 0.75, so 256x128 becomes 192x96.
            settings.setGraphicsPreset(PauCBHClientSettings.GraphicsPreset.MEDIUM);
            TestGame.write(RAW, raw(256, 128, pattern(256, 128, 12)));
            await(host, blit -> size(host, blit, 192, 96));

            // Quality 0.25 alone would make 160x120 into 40x30, so with LOW on top both sides rise
            // to the 64 minimum and give 64x64.
            settings.setGraphicsPreset(PauCBHClientSettings.GraphicsPreset.LOW);
            settings.setQualityScale(0.25);
            TestGame.write(RAW, raw(160, 120, pattern(160, 120, 13)));
            await(host, blit -> size(host, blit, 64, 64));
        } finally {
            Files.deleteIfExists(RAW);
        }
    }

    @Test
    void tileStreamsPatchTheCanvasOnceAndRejectBadTiles() throws Exception {
        Host host = open(PauCBHClientSettings.OverlayUploadMode.AUTO);
        // The low 24 bits of the clock give each run a fresh starting sequence, so the reader does
        // not skip the first stream as one it has already applied.
        int sequence = (int) (System.nanoTime() & 0xFFFFFF);
        byte[] first = pattern(16, 8, 21);
        byte[] second = pattern(8, 8, 22);
        try {
            // The two-argument tiles overload declares a 64x48 canvas, which the first stream
            // creates with a 16x8 tile at the origin.
            TestGame.write(TILES, tiles(sequence, tile(0, 0, 16, 8, first, 0)));
            await(host, blit -> size(host, blit, 64, 48) && Arrays.equals(first, region(host, blit, 0, 0, 16, 8)));

            TestGame.write(TILES, tiles(sequence + 1, tile(40, 32, 8, 8, second, 0)));
            // A patch changes only its own 8x8 region; the check on the next line shows the first
            // tile is still in place.
            GuiGraphics.Blit patched = await(host, blit -> Arrays.equals(second, region(host, blit, 40, 32, 8, 8)));
            assertArrayEquals(first, region(host, patched, 0, 0, 16, 8));

            // A tile whose data length is not w * h * 4 rejects the frame, and a sequence already
            // applied is not applied again; a fresh sequence afterwards shows both were skipped.
            TestGame.write(TILES, tiles(sequence + 2, tile(0, 0, 16, 8, pattern(16, 8, 23), 4)));
            idle(host);
            TestGame.write(TILES, tiles(sequence + 1, tile(0, 0, 16, 8, pattern(16, 8, 24), 0)));
            idle(host);
            // The CPU path after PBO uploads keeps what the PBOs uploaded.
            settings.setOverlayUploadMode(PauCBHClientSettings.OverlayUploadMode.CPU);
            byte[] third = pattern(8, 8, 25);
            // Sequence + 3 is still accepted after the rejected sequence + 2, and the check that
            // follows shows the first tile was never replaced by either skipped frame.
            TestGame.write(TILES, tiles(sequence + 3, tile(48, 0, 8, 8, third, 0)));
            GuiGraphics.Blit last = await(host, blit -> Arrays.equals(third, region(host, blit, 48, 0, 8, 8)));
            assertArrayEquals(first, region(host, last, 0, 0, 16, 8));
        } finally {
            Files.deleteIfExists(TILES);
        }
    }

    @Test
    void patchesOfAScaledFullFrameLandScaledOnItsCanvas() throws Exception {
        Host host = open(PauCBHClientSettings.OverlayUploadMode.AUTO);
        settings.setQualityScale(1.0);
        settings.setGraphicsPreset(PauCBHClientSettings.GraphicsPreset.MEDIUM);
        int sequence = (int) (System.nanoTime() & 0xFFFFFF);
        try {
            // MEDIUM at quality 1.0 shows the 128x96 frame as a 96x72 texture.
            TestGame.write(RAW, raw(128, 96, pattern(128, 96, 41)));
            GuiGraphics.Blit full = await(host, blit -> size(host, blit, 96, 72));
            byte[] kept = region(host, full, 0, 0, 48, 24);

            // The 8x8 patch at (64, 32) covers canvas pixels 48..53 and 24..29 at 0.75.
            byte[] patch = new byte[8 * 8 * 4];
            Arrays.fill(patch, (byte) 255);
            byte[] white = new byte[6 * 6 * 4];
            Arrays.fill(white, (byte) 255);
            // The stream declares a 128x96 canvas, the full frame's source size, so its tile
            // coordinates are source pixels that get scaled by 0.75: 64 to 48, 32 to 24 and 8 to
            // 6.
            TestGame.write(TILES, tiles(sequence, 128, 96, tile(64, 32, 8, 8, patch, 0)));
            // A texture that is still 96x72 shows the patch landed on the scaled canvas and did
            // not replace it with a 128x96 one.
            GuiGraphics.Blit patched = await(host, blit -> size(host, blit, 96, 72) && Arrays.equals(white, region(host, blit, 48, 24, 6, 6)));
            assertArrayEquals(kept, region(host, patched, 0, 0, 48, 24));
        } finally {
            Files.deleteIfExists(RAW);
            Files.deleteIfExists(TILES);
        }
    }

    @Test
    void patchesReadWhileTheGuiIsHiddenAreAllApplied() throws Exception {
        Host host = open(PauCBHClientSettings.OverlayUploadMode.AUTO);
        int sequence = (int) (System.nanoTime() & 0xFFFFFF);
        byte[][] patches = {pattern(8, 8, 51), pattern(8, 8, 52), pattern(8, 8, 53), pattern(8, 8, 54)};
        try {
            TestGame.write(TILES, tiles(sequence, tile(0, 0, 8, 8, patches[0], 0)));
            await(host, blit -> size(host, blit, 64, 48) && Arrays.equals(patches[0], region(host, blit, 0, 0, 8, 8)));

            // A screen hides the GUI, so frames queue up beyond the queue's two places.
            host.openScreen(new PauCBHVideoSettingsScreen(null));
            // Patches 1 to 3 go to x = 8, 16 and 24, each under a new sequence, and the reader is
            // given time to read each file while nothing is drawn.
            for (int i = 1; i < patches.length; i++) {
                TestGame.write(TILES, tiles(sequence + i, tile(i * 8, 0, 8, 8, patches[i], 0)));
                idle(host);
            }
            host.openScreen(null);
            // Once the screen closes, all three queued patches must be on the canvas, so none of
            // them was dropped.
            GuiGraphics.Blit last = await(host, blit -> Arrays.equals(patches[3], region(host, blit, 24, 0, 8, 8)));
            assertArrayEquals(patches[1], region(host, last, 8, 0, 8, 8));
            assertArrayEquals(patches[2], region(host, last, 16, 0, 8, 8));
        } finally {
            // Closing the screen again here keeps a failed test from leaving the GUI hidden for
            // the tests after it.
            host.openScreen(null);
            Files.deleteIfExists(TILES);
        }
    }

    @Test
    void theRamSegmentIsReadFromItsActiveSlotOnlyWithAnEvenSequence() throws Exception {
        Host host = open(PauCBHClientSettings.OverlayUploadMode.AUTO);
        settings.setUseRamTransport(true);
        settings.setQualityScale(1.0);
        settings.setGraphicsPreset(PauCBHClientSettings.GraphicsPreset.ULTRA);
        // At ULTRA and quality 1.0 the 72x72 frame is unscaled; with its 8-byte header it is 20744
        // bytes, which fits a 64 KiB slot.
        byte[] rgba = pattern(72, 72, 31);
        Predicate<GuiGraphics.Blit> shown = blit -> size(host, blit, 72, 72) && Arrays.equals(rgba, pixels(host, blit));
        try {
            TestGame.write(RAM, segment(7, raw(72, 72, rgba)));
            idle(host);
            List<GuiGraphics.Blit> blits = host.lastGui().blits;
            // An empty blit list also passes, because the only requirement is that the frame from
            // the odd sequence is not on screen.
            assertFalse(!blits.isEmpty() && shown.test(blits.get(blits.size() - 1)), "odd sequence was read");

            // The same bytes under the even sequence 8 must appear.
            TestGame.write(RAM, segment(8, raw(72, 72, rgba)));
            await(host, shown);

            // With the fallback segment there too, each is read once and the overlay then stays.
            TestGame.write(RAM_FALLBACK, raw(72, 72, pattern(72, 72, 33)));
            idle(host);
            // Whichever frame shows after the fallback file is read becomes the baseline.
            byte[] settled = pixels(host, await(host, blit -> true));
            // Six more ticks must keep the same pixels, so the reader does not keep re-reading the
            // two files.
            for (int i = 0; i < 6; i++) {
                host.tick();
                Thread.sleep(10);
                assertArrayEquals(settled, pixels(host, host.lastGui().blits.get(host.lastGui().blits.size() - 1)));
            }
        } finally {
            Files.deleteIfExists(RAM);
            Files.deleteIfExists(RAM_FALLBACK);
        }
    }

    /**
     * world() resets several settings but not the upload mode, so it is set here after the world
     * opens.
     */
    private Host open(PauCBHClientSettings.OverlayUploadMode mode) {
        Host host = TestGame.world(PauCBHClientSettings.RenderMode.BRIDGE, false);
        settings.setOverlayUploadMode(mode);
        return host;
    }

    /** Ticks until the overlay's last blit passes the check, at most 100 ticks. */
    private static GuiGraphics.Blit await(Host host, Predicate<GuiGraphics.Blit> check) throws InterruptedException {
        // Gives up after about 100 ticks of at least 10 ms each; fail throws, and its generic
        // return type only lets it sit in a return statement.
        for (int i = 0; i < 100; i++) {
            host.tick();
            List<GuiGraphics.Blit> blits = host.lastGui().blits;
            if (!blits.isEmpty() && check.test(blits.get(blits.size() - 1))) {
                return blits.get(blits.size() - 1);
            }
            Thread.sleep(10);
        }
        return fail("the overlay frame did not show up");
    }

    /** Gives the reader a few passes over a file that must not change the overlay. */
    private static void idle(Host host) throws InterruptedException {
        // Twelve ticks with 10 ms sleeps, so any assertion that follows shows what the reader did
        // with the file.
        for (int i = 0; i < 12; i++) {
            host.tick();
            Thread.sleep(10);
        }
    }

    private static boolean size(Host host, GuiGraphics.Blit blit, int width, int height) {
        int[] texture = TestGame.texture(host, blit);
        // texture() returns the GL name in index 0, the width in index 1 and the height in index
        // 2.
        return texture[1] == width && texture[2] == height;
    }

    /** The texture behind the blit, read back from GL as RGBA bytes. */
    private static byte[] pixels(Host host, GuiGraphics.Blit blit) {
        int[] texture = TestGame.texture(host, blit);
        ByteBuffer out = BufferUtils.createByteBuffer(texture[1] * texture[2] * 4);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture[0]);
        // A pack alignment of 1 stops rows from being padded, so the buffer of exactly w * h * 4
        // bytes matches the readback.
        GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, out);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        return bytes;
    }

    private static byte[] region(Host host, GuiGraphics.Blit blit, int x, int y, int w, int h) {
        byte[] all = pixels(host, blit);
        int[] texture = TestGame.texture(host, blit);
        byte[] out = new byte[w * h * 4];
        // Rows below the texture are skipped and a short final row copies only what remains, so a
        // texture that is too small leaves zeros that fail the comparison instead of throwing.
        for (int row = 0; row < h && (y + row) < texture[2]; row++) {
            int from = ((y + row) * texture[1] + x) * 4;
            System.arraycopy(all, from, out, row * w * 4, Math.min(w * 4, all.length - from));
        }
        return out;
    }

    /** Opaque RGBA bytes that differ per pixel and per seed. */
    private static byte[] pattern(int width, int height, int seed) {
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            // Red changes with the pixel index, green with the row and blue with the seed; for
            // example, seed 11 gives pixel 0 red 11 and green 33.
            rgba[i * 4] = (byte) (i * 7 + seed);
            rgba[i * 4 + 1] = (byte) (i / width * 5 + seed * 3);
            rgba[i * 4 + 2] = (byte) (seed * 41);
            rgba[i * 4 + 3] = (byte) 255;
        }
        return rgba;
    }

    private static byte[] raw(int width, int height, byte[] rgba) {
        // 96x80 gives 8 + 30720 = 30728 bytes.
        return le(8 + rgba.length).putInt(width).putInt(height).put(rgba).array();
    }

    /** A 64x48 tile stream holding the given tiles. */
    private static byte[] tiles(int sequence, byte[]... tiles) {
        return tiles(sequence, 64, 48, tiles);
    }

    private static byte[] tiles(int sequence, int width, int height, byte[]... tiles) {
        // The header is six 4-byte ints: a fixed tag, version 1, sequence, canvas width, canvas
        // height and tile count.
        int length = 24 + Arrays.stream(tiles).mapToInt(t -> t.length).sum();
        ByteBuffer out = le(length).putInt(1413697620).putInt(1).putInt(sequence).putInt(width).putInt(height).putInt(tiles.length);
        for (byte[] tile : tiles) {
            out.put(tile);
        }
        return out.array();
    }

    /** One tile; extra adds bytes beyond w * h * 4 to both its data length and its data. */
    private static byte[] tile(int x, int y, int w, int h, byte[] rgba, int extra) {
        // The declared data length includes extra, so with extra 4 a 16x8 tile declares 516 bytes
        // where 512 are expected.
        return le(20 + rgba.length + extra).putInt(x).putInt(y).putInt(w).putInt(h).putInt(rgba.length + extra)
                .put(rgba).array();
    }

    /** A version-2 RAM segment with two 64 KiB slots and the payload in slot 1. */
    private static byte[] segment(int sequence, byte[] payload) {
        int slot = 64 * 1024;
        ByteBuffer out = ByteBuffer.allocate(64 + 2 * slot).order(ByteOrder.BIG_ENDIAN);
        // Big-endian, unlike the raw and tile formats, with the same header offsets the memory bus
        // writes: tag, version 2, sequence, active slot 1, slot 0 length 0 and slot 1 length.
        out.putInt(0, 1413698098).putInt(4, 2).putInt(16, sequence).putInt(20, 1).putInt(24, 0).putInt(28, payload.length);
        out.put(64 + slot, payload);
        return out.array();
    }

    private static ByteBuffer le(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }
}
