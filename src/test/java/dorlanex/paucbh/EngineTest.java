/*
 * JUnit tests of the LOD engine in engine render mode, run on a Host game with an integrated
 * server. Some tests drive the whole game and watch the effects: generation counts from
 * PauCBHPerformanceMonitor, region files in the seed's cache folder, pixels read back after a
 * frame, HUD text, changed settings and chunks loaded on the server. Others build LodStorage,
 * LodRenderer and LodGenScheduler directly and reach private members through reflection.
 * FrameProbe registers itself on the Forge bus once, when its class is initialised, and counts
 * pixels only while its active flag is set.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorlanex.paucbh.engine.cache.LodRegionFile;
import dorlanex.paucbh.engine.gen.LodGenScheduler;
import dorlanex.paucbh.engine.gen.LodTerrainSampler;
import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;
import dorlanex.paucbh.engine.lod.LodStorage;
import dorlanex.paucbh.engine.mesh.LodMeshBuilder;
import dorlanex.paucbh.engine.render.LodRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

import standin.Host;

/** In engine mode: lifecycle, generation, cache, rendering, HUD, adaptation, preloading. */
class EngineTest {
    private final PauCBHClientSettings settings = PauCBHClientSettings.get();

    @Test
    void engineRunsInTheSinglePlayerOverworldOnlyAndStopsOnModeChange() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        settings.setLodDistanceChunks(32);
        // A nonzero count here proves the engine runs before the cases that must stop it.
        assertTrue(generatedDuring(game, 5) > 0);

        game.changeDimension(Host.NETHER);
        game.runTicks(2);
        // The pause lets tasks already queued before the change finish, so that the zero below
        // counts only new work.
        Thread.sleep(300);
        assertEquals(0, generatedDuring(game, 10));

        // With true, TestGame opens a world the client does not host, as in
        // PauCBHLocalExportGuardTest, and the engine must not generate there.
        TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, true);
        assertEquals(0, generatedDuring(game, 10));

        TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        assertTrue(generatedDuring(game, 5) > 0);
        // Switching the render mode alone, without leaving the world, must also stop generation.
        settings.setRenderMode(PauCBHClientSettings.RenderMode.BRIDGE);
        game.runTicks(2);
        Thread.sleep(300);
        assertEquals(0, generatedDuring(game, 10));
    }

    @Test
    void sectionsFollowTheServersTerrainAndAreCachedForTheSeed() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        settings.setLodDistanceChunks(32);
        // The cache folder is keyed by the world seed in hexadecimal.
        Path cacheDir = TestGame.DIR.resolve("paucbh").resolve("cache").resolve(Long.toHexString(TestGame.SEED));
        // The density function the server builds the overworld with, used to check the sampled
        // heights against real terrain.
        DensityFunction density = game.server().m_129880_(Level.f_46428_).m_7726_().m_214994_().m_224578_().f_209391_();
        // Section (1, 3) at LOD2 lies beyond the vanilla chunks, ahead of the player.
        LodRegionFile region = new LodRegionFile(cacheDir, 0, 0, LodLevel.LOD2);
        LodRegionFile.SectionData data = null;
        for (int tick = 0; tick < 200 && data == null; tick++) {
            game.tick();
            Thread.sleep(10);
            // readSection returns null until the section has been generated and written, so the
            // loop polls it for up to 200 ticks.
            data = region.readSection(1, 3);
        }
        assertNotNull(data);
        // Each LOD2 section holds 16 cells, a 4 x 4 grid of 16-block columns; section (1, 3)
        // starts at x 64, z 192, and each cell is sampled at its centre, so cell 5 lies at x 88, z
        // 216.
        for (int cell = 0; cell < 16; cell++) {
            int x = 64 + (cell % 4) * 16 + 8;
            int z = 192 + (cell / 4) * 16 + 8;
            int height = data.heights()[cell];
            // Above sea level the height is the top solid block: density is positive at it and not
            // positive one block higher.
            if (height > 63) {
                assertTrue(density.m_207386_(new DensityFunction.SinglePointContext(x, height, z)) > 0.0);
                assertTrue(density.m_207386_(new DensityFunction.SinglePointContext(x, height + 1, z)) <= 0.0);
            } else {
                // Otherwise the height is clamped to 63 and the block there is not solid, as over
                // water.
                assertEquals(63, height);
                assertTrue(density.m_207386_(new DensityFunction.SinglePointContext(x, 63, z)) <= 0.0);
            }
            // The top byte is alpha, so every cell colour must be opaque.
            assertEquals(0xFF, data.colors()[cell] >>> 24);
        }
    }

    @Test
    void lodTerrainIsDrawnAndTheEnginePanelShowsIt() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        settings.setLodDistanceChunks(48);
        settings.setLodDetailBias(0.5);
        settings.setDebugHudEnabled(true);
        LocalPlayer player = game.minecraft().f_91074_;
        // 150 blocks up and pitched 35 degrees down, the camera sees far terrain that only the LOD
        // renderer draws.
        player.setPos(player.m_20185_(), player.m_20186_() + 150.0, player.m_20189_());
        player.setRot(0.0F, 35.0F);
        FrameProbe.active = true;
        // Ticks run until a single frame shows at least 5000 non-sky pixels, or 300 ticks pass.
        for (int tick = 0; tick < 300 && FrameProbe.terrainPixels.get() < 5000; tick++) {
            game.tick();
            Thread.sleep(5);
        }
        // The probe is switched off so later tests do not pay for a full-screen read each frame.
        FrameProbe.active = false;

        assertTrue(FrameProbe.terrainPixels.get() >= 5000, "terrain pixels: " + FrameProbe.terrainPixels.get());
        assertTrue(PauCBHPerformanceMonitor.getLodSectionsDrawn() > 0);
        List<String> hud = game.lastGui().texts.stream().map(GuiGraphics.Text::text).toList();
        assertTrue(hud.contains("PauCBH Debug [Engine]"), hud.toString());
        assertTrue(hud.contains("Engine render: active | glsl150 | ok"), hud.toString());
        assertTrue(hud.contains("Engine compute: gpu_compute | ok"), hud.toString());
        settings.setDebugHudEnabled(false);
    }

    /** A rebuilt mesh counts once in the VBO total, and sections evicted on any tick are freed. */
    @Test
    void vboTotalCountsRebuiltMeshesOnceAndEvictedSectionsAreAllFreed() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        LodStorage storage = new LodStorage(100);
        LodRenderer renderer = new LodRenderer(storage);
        // uploadDirtyMeshes and totalVboBytes are private, so they are reached by reflection.
        Method upload = LodRenderer.class.getDeclaredMethod("uploadDirtyMeshes", List.class);
        upload.setAccessible(true);
        Field total = LodRenderer.class.getDeclaredField("totalVboBytes");
        total.setAccessible(true);
        LodSection east = storage.getOrCreate(5, 0, LodLevel.LOD1);
        LodSection west = storage.getOrCreate(-5, 0, LodLevel.LOD1);
        // east is uploaded three times and west once; a total of two meshes means a rebuild
        // replaces the old byte size instead of adding to it, taking both meshes to be the size of
        // east's.
        for (LodSection section : List.of(east, west, east, east)) {
            section.setGenerated(true);
            section.setMeshDirty(true);
            upload.invoke(renderer, List.of(section));
        }
        assertEquals(2 * LodMeshBuilder.buildMesh(east, storage).byteSize(), total.get(renderer));

        // Each tick evicts one section before the renderer drains the cleanup list.
        LodGenScheduler scheduler = new LodGenScheduler(storage);
        scheduler.setSampler(LodTerrainSampler.fromServerLevel(game.server().m_129880_(Level.f_46428_)));
        // Moving from -320 to +320 between two ticks evicts one section on each tick.
        scheduler.tick(-320.0, 0.0, 0.0F, 0, 1L);
        scheduler.tick(320.0, 0.0, 0.0F, 0, 2L);
        // The cleanup list is drained only after both ticks, so it must hold both evictions;
        // keeping only the last one would leave a VBO id set.
        renderer.cleanupEvictedGpu(scheduler.drainPendingGpuCleanup());
        scheduler.shutdown();
        // Both VBO ids must be back to 0 and the byte total empty.
        assertEquals(0, east.getVboId() + west.getVboId());
        assertEquals(0L, total.get(renderer));
        renderer.destroy();
    }

    @Test
    void adaptiveQualityLowersTheDetailBiasAtLowFps() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        settings.setLodDetailBias(0.5);
        settings.setAdaptiveQualityEnabled(true);
        // The stand-in host draws one frame a tick, 20 fps: three slow seconds lower the bias once.
        long end = System.currentTimeMillis() + 3500L;
        while (System.currentTimeMillis() < end) {
            game.tick();
            Thread.sleep(20);
        }
        settings.setAdaptiveQualityEnabled(false);
        // One lowering step takes the bias from 0.5 to 0.4.
        assertEquals(0.4, settings.getLodDetailBias(), 1e-9);
    }

    @Test
    void preloaderLoadsChunksAheadOfTheMovingPlayerFirst() {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        settings.setChunkPreloadEnabled(true);
        // At a view distance of 1 the server loads almost nothing around the player, so chunks
        // further out can only come from the preloader.
        game.server().m_6846_().setViewDistance(1);
        LocalPlayer player = game.minecraft().f_91074_;
        // Far from spawn, none of the checked chunks were loaded before this test.
        player.setPos(5000.5, player.m_20186_(), 5000.5);
        for (int tick = 0; tick < 30; tick++) {
            game.walk(0.0F, 0.2);
            game.tick();
        }
        // The view distance is set back before the checks, which only read chunks already loaded.
        game.server().m_6846_().setViewDistance(12);

        ServerChunkCache chunks = game.server().m_129880_(Level.f_46428_).m_7726_();
        ChunkPos center = player.m_146902_();
        // The player walks toward +Z: six chunks ahead is loaded before six chunks behind.
        assertNotNull(chunks.m_7131_(center.f_45578_, center.f_45579_ + 6));
        assertNull(chunks.m_7131_(center.f_45578_, center.f_45579_ - 6));
        assertNull(chunks.m_7131_(center.f_45578_, center.f_45579_ + 13));
    }

    /**
     * Returns how many generation tasks completed during the given ticks plus a 300 ms pause for
     * background work to finish.
     */
    private static long generatedDuring(Host game, int ticks) throws InterruptedException {
        long before = PauCBHPerformanceMonitor.getLodGenTasksCompleted();
        game.runTicks(ticks);
        Thread.sleep(300);
        return PauCBHPerformanceMonitor.getLodGenTasksCompleted() - before;
    }

    /** Counts, right after the LOD renderer drew, the pixels that are not sky. */
    public static final class FrameProbe {
        static volatile boolean active;
        static final AtomicInteger terrainPixels = new AtomicInteger();

        static {
            MinecraftForge.EVENT_BUS.register(new FrameProbe());
        }

        @SubscribeEvent
        public void onRenderLevel(RenderLevelStageEvent event) {
            if (!active) {
                return;
            }
            ByteBuffer pixels = MemoryUtil.memAlloc(Host.WIDTH * Host.HEIGHT * 4);
            GL11C.glReadPixels(0, 0, Host.WIDTH, Host.HEIGHT, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
            int count = 0;
            // A pixel counts as terrain when red or green is more than 8 from the sky colour, or
            // blue falls below 247.
            for (int i = 0; i < Host.WIDTH * Host.HEIGHT; i++) {
                // The host clears to the sky colour (120, 166, 255).
                if (Math.abs((pixels.get(i * 4) & 0xFF) - 120) > 8 || Math.abs((pixels.get(i * 4 + 1) & 0xFF) - 166) > 8
                        || (pixels.get(i * 4 + 2) & 0xFF) < 247) {
                    count++;
                }
            }
            MemoryUtil.memFree(pixels);
            // The count is set, not added, so it holds one frame's pixels and the 5000 threshold
            // must be met in a single frame.
            terrainPixels.set(count);
        }
    }
}
