/*
 * Starts and stops local LOD terrain generation in response to client level loads and unloads and
 * to client ticks. On load it requires an integrated server, ENGINE render mode and the overworld
 * key. It then builds a scheduler from the server overworld's sampler and a disk cache keyed by
 * the seed, and hands these to the renderer and preloader. Each client tick feeds the player's X,
 * Z, yaw and LOD distance to the scheduler. Leaving the overworld stops only generation, while an
 * unload or a change of render mode also drops the disk cache and queues renderer destruction and
 * storage clearing.
 */
package dorlanex.paucbh.engine;

import com.mojang.blaze3d.systems.RenderSystem;

import dorlanex.paucbh.PauCBHClientSettings;
import dorlanex.paucbh.PauCBHMod;
import dorlanex.paucbh.engine.cache.LodDiskCache;
import dorlanex.paucbh.engine.gen.ChunkPreloader;
import dorlanex.paucbh.engine.gen.LodGenScheduler;
import dorlanex.paucbh.engine.gen.LodTerrainSampler;
import dorlanex.paucbh.engine.lod.LodStorage;
import dorlanex.paucbh.engine.render.LodRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Manages the engine lifecycle: enabling/disabling based on render mode and server type.
 *
 * - ENGINE render mode in single-player, overworld → engine runs
 * - Any other render mode → engine paused
 * - Multiplayer (no integrated server) → engine paused
 * - Other dimensions → engine paused
 */
public final class LodEngineController {

    private final LodStorage storage;
    private final LodRenderer renderer;
    private final ChunkPreloader chunkPreloader;
    /**
     * Null whenever generation is stopped; a new instance is built for each start.
     */
    private LodGenScheduler scheduler;
    /**
     * Survives shutdownGenOnly so a restart can reuse it; only shutdown drops it.
     */
    private LodDiskCache diskCache;
    private long currentTick;
    /**
     * Gates all tick work; every failed or skipped start leaves it false.
     */
    private boolean engineActiveThisSession;
    private ResourceKey<Level> activeDimension;

    public LodEngineController(LodStorage storage, LodRenderer renderer, ChunkPreloader chunkPreloader) {
        this.storage = storage;
        this.renderer = renderer;
        this.chunkPreloader = chunkPreloader;
    }

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (!level.m_5776_()) return; // Only client-side levels

        PauCBHClientSettings settings = PauCBHClientSettings.get();
        Minecraft mc = Minecraft.m_91087_();

        // Multiplayer (no integrated server): engine stays paused
        if (mc.m_91092_() == null) {
            // Logs only when the user actually chose ENGINE, so other modes pause silently.
            if (settings.getRenderMode() == PauCBHClientSettings.RenderMode.ENGINE) {
                PauCBHMod.LOGGER.info("[PauCBH] Multiplayer detected, LOD engine paused (bridge available)");
            }
            engineActiveThisSession = false;
            return;
        }

        // Any render mode other than ENGINE: engine stays paused
        if (settings.getRenderMode() != PauCBHClientSettings.RenderMode.ENGINE) {
            engineActiveThisSession = false;
            return;
        }

        // Check dimension is overworld (only supported dimension currently)
        ResourceKey<Level> dimension = level.m_46472_();
        if (dimension != Level.f_46428_) {
            PauCBHMod.LOGGER.info("[PauCBH] Dimension {} not supported by LOD engine, pausing",
                    dimension.m_135782_());
            engineActiveThisSession = false;
            return;
        }

        // Any exception from sampler or cache setup is caught here, leaving the engine inactive
        // instead of propagating out of the event handler.
        try {
            // Access overworld server level for seed + sampler
            ServerLevel serverLevel = mc.m_91092_().m_129880_(Level.f_46428_);
            if (serverLevel == null) {
                PauCBHMod.LOGGER.warn("[PauCBH] Could not access overworld, engine disabled");
                engineActiveThisSession = false;
                return;
            }

            // Create sampler from server level
            LodTerrainSampler sampler = LodTerrainSampler.fromServerLevel(serverLevel);
            long worldSeed = serverLevel.m_7328_();

            // Set up disk cache keyed by the world seed
            diskCache = LodDiskCache.forWorld(mc.f_91069_.toPath(), worldSeed);

            // Fresh scheduler for this session
            scheduler = new LodGenScheduler(storage);
            scheduler.setSampler(sampler);
            scheduler.setDiskCache(diskCache);
            // The GPU path is enabled only when the renderer's GPU noise reports it is available.
            scheduler.setUseGpuPath(renderer.getGpuNoise().isAvailable());
            renderer.setScheduler(scheduler);
            // The cast keeps the low 32 bits; for example, 0x100000005L becomes 5.
            renderer.setWorldSeed((int) worldSeed);
            renderer.setDiskCache(diskCache);
            chunkPreloader.setServerLevel(serverLevel);

            currentTick = 0L;
            engineActiveThisSession = true;
            activeDimension = dimension;

            PauCBHMod.LOGGER.info("[PauCBH] LOD terrain engine started "
                        + "(seed gen + disk cache + chunk preloader, overworld)");
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to initialize LOD engine", e);
            engineActiveThisSession = false;
        }
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        // Any client-side level unload triggers a full shutdown, including the disk cache and the
        // rendered data.
        if (!(event.getLevel() instanceof Level level)) return;
        if (!level.m_5776_()) return;

        shutdown();
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Filtering to END runs the body once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (!engineActiveThisSession) return;

        PauCBHClientSettings settings = PauCBHClientSettings.get();

        // If render mode is no longer ENGINE, shut the engine down
        if (settings.getRenderMode() != PauCBHClientSettings.RenderMode.ENGINE) {
            // shutdown also clears the flag, so later ticks return at the activity check until the
            // next level load.
            shutdown();
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Player, level or scheduler can be absent during transitions; the tick is skipped without
        // changing state.
        if (mc.f_91074_ == null || mc.f_91073_ == null || scheduler == null) return;

        // Check dimension change — reactivate if player returned to overworld
        ResourceKey<Level> currentDim = mc.f_91073_.m_46472_();
        if (currentDim != Level.f_46428_) {
            if (engineActiveThisSession) {
                PauCBHMod.LOGGER.info("[PauCBH] Left overworld, pausing LOD engine");
                // Only generation stops; the disk cache, storage and renderer resources are kept.
                shutdownGenOnly();
                engineActiveThisSession = false;
            }
            return;
        }
        // Re-enable if returning to overworld
        if (!engineActiveThisSession && currentDim == Level.f_46428_
                && mc.m_91092_() != null) {
            restartEngine(mc);
        }

        if (scheduler == null) return;
        // Incremented before use, so the first value passed to the scheduler after a start is 1.
        currentTick++;

        double playerX = mc.f_91074_.m_20185_();
        double playerZ = mc.f_91074_.m_20189_();
        float yaw = mc.f_91074_.m_146908_();
        int lodDistance = settings.getLodDistanceChunks();

        scheduler.tick(playerX, playerZ, yaw, lodDistance, currentTick);
    }

    /**
     * Repeats the onLevelLoad setup, but reuses an existing disk cache and does not touch the
     * renderer's world seed or activeDimension. On failure it only logs, leaving the flag as it
     * was.
     */
    private void restartEngine(Minecraft mc) {
        try {
            ServerLevel serverLevel = mc.m_91092_().m_129880_(Level.f_46428_);
            if (serverLevel == null) return;

            LodTerrainSampler sampler = LodTerrainSampler.fromServerLevel(serverLevel);
            // Initialize disk cache if needed (lazy init for dimension changes)
            if (diskCache == null) {
                long worldSeed = serverLevel.m_7328_();
                diskCache = LodDiskCache.forWorld(mc.f_91069_.toPath(), worldSeed);
            }
            scheduler = new LodGenScheduler(storage);
            scheduler.setSampler(sampler);
            scheduler.setDiskCache(diskCache);
            scheduler.setUseGpuPath(renderer.getGpuNoise().isAvailable());
            renderer.setScheduler(scheduler);
            renderer.setDiskCache(diskCache);
            chunkPreloader.setServerLevel(serverLevel);
            currentTick = 0L;
            engineActiveThisSession = true;
            PauCBHMod.LOGGER.info("[PauCBH] LOD engine restarted (returned to overworld)");
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to restart LOD engine", e);
        }
    }

    /**
     * Detaches the scheduler from the renderer and stops the preloader, but leaves storage
     * contents and the disk cache in place.
     */
    private void shutdownGenOnly() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        renderer.setScheduler(null);
        chunkPreloader.shutdown();
    }

    private void shutdown() {
        shutdownGenOnly();
        if (diskCache != null) {
            diskCache.shutdown();
            diskCache = null;
        }
        engineActiveThisSession = false;
        // Renderer destruction and storage clearing are queued through
        // RenderSystem.recordRenderCall so they run on the render thread, in that order, rather
        // than on the calling thread.
        RenderSystem.recordRenderCall(() -> {
            renderer.destroy();
            storage.clear();
        });
        PauCBHMod.LOGGER.info("[PauCBH] LOD terrain engine stopped");
    }

    // === Queries ===

    public boolean isEngineActive() { return engineActiveThisSession; }
    /**
     * Returns null whenever generation is stopped.
     */
    public LodGenScheduler getScheduler() { return scheduler; }
}
